/*
 * Turns each incoming Firebase message with a non-null data map into a system notification that
 * opens MainActivity when tapped. onMessageReceived logs the sender and any notification payload,
 * then hands the message to sendNotification. sendNotification reads title, body, section and id
 * from the data map, builds the tap intent, creates the notification channel on Android O and
 * later, and posts the notification.
 */
package co.com.calvodor.realtimesecurity.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import co.com.calvodor.realtimesecurity.MainActivity;
import co.com.calvodor.realtimesecurity.R;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCM Service";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        if (remoteMessage.getData() != null) {
            // Data-only messages carry no notification payload
            if (remoteMessage.getNotification() != null) {
                Log.d(TAG, "Notification Message : " + remoteMessage.getNotification().toString());
            }
            sendNotification(remoteMessage);
        }
    }

    private void sendNotification(RemoteMessage remoteMessage) {

        // A missing key yields null, and that null goes on to the intent extras and to the builder
        // unchanged.
        Map<String, String> params = remoteMessage.getData();
        String title = params.get("title");
        String body = params.get("body");
        String section = params.get("section");
        String id = params.get("id");

        Intent intent = new Intent(this, MainActivity.class);
        // Extras are attached only when section is present, so a message without it opens
        // MainActivity with no extras at all, not even the title; id may still be null here.
        if (section != null) {
            System.out.println("Data Intent: " + section + " id:" + id);
            intent.putExtra("title", title);
            intent.putExtra("section", section);
            intent.putExtra("id", id);
        }

        // SINGLE_TOP makes a MainActivity already on top receive this intent through onNewIntent
        // rather than a new instance being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        // With FLAG_ONE_SHOT the intent can be sent only once; FLAG_UPDATE_CURRENT gives an unsent
        // earlier one this message's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Creating one whose id already exists does not reset the
        // user's settings for it, so repeating this on every message leaves those settings in
        // place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId      = "co.com.calvodor.realtimesecurity.notifications";
            String channelName    = "My Notifications";
            int importance        = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId,channelName,importance);
            notificationChannel.setDescription("Notification Channel RTS");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            // Pattern in milliseconds: wait 0, vibrate 1000, pause 500, vibrate 1000, for 2.5
            // seconds in all.
            notificationChannel.setVibrationPattern(new long[]{0,1000,500,1000});
            notificationChannel.enableVibration(true);
            if(notificationManager!=null){
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        // This id must match channelId above; on API 26 and later a notification posted to a
        // channel that does not exist is not shown.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,"co.com.calvodor.realtimesecurity.notifications");

        // From Lollipop a separate white launcher icon is used as the status bar icon; older
        // versions use the regular launcher icon.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher_wh);
        }
        else{
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        }

        // BigTextStyle lets a long body expand past one line, and auto-cancel removes the
        // notification once it is tapped. DEFAULT_ALL asks for the default sound, vibration and
        // lights, which the channel settings govern instead on API 26 and later.
        notificationBuilder.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setTicker(body)
                .setContentTitle(title)
                .setAutoCancel(true)
                .setContentText(body)
                .setContentIntent(pendingIntent);

        if(notificationManager !=null) {
            // The id is always 1, so each new message replaces the notification still showing
            // rather than stacking beside it.
            notificationManager.notify(1, notificationBuilder.build());
        }
    }
}
