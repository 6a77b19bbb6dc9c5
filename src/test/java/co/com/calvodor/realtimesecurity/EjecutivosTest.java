/*
 * Checks the executives map module against a local ApiServer. It covers the marker for each
 * person, the position reload on a timer and the searchable list that recentres the map. It also
 * covers the executive detail with its picture and its downloadable profile file, and what happens
 * when the location permission, the session or the server fails. openMap and byTitle are shared
 * steps: openMap opens the module and waits for a given marker count, and byTitle indexes the
 * markers by title. Tests edit records in the server store directly to decide what the app loads
 * next.
 */
package co.com.calvodor.realtimesecurity;

import static co.com.calvodor.realtimesecurity.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import co.com.calvodor.realtimesecurity.backend.ApiServer;
import co.com.calvodor.realtimesecurity.ui.fragment.DetalleEjecutivoFragment;
import co.com.calvodor.realtimesecurity.ui.fragment.EjecutivosFragment;
import co.com.calvodor.realtimesecurity.ui.fragment.MapaFragment;
import co.com.calvodor.realtimesecurity.ui.fragment.MiViajeFragment;
import co.com.calvodor.realtimesecurity.utilities.DataManagement;

/** Executives on a map, the list that centres the map, the detail and its profile file. */
@RunWith(RobolectricTestRunner.class)
public class EjecutivosTest {

