/*
 * Drives the information screens of the signed-in app under Robolectric and checks what they show
 * and where they lead: news narrowed by department and city spinners, support points per city with
 * dial buttons, template download and search, two web pages, and an article whose numbers can be
 * tapped. Each test signs in, opens a module through the menu, waits for the real list views to
 * fill from the backend whose store some tests read directly, and only then taps rows. Three
 * private helpers read the screen back: one picks a spinner entry by its label, one collects one
 * view's text from each laid-out row, and one taps every clickable span and records the dial
 * intent each starts. The leaving test backs out of screens while answers are pending and then
 * lets them arrive, so it checks only that nothing crashes and which screen remains.
 */
package co.com.calvodor.realtimesecurity;

import static co.com.calvodor.realtimesecurity.TestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import co.com.calvodor.realtimesecurity.backend.ApiServer;
import co.com.calvodor.realtimesecurity.ui.fragment.CiudadesFragment;
import co.com.calvodor.realtimesecurity.ui.fragment.DetalleApoyoFragment;
import co.com.calvodor.realtimesecurity.ui.fragment.DetalleNoticiaFragment;
import co.com.calvodor.realtimesecurity.ui.fragment.PuntosApoyoFragment;
import co.com.calvodor.realtimesecurity.utilities.DataManagement;

/** News, support points, templates, web pages, article. */
@RunWith(RobolectricTestRunner.class)
public class InformacionTest {

    @Test
    public void aDepartmentAndCityNarrowTheNewsAndARowOpensItsDetail() {
        MainActivity a = signIn("demo", "demo123");
        openModule(a, "Seguridad", "Noticias e incidentes");
        RecyclerView lista = (RecyclerView) view(a, R.id.list_noticias);
        Spinner deptos = (Spinner) view(a, R.id.spinner_depto);
        Spinner ciudades = (Spinner) view(a, R.id.spinner_ciudad);
        // More than 20 cities and more than one news row mean the unfiltered city list and the
        // first news page have both arrived, so choosing a department below cannot race the
        // initial load.
        await(() -> ciudades.getCount() > 20 && lista.getChildCount() > 1);
        // Choosing a department reloads both the cities and the news; the wait that follows needs
        // exactly 11 city entries, every row ending in the department, and the empty-page toast.
        elegir(deptos, "Cundinamarca");
        // the department's rows fit on screen, so the next page is asked for and comes back empty
        await(() -> ciudades.getCount() == 11
                && textos(lista, R.id.txt_ciudad_noticias).stream().allMatch(t -> t.endsWith(", Cundinamarca"))
                && a.getString(R.string.toast_sin_noticias).equals(ShadowToast.getTextOfLatestToast()));
        elegir(ciudades, "Soacha");
        await(() -> textos(lista, R.id.txt_ciudad_noticias).equals(asList("Soacha, Cundinamarca")));
        // The title of the single Soacha row is kept so the detail screen can be compared with it
        // after the tap.
        String titulo = textos(lista, R.id.txt_titulo_noticias).get(0);
        lista.getChildAt(0).performClick();
        assertTrue(current(a) instanceof DetalleNoticiaFragment);
        assertEquals(titulo, ((TextView) view(a, R.id.txt_titulo_noticia)).getText().toString());
        // The row shows "Soacha, Cundinamarca" while the detail shows the city alone.
        assertEquals("Soacha", ((TextView) view(a, R.id.txt_ciudad_noticia)).getText().toString());
        // Back in the list the city stays; another department starts from no city.
        a.onBackPressed();
        // The city spinner is looked up again after going back, and this reference serves both the
        // Soacha check and the Tolima check.
        Spinner ciudadesDe = (Spinner) view(a, R.id.spinner_ciudad);
        await(() -> "Soacha".equals(String.valueOf(ciudadesDe.getSelectedItem())));
        elegir((Spinner) view(a, R.id.spinner_depto), "Tolima");
        RecyclerView noticias = (RecyclerView) view(a, R.id.list_noticias);
        // For Tolima the city spinner holds 4 entries and is back at position 0, which is how
        // starting from no city shows here; containsAll lets further Tolima rows appear as well.
        await(() -> ciudadesDe.getCount() == 4 && ciudadesDe.getSelectedItemPosition() == 0
                && textos(noticias, R.id.txt_ciudad_noticias).containsAll(asList("Honda, Tolima", "Ibagué, Tolima")));
    }

