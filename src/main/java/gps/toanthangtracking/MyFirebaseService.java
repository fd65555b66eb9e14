/*
 * Receives Firebase Cloud Messaging events. Each incoming data message becomes a system
 * notification whose tap opens LoginActivity with the message's numeric id as the NOTIFICATION_ID
 * extra. A refreshed registration token is saved both in the "userdata" preferences and in
 * Common.Firebase_Client_Token.
 */
package gps.toanthangtracking;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseService";

    @Override
    public void onMessageReceived(RemoteMessage message) {

        // Only the data payload is read; the title, body and notificationid keys in it drive
        // sendNotification.
        Map<String, String> data = message.getData();
        sendNotification(data);

    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token");
        sendRegistrationToServer(token);
    }

    /**
     * The token is saved in preferences so it survives restarts, and in Common so the running app
     * can use it without reading preferences. Any failure is ignored.
     */
    private void sendRegistrationToServer(String token) {
        try{
            SharedPreferences settings = getSharedPreferences("userdata", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor =  settings.edit();

            editor.putString("Firebase_Client_Token_Pref", token);
            editor.commit();

            Common.Firebase_Client_Token = token;
        }
        catch(Exception e){

        }
    }

    private Intent createIntent(String action, int notification_id, String notification_name) {

        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(action);
        intent.putExtra("NOTIFICATION_ID", notification_id);
        intent.putExtra("NAME", notification_name);
        return intent;
    }

    /**
     * Builds and posts one notification per data message. Any exception, such as a missing or
     * non-numeric notificationid, is caught and logged, and then no notification is shown.
     */
    private void sendNotification(Map<String, String> data) {

        try {

            String title = data.get("title");
            String body = data.get("body");
            String notificationID = data.get("notificationid");

            // The parsed id is used three times: as an extra, as the PendingIntent request code
            // and as the notification id. Messages with different ids therefore stay as separate
            // notifications, while a repeated id replaces the earlier one.
            int intID = Integer.parseInt(notificationID);

            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("NOTIFICATION_ID", intID);
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same
            // request code, and FLAG_IMMUTABLE keeps other apps from changing the intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(this,
                    intID,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // The same string is used as the builder's channel and as the channel created below,
            // so on Android 8 and later the notification is posted to a channel that exists.
            String channelId = getString(R.string.project_id);
            Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                    .setContentTitle(title)
                    .setContentText(Html.fromHtml(body))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(body)))
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(NotificationManager.IMPORTANCE_HIGH);

            notificationBuilder.setSmallIcon(R.drawable.logogpv);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelId,
                        "Channel human readable title",
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }

            notificationManager.notify(intID, notificationBuilder.build());
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }
}