    @Before
    public void grantLocation() {
        // Granted before each test. The permission test denies it again after sign-in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The map of the open MapaFragment once it shows the user and n executives. */
    static GoogleMap openMap(MainActivity activity, int n) {
        assertTrue(openModule(activity, "Viajes", "Ejecutivos") instanceof MapaFragment);
        // A one-element array, because the callback lambda can only write into an effectively
        // final variable, and getMapAsync delivers the map later.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) view(activity, R.id.map)).getMapAsync(m -> map[0] = m);
        // n + 1 counts the user's marker as well, so openMap(activity, 3) waits for 4 markers.
        await(() -> map[0] != null && map[0].getMarkers().size() == n + 1);
        return map[0];
    }

    static Map<String, Marker> byTitle(GoogleMap map) {
        Map<String, Marker> markers = new HashMap<>();
        for (Marker m : map.getMarkers()) {
            // Markers are keyed by title, so two markers with the same title would keep only the
            // last one.
            markers.put(m.getTitle(), m);
        }
        return markers;
    }

    @Test
    public void mapShowsEachExecutiveAndTheListCentresOnOne() throws Exception {
        MainActivity activity = signIn("demo", "demo123");
        GoogleMap map = openMap(activity, 3);
        Map<String, Marker> markers = byTitle(map);
        assertTrue(markers.keySet().containsAll(java.util.Arrays.asList(
                "Daniela Moreno", "Carlos Ramírez", "Laura Gómez", "Andrés Pérez")));
        assertEquals(new LatLng(6.2442, -75.5812), markers.get("Laura Gómez").getPosition());
        // Executive markers must carry the ic_ejecutivo drawable as their icon.
        assertEquals(R.drawable.ic_ejecutivo, markers.get("Laura Gómez").getIcon().getResourceId());

        // The code's own timer reloads the positions 15 s after each answer.
        ApiServer.get().store().find("usuarios", "usuario", "aperez").put("latitud", "3.5").put("longitud", "-76.4");
        // Idling 16 s of looper time passes the 15 s timer, so the reload picks up the coordinates
        // just written to the store.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        await(() -> new LatLng(3.5, -76.4).equals(byTitle(map).get("Andrés Pérez").getPosition()));

        view(activity, R.id.btn_lista_ejecutivos).performClick();
        assertTrue(current(activity) instanceof EjecutivosFragment);
        RecyclerView lista = (RecyclerView) view(activity, R.id.list_plantillas);
        // The list fills asynchronously, so its four rows are awaited before the search.
        await(() -> lista.getAdapter().getItemCount() == 4);
        ((SearchView) view(activity, R.id.searchView)).setQuery("laura", false);
        // The adapter count drops at once. The idle that follows lets RecyclerView lay out the
        // single row before it is read.
        assertEquals(1, lista.getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Laura Gómez", ((TextView) lista.getChildAt(0).findViewById(R.id.txt_item_list)).getText().toString());
        // Tapping the row returns to a new map screen, which must centre on that executive.
        lista.getChildAt(0).performClick();

        assertTrue(current(activity) instanceof MapaFragment);
        GoogleMap[] centred = new GoogleMap[1];
        ((MapView) view(activity, R.id.map)).getMapAsync(m -> centred[0] = m);
        // The map is fetched again because the earlier GoogleMap belongs to the map screen that
        // was left.
        await(() -> centred[0] != null && centred[0].getMarkers().size() == 4);
        assertEquals(new LatLng(6.2442, -75.5812), centred[0].getCameraPosition().target);
        // Centring targets Laura's stored coordinates at zoom 12, compared exactly.
        assertEquals(12f, centred[0].getCameraPosition().zoom, 0f);
    }

    @Test
    public void detailShowsTheProfileAndDownloadsItsFile() throws Exception {
        MainActivity activity = signIn("demo", "demo123");
        // Another screen's shared bundle is what the detail gets on its first resume.
        assertTrue(openModule(activity, "Viajes", "Mi viaje") instanceof MiViajeFragment);
        GoogleMap map = openMap(activity, 3);
        map.performInfoWindowClick(byTitle(map).get("Daniela Moreno"));
        // Daniela's info window opens no detail and leaves the map showing.
        assertTrue(current(activity) instanceof MapaFragment);

        // Laura's profile picture, as her own profile screen would have stored it.
        JSONObject laura = ApiServer.get().store().find("usuarios", "usuario", "lgomez");
        // putFile stores the PNG bytes on the local server. Its result becomes Laura's
        // imagenusuario, so the detail loads a real picture.
        laura.put("imagenusuario", ApiServer.get().store().putFile("laura.png",
                Files.readAllBytes(new File("src/main/res/drawable/ic_ejecutivo.png").toPath())));
        map.performInfoWindowClick(byTitle(map).get("Laura Gómez"));
        assertTrue(current(activity) instanceof DetalleEjecutivoFragment);
        assertEquals(activity.getString(R.string.title_detalleejecutivo), activity.getTitle().toString());
        TextView cargo = (TextView) view(activity, R.id.txt_cargo);
        // The detail fills its fields after its answer arrives, so cargo is awaited before the
        // other fields are checked.
        await(() -> cargo.getText().toString().equals("Ejecutiva de cuenta"));
        assertEquals("Medellín", ((TextView) view(activity, R.id.txt_ciudad_ejecutivo)).getText().toString());
        assertEquals("Laura Gómez", ((TextView) view(activity, R.id.txt_nombre_ejecutivo)).getText().toString());

        ImageView foto = (ImageView) view(activity, R.id.img_perfil_ejecutivo);
        // Picasso hands its picture to the main thread after a short delay.
        for (int i = 0; i < 100 && foto.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // The drawable's simple class name shows the picture came through Picasso.
        assertEquals("PicassoDrawable", foto.getDrawable().getClass().getSimpleName());
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The public downloads directory is created first, so the download has a place to write.
        downloads.mkdirs();
        view(activity, R.id.tv_perfil).performClick();
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(activity.getString(R.string.tag_descargado)));
        // The file is named after the executive's username, perfil_lgomez.txt here.
        String texto = new String(Files.readAllBytes(new File(downloads, "perfil_lgomez.txt").toPath()), "UTF-8");
        assertTrue(texto.contains("Cargo: Ejecutiva de cuenta"));

        // A server that sends the file in parts, without telling its length.
        HttpServer partes = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        partes.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write("Perfil por partes".getBytes("UTF-8"));
            ex.close();
        });
        partes.start();
        try {
            // The next download follows the stored perfilurl, and the saved file takes the last
            // path segment as its name.
            laura.put("perfilurl", "http://127.0.0.1:" + partes.getAddress().getPort() + "/perfil_partes.txt");
            view(activity, R.id.tv_perfil).performClick();
            // The expected toast is tag_archivo, the file name and tag_descargado joined by
            // spaces.
            String hecho = activity.getString(R.string.tag_archivo) + " perfil_partes.txt " + activity.getString(R.string.tag_descargado);
            await(() -> hecho.equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // stop(0) in finally frees the port even when the wait fails.
            partes.stop(0);
        }
        assertEquals("Perfil por partes", new String(Files.readAllBytes(new File(downloads, "perfil_partes.txt").toPath()), "UTF-8"));
    }

    @Test
    public void withoutLocationPermissionTheMapStillOpensTheDetail() {
        MainActivity activity = signIn("demo", "demo123");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        GoogleMap map = openMap(activity, 3);
        map.performInfoWindowClick(byTitle(map).get("Laura Gómez"));
        assertTrue(current(activity) instanceof DetalleEjecutivoFragment);
    }

    @Test
    public void leavingTheScreensBeforeTheirAnswersCrashesNothing() {
        MainActivity activity = signIn("demo", "demo123");
        String token = DataManagement.getData(activity, "tokensesion");
        GoogleMap map = openMap(activity, 3);
        // A refused session: the detail, the list and the map are each left before their answers.
        DataManagement.saveData(activity, "tokensesion", "caducado");
        map.performInfoWindowClick(byTitle(map).get("Laura Gómez"));
        activity.onBackPressed();
        view(activity, R.id.btn_lista_ejecutivos).performClick();
        activity.onBackPressed();
        // Each back leaves a screen whose request is still pending: the detail, then the list,
        // then the map.
        activity.onBackPressed();
        awaitAnswers();
        // The map's timer would reload 15 s after an answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        awaitAnswers();

        // No server: the detail and the list are left before their failures.
        DataManagement.saveData(activity, "tokensesion", token);
        GoogleMap otro = openMap(activity, 3);
        sinServidor(0, () -> {
            otro.performInfoWindowClick(byTitle(otro).get("Laura Gómez"));
            activity.onBackPressed();
            view(activity, R.id.btn_lista_ejecutivos).performClick();
            activity.onBackPressed();
            awaitAnswers();
        });
    }
}