    @Test
    public void aCitysSupportPointsAndTheirNumbersAreCallable() {
        MainActivity a = signIn("demo", "demo123");
        assertTrue(openModule(a, "Seguridad", "Puntos de apoyo") instanceof CiudadesFragment);
        RecyclerView ciudades = (RecyclerView) view(a, R.id.list_plantillas);
        // The first page holds exactly 20 cities; scrolling to index 19, the last of them, must
        // fetch more, which the count going past 20 shows.
        await(() -> ciudades.getAdapter().getItemCount() == 20);
        ciudades.scrollToPosition(19);
        await(() -> ciudades.getAdapter().getItemCount() > 20);
        ((SearchView) view(a, R.id.searchView)).setQuery("soacha", true);
        await(() -> textos(ciudades, R.id.txt_item_list).equals(asList("Soacha")));
        ciudades.getChildAt(0).performClick();
        assertTrue(current(a) instanceof PuntosApoyoFragment);
        RecyclerView puntos = (RecyclerView) view(a, R.id.list_puntos);
        await(() -> textos(puntos, R.id.txt_item_list).equals(asList("Hospital San Rafael de Soacha", "Peaje Chusacá")));
        view(a, R.id.btn_policia).performClick();
        // Each dial button starts an ACTION_DIAL intent, and marcado returns its tel: address.
        assertEquals("tel:123", marcado(a));
        view(a, R.id.btn_transito).performClick();
        assertEquals("tel:127", marcado(a));
        // With the stored country set to "2" the same police button dials 105 instead of 123, so
        // the number is read when the button is tapped, not when the screen opens.
        DataManagement.saveData(a, "PaisSeleccionado", "2");
        view(a, R.id.btn_policia).performClick();
        assertEquals("tel:105", marcado(a));
        puntos.getChildAt(0).performClick();
        assertTrue(current(a) instanceof DetalleApoyoFragment);
        // The support point's detail text makes exactly one number callable.
        assertEquals(asList("tel:6015550210"), llamar(a, (TextView) view(a, R.id.txt_detalle_articulo)));
    }

