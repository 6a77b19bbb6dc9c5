/*
 * Drives the Settings screen through the real activity, its options menu and a local ApiServer. It
 * covers saving profile, country, division and language, password checks, the forced set-up path
 * for expired or new accounts, the data-treatment consent dialog and the profile image upload.
 * abrir and esperarCarga open Settings and block until the fragment and both list spinners are
 * ready. Each test signs in a seeded user, edits views, saves through the menu item, then checks
 * the current fragment, toasts, values kept through DataManagement or the server store. The
 * consent test changes a seeded server record and puts it back in finally, so later tests see the
 * seeded state.
 */
package co.com.calvodor.realtimesecurity;

import static co.com.calvodor.realtimesecurity.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import co.com.calvodor.realtimesecurity.backend.ApiServer;
import co.com.calvodor.realtimesecurity.ui.fragment.ConfiguracionFragment;
import co.com.calvodor.realtimesecurity.ui.fragment.HomeFragment;
import co.com.calvodor.realtimesecurity.ui.fragment.ImagenPerfilFragment;
import co.com.calvodor.realtimesecurity.ui.fragment.LoginFragment;
import co.com.calvodor.realtimesecurity.ui.fragment.ModulosHomeFragment;
import co.com.calvodor.realtimesecurity.utilities.DataManagement;

/** Settings (profile, country, division, language, password, consent) and profile image. */
@RunWith(RobolectricTestRunner.class)
public class ConfiguracionTest {

    /** Opens Settings from its module and waits until the profile and both spinners are loaded. */
    private static void abrir(MainActivity activity) {
        assertTrue(openModule(activity, "Configuración", "Configuración") instanceof ConfiguracionFragment);
        esperarCarga(activity);
    }

    /**
     * Waits on three conditions because the fragment and each spinner's adapter may arrive
     * separately. Checking only the fragment would let a test call setSelection on a spinner with
     * no items yet.
     */
    private static void esperarCarga(MainActivity activity) {
        await(() -> current(activity) instanceof ConfiguracionFragment
                && spinner(activity, R.id.spinner_pais).getAdapter() != null
                && spinner(activity, R.id.spinner_divison).getAdapter() != null);
    }

    private static Spinner spinner(MainActivity activity, int id) {
        return (Spinner) view(activity, id);
    }

    private static void guardar(MainActivity activity) {
        // Saving always goes through the activity's opt_save menu item, the same path a tap on the
        // toolbar action takes.
        shadowOf(activity).clickMenuItem(R.id.opt_save);
    }

    @Test
    public void profileCountryAndDivisionAreSavedAndShownOnTheNextOpen() {
        MainActivity activity = signIn("perfil", "perfil123");
        abrir(activity);
        // nanoTime makes the name unique per run, so the equality check after reopening can't pass
        // on a value left in the server store by an earlier run.
        String nombre = "Paula " + System.nanoTime();
        ((EditText) view(activity, R.id.value_nombre)).setText(nombre);
        // These are positions in the lists. The checks below expect country position 2 to read
        // "Perú" and division position 3 to read "Logística".
        spinner(activity, R.id.spinner_pais).setSelection(2);
        spinner(activity, R.id.spinner_divison).setSelection(3);
        guardar(activity);
        // The first save of a session ends on Home and remembers the country.
        await(() -> current(activity) instanceof HomeFragment);
        // The country is kept as the selected spinner position written as a string, "2" here, not
        // as its name.
        assertEquals("2", DataManagement.getData(activity, "PaisSeleccionado"));
        abrir(activity);
        assertEquals(nombre, texto(activity, R.id.value_nombre));
        assertEquals("Perú", spinner(activity, R.id.spinner_pais).getSelectedItem().toString());
        assertEquals("Logística", spinner(activity, R.id.spinner_divison).getSelectedItem().toString());
        // Country entry 3 is disabled in the adapter, so it is listed but can't be chosen.
        assertFalse(((android.widget.ArrayAdapter<?>) spinner(activity, R.id.spinner_pais).getAdapter()).isEnabled(3));
    }

    @Test
    public void switchingLanguageChangesTheAppsStrings() {
        MainActivity activity = signIn("perfil", "perfil123");
        abrir(activity);
        // Position 1 is English, as the "English" selection and the English button label asserted
        // after reopening show.
        spinner(activity, R.id.spinner_idioma).setSelection(1);
        guardar(activity);
        await(() -> current(activity) instanceof HomeFragment);
        abrir(activity);
        // The label is read after reopening, so this checks that the app's strings changed, not
        // only the spinner value.
        assertEquals("Profile picture", texto(activity, R.id.btn_imagen));
        assertEquals("English", spinner(activity, R.id.spinner_idioma).getSelectedItem().toString());
        // Position 0 puts Spanish back, which the last check proves by the Spanish label.
        spinner(activity, R.id.spinner_idioma).setSelection(0);
        guardar(activity);
        // A later save goes back to where Settings was opened from.
        await(() -> current(activity) instanceof ModulosHomeFragment);
        abrir(activity);
        assertEquals("Imagen de perfil", texto(activity, R.id.btn_imagen));
    }

