/*
 * Tests the evaluations module with checklist helpers shared from ChequeosTest and TestSupport.
 * One test fills an evaluation for a picked vehicle and sends it, then checks its list row,
 * colours and detail. Another leaves each screen before its answers arrive. The last filters the
 * list by plate across pages. Results are checked as the percentages and colours the app shows.
 */
package co.com.calvodor.realtimesecurity;

import static co.com.calvodor.realtimesecurity.ChequeosTest.*;
import static co.com.calvodor.realtimesecurity.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import co.com.calvodor.realtimesecurity.ui.fragment.DetalleEvaluacionFragment;
import co.com.calvodor.realtimesecurity.ui.fragment.EvaluacionesFragment;
import co.com.calvodor.realtimesecurity.ui.fragment.FormEvaluacionFragment;
import co.com.calvodor.realtimesecurity.ui.fragment.VehiculosFragment;

/** The evaluations list with its filters, a driver evaluated, an evaluation's detail. */
@RunWith(RobolectricTestRunner.class)
public class EvaluacionesTest {

    @Test
    public void anEvaluationSentShowsInTheListWithItsResultAndItsDetail() {
        MainActivity a = signIn("demo", "demo123");
        String placa = elegirVehiculo(a, "Evaluaciones");
        assertTrue(current(a) instanceof FormEvaluacionFragment);
        TextView titulo = (TextView) view(a, R.id.tv_elemento_check);
        // The checklist loads after the form opens, so the first section's title is awaited before
        // items are marked.
        await(() -> titulo.getText().toString().equals("Antes de conducir"));
        marcar(a, "Ajusta espejos y asiento", "Usa el cinturón de seguridad", "Revisa el tablero de instrumentos");
        siguiente(a);
        // The form shows progress with one decimal, 23.0% after the first section.
        assertEquals("23.0%", text(current(a).getView(), R.id.tv_valor_progress));
        marcar(a, "Respeta los límites de velocidad", "Mantiene la distancia de seguridad", "Usa las direccionales",
                "No usa el celular");
        siguiente(a);
        marcar(a, "Adelanta con seguridad", "Cede el paso al peatón");
        // This item gets a note instead of a check, and its text comes back in the detail's help
        // dialog.
        nota(a, "Hace reversa con precaución", "Sin mirar atrás");
        siguiente(a);
        assertEquals("85.0%", text(current(a).getView(), R.id.tv_valor_progress));
        // The final 85.0% is drawn in green, #388E3C.
        assertColor("#388E3C", (ProgressBar) view(a, R.id.progress_check));
        view(a, R.id.btn_finalizar_check).performClick();
        await(() -> !(current(a) instanceof FormEvaluacionFragment));
        porMenu(a, "Evaluaciones");

        assertTrue(current(a) instanceof EvaluacionesFragment);
        RecyclerView lista = (RecyclerView) view(a, R.id.list_item_filtro);
        // Row 0 must be the evaluation just sent, so the wait holds until it shows the 85%
        // practical result.
        await(() -> lista.getChildCount() > 0 && text(lista.getChildAt(0), R.id.tv_valor_progress_practico).equals("85%"));
        View fila = lista.getChildAt(0);
        assertEquals(placa, text(fila, R.id.tv_placa_filter_behind));
        assertEquals("9", text(fila, R.id.tv_items_filter));
        assertEquals("2", text(fila, R.id.tv_items1_filter));
        // The theory column reads 0% for an evaluation sent through this form.
        assertEquals("0%", text(fila, R.id.tv_valor_progress_teorico));
        assertColor("#388E3C", (ProgressBar) fila.findViewById(R.id.progress_practico));

        fila.performClick();
        assertTrue(current(a) instanceof DetalleEvaluacionFragment);
        // The detail loads its own answer, so its progress is awaited before the item icons are
        // checked.
        await(() -> text(current(a).getView(), R.id.tv_valor_progress).equals("85%"));
        assertEquals(placa, text(current(a).getView(), R.id.placa_vehiculo_check_progreso));
        assertMarcado(a, "Cede el paso al peatón", R.drawable.iconcheck);
        // Marked items show iconcheck and the noted item shows iconerror. Its observation button
        // opens the note in a dialog.
        View reversa = assertMarcado(a, "Hace reversa con precaución", R.drawable.iconerror);
        reversa.findViewById(R.id.ibtn_observacion_chequeo_behind).performClick();
        assertEquals("Sin mirar atrás", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_help_text));
    }

    @Test
    public void leavingTheEvaluationScreensBeforeTheirAnswersCrashesNothing() {
        MainActivity a = signIn("demo", "demo123");
        porMenu(a, "Evaluaciones");
        entrarYSalir(a);
        porMenu(a, "Evaluaciones");
        RecyclerView lista = (RecyclerView) view(a, R.id.list_item_filtro);
        await(() -> lista.getChildCount() > 0);
        lista.getChildAt(0).performClick();
        entrarYSalir(a);
        // The form's buttons are there before its checklist: next waits for it, back leaves.
        elegirVehiculo(a, "Evaluaciones");
        // Runs the pending transaction, so the form's view and buttons exist without waiting for
        // its checklist.
        a.getSupportFragmentManager().executePendingTransactions();
        View form = a.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        // Next is tapped before the checklist has arrived, then back leaves. The test ends back on
        // the vehicle list.
        form.findViewById(R.id.btn_siguiente_check).performClick();
        form.findViewById(R.id.btn_anterior_check).performClick();
        a.getSupportFragmentManager().executePendingTransactions();
        awaitAnswers();
        assertTrue(current(a) instanceof VehiculosFragment);
    }

    @Test
    public void aFilterByVehicleKeepsToThatVehicleAcrossPages() {
        MainActivity a = signIn("demo", "demo123");
        openModule(a, "Vehículos", "Evaluaciones");
        // The plates gathered with the JRS517 filter must hold that plate alone.
        assertEquals("[JRS517]", placasFiltradas(a, "JRS517", R.id.tv_placa_filter_behind, 6).toString());
        // The newest seeded evaluation's theory result, coloured by its risk level.
        View fila = fila((RecyclerView) view(a, R.id.list_item_filtro), 0);
        assertEquals("45%", text(fila, R.id.tv_valor_progress_teorico));
        // A theory result of 45% at this risk level is drawn in red, #D32F2F.
        assertColor("#D32F2F", (ProgressBar) fila.findViewById(R.id.progress_teorico));
    }
}