    @Test
    public void aTemplateDownloadsToAFileWithTheServersBytes() throws Exception {
        MainActivity a = signIn("demo", "demo123");
        openModule(a, "Documentos", "Plantillas");
        RecyclerView lista = (RecyclerView) view(a, R.id.list_plantillas);
        await(() -> lista.getAdapter().getItemCount() > 4);
        assertEquals("Inspección preoperacional", textos(lista, R.id.txt_titulo_plantilla).get(0));
        // The expected bytes are the template's contenido field from the server store, encoded as
        // UTF-8, so the saved file must match it byte for byte.
        byte[] esperado = ApiServer.get().store().find("plantillas", "id", "1")
                .getString("contenido").getBytes(StandardCharsets.UTF_8);
        // The file name is the first title lower-cased, without its accent and with an underscore
        // for the space, saved in the public Downloads folder.
        File archivo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "inspeccion_preoperacional.csv");
        lista.getChildAt(0).findViewById(R.id.txt_descargar).performClick();
        // The file is read only after the toast naming it and the downloaded tag has appeared,
        // since the download finishes after the tap returns.
        await(() -> ShadowToast.getTextOfLatestToast().endsWith("inspeccion_preoperacional.csv "
                + a.getString(R.string.tag_descargado)));
        assertArrayEquals(esperado, Files.readAllBytes(archivo.toPath()));
    }

    @Test
    public void aTemplateSearchNarrowsTheListAndNoMatchShowsTheEmptyToast() {
        MainActivity a = signIn("demo", "demo123");
        openModule(a, "Documentos", "Plantillas");
        RecyclerView lista = (RecyclerView) view(a, R.id.list_plantillas);
        SearchView busqueda = (SearchView) view(a, R.id.searchView);
        await(() -> lista.getAdapter().getItemCount() > 4);
        busqueda.setQuery("viaje", true);
        await(() -> textos(lista, R.id.txt_titulo_plantilla).equals(asList("Plan de viaje")));
        // Pending answers are drained and the toasts cleared, so the empty toast awaited next can
        // come only from the zzzz search.
        awaitAnswers();
        ShadowToast.reset();
        busqueda.setQuery("zzzz", true);
        await(() -> a.getString(R.string.toast_sin_elementos).equals(ShadowToast.getTextOfLatestToast()));
        // No match empties the adapter itself, not just the rows on screen.
        assertEquals(0, lista.getAdapter().getItemCount());
    }

    @Test
    public void leavingNewsTemplatesAndSupportPointsBeforeTheirAnswersCrashesNothing() {
        MainActivity a = signIn("demo", "demo123");
        openModule(a, "Seguridad", "Noticias e incidentes");
        // Going back right after opening leaves the news request unanswered; awaitAnswers then
        // delivers it to a screen that is no longer shown.
        a.onBackPressed();
        awaitAnswers();
        openModule(a, "Documentos", "Plantillas");
        awaitAnswers();
        ((SearchView) view(a, R.id.searchView)).setQuery("viaje", true);
        // The template search is left before its answer arrives.
        a.onBackPressed();
        awaitAnswers();
        openModule(a, "Seguridad", "Puntos de apoyo");
        RecyclerView ciudades = (RecyclerView) view(a, R.id.list_plantillas);
        await(() -> ciudades.getChildCount() > 0);
        // The first city opens its support points, and going back before they load must still land
        // on the cities screen.
        ciudades.getChildAt(0).performClick();
        a.onBackPressed();
        awaitAnswers();
        assertTrue(current(a) instanceof CiudadesFragment);
    }

    @Test
    public void theWebPagesLoadTheirAddresses() {
        MainActivity a = signIn("demo", "demo123");
        openModule(a, "Viajes", "Vuelos");
        // Each web module loads a fixed address into the view with id webView; the shadow reports
        // the last address loaded.
        assertEquals("http://eldorado.aero/pasajeros/vuelos-en-tiempo-real/",
                shadowOf((WebView) view(a, R.id.webView)).getLastLoadedUrl());
        openModule(a, "Viajes", "Conducción comentada");
        assertEquals("https://intranet.example/teams/portal/SitePages/Home.aspx",
                shadowOf((WebView) view(a, R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void theArticlesNumbersAreCallable() {
        MainActivity a = signIn("demo", "demo123");
        openModule(a, "Seguridad", "Líneas de emergencia");
        TextView texto = (TextView) view(a, R.id.txt_detalle_articulo);
        assertEquals("Policía 123 - Tránsito 127 - Línea de atención 3101234567", texto.getText().toString());
        // Only two spans exist, so 127 in the text is not callable, and they come back in getSpans
        // order with the long number first.
        assertEquals(asList("tel:3101234567", "tel:123"), llamar(a, texto));
    }

    /**
     * Scans every entry comparing toString with the label; with no match the selection is
     * unchanged, and since the loop never stops early the last of several matches wins.
     */
    private static void elegir(Spinner spinner, String nombre) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(nombre)) {
                spinner.setSelection(i);
            }
        }
    }

    /**
     * Covers only the children currently laid out, not the whole adapter, so the lists compared in
     * the tests are what is on screen, in screen order.
     */
    private static List<String> textos(RecyclerView lista, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lista.getChildCount(); i++) {
            out.add(((TextView) lista.getChildAt(i).findViewById(id)).getText().toString());
        }
        return out;
    }

    /** Taps every number the text makes callable, returning what each one dialled. */
    private static List<String> llamar(MainActivity a, TextView texto) {
        // Each onClick is followed at once by marcado, which takes the next started activity, so
        // the result pairs one dialled address with each span, in span order.
        List<String> out = new ArrayList<>();
        for (ClickableSpan numero : ((Spanned) texto.getText()).getSpans(0, texto.length(), ClickableSpan.class)) {
            numero.onClick(texto);
            out.add(marcado(a));
        }
        return out;
    }

    private static String marcado(MainActivity a) {
        // getNextStartedActivity removes the intent from the shadow's queue, so consecutive calls
        // see consecutive launches; an intent that is not a dial is returned whole, so the failing
        // assertion shows what was started instead.
        Intent intent = shadowOf(a).getNextStartedActivity();
        return Intent.ACTION_DIAL.equals(intent.getAction()) ? intent.getData().toString() : intent.toString();
    }
}
