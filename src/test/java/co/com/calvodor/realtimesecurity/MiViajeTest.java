/*
 * Drives the trip screen through a start, a reported stop and a finish with comments, with GPS
 * fixes fed through Robolectric's shadow location manager, then checks the stored trip and the
 * user's marker on the map. Location permissions are granted before every test. fix moves the main
 * looper 30 seconds ahead before each simulated location, so every fix is newer than the one
 * before, and tapAndAwait clears toasts, taps and waits for an exact toast text. The other tests
 * force states the server does not share, a stale viajeiniciado flag, no last location and no
 * server, and check the message shown and that the progress overlay is hidden again.
 */
package co.com.calvodor.realtimesecurity;

import static co.com.calvodor.realtimesecurity.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import co.com.calvodor.realtimesecurity.backend.ApiServer;
import co.com.calvodor.realtimesecurity.ui.fragment.MiViajeFragment;
import co.com.calvodor.realtimesecurity.utilities.DataManagement;

/**
 * My trip, started, stopped and finished with the device's position. The refusal runs
 * first, so the trip also shows that a fix from an earlier activity is not reused.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class MiViajeTest {

    @Before
    public void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** A new GPS fix, some time after the last one. */
    private static void fix(double lat, double lng) {
        // Moving the main looper 30 seconds ahead separates this fix in time from the previous
        // one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // Both wall time and elapsed realtime are set, so the fix carries current timestamps on
        // both clocks.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps().simulateLocation(l);
    }

    private static ShadowLocationManager gps() {
        // The shadow of the application's LocationManager both receives simulated fixes and turns
        // the GPS provider off in a later test.
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    private static void tapAndAwait(MainActivity activity, int id, String toast) {
        // Resetting first means a toast left by an earlier step cannot satisfy the exact-text
        // wait.
        ShadowToast.reset();
        view(activity, id).performClick();
        await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void startingWithLocationReportingOffIsRefusedAndCloses() {
        MainActivity activity = signIn("aperez", "ejec123");
        openModule(activity, "Viajes", "Mi viaje");
        // No fix has been simulated when this runs first, so start is refused with the active_gps
        // toast and the trip screen closes.
        view(activity, R.id.btn_iniciar_viaje).performClick();
        assertEquals(activity.getString(R.string.active_gps), ShadowToast.getTextOfLatestToast());
        assertTrue(!(current(activity) instanceof MiViajeFragment));
    }

    @Test
    public void tripStartedStoppedAndFinishedIsStoredAndMovesTheUsersMarker() throws Exception {
        MainActivity activity = signIn("cramirez", "ejec123");
        fix(4.60, -74.10);
        assertTrue(openModule(activity, "Viajes", "Mi viaje") instanceof MiViajeFragment);
        // The finish button stays hidden until a trip has started, and the start button hides once
        // it has.
        assertEquals(View.GONE, view(activity, R.id.btn_fializar_viaje).getVisibility());
        tapAndAwait(activity, R.id.btn_iniciar_viaje, "Viaje iniciado");
        assertEquals(View.GONE, view(activity, R.id.btn_iniciar_viaje).getVisibility());

        fix(4.65, -74.05);
        tapAndAwait(activity, R.id.btn_reportar_viaje, "Parada registrada");

        // The three fixes become the trip's start (4.60), its stop (4.65) and its end (-74.00
        // longitude), as the stored record below confirms.
        fix(4.70, -74.00);
        view(activity, R.id.btn_fializar_viaje).performClick();
        String comentarios = "Sin novedad " + System.nanoTime();
        ((EditText) view(activity, R.id.areaTexto_viaje)).setText(comentarios);
        tapAndAwait(activity, R.id.btn_guardar_viaje, "Viaje finalizado");
        // Finishing sets the local flag back to No and shows the start button again.
        assertEquals("No", DataManagement.getData(activity, "viajeiniciado"));
        assertEquals(View.VISIBLE, view(activity, R.id.btn_iniciar_viaje).getVisibility());

        JSONObject viaje = ApiServer.get().store().find("viajes", "comentarios", comentarios);
        assertEquals("finalizado", viaje.getString("estado"));
        assertEquals(4.60, viaje.getDouble("latitudinicio"), 1e-9);
        assertEquals(4.65, viaje.getJSONArray("paradas").getJSONObject(0).getDouble("latitud"), 1e-9);
        assertEquals(-74.00, viaje.getDouble("longitudfin"), 1e-9);
        // EjecutivosTest's map helpers open the map and find the user's marker, which must sit at
        // the last fix.
        assertEquals(new LatLng(4.70, -74.00),
                EjecutivosTest.byTitle(EjecutivosTest.openMap(activity, 0)).get("Carlos Ramírez").getPosition());
    }

    @Test
    public void finishingWithoutAStartedTripShowsTheServersRefusal() {
        MainActivity activity = signIn("lgomez", "ejec123");
        fix(6.25, -75.58);
        // The device still believes a trip is under way that the server does not know.
        DataManagement.saveData(activity, "viajeiniciado", "Si");
        openModule(activity, "Viajes", "Mi viaje");
        // With the GPS provider off after opening, reporting a stop shows a dialog with msg_gps
        // instead of reporting.
        gps().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        view(activity, R.id.btn_reportar_viaje).performClick();
        TextView aviso = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.msg_gps), aviso.getText().toString());
        view(activity, R.id.btn_fializar_viaje).performClick();
        // The server refuses to finish a trip it never started, and its message is shown in the
        // toast.
        tapAndAwait(activity, R.id.btn_guardar_viaje, "Error: No tiene un viaje iniciado");
        assertEquals(View.GONE, activity.findViewById(R.id.progress_overlay).getVisibility());
        // After the refusal the overlay is hidden and the local flag still says a trip is under
        // way.
        assertEquals("Si", DataManagement.getData(activity, "viajeiniciado"));
    }

    @Test
    public void noFixOrNoServerIsToldAndLeavingBeforeTheAnswerCrashesNothing() {
        MainActivity activity = signIn("lgomez", "ejec123");
        // This device has no fix yet, and believes a trip is under way that the server does not know.
        ReflectionHelpers.setStaticField(MainActivity.class, "lastLocation", null);
        DataManagement.saveData(activity, "viajeiniciado", "Si");
        openModule(activity, "Viajes", "Mi viaje");
        tapAndAwait(activity, R.id.btn_reportar_viaje, activity.getString(R.string.error_ubicacion));
        assertEquals(View.GONE, activity.findViewById(R.id.progress_overlay).getVisibility());

        fix(6.25, -75.58);
        // The tap runs inside sinServidor and must end with the error_internet toast and the
        // overlay hidden again.
        sinServidor(0, () -> tapAndAwait(activity, R.id.btn_reportar_viaje, activity.getString(R.string.error_internet)));
        assertEquals(View.GONE, activity.findViewById(R.id.progress_overlay).getVisibility());

        // The server's refusal comes after the screen is left.
        view(activity, R.id.btn_reportar_viaje).performClick();
        // Going back straight after the tap means the server's answer arrives once the screen is
        // gone; awaitAnswers delivers it.
        activity.onBackPressed();
        awaitAnswers();
    }
}
