package co.com.calvodor.realtimesecurity.utilities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import co.com.calvodor.realtimesecurity.R;

public class LocationUtilities {

    /**
     * Asks the user to turn the location provider on. "Yes" opens the system's location settings;
     * "No" only closes the dialog. The context must be an Activity of an AppCompat theme.
     */
    public static void buildAlertMessageNoGps(final Context context) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.msg_gps)
                .setPositiveButton(R.string.msg_gps_si, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.msg_gps_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
