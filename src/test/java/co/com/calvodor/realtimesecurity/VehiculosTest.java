/*
 * Robolectric tests that drive the vehicle screens through a signed-in MainActivity: they open a
 * module, type into fields and click buttons, then read back views, spinner items and toasts.
 * Answers reach the screens later, so each step that sends a request is followed by settle, which
 * idles the main looper for 400 ms, or by await on a condition. The helpers build on one another:
 * buscar types a plate and searches, abrir uses it to open a vehicle's detail, llenar fills the
 * register form through elegir, and placas reads every row of the shared vehicle list. Real
 * spinner selection is switched on before each test and off after it, so a selection reaches the
 * form's listeners as it would on a device.
 */
package co.com.calvodor.realtimesecurity;

import static co.com.calvodor.realtimesecurity.ChequeosTest.entrarYSalir;
import static co.com.calvodor.realtimesecurity.ChequeosTest.porMenu;
import static co.com.calvodor.realtimesecurity.TestSupport.*;
import static org.junit.Assert.*;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import co.com.calvodor.realtimesecurity.backend.ApiServer;
import co.com.calvodor.realtimesecurity.backend.Store;
import co.com.calvodor.realtimesecurity.ui.fragment.DetalleVehiculoFragment;
import co.com.calvodor.realtimesecurity.ui.fragment.FormConduccionFragment;
import co.com.calvodor.realtimesecurity.ui.fragment.FormVehiculoFragment;
import co.com.calvodor.realtimesecurity.ui.fragment.ListaVehiculosFragment;
import co.com.calvodor.realtimesecurity.ui.fragment.VehiculosFragment;

/** My vehicles, vehicle detail, register and edit a vehicle, pick a vehicle. */
@RunWith(RobolectricTestRunner.class)
public class VehiculosTest {

    /**
     * Compared with the ARGB int that getCurrentTextColor returns, so it must keep its full alpha
     * byte to match.
     */
    private static final int RED = 0xffcd0000;

    /** A spinner tells its listener of a new selection on its next layout, as on a device. */
    @Before
    public void realSpinners() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void shadowSpinners() {
        // System properties are global to the JVM, so clearing here keeps the real-spinner setting
        // from leaking into test classes that run later in the same process.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void theListShowsSeededVehiclesPagesOnScrollAndASearchNarrowsIt() {
        MainActivity activity = signIn("demo", "demo123");
        openModule(activity, "Vehículos", "Mis vehículos");
        assertEquals(View.VISIBLE, view(activity, R.id.btn_add_vehiculo).getVisibility());
        // The first page fits the tall screen, so the list pages on to the oldest seeded vehicle.
        await(() -> placas(activity).size() > 4 && placas(activity).contains("HKT482"));
        // One match: its page ends the list, so the next page is asked for at once, with the search.
        buscar(activity, "HKT482");
        // The search leaves exactly one row, so paging on did not add unmatched vehicles after the
        // search's single-row page.
        assertEquals(Arrays.asList("HKT482"), placas(activity));
        // After that search reached its end, the new first page pages on all the same.
        buscar(activity, "");
        await(() -> placas(activity).size() > 4 && placas(activity).contains("HKT482"));
        // A plate no listed vehicle carries: the empty result must both raise the "no vehicles"
        // toast and clear the rows left by the previous search.
        buscar(activity, "ZZZ999");
        assertEquals(activity.getString(R.string.toast_sin_vehiculos), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(), placas(activity));
    }

    @Test
    public void theDetailShowsTheVehicleAndItsDueDatesAndOnlyAnActiveOneCanBeEdited() {
        MainActivity activity = signIn("demo", "demo123");
        openModule(activity, "Vehículos", "Mis vehículos");
        abrir(activity, "HKT482");
        assertEquals("Chevrolet", texto(activity, R.id.tv_marca_vehiculo));
        assertEquals("Tracker", texto(activity, R.id.tv_linea_vehiculo));
        assertEquals("Seguros Andinos", texto(activity, R.id.tv_aseguradora_soat_vehiculo));
        assertEquals(Store.fecha(25), texto(activity, R.id.tv_fecha_soat));
        // A due date 25 days away and one already past are both shown in red, while 95 days away
        // stays black, so these asserts place the colour threshold somewhere between 25 and 95
        // days.
        assertEquals("25 días", texto(activity, R.id.tv_dias_soat_check));
        assertEquals(RED, color(activity, R.id.tv_dias_soat_check));
        assertEquals("Vencido hace 3 días", texto(activity, R.id.tv_dias_tecnicomecanica_check));
        assertEquals(RED, color(activity, R.id.tv_dias_tecnicomecanica_check));
        assertEquals("95 días", texto(activity, R.id.tv_dias_sincronizacion_check));
        assertEquals(0xff000000, color(activity, R.id.tv_dias_sincronizacion_check));
        assertEquals(View.VISIBLE, view(activity, R.id.btn_editar_vehiculo).getVisibility());

        // Back to the list, then a vehicle whose edit button must be hidden, the counterpart of
        // the visible button just checked.
        activity.onBackPressed();
        abrir(activity, "CHV661");
        assertEquals(View.GONE, view(activity, R.id.btn_editar_vehiculo).getVisibility());
    }

