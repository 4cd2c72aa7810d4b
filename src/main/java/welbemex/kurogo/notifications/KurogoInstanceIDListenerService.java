package welbemex.kurogo.notifications;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.android.gms.iid.InstanceIDListenerService;

import welbemex.kurogo.application.KurogoApplication;

/**
 * used to get a new push token when Google's token is refreshed
 */
public class KurogoInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        // clear the registration flag so that RegistrationIntentService requests a new token
        PreferenceManager.getDefaultSharedPreferences(this).edit().remove(KurogoApplication.getGcmSenderId()).apply();
        // With the flag gone, the service fetches a new token rather than reusing the cached one.
        startService(new Intent(this, RegistrationIntentService.class));
    }
}
