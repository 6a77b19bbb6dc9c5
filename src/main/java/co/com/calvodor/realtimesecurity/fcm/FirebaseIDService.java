/*
 * Receives Firebase instance ID token refreshes and keeps the newest token in the private
 * preferences file RTSPrefsGlobal under key Token, and in a static field that getToken reads.
 */
package co.com.calvodor.realtimesecurity.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseIDService extends FirebaseInstanceIdService {

    private static final String TAG = "FirebaseIDService";
    private static String token;

    public FirebaseIDService() {
    }

    /**
     * commit writes synchronously before the static copy is set. getToken returns null in any
     * process where this callback has not yet run, while the stored preference survives restarts.
     */
    @Override
    public void onTokenRefresh() {
        String recent_token = FirebaseInstanceId.getInstance().getToken();
        SharedPreferences preferencias = getSharedPreferences("RTSPrefsGlobal", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferencias.edit();
        editor.putString("Token", recent_token);
        editor.commit();

        setToken(recent_token);
        Log.d(TAG, "Refreshed token: " + recent_token);
    }

    public void setToken(String token) {
        FirebaseIDService.token = token;
    }

    public static String getToken() {
        return FirebaseIDService.token;
    }

    private void sendRegistrationToServer(String token) {
    }
}
