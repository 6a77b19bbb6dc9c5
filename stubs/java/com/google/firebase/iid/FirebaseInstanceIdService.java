// Stand-in for Firebase's FirebaseInstanceIdService (served in no Firebase version, and Firebase's
// servers can't be reached here): a service told of a new push token. Each start of the service
// means the token was (re)issued, and runs onTokenRefresh.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /** Read the new token with FirebaseInstanceId.getInstance().getToken(). */
    public void onTokenRefresh() {
    }

    /**
     * Ignores the intent: every start runs onTokenRefresh, whereas Firebase dispatches by intent
     * action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
