/*
 * Covers the counterfeit and contraband report. It fills every field, uses the "other" type that
 * reveals a specify field, attaches and removes pictures, and checks the record the local
 * ApiServer keeps. Further tests cover the required product name, leaving before the answer
 * arrives and an attachment that can't be read. abrir signs in, opens the module and waits for the
 * type spinner's options; escribir types into a field. Native graphics mode lets Bitmap encode a
 * real PNG for the attachments.
 */
package co.com.calvodor.realtimesecurity;

import static co.com.calvodor.realtimesecurity.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import co.com.calvodor.realtimesecurity.backend.ApiServer;
import co.com.calvodor.realtimesecurity.ui.fragment.FalsificacionFragment;
import co.com.calvodor.realtimesecurity.ui.fragment.ModulosHomeFragment;

/** The counterfeit / contraband report. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FalsificacionTest {

    @Test
    public void theReportReachesTheServerWithItsFieldsAndAttachment() throws Exception {
        MainActivity activity = abrir();
        // nanoTime makes the product name unique, so the lookup in the store finds this run's
        // record.
        String nombre = "Whisky " + System.nanoTime();
        escribir(activity, R.id.value_falsificacion_nombre_producto, nombre);
        escribir(activity, R.id.value_falsificacion_direccion, "Calle 10 # 4-20");
        escribir(activity, R.id.value_falsificacion_pais, "Colombia");
        escribir(activity, R.id.value_falsificacion_variedad, "Botella 750 ml");
        escribir(activity, R.id.value_falsificacion_lote, "L-77");
        // The picked date must reach the server as yyyy-MM-dd.
        pickDate(activity, R.id.value_falsificacion_presentacion);
        Spinner tipo = (Spinner) view(activity, R.id.value_falsificacion_conttrabando);
        // The last type is the one that shows rl_especifique and is sent as "Otros" with the
        // specified text.
        tipo.setSelection(tipo.getCount() - 1);
        current(activity);
        assertTrue(view(activity, R.id.rl_especifique).isShown());
        escribir(activity, R.id.value_especifique, "Perfumes");
        // One 8x8 blue PNG serves as the bytes of both attachments.
        Bitmap azul = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        azul.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        azul.compress(Bitmap.CompressFormat.PNG, 100, png);
        for (String archivo : new String[]{"etiqueta.png", "otra.png"}) {
            // Each round opens the attach dialog, picks a file from the folder and confirms, which
            // adds one attachment.
            view(activity, R.id.btn_adjunt_fotos_reporte_f).performClick();
            Dialog adjuntar = ShadowDialog.getLatestDialog();
            adjuntar.findViewById(R.id.btn_folder).performClick();
            pickFile(activity, archivo, png.toByteArray());
            adjuntar.findViewById(R.id.btn_attach_ok).performClick();
        }
        // A cancel tapped twice before the removal is laid out takes away its attachment alone.
        RecyclerView adjuntos = (RecyclerView) view(activity, R.id.list_imagenes_adjuntas_f);
        await(() -> adjuntos.getChildCount() == 2);
        // Child 1 is otra.png. Once it is removed only etiqueta.png is left, as the checks on
        // "archivos" show.
        View cancelar = adjuntos.getChildAt(1).findViewById(R.id.img_cancelar_adjunto);
        cancelar.performClick();
        cancelar.performClick();
        view(activity, R.id.btn_add_falsificacion).performClick();

        await(() -> current(activity) instanceof ModulosHomeFragment);
        // The record is looked up by the unique name. Its field names follow the server's
        // falsificacion* keys.
        JSONObject r = ApiServer.get().store().find("falsificaciones", "falsificacionnombre", nombre);
        assertEquals("Calle 10 # 4-20", r.getString("falsificaciondireccion"));
        assertEquals("Colombia", r.getString("falsificacionpais"));
        assertEquals("Botella 750 ml", r.getString("falsificacionpresentacion"));
        assertEquals("L-77", r.getString("falsificacionlote"));
        assertTrue(r.getString("falsificacionfechaexpiracion").matches("\\d{4}-\\d{2}-\\d{2}"));
        assertEquals("Otros", r.getString("falsificacioncontrabando"));
        assertEquals("Perfumes", r.getString("falsificacionotro"));
        assertEquals(1, r.getJSONArray("archivos").length());
        JSONObject adjunto = r.getJSONArray("archivos").getJSONObject(0);
        assertEquals("etiqueta.png", adjunto.getString("nombre"));
        // The one attachment left must be etiqueta.png, with its "imagen" value "1".
        assertEquals("1", adjunto.getString("imagen"));
    }

    @Test
    public void anEmptyProductNameStopsTheReport() {
        MainActivity activity = abrir();
        String direccion = "Carrera " + System.nanoTime();
        escribir(activity, R.id.value_falsificacion_direccion, direccion);
        view(activity, R.id.btn_add_falsificacion).performClick();
        // Waits a full second, so a submit that slipped through would already be in the store
        // before the checks below.
        long fin = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > fin);
        // The empty product name gets an error on its field, and the form stays open.
        assertNotNull(((EditText) view(activity, R.id.value_falsificacion_nombre_producto)).getError());
        assertTrue(current(activity) instanceof FalsificacionFragment);
        assertNull(ApiServer.get().store().find("falsificaciones", "falsificaciondireccion", direccion));
    }

    @Test
    public void leavingTheReportBeforeItsAnswerCrashesNothing() {
        MainActivity activity = abrir();
        escribir(activity, R.id.value_falsificacion_nombre_producto, "Ron " + System.nanoTime());
        escribir(activity, R.id.value_falsificacion_direccion, "Calle 5");
        // Back right after the submit: its answer arrives once the form is gone.
        conRespuestasRetenidas(() -> {
            view(activity, R.id.btn_add_falsificacion).performClick();
            // Back straight after the submit leaves to the modules screen. The check after the
            // block shows the late answer didn't move the app.
            activity.onBackPressed();
            assertTrue(current(activity) instanceof ModulosHomeFragment);
        });
        assertTrue(current(activity) instanceof ModulosHomeFragment);
    }

    @Test
    public void aDocumentThatCannotBeOpenedIsNotAttached() {
        MainActivity activity = abrir();
        view(activity, R.id.btn_adjunt_fotos_reporte_f).performClick();
        Dialog adjuntar = ShadowDialog.getLatestDialog();
        adjuntar.findViewById(R.id.btn_folder).performClick();
        // The picker is answered with a downloads-provider URI that nothing serves in this test.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // No provider here serves this document.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .setData(Uri.parse("content://com.android.providers.downloads.documents/document/9")));
        adjuntar.findViewById(R.id.btn_attach_ok).performClick();
        assertEquals(activity.getString(R.string.error_adjuntar_archivo), ShadowToast.getTextOfLatestToast());
        // The refusal shows error_adjuntar_archivo and leaves the attachment list empty.
        assertEquals(0, ((RecyclerView) view(activity, R.id.list_imagenes_adjuntas_f)).getAdapter().getItemCount());
    }

    private static MainActivity abrir() {
        MainActivity activity = signIn("demo", "demo123");
        assertTrue(openModule(activity, "Seguridad", "Falsificación y contrabando") instanceof FalsificacionFragment);
        Spinner tipo = (Spinner) view(activity, R.id.value_falsificacion_conttrabando);
        // The spinner holds more than one entry only once its options have arrived, so tests can
        // pick the last type.
        await(() -> tipo.getCount() > 1);
        return activity;
    }

    private static void escribir(MainActivity activity, int id, String texto) {
        ((EditText) view(activity, id)).setText(texto);
    }
}
