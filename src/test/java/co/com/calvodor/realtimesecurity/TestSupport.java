/*
 * Starts MainActivity against ApiServer and runs the main looper until the app's asynchronous work
 * is done. The app's Volley queue is reached by reflection through a static field of RequestApi:
 * launch empties what an earlier test left in it, awaitAnswers watches its in-flight set, and
 * conRespuestasRetenidas stops and restarts it. sinServidor swaps the default ProxySelector for
 * the length of an action, and current, view and texto all read the fragment in fragment_container
 * after idling the looper.
 */
package co.com.calvodor.realtimesecurity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.app.Fragment;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import co.com.calvodor.realtimesecurity.backend.ApiServer;

/** Starts the app against the backend stand-in and waits for its answers on the main looper. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper until the condition holds; fails after twenty seconds. */
    public static void await(BooleanSupplier condition) {
        // A wall-clock deadline, because Volley's threads run in real time: each pass idles the
        // looper, checks, then sleeps 10 ms so that they can progress.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is set again so that the caller can still see it.
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not met in time");
    }

    /**
     * Runs the main looper until every request the app sent has had its answer handled, so that
     * leaving a screen strands no answer.
     */
    public static void awaitAnswers() {
        // The queue's private set of requests that are not finished yet; it empties as their
        // answers are handled on the main looper.
        java.util.Set<?> pendientes = ReflectionHelpers.getField(cola(), "mCurrentRequests");
        // Three empty readings in a row, about 60 ms apart in all, are required, because a handled
        // answer may send a new request; for example empty, empty, then a new request resets the
        // count to 0.
        int quietos = 0;
        long end = System.currentTimeMillis() + 20000;
        while (quietos < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Locked, because the queue's threads change the set too.
            synchronized (pendientes) {
                quietos = pendientes.isEmpty() ? quietos + 1 : 0;
            }
        }
        if (quietos < 3) {
            fail("answers still pending");
        }
    }

    /**
     * Null until the app has made its queue, which launch checks for.
     */
    private static com.android.volley.RequestQueue cola() {
        return ReflectionHelpers.getStaticField(co.com.calvodor.realtimesecurity.io.RequestApi.class, "volleyQueue");
    }

    /**
     * Runs the action while the app's requests wait unsent, then lets them go and handles their
     * answers, so that they find the screens the action left.
     */
    public static void conRespuestasRetenidas(Runnable action) {
        // Stopping halts the dispatcher threads, so the action's requests wait in the queue;
        // restarting in finally lets them go even if the action throws, and awaitAnswers then
        // handles their answers.
        cola().stop();
        try {
            action.run();
        } finally {
            cola().start();
        }
        awaitAnswers();
    }

    public static MainActivity launch() {
        // The server is started first, so that it answers the requests the launch sends.
        ApiServer.start();
        // The answers to an earlier test's requests were posted to a main looper that is gone.
        if (cola() != null) {
            // An always-true filter cancels every request, and the in-flight set is emptied as
            // well so that awaitAnswers does not wait on them.
            cola().cancelAll(request -> true);
            java.util.Set<?> pendientes = ReflectionHelpers.getField(cola(), "mCurrentRequests");
            synchronized (pendientes) {
                pendientes.clear();
            }
        }
        // setup takes the activity through create, start, resume and into a visible window.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Launches the app and signs in with the given credentials, returning once Home is up. */
    public static MainActivity signIn(String usuario, String pass) {
        MainActivity activity = launch();
        typeCredentials(activity, usuario, pass);
        // With wrong credentials the login screen stays up and await fails after twenty seconds.
        await(() -> !(current(activity) instanceof co.com.calvodor.realtimesecurity.ui.fragment.LoginFragment));
        return activity;
    }

    public static void typeCredentials(MainActivity activity, String usuario, String pass) {
        ((EditText) activity.findViewById(R.id.et_usuario)).setText(usuario);
        ((EditText) activity.findViewById(R.id.et_pass)).setText(pass);
        activity.findViewById(R.id.btn_ingresar).performClick();
    }

    /**
     * From Home, taps the module and then its sub-module by their names, as a user does, and
     * returns the screen that opens.
     */
    public static Fragment openModule(MainActivity activity, String modulo, String submodulo) {
        // changeFragment with target Home goes back to Home from whatever screen is open.
        Intent home = new Intent();
        home.putExtra("target", "Home");
        activity.changeFragment(home);
        RecyclerView lista = (RecyclerView) view(activity, R.id.list_home);
        // Only rows already laid out are searched, by their label text, and the first match is
        // clicked.
        for (int i = 0; i < lista.getChildCount(); i++) {
            View fila = lista.getChildAt(i);
            if (((TextView) fila.findViewById(R.id.txt_item_home)).getText().toString().equals(modulo)) {
                fila.performClick();
                break;
            }
        }
        GridView grid = (GridView) view(activity, R.id.grid_modulos);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // A fresh cell is built for each position just to read its label; performItemClick
            // gets the position as the id too.
            View celda = grid.getAdapter().getView(i, null, grid);
            if (((TextView) celda.findViewById(R.id.tv_section_menu)).getText().toString().equals(submodulo)) {
                grid.performItemClick(celda, i, i);
                return current(activity);
            }
        }
        throw new AssertionError("no sub-module " + submodulo);
    }

    public static Fragment current(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets pending fragment transactions commit, so the fragment returned is the
        // one now shown.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    public static String texto(MainActivity activity, int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    public static View view(MainActivity activity, int id) {
        // Looks only inside the current fragment's view, so views of other screens or of dialogs
        // are not found.
        return current(activity).getView().findViewById(id);
    }

    /** In the vehicle picker, searches the plate and taps its row. */
    public static void pickVehicle(MainActivity activity, String placa) {
        RecyclerView lista = (RecyclerView) view(activity, R.id.list_item_seleccionar_vehiculo);
        // The first load is awaited before searching, then the first row must show the searched
        // plate before it is tapped.
        await(() -> lista.getChildCount() > 0);
        ((EditText) view(activity, R.id.value_buscar_vehiculo)).setText(placa);
        view(activity, R.id.btn_buscar_vehiculo).performClick();
        await(() -> lista.getChildCount() > 0 && ((TextView) lista.getChildAt(0)
                .findViewById(R.id.tv_placa_select_vehicle)).getText().toString().equals(placa));
        lista.getChildAt(0).performClick();
    }

    /** Taps the date field and accepts the date its picker opens on. */
    public static void pickDate(MainActivity activity, int id) {
        view(activity, id).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Answers the file picker the app has just opened with a file of external storage. */
    public static void pickFile(MainActivity activity, String nombre, byte[] contenido) throws IOException {
        File f = new File(Environment.getExternalStorageDirectory(), "RTS/" + nombre);
        // The RTS folder is made if it is missing.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), contenido);
        // FileProvider keeps in a static cache the storage root of the first test that used it.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // getNextStartedActivityForResult takes the picker intent the app started, so this must
        // follow the tap that opened it; the result carries a content Uri from FileProvider under
        // the package name plus ".provider".
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(
                FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", f)));
    }

    /**
     * Runs the action while the app's requests to api.php, after the first {@code atendidas} of
     * them, find no server.
     */
    public static void sinServidor(int atendidas, Runnable action) {
        ProxySelector original = ProxySelector.getDefault();
        int[] pedidos = new int[1];
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Because of the short-circuit, the counter counts only api.php requests: with
                // atendidas 1, the first sees 0 >= 1 false and goes through, and the second sees 1
                // >= 1 and gets the loopback proxy on port 1.
                return uri.getPath().endsWith("/api.php") && pedidos[0]++ >= atendidas
                        ? Collections.singletonList(new Proxy(Proxy.Type.HTTP,
                                new InetSocketAddress("127.0.0.1", 1)))
                        : original.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        try {
            action.run();
        } finally {
            // Restored even if the action throws, so later requests reach the server directly.
            ProxySelector.setDefault(original);
        }
    }
}
