/*
 * Handles incoming GCM messages in one of two ways, depending on the sender. A message from the
 * app's own sender id becomes a system notification. Its title, body, sound and url are read from
 * the bundle, and its id comes from the message or from a CRC32 of body plus url. Tapping the
 * notification opens NotificationActivity with the url. A message from any other sender is
 * rebroadcast locally, with the sender string as the intent action and the bundle as extras.
 */
package welbemex.kurogo.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import java.util.zip.CRC32;

import welbemex.kurogo.AppResources;
import welbemex.kurogo.activity.NotificationActivity;
import welbemex.kurogo.application.AppPrefs;
import welbemex.kurogo.application.KurogoApplication;

public class KurogoGcmListenerService extends GcmListenerService {


    public static final String TAG = KurogoGcmListenerService.class.getSimpleName();

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.i(TAG, "Received message");
        if (KurogoApplication.getGcmSenderId().equals(from)) {
            String title = data.getString("title");
            String description = data.getString("body");
            String sound = data.getString("sound");
            String url = data.getString("url");

            // -1 marks a missing id, so a message that sends -1 explicitly is also treated as
            // missing and gets a derived id.
            int id = data.getInt("id", -1);
            if (id == -1) {
                // if no id field in message, generate from crc32 checksum of the data string
                String notificationIdStr = "";
                if (description != null) {
                    notificationIdStr += description;
                }

                if (url != null) {
                    notificationIdStr += url;
                }

                // Identical body and url give the same id, so a repeated message replaces the
                // earlier notification instead of adding a new one. getValue returns the unsigned
                // 32-bit checksum in a long, and the cast keeps only its low 32 bits, so the id
                // can be negative.
                CRC32 crc = new CRC32();
                crc.update(notificationIdStr.getBytes());
                id = (int)crc.getValue();
            }

            String ticker = String.format(getResources().getString(AppResources.StringIds.new_message_from), AppPrefs.getAppName());

            Intent intent = new Intent(this, NotificationActivity.class);
            intent.putExtra("url", url);
            // The notification id is the request code, so each notification keeps its own url.
            PendingIntent pendingIntent = PendingIntent.getActivity(this,
                    id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The channel id here is the Kurogo URL, the same id RegistrationIntentService uses to
            // create the channel, so the two must stay in step. The content text falls back to the
            // body when the message has no title.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, KurogoApplication.getKurogoUrl())
                    .setContentTitle(ticker)
                    .setContentText(title != null ? title : description)
                    .setSmallIcon(AppResources.DrawableIds.notification_icon)
                    .setTicker(ticker)
                    .setContentIntent(pendingIntent)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(description))
                    .setPriority(Notification.PRIORITY_MAX)
                    .setAutoCancel(true);

            if (sound != null) {
                mBuilder.setSound(Uri.parse(sound));
            }

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(id, mBuilder.build());
            Log.d(TAG, "sending notification! " + (title != null ? title : description));

        } else {
            // The sender string becomes the intent action, so a local receiver registered for that
            // sender gets the raw bundle.
            Intent intent = new Intent(from);
            intent.putExtras(data);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            Log.i(TAG, "GCM message sent to plugin");
        }
    }

}