    @Test
    public void aRegisteredVehicleIsListedAndDetailedAndEditingChangesIt() {
        MainActivity activity = signIn("demo", "demo123");
        openModule(activity, "Vehículos", "Mis vehículos");
        view(activity, R.id.btn_add_vehiculo).performClick();
        // A fresh plate per run, because the server refuses a duplicate plate (see the next test);
        // for example, a nanoTime ending in ...89012 gives "R89012", and 42 is zero-padded to
        // "R00042".
        String placa = "R" + String.format("%05d", System.nanoTime() % 100000);
        llenar(activity, placa, "Verde");
        view(activity, R.id.btn_added_vehiculo).performClick();
        await(() -> current(activity) instanceof ListaVehiculosFragment);

        abrir(activity, placa);
        assertEquals("Mazda", texto(activity, R.id.tv_marca_vehiculo));
        assertEquals("CX-5", texto(activity, R.id.tv_linea_vehiculo));
        assertEquals("2020", texto(activity, R.id.tv_modelo_vehiculo));
        assertEquals("Aseguradora del Valle", texto(activity, R.id.tv_aseguradora_riesgo_vehiculo));
        // Follows from llenar, which sets the SOAT date ten days ahead through its picker.
        assertEquals("10 días", texto(activity, R.id.tv_dias_soat_check));

        view(activity, R.id.btn_editar_vehiculo).performClick();
        // The edit form loads the vehicle's values after it opens; the line spinner only reaches
        // CX-5 once the marca and its lines have arrived, so this wait marks the form as filled.
        await(() -> "CX-5".equals(String.valueOf(((Spinner) view(activity, R.id.spn_linea_added)).getSelectedItem())));
        // Lets the form's remaining loads finish before any field is changed.
        settle();
        ((EditText) view(activity, R.id.value_propietario_added)).setText("Otra Empresa");
        // Toggling the state switch is what later hides the edit button, as for the inactive
        // vehicle in the detail test.
        view(activity, R.id.switch_estado).performClick();
        view(activity, R.id.btn_added_vehiculo).performClick();
        await(() -> current(activity) instanceof DetalleVehiculoFragment
                && texto(activity, R.id.tv_propietario_vehiculo).equals("Otra Empresa"));
        assertEquals("Mazda", texto(activity, R.id.tv_marca_vehiculo));
        assertEquals(View.GONE, view(activity, R.id.btn_editar_vehiculo).getVisibility());
    }

    @Test
    public void aFormWithAnEmptyFieldIsNotSentAndOneTheServerRefusesIsKept() {
        MainActivity activity = signIn("demo", "demo123");
        openModule(activity, "Vehículos", "Mis vehículos");
        view(activity, R.id.btn_add_vehiculo).performClick();
        llenar(activity, "HKT482", "");
        view(activity, R.id.btn_added_vehiculo).performClick();
        settle();
        assertNotNull(((EditText) view(activity, R.id.value_color_vehiculo_added)).getError());
        // No toast shows that the form stopped at the field check and sent nothing.
        assertNull(ShadowToast.getTextOfLatestToast());

        ((EditText) view(activity, R.id.value_color_vehiculo_added)).setText("Verde");
        view(activity, R.id.btn_added_vehiculo).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Ya existe un vehículo con la placa HKT482", ShadowToast.getTextOfLatestToast());
        // After the refusal the form stays open with the plate still typed, so the user can
        // correct it.
        assertTrue(current(activity) instanceof FormVehiculoFragment);
        assertEquals("HKT482", texto(activity, R.id.value_placa_vehiculo_added));
    }

