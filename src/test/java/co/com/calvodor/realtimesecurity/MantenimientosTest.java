/*
 * Exercises the maintenance module: listing records, filtering them by plate, and recording a new
 * one through vehicle choice, form, date and attached file. New records are checked both on screen
 * and in the backend store the tests read directly, and names and addresses built with
 * System.nanoTime() differ from run to run. The form's file picker is answered by hand: elegido
 * takes the intent the form started for a result and returns the chosen Uri as an OK result, while
 * texto reads one view of one laid-out row. Some tests leave screens before their answers arrive
 * and pass if nothing crashes and the right screen remains.
 */
package co.com.calvodor.realtimesecurity;

import static co.com.calvodor.realtimesecurity.TestSupport.*;
import static java.util.Collections.singletonList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v7.widget.RecyclerView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowToast;

import co.com.calvodor.realtimesecurity.backend.ApiServer;
import co.com.calvodor.realtimesecurity.ui.fragment.FormMantenimientoFragment;
import co.com.calvodor.realtimesecurity.ui.fragment.MantenimientosFragment;
import co.com.calvodor.realtimesecurity.ui.fragment.ModulosHomeFragment;
import co.com.calvodor.realtimesecurity.ui.fragment.VehiculosFragment;

/** The maintenance list, and recording maintenance from it. */
@RunWith(RobolectricTestRunner.class)
public class MantenimientosTest {

    @Test
    public void recordedMaintenanceShowsWithItsType() throws Exception {
        MainActivity activity = signIn("demo", "demo123");
        assertTrue(openModule(activity, "Vehículos", "Mantenimientos") instanceof MantenimientosFragment);
        // The add button leads to vehicle selection first; only after a plate is picked does the
        // form open.
        view(activity, R.id.btn_add_item).performClick();
        pickVehicle(activity, "JRS517");
        assertTrue(current(activity) instanceof FormMantenimientoFragment);
        Spinner tipo = (Spinner) view(activity, R.id.spn_mantenimiento_registro);
        // The maintenance types arrive asynchronously, so the spinner is awaited before its entry
        // 1 is selected.
        await(() -> tipo.getCount() > 1);
        ((Spinner) view(activity, R.id.spn_clase_mantenimiento)).setSelection(2);
        current(activity);
        // Choosing class entry 2 is what shows the type row checked here.
        assertTrue(view(activity, R.id.rl_tipo_mantenimiento).isShown());
        tipo.setSelection(1);
        pickDate(activity, R.id.et_fecha_mantenimiento);
        view(activity, R.id.tv_adjuntar_archivo).performClick();
        String archivo = "factura" + System.nanoTime() + ".pdf";
        // The picked file's name must appear beside the attach control before the form is
        // submitted.
        pickFile(activity, archivo, "%PDF-1.4".getBytes());
        assertEquals(archivo, ((TextView) view(activity, R.id.tv_nombre_archivo)).getText().toString());
        view(activity, R.id.btn_registrar_mantenimiento).performClick();

        // Saving returns to vehicle selection; one back press then reaches the list.
        await(() -> current(activity) instanceof VehiculosFragment);
        RecyclerView vehiculos = (RecyclerView) view(activity, R.id.list_item_seleccionar_vehiculo);
        await(() -> vehiculos.getChildCount() > 0);
        awaitAnswers();
        activity.onBackPressed();
        RecyclerView lista = (RecyclerView) view(activity, R.id.list_item_filtro);
        // The rows kept from before are shown until the new first page replaces them: await it.
        awaitAnswers();
        await(() -> lista.getChildCount() > 0 && texto(lista, 0, R.id.tv_placa_filter_mantenimiento).equals("JRS517"));
        // For a record with a type, the second column shows the type name.
        assertEquals("Cambio de aceite", texto(lista, 0, R.id.tv_kilometraje_filter_mantenimiento));
        // reduce((a, b) -> b) keeps the last matching row in the store's list, the newest record
        // for idvehiculo 2.
        JSONObject guardado = ApiServer.get().store().rows("mantenimientos").stream()
                .filter(m -> m.optString("idvehiculo").equals("2")).reduce((a, b) -> b).get();
        assertTrue(guardado.getString("archivo").endsWith(".pdf"));
    }

