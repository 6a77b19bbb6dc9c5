/*
 * Feeds push messages to the app's messaging service as data bundles, checks the notification it
 * posts, and follows where tapping that notification leads. notificar builds a RemoteMessage from
 * title, body, section and id, reads notification 1 from the shadow NotificationManager and
 * returns the intent saved in its PendingIntent; tests then start MainActivity with that intent or
 * pass it to a running activity through newIntent. The chequeo and evaluacion sections open their
 * detail screens once signed in, incidente leaves the home screen in place, and before sign-in the
 * login screen stays. The token test starts the ID service and compares the stored preference with
 * FirebaseInstanceId's token.
 */
package co.com.calvodor.realtimesecurity;

import static co.com.calvodor.realtimesecurity.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import co.com.calvodor.realtimesecurity.backend.ApiServer;
import co.com.calvodor.realtimesecurity.domain.Chequeo;
import co.com.calvodor.realtimesecurity.fcm.FirebaseIDService;
import co.com.calvodor.realtimesecurity.fcm.MyFirebaseMessagingService;
import co.com.calvodor.realtimesecurity.ui.fragment.DetalleChequeoFragment;
import co.com.calvodor.realtimesecurity.ui.fragment.DetalleEvaluacionFragment;
import co.com.calvodor.realtimesecurity.ui.fragment.HomeFragment;
import co.com.calvodor.realtimesecurity.ui.fragment.LoginFragment;

/** A push message becomes a notification whose tap opens its section; a new token is stored. */
@RunWith(RobolectricTestRunner.class)
public class NotificacionesTest {

    /** Delivers the message to the app's messaging service and returns the intent its notification's tap sends. */
    private static Intent notificar(String titulo, String section, String id) {
        Bundle datos = new Bundle();
        datos.putString("title", titulo);
        datos.putString("body", "Detalle de " + titulo);
        datos.putString("section", section);
        datos.putString("id", id);
        MyFirebaseMessagingService servicio = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        servicio.onMessageReceived(new RemoteMessage(datos));
        // Every message is read back as notification 1, and the title check passes for each, so a
        // later message takes the place of an earlier one.
        Notification n = shadowOf((NotificationManager) servicio.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
        assertEquals(titulo, n.extras.getString(Notification.EXTRA_TITLE));
        // getSavedIntent returns the intent wrapped by the PendingIntent that a tap would send.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /** True once the screen shown is of that class and shows the plate its id gave. */
    private static boolean cargado(MainActivity activity, Class<?> pantalla) {
        // A non-empty plate means the detail has finished loading the record named by the
        // notification's id, not just that its screen is shown.
        return pantalla.isInstance(current(activity))
                && !((TextView) view(activity, R.id.placa_vehiculo_check_progreso)).getText().toString().isEmpty();
    }

    @Test
    public void tappingTheLatestNotificationOpensItsSectionsDetail() {
        signIn("demo", "demo123");
        notificar("Vehículo por vencer", "vehiculo", "1");
        Intent tap = notificar("Nuevo chequeo", "chequeo", "2");
        // A fresh activity started with the tap intent opens the chequeo detail directly, since
        // the sign-in above has already happened.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        await(() -> cargado(activity, DetalleChequeoFragment.class));
        // The Parcelable passed to the detail carries id 2, the second notification's id.
        assertEquals("2", ((Chequeo) current(activity).getArguments().getParcelable("chequeo")).getId());
    }

    @Test
    public void aRunningAppOpensTheSectionOrHomeAndNothingBeforeSignIn() {
        // The server is started by hand because this test signs in through the login screen rather
        // than through signIn.
        ApiServer.start();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = app.get();
        app.newIntent(notificar("Nueva evaluación", "evaluacion", "1"));
        // A notification that arrives before sign-in leaves the login screen in place.
        assertTrue(current(activity) instanceof LoginFragment);
        typeCredentials(activity, "demo", "demo123");
        await(() -> current(activity) instanceof HomeFragment);
        app.newIntent(notificar("Nueva evaluación", "evaluacion", "1"));
        await(() -> cargado(activity, DetalleEvaluacionFragment.class));
        app.newIntent(notificar("Incidente en la vía", "incidente", "3"));
        // The incidente section has no screen to open, so home stays.
        assertTrue(current(activity) instanceof HomeFragment);
    }

    @Test
    public void aNewPushTokenIsStored() {
        // Creating and starting the service is enough for the token to be saved under Token in the
        // RTSPrefsGlobal preferences.
        Robolectric.buildService(FirebaseIDService.class).create().startCommand(0, 1);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), RuntimeEnvironment.getApplication()
                .getSharedPreferences("RTSPrefsGlobal", Context.MODE_PRIVATE).getString("Token", null));
    }
}
