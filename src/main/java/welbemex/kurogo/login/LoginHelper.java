package welbemex.kurogo.login;

import android.app.Activity;
import android.content.ComponentName;
import android.net.Uri;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

/**
 * Opens login pages in a Custom Tab. While registered with an activity it stays bound to the
 * browser's Custom Tabs service, which warms the browser up before the tab opens.
 */
public class LoginHelper {

    public static final String TAG = LoginHelper.class.getSimpleName();

    private CustomTabsServiceConnection connection;

    /**
     * Binds to the Custom Tabs service of the browser that would open the tab, if there is one.
     */
    public void register(Activity activity) {
        if (connection != null) {
            return;
        }
        String packageName = CustomTabsClient.getPackageName(activity, null);
        if (packageName == null) {
            Log.d(TAG, "no custom tabs service to bind");
            return;
        }
        connection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                client.warmup(0L);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, "custom tabs service disconnected");
            }
        };
        if (!CustomTabsClient.bindCustomTabsService(activity, packageName, connection)) {
            connection = null;
        }
    }

    public void unregister(Activity activity) {
        if (connection != null) {
            activity.unbindService(connection);
            connection = null;
        }
    }

    /**
     * Opens the URI in a Custom Tab, or hands it to the callback when no browser offers Custom
     * Tabs.
     */
    public static void launch(AppCompatActivity activity, CustomTabsIntent customTabsIntent, Uri uri, LoginCallback callback) {
        String packageName = CustomTabsClient.getPackageName(activity, null);
        if (packageName == null) {
            callback.onFallback(activity, uri);
        } else {
            customTabsIntent.intent.setPackage(packageName);
            customTabsIntent.launchUrl(activity, uri);
        }
    }

    public interface LoginCallback {
        void onFallback(AppCompatActivity activity, Uri uri);
    }
}
