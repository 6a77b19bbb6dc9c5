/*
 * Checks the session flow of MainActivity against ApiServer: signIn types the credentials and
 * waits to leave the login screen, then the tests read what DataManagement stored, the Home list
 * and the module grid. The demo user sees five modules and aperez two. One test edits a module
 * record in the server store and restores it in a finally block, so later tests find it unchanged.
 * Permissions and locations go through Robolectric shadows instead of dialogs.
 */
package co.com.calvodor.realtimesecurity;

import static co.com.calvodor.realtimesecurity.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import co.com.calvodor.realtimesecurity.backend.ApiServer;
import co.com.calvodor.realtimesecurity.ui.fragment.HomeFragment;
import co.com.calvodor.realtimesecurity.ui.fragment.ListaVehiculosFragment;
import co.com.calvodor.realtimesecurity.ui.fragment.LoginFragment;
import co.com.calvodor.realtimesecurity.ui.fragment.ModulosHomeFragment;
import co.com.calvodor.realtimesecurity.utilities.DataManagement;

/** Sign in, Home with the user's modules, a module's sub-modules, log out. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Test
    public void signInStoresTheSessionAndHomeListsTheModules() {
        MainActivity activity = signIn("demo", "demo123");
        assertTrue(current(activity) instanceof HomeFragment);
        assertEquals("demo", DataManagement.getData(activity, "usuario"));
        // UNDEFINED is what getData returns when no token is stored, as the wrong-password and
        // logout tests below show.
        assertTrue(!DataManagement.getData(activity, "tokensesion").equals("UNDEFINED"));
        assertEquals("Si", DataManagement.getData(activity, "ReportaUbicacion"));
        RecyclerView lista = (RecyclerView) view(activity, R.id.list_home);
        assertEquals(5, lista.getAdapter().getItemCount());
        TextView primero = (TextView) lista.getChildAt(0).findViewById(R.id.txt_item_home);
        assertEquals("Vehículos", primero.getText().toString());

        // One request at start asks for location and storage; once allowed, the location is
        // tracked and the app's folder made.
        String[] pedidos = org.robolectric.Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(pedidos));
        File carpeta = new File(Environment.getExternalStorageDirectory(), "RTS");
        // The folder does not exist yet: it is made only once the permissions are granted.
        assertFalse(carpeta.exists());
        org.robolectric.Shadows.shadowOf(activity.getApplication()).grantPermissions(pedidos);
        // A zero-filled int array reports every permission as PackageManager.PERMISSION_GRANTED,
        // whose value is 0.
        activity.onRequestPermissionsResult(1, pedidos, new int[pedidos.length]);
        assertTrue(carpeta.isDirectory());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(1.25);
        // The latitude 1.25 is distinctive, so await can tell that this very location reached
        // MainActivity.getLastLocation.
        org.robolectric.Shadows.shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        await(() -> MainActivity.getLastLocation() != null && MainActivity.getLastLocation().getLatitude() == 1.25);
    }

    @Test
    public void aUsersOwnRecordGivesTheirModulesAndLocationReporting() {
        MainActivity activity = signIn("aperez", "ejec123");
        assertEquals("No", DataManagement.getData(activity, "ReportaUbicacion"));
        RecyclerView lista = (RecyclerView) view(activity, R.id.list_home);
        assertEquals(2, lista.getAdapter().getItemCount());
        assertEquals("Viajes", ((TextView) lista.getChildAt(0).findViewById(R.id.txt_item_home)).getText().toString());
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersMessage() {
        MainActivity activity = launch();
        typeCredentials(activity, "demo", "otra");
        // The refusal comes back asynchronously, so the toast is awaited before its text is
        // compared.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
        assertTrue(current(activity) instanceof LoginFragment);
        assertEquals("UNDEFINED", DataManagement.getData(activity, "tokensesion"));
    }

    @Test
    public void aModuleOpensItsSubModules() {
        MainActivity activity = signIn("demo", "demo123");
        RecyclerView lista = (RecyclerView) view(activity, R.id.list_home);
        // The first Home row is Vehículos, which opens its sub-module grid.
        lista.getChildAt(0).performClick();
        assertTrue(current(activity) instanceof ModulosHomeFragment);
        assertEquals("Vehículos", activity.getTitle().toString());
        GridView grid = (GridView) view(activity, R.id.grid_modulos);
        assertEquals(6, grid.getAdapter().getCount());
        // getView with a null convertView builds a fresh cell for position 1, so its label is read
        // whether or not the grid has laid it out.
        assertEquals("Chequeos", ((TextView) grid.getAdapter().getView(1, null, grid)
                .findViewById(R.id.tv_section_menu)).getText().toString());
        assertTrue(openModule(activity, "Vehículos", "Mis vehículos") instanceof ListaVehiculosFragment);
    }

    @Test
    public void theModuleMenuOpensAModule() throws Exception {
        // A module whose icon the app doesn't have yet is listed without one.
        ApiServer.start();
        JSONObject documentos = ApiServer.get().store().find("modulos", "idmodulo", "4");
        documentos.put("icono", "modulo_nuevo");
        MainActivity activity;
        try {
            activity = signIn("demo", "demo123");
        } finally {
            // Restored right after sign-in, yet the menu below still shows the module without an
            // icon, so the menu uses what sign-in loaded.
            documentos.put("icono", "modulo_documentos");
        }
        org.robolectric.Shadows.shadowOf(activity).clickMenuItem(R.id.opt_modulos);
        RecyclerView lista = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.list_menu_modulos);
        await(() -> lista.getChildCount() == 5);
        // Index 0 of getCompoundDrawables is the left drawable, where the module's icon would be.
        assertNull(((TextView) lista.getChildAt(3)).getCompoundDrawables()[0]);
        lista.getChildAt(2).performClick();
        assertTrue(current(activity) instanceof ModulosHomeFragment);
        assertEquals("Viajes", activity.getTitle().toString());
        // Picking a module also closes the menu dialog.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void logOutReturnsToSignIn() {
        MainActivity activity = signIn("demo", "demo123");
        org.robolectric.Shadows.shadowOf(activity).clickMenuItem(R.id.opt_logout);
        assertTrue(current(activity) instanceof LoginFragment);
        // Logging out resets the stored session token to UNDEFINED.
        assertEquals("UNDEFINED", DataManagement.getData(activity, "tokensesion"));
    }
}
