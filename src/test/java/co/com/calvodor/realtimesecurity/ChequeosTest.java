package co.com.calvodor.realtimesecurity;

import static co.com.calvodor.realtimesecurity.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import co.com.calvodor.realtimesecurity.backend.ApiServer;
import co.com.calvodor.realtimesecurity.ui.fragment.ChequeosFragment;
import co.com.calvodor.realtimesecurity.ui.fragment.DetalleChequeoFragment;
import co.com.calvodor.realtimesecurity.ui.fragment.FormChequeoFragment;
import co.com.calvodor.realtimesecurity.ui.fragment.FormChequeoListaFragment;
import co.com.calvodor.realtimesecurity.utilities.DataManagement;

/** The checks list with its filters, a checklist filled and sent, a check's detail. */
@RunWith(RobolectricTestRunner.class)
public class ChequeosTest {

    @Test
    public void aChecklistSentShowsInTheListWithItsResultAndItsDetail() {
        MainActivity a = signIn("demo", "demo123");
        String placa = elegirVehiculo(a, "Chequeos");
        assertTrue(current(a) instanceof FormChequeoFragment);
        String km = Long.toString(100000 + System.currentTimeMillis() % 100000);
        ((EditText) view(a, R.id.value_kilometraje_check)).setText(km);
        view(a, R.id.btn_iniciar_check).performClick();
        assertTrue(current(a) instanceof FormChequeoListaFragment);

        TextView titulo = (TextView) view(a, R.id.tv_elemento_check);
        await(() -> titulo.getText().toString().equals("Luces"));
        titulo.performClick();
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_help_text)
                .startsWith("Encienda cada luz"));
        marcar(a, "Altas", "Bajas", "Stops", "Direccionales", "Reversa");
        siguiente(a);
        assertEquals("28.0%", text(current(a).getView(), R.id.tv_valor_progress));
        marcar(a, "Presión de llantas", "Labrado mínimo de 1,6 mm", "Llanta de repuesto", "Freno de mano");
        siguiente(a);
        assertEquals(View.VISIBLE, view(a, R.id.ly_fechasvencimiento).getVisibility());
        assertEquals(ApiServer.get().store().find("vehiculos", "placa", placa).optString("fechasoat"),
                text(current(a).getView(), R.id.tv_fecha_soat_check));
        marcar(a, "SOAT vigente", "Revisión técnico-mecánica vigente", "Licencia de conducción");
        siguiente(a);
        nota(a, "Extintor", "Vencido");
        siguiente(a);
        assertEquals("80.0%", text(current(a).getView(), R.id.tv_valor_progress));
        assertColor("#F9A825", (ProgressBar) view(a, R.id.progress_check));
        view(a, R.id.btn_finalizar_check).performClick();
        await(() -> !(current(a) instanceof FormChequeoListaFragment));
        porMenu(a, "Chequeos");

        assertTrue(current(a) instanceof ChequeosFragment);
        RecyclerView lista = (RecyclerView) view(a, R.id.list_item_filtro);
        await(() -> lista.getChildCount() > 0 && text(lista.getChildAt(0), R.id.tv_valor_progress_chequeo).equals("80%"));
        View fila = lista.getChildAt(0);
        assertEquals(placa, text(fila, R.id.tv_placa_filter_chequeo));
        assertEquals("12 items", text(fila, R.id.tv_items_filter_chequeo));
        assertEquals("4 items", text(fila, R.id.tv_items1_filter_chequeo));
        assertColor("#F9A825", (ProgressBar) fila.findViewById(R.id.progress_chequeo));
        assertEquals(km, ApiServer.get().store().find("vehiculos", "placa", placa).optString("kilometraje"));

        fila.performClick();
        assertTrue(current(a) instanceof DetalleChequeoFragment);
        await(() -> text(current(a).getView(), R.id.tv_valor_progress).equals("80%"));
        assertMarcado(a, "Reversa", R.drawable.iconcheck);
        View extintor = assertMarcado(a, "Extintor", R.drawable.iconerror);
        extintor.findViewById(R.id.ibtn_observacion_chequeo_behind).performClick();
        assertEquals("Vencido", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_help_text));
        view(a, R.id.btn_plan).performClick();
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_help_text)
                .contains("Extintor"));
    }

    @Test
    public void aFilterByVehicleKeepsToThatVehicleAcrossPages() {
        MainActivity a = signIn("demo", "demo123");
        openModule(a, "Vehículos", "Chequeos");
        assertEquals("[NSV128]", placasFiltradas(a, "NSV128", R.id.tv_placa_filter_chequeo, 6).toString());
    }

    @Test
    public void anEmptyOdometerStopsTheChecklist() {
        MainActivity a = signIn("demo", "demo123");
        elegirVehiculo(a, "Chequeos");
        view(a, R.id.btn_iniciar_check).performClick();
        assertTrue(current(a) instanceof FormChequeoFragment);
        assertEquals(a.getString(R.string.error_field_required),
                ((EditText) view(a, R.id.value_kilometraje_check)).getError().toString());
    }

    @Test
    public void leavingTheCheckScreensEarlyOrWithoutAChecklistCrashesNothing() {
        MainActivity a = signIn("demo", "demo123");
        porMenu(a, "Chequeos");
        entrarYSalir(a);
        porMenu(a, "Chequeos");
        RecyclerView lista = (RecyclerView) view(a, R.id.list_item_filtro);
        await(() -> lista.getChildCount() > 0);
        lista.getChildAt(0).performClick();
        entrarYSalir(a);
        elegirVehiculo(a, "Chequeos");
        ((EditText) view(a, R.id.value_kilometraje_check)).setText("1000");
        view(a, R.id.btn_iniciar_check).performClick();
        entrarYSalir(a);
        // A checklist that does not come (here the session has expired) can only be left.
        DataManagement.saveData(a, "tokensesion", "caducado");
        ((EditText) view(a, R.id.value_kilometraje_check)).setText("1000");
        view(a, R.id.btn_iniciar_check).performClick();
        assertTrue(current(a) instanceof FormChequeoListaFragment);
        awaitAnswers();
        siguiente(a);
        view(a, R.id.btn_anterior_check).performClick();
        assertTrue(current(a) instanceof FormChequeoFragment);
    }

    /** Opens the screen the last tap asked for and leaves it at once, before its answers come. */
    static void entrarYSalir(MainActivity a) {
        a.getSupportFragmentManager().executePendingTransactions();
        a.onBackPressed();
        a.getSupportFragmentManager().executePendingTransactions();
        awaitAnswers();
        assertEquals(View.GONE, a.findViewById(R.id.progress_overlay).getVisibility());
    }

    /** From the module's list, the add button and the first vehicle offered; returns its plate. */
    static String elegirVehiculo(MainActivity a, String submodulo) {
        openModule(a, "Vehículos", submodulo);
        RecyclerView lista = (RecyclerView) view(a, R.id.list_item_filtro);
        await(() -> lista.getChildCount() > 0);
        view(a, R.id.btn_add_item).performClick();
        RecyclerView vehiculos = (RecyclerView) view(a, R.id.list_item_seleccionar_vehiculo);
        await(() -> vehiculos.getChildCount() > 0);
        String placa = text(vehiculos.getChildAt(0), R.id.tv_placa_select_vehicle);
        vehiculos.getChildAt(0).performClick();
        return placa;
    }

    /**
     * Opens the sub-module of "Vehículos" through the module menu, which keeps the screen left
     * behind on the back stack, so the answers it still awaits find it there.
     */
    static void porMenu(MainActivity a, String submodulo) {
        shadowOf(a).clickMenuItem(R.id.opt_modulos);
        RecyclerView menu = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.list_menu_modulos);
        await(() -> menu.getChildCount() > 0);
        menu.getChildAt(0).performClick();
        GridView grid = (GridView) view(a, R.id.grid_modulos);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View celda = grid.getAdapter().getView(i, null, grid);
            if (text(celda, R.id.tv_section_menu).equals(submodulo)) {
                grid.performItemClick(celda, i, i);
            }
        }
    }

    /**
     * Filters the open list by the vehicle, scrolls until no page comes, and returns the plates of
     * all rows; there must be at least the given number of rows.
     */
    static Set<String> placasFiltradas(MainActivity a, String placa, int idPlaca, int minimo) {
        RecyclerView lista = (RecyclerView) view(a, R.id.list_item_filtro);
        Spinner vehiculos = (Spinner) view(a, R.id.spn_filtros);
        await(() -> vehiculos.getAdapter() != null && lista.getChildCount() > 0);
        for (int i = 0; i < vehiculos.getCount(); i++) {
            if (vehiculos.getItemAtPosition(i).toString().equals(placa)) {
                vehiculos.setSelection(i);
            }
        }
        current(a);
        view(a, R.id.btn_buscar_filtro).performClick();
        await(() -> text(lista.getChildAt(0), idPlaca).equals(placa));
        // A filter changed but not searched leaves the pages to come as the first one was asked.
        vehiculos.setSelection(0);
        int antes;
        do {
            antes = lista.getAdapter().getItemCount();
            lista.scrollToPosition(antes - 1);
            awaitAnswers();
        } while (lista.getAdapter().getItemCount() > antes);
        assertTrue(antes >= minimo);
        Set<String> placas = new TreeSet<>();
        for (int i = 0; i < antes; i++) {
            placas.add(text(fila(lista, i), idPlaca));
        }
        return placas;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static View fila(RecyclerView rv, int p) {
        rv.scrollToPosition(p);
        await(() -> rv.findViewHolderForAdapterPosition(p) != null);
        return rv.findViewHolderForAdapterPosition(p).itemView;
    }

    private static View item(MainActivity a, String nombre) {
        RecyclerView rv = (RecyclerView) view(a, R.id.list_item_elemento_check);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            if (text(fila(rv, i), R.id.checkbox_item_registro).equals(nombre)) {
                return fila(rv, i);
            }
        }
        throw new AssertionError("no item " + nombre);
    }

    static void marcar(MainActivity a, String... nombres) {
        for (String n : nombres) {
            item(a, n).findViewById(R.id.checkbox_item_registro).performClick();
        }
    }

    static void nota(MainActivity a, String nombre, String texto) {
        item(a, nombre).findViewById(R.id.ibtn_observacion).performClick();
        View dialogo = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialogo.findViewById(R.id.value_observaciones)).setText(texto);
        dialogo.findViewById(R.id.btn_guardar_observacion).performClick();
    }

    static void siguiente(MainActivity a) {
        view(a, R.id.btn_siguiente_check).performClick();
        current(a);
    }

    /** The detail's row of the item, whose icon must be the given drawable. */
    static View assertMarcado(MainActivity a, String nombre, int icono) {
        RecyclerView elementos = (RecyclerView) view(a, R.id.list_detalles_chequeos_behind);
        for (int i = 0; i < elementos.getAdapter().getItemCount(); i++) {
            RecyclerView items = (RecyclerView) fila(elementos, i).findViewById(R.id.list_item_chequeo_behind);
            for (int j = 0; j < items.getChildCount(); j++) {
                TextView t = (TextView) items.getChildAt(j).findViewById(R.id.tv_detail_chequeo_behind);
                if (t.getText().toString().equals(nombre)) {
                    assertEquals(ContextCompat.getDrawable(a, icono).getConstantState(),
                            t.getCompoundDrawables()[0].getConstantState());
                    return items.getChildAt(j);
                }
            }
        }
        throw new AssertionError("no item " + nombre);
    }

    static void assertColor(String color, ProgressBar bar) {
        assertEquals(new PorterDuffColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN),
                ((LayerDrawable) bar.getProgressDrawable()).findDrawableByLayerId(android.R.id.progress).getColorFilter());
    }
}