    @Test
    public void theVehicleFilterHoldsWhenTheListLoadsMore() {
        MainActivity activity = signIn("demo", "demo123");
        openModule(activity, "Vehículos", "Mantenimientos");
        RecyclerView lista = (RecyclerView) view(activity, R.id.list_item_filtro);
        Spinner vehiculo = (Spinner) view(activity, R.id.spn_filtros);
        // The rows and the plate spinner must both have loaded before the filter can be set.
        await(() -> lista.getChildCount() > 0 && vehiculo.getCount() > 1);
        for (int i = 0; i < vehiculo.getCount(); i++) {
            if (vehiculo.getItemAtPosition(i).toString().equals("MZA903")) {
                vehiculo.setSelection(i);
            }
        }
        current(activity);
        // The selection alone does not filter; the search button applies it.
        view(activity, R.id.btn_buscar_filtro).performClick();
        await(() -> texto(lista, 0, R.id.tv_placa_filter_mantenimiento).equals("MZA903"));
        // The clock is made the wait condition, giving any further page a full second to load,
        // after which every laid-out row must still carry the chosen plate.
        long fin = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > fin);
        for (int i = 0; i < lista.getChildCount(); i++) {
            assertEquals("MZA903", texto(lista, i, R.id.tv_placa_filter_mantenimiento));
        }
        // A corrective record has no type: its class shows instead.
        assertEquals("Correctivo", texto(lista, 0, R.id.tv_kilometraje_filter_mantenimiento));
    }

    @Test
    public void leavingTheMaintenanceScreensBeforeTheirAnswersCrashesNothing() {
        MainActivity activity = signIn("demo", "demo123");
        openModule(activity, "Vehículos", "Mantenimientos");
        // The list's first answers arrive before the add button is tapped.
        awaitAnswers();
        view(activity, R.id.btn_add_item).performClick();
        pickVehicle(activity, "JRS517");
        // The form is left straight after it opens, with its types still loading.
        activity.onBackPressed();
        awaitAnswers();
        assertTrue(current(activity) instanceof VehiculosFragment);
        activity.onBackPressed();
        awaitAnswers();
        // The filter search is sent and its screen left at once, which must leave the module home
        // screen showing.
        view(activity, R.id.btn_buscar_filtro).performClick();
        activity.onBackPressed();
        awaitAnswers();
        assertTrue(current(activity) instanceof ModulosHomeFragment);
    }

    @Test
    public void anUnreadableFileIsRefusedAndADocumentKeepsItsNamesExtension() throws Exception {
        MainActivity activity = signIn("demo", "demo123");
        openModule(activity, "Vehículos", "Mantenimientos");
        view(activity, R.id.btn_add_item).performClick();
        pickVehicle(activity, "JRS517");
        Spinner tipo = (Spinner) view(activity, R.id.spn_mantenimiento_registro);
        await(() -> tipo.getCount() > 1);
        ((Spinner) view(activity, R.id.spn_clase_mantenimiento)).setSelection(1);
        pickDate(activity, R.id.et_fecha_mantenimiento);
        view(activity, R.id.tv_adjuntar_archivo).performClick();
        // A file the picker names but that is gone.
        elegido(activity, Uri.fromFile(new File(activity.getCacheDir(), "borrada.pdf")));
        assertEquals("", ((TextView) view(activity, R.id.tv_nombre_archivo)).getText().toString());
        assertEquals(activity.getString(R.string.error_adjuntar_archivo), ShadowToast.getTextOfLatestToast());
        // A documents provider names the file apart from its address, which has no extension.
        Uri documento = Uri.parse("content://com.android.providers.downloads.documents/document/" + System.nanoTime());
        RoboCursor nombre = new RoboCursor();
        nombre.setColumnNames(singletonList(OpenableColumns.DISPLAY_NAME));
        nombre.setResults(new Object[][]{{"informe.pdf"}});
        // The shadow resolver answers the name query with informe.pdf and the read with the PDF
        // bytes, so the name shown must come from the provider, not from the address.
        shadowOf(activity.getContentResolver()).setCursor(documento, nombre);
        shadowOf(activity.getContentResolver()).registerInputStream(documento, new ByteArrayInputStream("%PDF-1.4".getBytes()));
        view(activity, R.id.tv_adjuntar_archivo).performClick();
        elegido(activity, documento);
        assertEquals("informe.pdf", ((TextView) view(activity, R.id.tv_nombre_archivo)).getText().toString());
        // The row count before saving is the index the new record will take in the store.
        int antes = ApiServer.get().store().rows("mantenimientos").size();
        view(activity, R.id.btn_registrar_mantenimiento).performClick();

        await(() -> ApiServer.get().store().rows("mantenimientos").size() > antes);
        JSONObject guardado = ApiServer.get().store().rows("mantenimientos").get(antes);
        // The stored file name ends in .pdf even though the address has no extension.
        assertTrue(guardado.getString("archivo").endsWith(".pdf"));
        await(() -> current(activity) instanceof VehiculosFragment);
        // Remaining answers are drained so nothing is still pending when the test ends.
        awaitAnswers();
    }

    /** Answers the file picker the form has just opened with the given address. */
    private static void elegido(MainActivity activity, Uri uri) {
        // getNextStartedActivityForResult removes the picker intent from the queue, so each call
        // answers the most recently opened picker once.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /**
     * The row index counts laid-out children only, so row 0 is the first row on screen.
     */
    private static String texto(RecyclerView lista, int fila, int id) {
        return ((TextView) lista.getChildAt(fila).findViewById(id)).getText().toString();
    }
}
