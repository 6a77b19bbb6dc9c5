/*
 * Drives the route planner of MainActivity against ApiServer: each test signs in, opens the
 * planner from Home and works its GoogleMap directly, tapping points, confirming markers and
 * sending locations. openRuta hands back a cleared map, map fetches the live GoogleMap again after
 * every screen change, and route plans Bogotá to Villeta and runs the main looper until both the
 * directions polyline and the markers are in. Some tests edit user records in the server's store,
 * and others reroute requests through a ProxySelector that is put back in a finally block, so that
 * later tests reach the server normally.
 */
package co.com.calvodor.realtimesecurity;

import static co.com.calvodor.realtimesecurity.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import co.com.calvodor.realtimesecurity.backend.ApiServer;
import co.com.calvodor.realtimesecurity.ui.fragment.CiudadesFragment;
import co.com.calvodor.realtimesecurity.ui.fragment.ConfiguracionMapaFragment;
import co.com.calvodor.realtimesecurity.ui.fragment.DetalleApoyoFragment;
import co.com.calvodor.realtimesecurity.ui.fragment.DetalleNoticiaFragment;
import co.com.calvodor.realtimesecurity.ui.fragment.DetalleRutaFragment;
import co.com.calvodor.realtimesecurity.ui.fragment.LoginFragment;
import co.com.calvodor.realtimesecurity.ui.fragment.RutaFragment;
import co.com.calvodor.realtimesecurity.utilities.DataManagement;

/** Route planning with directions, its markers and detail, and the map settings. */
@RunWith(RobolectricTestRunner.class)
public class RutaTest {

    /**
     * Origin and destination of every planned route; the first polyline point is compared to
     * BOGOTA with equals, so these must be exactly the values tapped.
     */
    private static final LatLng BOGOTA = new LatLng(4.69, -74.10);
    private static final LatLng VILLETA = new LatLng(5.0128, -74.4729);

    /**
     * Location permission is granted before the planner opens, and only here: the permission test
     * below builds the same screen without it.
     */
    private static MainActivity openRuta(String usuario, String pass) {
        MainActivity activity = signIn(usuario, pass);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(openModule(activity, "Viajes", "Planear ruta") instanceof RutaFragment);
        // The screen restores the last route it showed, even another test's: start from a clear map.
        map(activity);
        view(activity, R.id.ruta_btn_limpiar).performClick();
        return activity;
    }

