/*
 * The fallback handler for any web-bridge URI that the factory does not recognize. It answers the
 * page's status callback with a GenericError whose detail names the full URI.
 */
package welbemex.kurogo.webbridge;

import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import welbemex.kurogo.AppResources;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.error.GenericError;

public class UnsupportedBridge extends WebBridgeHandler {

    public static final String TAG = UnsupportedBridge.class.getSimpleName();

    private Uri bridgeUri;

    protected UnsupportedBridge(Uri uri, ModuleActivity activity) {
        super(uri, activity);
        this.bridgeUri = uri;
    }

    @Override
    public void execute() {
        ModuleActivity activity = activityRef.get();
        if(activity == null){
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }

        Resources resources = activity.getResources();
        // The localized detail template gets the whole URI substituted in, so the page can see
        // exactly which request was rejected. The error code is 0.
        String detail = String.format(
            resources.getString(AppResources.StringIds.error_unsupported_bridge_detail),
            bridgeUri.toString());

        GenericError error = new GenericError(
            0,
            resources.getString(AppResources.StringIds.error_unsupported_bridge),
            detail
        );
        
        activity.sendNativeApiCallback(statusCallback, null, error);
    }
}
