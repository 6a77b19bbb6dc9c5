package co.com.calvodor.realtimesecurity;

import static co.com.calvodor.realtimesecurity.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import co.com.calvodor.realtimesecurity.backend.ApiServer;
import co.com.calvodor.realtimesecurity.customelements.DelayAutoCompleteTextView;
import co.com.calvodor.realtimesecurity.domain.Ciudad;
import co.com.calvodor.realtimesecurity.ui.fragment.AccidentesFragment;
import co.com.calvodor.realtimesecurity.ui.fragment.FormAccidenteFragment;
import co.com.calvodor.realtimesecurity.ui.fragment.ModulosHomeFragment;
import co.com.calvodor.realtimesecurity.ui.fragment.VehiculosFragment;
import co.com.calvodor.realtimesecurity.utilities.DataManagement;

/** The accidents list, and reporting an accident from it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccidentesTest {

    @Test
    public void aReportedAccidentShowsInTheListWithItsImage() throws Exception {
        MainActivity activity = abrirFormulario();
        String detalle = "Choque " + System.nanoTime();
        DelayAutoCompleteTextView ciudad = escribirCiudad(activity, "Mede");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> ciudad.isPopupShowing());
        ListView sugerencias = ((ListPopupWindow) ReflectionHelpers.getField(ciudad, "mPopup")).getListView();
        sugerencias.performItemClick(sugerencias.getChildAt(0), 0, 0);
        assertEquals("Medellín", ciudad.getText().toString());
        ((Spinner) view(activity, R.id.spn_tipo_evento_report)).setSelection(2);
        ((Spinner) view(activity, R.id.spn_responsabilidad_report)).setSelection(1);
        for (int id : new int[]{R.id.spn_asistio_transito_report, R.id.spn_asistio_aseguradora_report,
                R.id.spn_vehiculo_susti_report, R.id.spn_uso_grua_report}) {
            ((Spinner) view(activity, id)).setSelection(1);
        }
        ((EditText) view(activity, R.id.value_detalle_siniestro_reporte)).setText(detalle);
        pickDate(activity, R.id.value_fecha_accidente_reporte);
        Bitmap rojo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        rojo.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        rojo.compress(Bitmap.CompressFormat.PNG, 100, png);
        for (String nombre : new String[]{"choque.png", "otra.png"}) {
            view(activity, R.id.btn_adjunt_fotos_reporte).performClick();
            Dialog adjuntar = ShadowDialog.getLatestDialog();
            adjuntar.findViewById(R.id.btn_folder).performClick();
            pickFile(activity, nombre, png.toByteArray());
            adjuntar.findViewById(R.id.btn_attach_ok).performClick();
        }
        // A cancel tapped twice before the removal is laid out takes away its attachment alone.
        RecyclerView adjuntos = (RecyclerView) view(activity, R.id.list_imagenes_adjuntas);
        await(() -> adjuntos.getChildCount() == 2);
        View cancelar = adjuntos.getChildAt(1).findViewById(R.id.img_cancelar_adjunto);
        cancelar.performClick();
        cancelar.performClick();
        assertEquals(1, adjuntos.getAdapter().getItemCount());
        view(activity, R.id.btn_reportar_accidente).performClick();

        await(() -> !(current(activity) instanceof FormAccidenteFragment));
        JSONObject guardado = ApiServer.get().store().find("accidentes", "detalleaccidente", detalle);
        assertEquals("2", guardado.getString("idmunicipio"));
        assertEquals("Si", guardado.getString("serviciogrua"));
        RecyclerView vehiculos = (RecyclerView) view(activity, R.id.list_item_seleccionar_vehiculo);
        await(() -> vehiculos.getChildCount() > 0);
        awaitAnswers();
        activity.onBackPressed();
        assertTrue(current(activity) instanceof AccidentesFragment);
        RecyclerView lista = (RecyclerView) view(activity, R.id.list_item_filtro);
        // The rows kept from before are shown until the new first page replaces them: await it.
        awaitAnswers();
        await(() -> lista.getChildCount() > 0 && texto(lista, R.id.tv_placa_filter_accidente).equals("HKT482"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), texto(lista, R.id.tv_fecha_filter_accidente));
        ImageView imagen = (ImageView) lista.getChildAt(0).findViewById(R.id.img_accidente_filter);
        // Picasso hands the image over after a short delay on its own thread.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return imagen.getDrawable() != null;
        });
        assertEquals(Color.RED, ((BitmapDrawable) imagen.getDrawable()).getBitmap().getPixel(4, 4));
    }

    @Test
    public void aCityTypedWithoutChoosingASuggestionStopsTheReport() {
        MainActivity activity = abrirFormulario();
        String detalle = "Sin ciudad " + System.nanoTime();
        ((EditText) view(activity, R.id.value_detalle_siniestro_reporte)).setText(detalle);
        escribirCiudad(activity, "Medellín");
        view(activity, R.id.btn_reportar_accidente).performClick();
        long fin = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > fin);
        assertNotNull(((TextView) view(activity, R.id.auto_ciudad_accidente)).getError());
        assertTrue(current(activity) instanceof FormAccidenteFragment);
        assertNull(ApiServer.get().store().find("accidentes", "detalleaccidente", detalle));
    }

    @Test
    public void leavingTheAccidentScreensBeforeTheirAnswersCrashesNothing() {
        MainActivity activity = signIn("demo", "demo123");
        openModule(activity, "Vehículos", "Accidentes");
        awaitAnswers();
        view(activity, R.id.btn_add_item).performClick();
        pickVehicle(activity, "HKT482");
        activity.onBackPressed();
        awaitAnswers();
        assertTrue(current(activity) instanceof VehiculosFragment);
        activity.onBackPressed();
        awaitAnswers();
        view(activity, R.id.btn_buscar_filtro).performClick();
        activity.onBackPressed();
        awaitAnswers();
        assertTrue(current(activity) instanceof ModulosHomeFragment);
    }

    @Test
    public void anExpiredSessionClosesTheFormAloneWhenBothItsListsAreRefused() {
        MainActivity activity = signIn("demo", "demo123");
        openModule(activity, "Vehículos", "Accidentes");
        view(activity, R.id.btn_add_item).performClick();
        RecyclerView vehiculos = (RecyclerView) view(activity, R.id.list_item_seleccionar_vehiculo);
        await(() -> vehiculos.getChildCount() > 0);
        awaitAnswers();
        DataManagement.saveData(activity, "tokensesion", "vencido");
        vehiculos.getChildAt(0).performClick();
        awaitAnswers();
        assertTrue(current(activity) instanceof VehiculosFragment);
    }

    @Test
    public void aDocumentThatCannotBeOpenedIsNotAttached() {
        MainActivity activity = abrirFormulario();
        view(activity, R.id.btn_adjunt_fotos_reporte).performClick();
        Dialog adjuntar = ShadowDialog.getLatestDialog();
        adjuntar.findViewById(R.id.btn_folder).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // No provider here serves this document.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .setData(Uri.parse("content://com.android.providers.downloads.documents/document/9")));
        adjuntar.findViewById(R.id.btn_attach_ok).performClick();
        assertEquals(activity.getString(R.string.error_adjuntar_archivo), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((RecyclerView) view(activity, R.id.list_imagenes_adjuntas)).getAdapter().getItemCount());
    }

    @Test
    public void onlyTheLatestCityLookupFillsTheSuggestions() throws Exception {
        MainActivity activity = abrirFormulario();
        ListAdapter sugerencias = ((DelayAutoCompleteTextView) view(activity, R.id.auto_ciudad_accidente)).getAdapter();
        // The text changes again before the first lookup's answer arrives: both lookups are sent.
        for (String texto : new String[]{"Mede", "Bogo"}) {
            ReflectionHelpers.callInstanceMethod(((Filterable) sugerencias).getFilter(), "publishResults",
                    ClassParameter.from(CharSequence.class, texto),
                    ClassParameter.from(Class.forName("android.widget.Filter$FilterResults"), null));
        }
        awaitAnswers();
        assertEquals(1, sugerencias.getCount());
        assertEquals("Bogotá", ((Ciudad) sugerencias.getItem(0)).getNombreCiudad());
    }

    /** From the module, the list's add button and the vehicle HKT482: the form with its lists loaded. */
    private static MainActivity abrirFormulario() {
        MainActivity activity = signIn("demo", "demo123");
        assertTrue(openModule(activity, "Vehículos", "Accidentes") instanceof AccidentesFragment);
        view(activity, R.id.btn_add_item).performClick();
        pickVehicle(activity, "HKT482");
        assertEquals("HKT482", ((TextView) view(activity, R.id.tv_placa_vehiculo_reporte)).getText().toString());
        Spinner tipo = (Spinner) view(activity, R.id.spn_tipo_evento_report);
        Spinner responsabilidad = (Spinner) view(activity, R.id.spn_responsabilidad_report);
        await(() -> tipo.getCount() > 1 && responsabilidad.getCount() > 1);
        return activity;
    }

    /** Types into the city field of a focused window, as a user does. */
    private static DelayAutoCompleteTextView escribirCiudad(MainActivity activity, String texto) {
        ((ShadowViewRootImpl) Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl()))
                .callWindowFocusChanged(true);
        DelayAutoCompleteTextView ciudad = (DelayAutoCompleteTextView) view(activity, R.id.auto_ciudad_accidente);
        ciudad.requestFocus();
        ciudad.setText(texto);
        return ciudad;
    }

    private static String texto(RecyclerView lista, int id) {
        return ((TextView) lista.getChildAt(0).findViewById(id)).getText().toString();
    }
}