    @Test
    public void mismatchedPasswordsInTheFormAreRefused() {
        MainActivity activity = signIn("perfil", "perfil123");
        abrir(activity);
        ((EditText) view(activity, R.id.value_contrasena)).setText("clave1");
        ((EditText) view(activity, R.id.value_contrasena_confirmar)).setText("clave2");
        guardar(activity);
        // The toast is awaited before it is read, so the assertion doesn't run before it is
        // posted.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Las contraseñas no coinciden", ShadowToast.getTextOfLatestToast());
        assertTrue(current(activity) instanceof ConfiguracionFragment);
        // The stored password is still the sign-in one, so the mismatch stopped the save before
        // anything was written.
        assertEquals("perfil123", DataManagement.getData(activity, "pass"));
    }

    @Test
    public void anExpiredPasswordIsChangedAndTheNextSignInNeedsTheNewOne() {
        // This account lands straight on Settings after sign-in, so only esperarCarga is called,
        // not openModule.
        MainActivity primera = signIn("vencido", "vencido123");
        esperarCarga(primera);
        // Settings is the root screen, titled as such, and until it is saved a restart opens it again.
        assertEquals(primera.getString(R.string.title_configuracion), primera.getTitle().toString());
        // Back on the root Settings screen finishes the activity instead of returning to an
        // earlier fragment.
        primera.onBackPressed();
        assertTrue(primera.isFinishing());
        // A fresh activity opening Settings again, with a password dialog, shows the unfinished
        // set-up survived the restart.
        MainActivity activity = launch();
        esperarCarga(activity);
        Dialog dialogo = ShadowDialog.getLatestDialog();
        assertTrue(dialogo.isShowing());
        EditText nueva = (EditText) dialogo.findViewById(R.id.password);
        nueva.setText("nueva456");
        ((EditText) dialogo.findViewById(R.id.password_confirmar)).setText("otra456");
        // The first try uses differing values. An error set on the new-password field shows the
        // dialog refused it and stayed open for another try.
        dialogo.findViewById(R.id.btn_cambiar).performClick();
        assertNotNull(nueva.getError());
        ((EditText) dialogo.findViewById(R.id.password_confirmar)).setText("nueva456");
        // Matching values this time, so the change is sent and the flow ends on Home.
        dialogo.findViewById(R.id.btn_cambiar).performClick();
        await(() -> current(activity) instanceof HomeFragment);
        // The save ended the set-up: a restart opens Home.
        MainActivity otra = launch();
        assertTrue(current(otra) instanceof HomeFragment);
        shadowOf(otra).clickMenuItem(R.id.opt_logout);
        assertTrue(current(otra) instanceof LoginFragment);
        // The old password must now be refused by the server. Only the new one leads to Home.
        typeCredentials(otra, "vencido", "vencido123");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
        typeCredentials(otra, "vencido", "nueva456");
        await(() -> current(otra) instanceof HomeFragment);
    }

    @Test
    public void refusingTheDataTreatmentConsentLogsOutAndAnAcceptedOneIsNotAskedAgain() throws Exception {
        MainActivity activity = signIn("nuevo", "nuevo123");
        esperarCarga(activity);
        // For this account the first save brings up the consent dialog instead of saving directly.
        guardar(activity);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_noacepto).performClick();
        assertTrue(current(activity) instanceof LoginFragment);
        // Refusing resets the stored session token to the "UNDEFINED" marker as well as returning
        // to login.
        assertEquals("UNDEFINED", DataManagement.getData(activity, "tokensesion"));