    /**
     * The GoogleMap only arrives through getMapAsync, so the callback stores it in a one-element
     * array, since a lambda cannot assign a local, and await runs the main looper until it has
     * fired. Call this again after any screen change, because a rebuilt screen has a new MapView.
     */
    private static GoogleMap map(MainActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) view(activity, R.id.maparuta)).getMapAsync(m -> map[0] = m);
        await(() -> map[0] != null);
        return map[0];
    }

    /**
     * Linear search that returns the first marker with exactly this title, or null when none has
     * it; tests rely on the null to assert that a marker is absent.
     */
    private static Marker marker(GoogleMap map, String title) {
        for (Marker m : map.getMarkers()) {
            if (title.equals(m.getTitle())) {
                return m;
            }
        }
        return null;
    }

    /** Taps Bogotá then Villeta, confirming each in its marker's info window: origin, destination. */
    private static void planRoute(GoogleMap map) {
        // The marker a map click adds is taken to be the last one in getMarkers, so its info
        // window is the one confirmed; tapping Bogotá first makes it the origin.
        for (LatLng p : new LatLng[]{BOGOTA, VILLETA}) {
            map.performMapClick(p);
            map.performInfoWindowClick(map.getMarkers().get(map.getMarkers().size() - 1));
        }
    }

    /** Plans the route and waits for both the directions and the markers. */
    private static void route(GoogleMap map) {
        planRoute(map);
        // Both conditions are checked on each pass, so the wait ends only once the directions
        // answer and the markers answer have both been handled, whichever comes first.
        await(() -> !map.getPolylines().isEmpty() && marker(map, "Peaje Villeta") != null);
    }

    /**
     * A bare location with only latitude and longitude set, fed to performMyLocationChange as if
     * the device had reported it.
     */
    private static Location fix(double lat, double lng) {
        Location fix = new Location("gps");
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        return fix;
    }

    @Test
    public void theRouteIsDrawnAndItsDetailShowsTimeDistanceTollsAndIncidents() {
        MainActivity activity = openRuta("demo", "demo123");
        GoogleMap map = map(activity);
        route(map);
        // The polyline must start at the first tapped point, which shows that Bogotá was taken as
        // the origin.
        assertEquals(BOGOTA, map.getPolylines().get(0).getPoints().get(0));
        // 5 incidents of the last week and 9 points within 20 km, of which 4 are tolls.
        assertEquals("$ 14200", marker(map, "Peaje Villeta").getSnippet());
        assertEquals(16, map.getMarkers().size());
        assertEquals(" 1 h 11 min", texto(activity, R.id.tv_tiemporuta));
        // The detail screen repeats the time and adds distance, toll count, toll total and
        // incident count, all compared as displayed text.
        view(activity, R.id.ruta_btn_detalles).performClick();
        assertTrue(current(activity) instanceof DetalleRutaFragment);
        assertEquals(" 1 h 11 min", texto(activity, R.id.tv_detalle_tiemporuta));
        assertEquals("71 Km", texto(activity, R.id.tv_detalle_distancia));
        assertEquals("4", texto(activity, R.id.tv_detalle_peajes));
        assertEquals("(COP $ 53400)", texto(activity, R.id.tv_valor_peajes));
        assertEquals("14", texto(activity, R.id.tv_detalle_numeroincidentes));
    }

    @Test
    public void theTimerReloadsTheRoutesMarkersWithTheCurrentSettings() throws Exception {
        MainActivity activity = openRuta("lgomez", "ejec123");
        GoogleMap map = map(activity);
        route(map);
        // Edits the user's record straight in the server store, leaving one support point type;
        // the screen can only learn of it when its timer reloads the markers.
        ApiServer.get().store().find("usuarios", "usuario", "lgomez").put("tipospuntosapoyo", new JSONArray().put("3"));
        // idleFor advances the looper's clock by 61 seconds and runs every task due in that span,
        // so a periodic reload scheduled by the screen runs without any real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // The reload answers asynchronously, so its result is awaited: the toll marker goes and
        // the clinic appears.
        await(() -> marker(map, "Peaje Villeta") == null);
        assertNotNull(marker(map, "Clínica del Country"));
    }

    @Test
    public void reopeningThePlannerRedrawsTheSavedRoute() {
        MainActivity activity = openRuta("demo", "demo123");
        GoogleMap map = map(activity);
        route(map);
        // Dispatcher threads are counted once the first route is in; the count after the second
        // route must be the same.
        long hilos = volleyHilos();
        openModule(activity, "Viajes", "Planear ruta");
        GoogleMap nuevo = map(activity);
        // The reopened screen draws the saved route without any tap, End marker included.
        assertEquals(4, nuevo.getPolylines().size());
        assertNotNull(marker(nuevo, "End"));
        // The next route's directions go through the same request queue, with no more threads.
        view(activity, R.id.ruta_btn_limpiar).performClick();
        route(nuevo);
        assertEquals(hilos, volleyHilos());
    }

    /**
     * Counts live threads whose class name is exactly Volley's NetworkDispatcher; a second request
     * queue would start more of them.
     */
    private static long volleyHilos() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().equals("com.android.volley.NetworkDispatcher")).count();
    }

    @Test
    public void nearbyMarkersAreTheSeededOnesAndOpenTheirDetail() {
        MainActivity activity = openRuta("demo", "demo123");
        GoogleMap map = map(activity);
        // A location in Bogotá, off the planned route, makes the planner load the markers near it.
        map.performMyLocationChange(fix(4.6486, -74.0628));
        await(() -> map.getMarkers().size() > 0);
        // No route is planned, so the route's toll must be missing and the markers come from the
        // nearby request alone.
        assertNull(marker(map, "Peaje Villeta"));
        // The incident counter must equal the number of markers on the map.
        assertEquals(String.valueOf(map.getMarkers().size()), texto(activity, R.id.tv_cantidad_incidentes));
        // The camera is moved before leaving, so that the return can be checked against VILLETA.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(VILLETA, 9f));
        map.performInfoWindowClick(marker(map, "Manifestación en la Avenida Caracas"));
        await(() -> current(activity) instanceof DetalleNoticiaFragment);
        assertTrue(texto(activity, R.id.txt_detalle_noticia).startsWith("Grupo de manifestantes"));
        activity.onBackPressed();
        // Back rebuilds the planner, so the map is fetched again before its camera and markers are
        // read.
        GoogleMap otro = map(activity);
        // The map comes back where it was left.
        await(() -> VILLETA.equals(otro.getCameraPosition().target));
        await(() -> marker(otro, "Clínica del Country") != null);
        otro.performInfoWindowClick(marker(otro, "Clínica del Country"));
        await(() -> current(activity) instanceof DetalleApoyoFragment);
        assertEquals("Clínica del Country", texto(activity, R.id.txt_titulo_articulo));
    }

    @Test
    public void aCityPickedFromTheMapsListBecomesTheOrigin() {
        MainActivity activity = openRuta("demo", "demo123");
        view(activity, R.id.ruta_btn_municipio).performClick();
        assertTrue(current(activity) instanceof CiudadesFragment);
        ((SearchView) view(activity, R.id.searchView)).setQuery("Villeta", true);
        RecyclerView lista = (RecyclerView) view(activity, R.id.list_plantillas);
        await(() -> lista.getAdapter().getItemCount() == 1 && lista.getChildCount() == 1);
        // Tapping the city goes back to the planner, which puts its Start marker and centres the
        // camera there.
        lista.getChildAt(0).performClick();
        assertTrue(current(activity) instanceof RutaFragment);
        GoogleMap map = map(activity);
        await(() -> marker(map, "Start") != null);
        assertEquals(VILLETA, marker(map, "Start").getPosition());
        assertEquals(VILLETA, map.getCameraPosition().target);
    }

    @Test
    public void theMapSettingsChangeWhatTheNextRouteShows() throws Exception {
        MainActivity activity = openRuta("aperez", "ejec123");
        GoogleMap map = map(activity);
        route(map);
        view(activity, R.id.ruta_btn_config).performClick();
        await(() -> current(activity) instanceof ConfiguracionMapaFragment);
        RecyclerView apoyos = (RecyclerView) view(activity, R.id.list_tiposapoyo);
        await(() -> apoyos.getChildCount() > 0);
        // The spinner shows an English label, while the period stored below is "Esta Semana", so
        // the shown and stored values differ.
        assertEquals("This Week", ((Spinner) view(activity, R.id.spinner_fechaincidentes)).getSelectedItem());
        // The last type is not chosen: its row, reusing a checked row's view, shows it unchecked.
        for (int i = 1; i < 4; i++) {
            assertTrue(tipoSwitch(apoyos, i).isChecked());
        }
        assertFalse(tipoSwitch(apoyos, 4).isChecked());
        // Position 0 is the toll type, checked at first; clicking it unchecks it before Apply, and
        // the radius is set to 5.
        Switch peaje = tipoSwitch(apoyos, 0);
        assertTrue(peaje.isChecked());
        peaje.performClick();
        ((EditText) view(activity, R.id.value_radio)).setText("5");
        view(activity, R.id.btn_aplicar).performClick();
        await(() -> current(activity) instanceof RutaFragment);
        // The types not shown on screen are kept, the unchecked one is dropped.
        JSONObject u = ApiServer.get().store().find("usuarios", "usuario", "aperez");
        assertEquals("[\"1\",\"2\",\"3\",\"4\"]", u.getJSONArray("tiposincidentes").toString());
        assertEquals("[\"2\",\"3\",\"4\"]", u.getJSONArray("tipospuntosapoyo").toString());
        assertEquals("Esta Semana", u.getString("periodoincidenteusuario"));
        // After Apply the planner replans with the new settings on a new map, awaited until a
        // route incident marker is present.
        GoogleMap nuevo = map(activity);
        await(() -> !nuevo.getPolylines().isEmpty() && marker(nuevo, "Hurto a conductores en semáforos de la calle 80") != null);
        // With the toll type dropped, no toll marker is drawn and the detail counts no tolls.
        assertNull(marker(nuevo, "Peaje Río Bogotá"));
        assertNull(marker(nuevo, "Cierre nocturno del puente de la calle 26"));
        view(activity, R.id.ruta_btn_detalles).performClick();
        assertEquals("0", texto(activity, R.id.tv_detalle_peajes));
    }

    /**
     * Scrolling makes the RecyclerView bind a holder for the position;
     * findViewHolderForAdapterPosition returns null until layout runs on the main looper, hence
     * the wait.
     */
    private static Switch tipoSwitch(RecyclerView lista, int posicion) {
        lista.scrollToPosition(posicion);
        await(() -> lista.findViewHolderForAdapterPosition(posicion) != null);
        return (Switch) lista.findViewHolderForAdapterPosition(posicion).itemView.findViewById(R.id.switch_itemtipo);
    }

    @Test
    public void leavingTheMapSettingsEarlyOrFailingToLoadTheirListsClosesOnlyThem() {
        MainActivity activity = openRuta("aperez", "ejec123");
        view(activity, R.id.ruta_btn_config).performClick();
        await(() -> current(activity) instanceof ConfiguracionMapaFragment);
        // Both lists finish loading first, so only Apply's request is held back below.
        awaitAnswers();
        // Back right after Apply: its answer arrives once the screen is gone.
        conRespuestasRetenidas(() -> {
            view(activity, R.id.btn_aplicar).performClick();
            activity.onBackPressed();
            assertTrue(current(activity) instanceof RutaFragment);
        });
        // The settings' two lists find no network: the screen closes, the planner stays.
        sinServidor(1, () -> {
            view(activity, R.id.ruta_btn_config).performClick();
            awaitAnswers();
        });
        // sinServidor has restored the default proxy by now, and the planner must still be the
        // current screen.
        assertTrue(current(activity) instanceof RutaFragment);
    }

    @Test
    public void recreatedMapSettingsKeepTheirListsAndChoices() {
        MainActivity activity = openRuta("aperez", "ejec123");
        view(activity, R.id.ruta_btn_config).performClick();
        await(() -> current(activity) instanceof ConfiguracionMapaFragment);
        RecyclerView apoyos = (RecyclerView) view(activity, R.id.list_tiposapoyo);
        await(() -> apoyos.getChildCount() > 0);
        // elegido is the state the first switch will have after the click, to be compared with the
        // recreated screen.
        boolean elegido = !tipoSwitch(apoyos, 0).isChecked();
        tipoSwitch(apoyos, 0).performClick();
        // Every request is answered before recreating, so none is left on the old activity.
        awaitAnswers();
        // Robolectric's shadow activity keeps its ActivityController in the private field
        // "controller"; recreate destroys and rebuilds the activity as a configuration change does
        // and returns the new instance.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(activity), "controller");
        MainActivity nueva = (MainActivity) controller.recreate().get();
        // Read with no wait: right after recreate the overlay is already gone and the first switch
        // keeps its toggled state.
        assertEquals(View.GONE, nueva.findViewById(R.id.progress_overlay).getVisibility());
        RecyclerView lista = (RecyclerView) view(nueva, R.id.list_tiposapoyo);
        assertEquals(elegido, tipoSwitch(lista, 0).isChecked());
        // The switch is toggled back before Apply, and the screen must still return to the
        // planner.
        tipoSwitch(lista, 0).performClick();
        view(nueva, R.id.btn_aplicar).performClick();
        await(() -> current(nueva) instanceof RutaFragment);
    }

    @Test
    public void aFailedDirectionsCallLeavesTheScreenUp() {
        MainActivity activity = openRuta("demo", "demo123");
        GoogleMap map = map(activity);
        // asked proves a directions request was actually made, so the test cannot pass merely
        // because none was sent.
        boolean[] asked = new boolean[1];
        ProxySelector original = ProxySelector.getDefault();
        // Directions requests go through a proxy that refuses connections.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Every other URI keeps the original proxies, so the markers still load from the
                // server.
                if (!uri.getPath().contains("/directions/")) {
                    return original.select(uri);
                }
                asked[0] = true;
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        try {
            planRoute(map);
            await(() -> asked[0] && marker(map, "Peaje Villeta") != null);
            // A further second of wall-clock time lets the failed call's error handling reach the
            // looper, which await keeps idling meanwhile.
            long end = System.currentTimeMillis() + 1000;
            await(() -> System.currentTimeMillis() > end);
        } finally {
            // Restored even when the wait fails, so later tests reach the directions service
            // directly.
            ProxySelector.setDefault(original);
        }
        assertTrue(current(activity) instanceof RutaFragment);
        // The failed call draws no polyline, yet the planner stays up.
        assertTrue(map.getPolylines().isEmpty());
    }

    @Test
    public void aRefusedSessionLogsOut() {
        MainActivity activity = openRuta("demo", "demo123");
        GoogleMap map = map(activity);
        // The stored session token is replaced, so the next request carries one the server
        // refuses; the location change sends that request.
        DataManagement.saveData(activity, "tokensesion", "caducado");
        map.performMyLocationChange(fix(4.6486, -74.0628));
        await(() -> current(activity) instanceof LoginFragment);
        assertEquals("Sesión no válida o expirada. Inicie sesión de nuevo.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutLocationPermissionARouteIsStillPlanned() {
        // Unlike openRuta, no permission is granted, so the map is fetched and cleared by hand.
        MainActivity activity = signIn("demo", "demo123");
        assertTrue(openModule(activity, "Viajes", "Planear ruta") instanceof RutaFragment);
        GoogleMap map = map(activity);
        view(activity, R.id.ruta_btn_limpiar).performClick();
        route(map);
    }

    @Test
    public void answersAndTimersThatOutliveTheRouteOrTheScreenChangeNothing() {
        MainActivity activity = openRuta("demo", "demo123");
        GoogleMap map = map(activity);
        // The route is cleared while its answers are on the way.
        View limpiar = view(activity, R.id.ruta_btn_limpiar);
        planRoute(map);
        // Clear is tapped before the looper runs, so the directions and marker answers arrive for
        // a route already cleared.
        limpiar.performClick();
        awaitAnswers();
        long end = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > end);
        // The refresh timer also runs; neither it nor the late answers may bring back the toll
        // marker or the line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertNull(marker(map, "Peaje Villeta"));
        assertTrue(map.getPolylines().isEmpty());

        // The screen is left, once rebuilt on return from the detail, with the refresh running and
        // the settings on their way.
        route(map);
        view(activity, R.id.ruta_btn_detalles).performClick();
        activity.onBackPressed();
        view(activity, R.id.ruta_btn_config).performClick();
        activity.onBackPressed();
        awaitAnswers();
        // Nothing is asserted here: the test passes if no late answer or timer throws on the
        // screens already left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        awaitAnswers();
    }
}