    @Test
    public void pickingAVehicleOpensTheFormItsModuleNamesFromTheUsersActiveVehicles() {
        MainActivity activity = signIn("demo", "demo123");
        assertTrue(openModule(activity, "Vehículos", "Conducción") instanceof VehiculosFragment);
        // Only the signed-in user's vehicles are offered here; the four rows are those that list
        // holds.
        await(() -> placas(activity).size() == 4);
        // Another user's vehicle and an inactive one are not offered.
        for (String placa : new String[]{"JPL903", "CHV661"}) {
            // Cleared each round, so the second plate's assertion cannot pass on the toast left by
            // the first.
            ShadowToast.reset();
            buscar(activity, placa);
            assertEquals(activity.getString(R.string.toast_sin_vehiculos), ShadowToast.getTextOfLatestToast());
        }
        buscar(activity, "HKT482");
        assertEquals(Arrays.asList("HKT482"), placas(activity));
        // The single match is row 0; clicking it opens the module's form for that plate.
        lista(activity).getChildAt(0).performClick();
        assertTrue(current(activity) instanceof FormConduccionFragment);
        assertEquals("HKT482", texto(activity, R.id.placa_vehiculo_check_progreso));

        // The evaluations module lets any user's vehicle be picked.
        openModule(activity, "Vehículos", "Evaluaciones");
        // The evaluations screen loads before its add button exists, so the click waits for the
        // view.
        await(() -> view(activity, R.id.btn_add_item) != null);
        view(activity, R.id.btn_add_item).performClick();
        buscar(activity, "JPL903");
        assertEquals(Arrays.asList("JPL903"), placas(activity));
    }

    @Test
    public void leavingTheVehicleScreensBeforeTheirAnswersCrashesNothing() {
        MainActivity activity = signIn("demo", "demo123");
        porMenu(activity, "Mis vehículos");
        entrarYSalir(activity);
        porMenu(activity, "Conducción");
        entrarYSalir(activity);
        porMenu(activity, "Mis vehículos");
        buscar(activity, "HKT482");
        lista(activity).getChildAt(0).performClick();
        entrarYSalir(activity);
        view(activity, R.id.btn_add_vehiculo).performClick();
        entrarYSalir(activity);
    }

    @Test
    public void anExpiredSessionClosesTheVehicleFormAlone() {
        MainActivity activity = signIn("demo", "demo123");
        openModule(activity, "Vehículos", "Mis vehículos");
        // The list's own requests finish first with the valid token, so only the form's requests
        // see the replaced one.
        awaitAnswers();
        // Overwrites the stored session token, so the form's next requests go out with a token the
        // server does not accept.
        co.com.calvodor.realtimesecurity.utilities.DataManagement.saveData(activity, "tokensesion", "vencido");
        view(activity, R.id.btn_add_vehiculo).performClick();
        awaitAnswers();
        // The expired session closes only the form, leaving the list it was opened from.
        assertTrue(current(activity) instanceof ListaVehiculosFragment);
    }

    @Test
    public void anotherMarcaDropsTheLineChosenForTheFirst() {
        MainActivity activity = signIn("demo", "demo123");
        openModule(activity, "Vehículos", "Mis vehículos");
        view(activity, R.id.btn_add_vehiculo).performClick();
        await(() -> ((Spinner) view(activity, R.id.spn_marca_added)).getCount() > 1);
        elegir(activity, R.id.spn_marca_added, "Mazda");
        Spinner lineas = (Spinner) view(activity, R.id.spn_linea_added);
        await(() -> lineas.getCount() == 4);
        elegir(activity, R.id.spn_linea_added, "CX-5");
        elegir(activity, R.id.spn_marca_added, "Chevrolet");
        // Both marcas give four entries, so the count alone cannot tell the new list arrived;
        // waiting for Tracker at position 3 does.
        await(() -> lineas.getCount() == 4 && lineas.getItemAtPosition(3).toString().equals("Tracker"));
        settle();
        // The line chosen for Mazda is dropped and the spinner is back on its first, "select"
        // entry.
        assertEquals(activity.getString(R.string.opcion_seleccione), lineas.getSelectedItem().toString());
    }