        typeCredentials(activity, "nuevo", "nuevo123");
        esperarCarga(activity);
        guardar(activity);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_acepto).performClick();
        // The try/finally resets the server record even when a wait or assertion below fails.
        try {
            await(() -> current(activity) instanceof HomeFragment);
            shadowOf(activity).clickMenuItem(R.id.opt_logout);
            assertTrue(current(activity) instanceof LoginFragment);
            typeCredentials(activity, "nuevo", "nuevo123");
            // Waits for any screen other than login, not one in particular.
            await(() -> !(current(activity) instanceof LoginFragment));
            // After an accepted consent, the flag kept at sign-in reads "No" for this user.
            assertEquals("No", DataManagement.getData(activity, "validartratamientodatos"));
        } finally {
            // Writes the seeded refusal back straight into the server store, so other tests
            // signing in as "nuevo" still get the consent dialog.
            ApiServer.get().store().find("usuarios", "usuario", "nuevo").put("aceptatratamientodatos", "No");
        }
    }

    @Test
    public void savingOrLeavingSettingsBeforeItsAnswersCrashesNothing() {
        MainActivity activity = signIn("nuevo", "nuevo123");
        // Lets the sign-in's own requests finish first, so only the calls made inside the block
        // are the ones held back.
        awaitAnswers();
        conRespuestasRetenidas(() -> {
            // The set-up's Settings, its profile and lists still on their way: a save asks to wait.
            activity.showStart();
            assertTrue(current(activity) instanceof ConfiguracionFragment);
            guardar(activity);
            // With the profile still loading, saving shows the error_imagenperfil toast instead of
            // sending anything.
            assertEquals(activity.getString(R.string.error_imagenperfil), ShadowToast.getTextOfLatestToast());
            openModule(activity, "Configuración", "Configuración");
            // Settings is left while its answers are still pending. Once the block returns they
            // arrive, and the app must stay on the modules screen.
            activity.onBackPressed();
        });
        assertTrue(current(activity) instanceof ModulosHomeFragment);
    }

    @Test
    public void backingOutOfTheConsentAcceptsNothing() {
        MainActivity activity = signIn("nuevo", "nuevo123");
        esperarCarga(activity);
        guardar(activity);
        Dialog consentimiento = ShadowDialog.getLatestDialog();
        // Back on the dialog dismisses it without tapping either answer.
        consentimiento.onBackPressed();
        // The hidden overlay shows the dismissal ended the pending save before the next one
        // starts.
        await(() -> activity.findViewById(R.id.progress_overlay).getVisibility() == View.GONE);
        guardar(activity);
        // A different, showing dialog proves the consent is asked again, so nothing was recorded
        // as accepted.
        assertNotSame(consentimiento, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        awaitAnswers();
        assertTrue(current(activity) instanceof ConfiguracionFragment);
    }

    @Test
    public void aMenuThatFailsToComeAfterASaveSaysSo() {
        MainActivity activity = signIn("perfil", "perfil123");
        abrir(activity);
        awaitAnswers();
        // The save goes through; the menu asked for after it finds no network.
        sinServidor(1, () -> {
            guardar(activity);
            await(() -> activity.getString(R.string.error_internet).equals(ShadowToast.getTextOfLatestToast()));
        });
        // After the failed menu request the overlay is hidden, and the app stays on Settings
        // instead of moving on.
        assertEquals(View.GONE, activity.findViewById(R.id.progress_overlay).getVisibility());
        assertTrue(current(activity) instanceof ConfiguracionFragment);
    }

    @Test
    public void aSavedProfileImageReachesTheServerAndComesBackAsAUrl() throws Exception {
        MainActivity activity = signIn("perfil", "perfil123");
        abrir(activity);
        view(activity, R.id.btn_imagen).performClick();
        assertTrue(current(activity) instanceof ImagenPerfilFragment);
        view(activity, R.id.btn_folder).performClick();
        // The folder button starts an activity for result. The test answers it with a file Uri of
        // a drawable from the source tree, the way a gallery pick would.
        Intent galeria = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri foto = Uri.fromFile(new File("src/main/res/drawable/imagenperfil.png").getAbsoluteFile());
        shadowOf(activity).receiveResult(galeria, Activity.RESULT_OK, new Intent().setData(foto));
        // Because of the rotation the saved bytes differ from the source PNG, so the final
        // comparison uses the image the activity holds, not the file.
        view(activity, R.id.btn_rotateright).performClick();
        // The first save leaves the image screen back to Settings, which reloads. The second save
        // sends the profile with its image.
        guardar(activity);
        esperarCarga(activity);
        guardar(activity);
        await(() -> current(activity) instanceof HomeFragment);
        abrir(activity);
        view(activity, R.id.btn_imagen).performClick();
        String url = current(activity).getArguments().getString("urlImagen");
        // The URL must point under the local server's /files/ path, and the message shows the
        // actual URL if it doesn't.
        assertTrue(url, url.startsWith(ApiServer.get().baseUrl() + "/files/"));
        try (InputStream in = new URL(url).openStream()) {
            // The downloaded bytes must equal the activity's Base64 image once decoded.
            assertArrayEquals(Base64.decode(activity.getProfileImage(), Base64.DEFAULT), in.readAllBytes());
        }
    }
}
