/*
 * Runs GCM registration on the IntentService worker thread. On Android O and newer it first makes
 * sure the notification channel exists. It then gets a GCM token, reusing a stored one when the
 * sender id is marked as registered, and hands off to PushRegistration.register. The sender id
 * doubles as the preference key marking registration done, and GCM_TOKEN_KEY holds the token.
 * KurogoInstanceIDListenerService removes that marker on token refresh, so the next run fetches a
 * new token. setMessagingModule stores a module id and restarts registration through
 * PushRegistration.
 */
package welbemex.kurogo.notifications;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import welbemex.kurogo.AppResources;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.auth.HelloRequest;
import welbemex.kurogo.auth.PushRegistration;

public class RegistrationIntentService extends IntentService {

    public static final String TAG = RegistrationIntentService.class.getSimpleName();
    /**
     * Preference key of the cached token; it is read only when the sender-id marker is present.
     */
    protected static final String GCM_TOKEN_KEY = "notifications.gcm.token";

    public RegistrationIntentService() {
        super("notifications.gcm.token");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(TAG, "Creating notification channels (Android Oreo and newer only)");
            createNotificationChannel();
        }

        Log.d(TAG, "GCM registration");
        String gcmSenderId = KurogoApplication.getGcmSenderId();
        String oldToken = null;
        // Without a sender id nothing is registered or stored, though the channel above has
        // already been created.
        if (TextUtils.isEmpty(gcmSenderId)) {
            Log.w(TAG, "No Sender ID_KEY in build config! No Notifications");
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // A stored token is reused only while the marker key exists. If the marker is present
            // but the token is missing or empty, a new token is requested below.
            if (prefs.contains(gcmSenderId)) {
                Log.w(TAG, "already registered");
                oldToken = prefs.getString(GCM_TOKEN_KEY, null);
            }

            String gcmToken = oldToken;
            if (TextUtils.isEmpty(oldToken)) {
                try {
                    InstanceID instanceID = InstanceID.getInstance(this);
                    // getToken blocks on the network, which is allowed here because onHandleIntent
                    // runs off the main thread.
                    gcmToken = instanceID.getToken(gcmSenderId, InstanceID.INSTANCE_ID_SCOPE, null);
                } catch (IOException e) {
                    Log.w(TAG, "Request for GCM token failed: "+e.getMessage());
                    return;
                }
                // A failed or rejected request returns before anything is saved or register is
                // called, so the next run tries again from scratch.
                if (gcmToken.equals("BLACKLISTED")) {
                    Log.w(TAG, "Emulator cannot get GCM token");
                    return;
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(KurogoApplication.getGcmSenderId(), true);
                editor.putString(GCM_TOKEN_KEY, gcmToken);
                // commit writes synchronously, so the marker and token are stored before register
                // runs.
                editor.commit();

                Log.v(TAG, "token saved");
            }

            // Reached both with a freshly fetched token and with a reused one.
            PushRegistration.register(getApplicationContext());
        }
    }

    public static void setMessagingModule(String messagingModuleId) {
        Context context = KurogoApplication.getInstance();
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("MessagingModule", messagingModuleId)
                .apply();

        // Registration is started here only while no HelloRequest is in progress.
        if (!HelloRequest.inProgress) {
            PushRegistration.startRegistrationService();
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    protected void createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The id of the channel.
        String id = KurogoApplication.getKurogoUrl();

        if (notificationManager != null) {
            // An existing channel with this id is left as it is, so repeated runs do not recreate
            // it. The id must match the one KurogoGcmListenerService passes when building
            // notifications.
            if (notificationManager.getNotificationChannel(id) == null) {
                final String channelName = getString(AppResources.StringIds.channel_name);

                // The user-visible importance level of the channel.
                int importance = NotificationManager.IMPORTANCE_HIGH;

                NotificationChannel mChannel = new NotificationChannel(id, channelName, importance);
                mChannel.enableLights(true);

                // Sets the notification light color for notifications posted to this channel, if
                // the device supports this feature.
                mChannel.setLightColor(Color.WHITE);
                mChannel.enableVibration(true);
                notificationManager.createNotificationChannel(mChannel);
                Log.d(TAG, "Created notification channel with ID '"+id+"'");
            } else {
                Log.d(TAG, "Notification channel with ID '"+id+"' already exists");
            }
        }

    }
}
