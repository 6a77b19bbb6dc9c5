/*
 * Runs the driving flow from start to end under Robolectric. It signs in, opens the driving
 * module, picks a vehicle and checks that the form shows that plate. It then checks that finishing
 * the form returns to the vehicle list.
 */
package co.com.calvodor.realtimesecurity;

import static co.com.calvodor.realtimesecurity.TestSupport.*;
import static org.junit.Assert.*;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import co.com.calvodor.realtimesecurity.ui.fragment.FormConduccionFragment;
import co.com.calvodor.realtimesecurity.ui.fragment.VehiculosFragment;

/** The driving form. */
@RunWith(RobolectricTestRunner.class)
public class ConduccionTest {

    @Test
    public void theDrivingFormShowsThePlateAndFinishGoesBack() {
        MainActivity activity = signIn("demo", "demo123");
        assertTrue(openModule(activity, "Vehículos", "Conducción") instanceof VehiculosFragment);
        // The plate picked here must match the one asserted on the form below, so changing one
        // means changing both.
        pickVehicle(activity, "BOG284");
        assertTrue(current(activity) instanceof FormConduccionFragment);
        assertEquals("BOG284", ((TextView) view(activity, R.id.placa_vehiculo_check_progreso)).getText().toString());
        view(activity, R.id.btn_finalizar_check).performClick();
        assertTrue(current(activity) instanceof VehiculosFragment);
    }
}