    private static void llenar(MainActivity activity, String placa, String color) {
        // The form's spinners fill from answers, so filling waits until this one holds more than
        // its first entry.
        await(() -> ((Spinner) view(activity, R.id.spn_aseguradora_riesgo_added)).getCount() > 1);
        settle();
        // Parallel to valores: the text at index i goes into the field with id ids[i], so both
        // arrays must keep the same length and order.
        int[] ids = {R.id.value_placa_vehiculo_added, R.id.value_propietario_added,
                R.id.value_numeromotor_vehiculo_added, R.id.value_numerochasis_vehiculo_added,
                R.id.value_numerovim_vehiculo_added, R.id.value_color_vehiculo_added,
                R.id.value_fecha_todoriesgo_vehiculo_added, R.id.value_fecha_cambio_aceite_added,
                R.id.value_fecha_sincronizacion_added, R.id.value_fecha_alineacion_added,
                R.id.value_fecha_cambiollanta_added, R.id.value_fecha_revisiontecnico_added};
        String[] valores = {placa, "Flota Norte", "M1", "C1", "V1", color, Store.fecha(200),
                Store.fecha(40), Store.fecha(60), Store.fecha(80), Store.fecha(100), Store.fecha(120)};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) view(activity, ids[i])).setText(valores[i]);
        }
        // The SOAT date through its date picker: ten days from today.
        view(activity, R.id.value_fecha_soat_added).performClick();
        // The click opens a date picker, which becomes the latest dialog shown.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar dia = Calendar.getInstance();
        // Calendar rolls over month and year as needed, so January 25 plus 10 gives February 4.
        dia.add(Calendar.DAY_OF_MONTH, 10);
        // Calendar.MONTH is zero-based, the same as updateDate expects, so it is passed as it
        // stands.
        picker.updateDate(dia.get(Calendar.YEAR), dia.get(Calendar.MONTH), dia.get(Calendar.DAY_OF_MONTH));
        // The positive button commits the chosen date to the SOAT field.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        elegir(activity, R.id.spn_modelo_added, "2020");
        elegir(activity, R.id.spn_aseguradora_soat_added, "Seguros Andinos");
        elegir(activity, R.id.spn_aseguradora_riesgo_added, "Aseguradora del Valle");
        // Marca goes before linea because the line list is loaded for the chosen marca; the wait
        // below lets those entries arrive before CX-5 is picked.
        elegir(activity, R.id.spn_marca_added, "Mazda");
        await(() -> ((Spinner) view(activity, R.id.spn_linea_added)).getCount() == 4);
        elegir(activity, R.id.spn_linea_added, "CX-5");
    }

    /**
     * Picks the first entry whose text equals nombre; with real spinner selection the listener is
     * told on the next layout, which settle lets happen.
     */
    private static void elegir(MainActivity activity, int id, String nombre) {
        Spinner spinner = (Spinner) view(activity, id);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(nombre)) {
                spinner.setSelection(i);
                settle();
                return;
            }
        }
        // No entry matched, so the test fails with the missing option's name.
        throw new AssertionError("no " + nombre);
    }

    /** Opens the vehicle's detail from the list of my vehicles. */
    private static void abrir(MainActivity activity, String placa) {
        buscar(activity, placa);
        // Requires exactly one row, so the click on row 0 is certain to be this vehicle.
        assertEquals(Arrays.asList(placa), placas(activity));
        lista(activity).getChildAt(0).performClick();
        // Also checks the plate shown, so a detail left from an earlier vehicle is not taken for
        // this one.
        await(() -> current(activity) instanceof DetalleVehiculoFragment
                && texto(activity, R.id.tv_placa_vehiculo).equals(placa));
    }

    private static void buscar(MainActivity activity, String texto) {
        ((EditText) view(activity, R.id.value_buscar_vehiculo)).setText(texto);
        view(activity, R.id.btn_buscar_vehiculo).performClick();
        // Lets the search's answer fill the list before the caller reads it.
        settle();
    }

    /** Lets every answer on the way arrive. */
    private static void settle() {
        // Runs for 400 ms whatever happens, idling the main looper about every 10 ms so answers
        // posted to it in that time are run.
        long end = System.currentTimeMillis() + 400;
        while (System.currentTimeMillis() < end) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the loop still runs until the 400 ms are up.
                Thread.currentThread().interrupt();
            }
        }
    }

    private static RecyclerView lista(MainActivity activity) {
        return (RecyclerView) view(activity, R.id.list_item_seleccionar_vehiculo);
    }

    /** The plates of every row the list holds, shown or not. */
    private static List<String> placas(MainActivity activity) {
        RecyclerView list = lista(activity);
        RecyclerView.Adapter a = list.getAdapter();
        List<String> r = new ArrayList<>();
        for (int i = 0; i < a.getItemCount(); i++) {
            // Each position is bound into a new holder of view type 0, so rows that are not laid
            // out on screen are read as well.
            RecyclerView.ViewHolder h = a.createViewHolder(list, 0);
            a.bindViewHolder(h, i);
            r.add(((TextView) h.itemView.findViewById(R.id.tv_placa_select_vehicle)).getText().toString());
        }
        return r;
    }

    private static int color(MainActivity activity, int id) {
        return ((TextView) view(activity, id)).getCurrentTextColor();
    }
}
