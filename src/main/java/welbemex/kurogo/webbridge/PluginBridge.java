package welbemex.kurogo.webbridge;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import welbemex.kurogo.AppResources;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.PluginManager;
import welbemex.kurogo.dialog.TextStreamUtils;
import welbemex.kurogo.error.SimpleError;
import welbemex.kurogo.plugin.ActivityPlugin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PluginBridge starts the activity of the plugin named by the path
 * and returns the result of that activity as the callback result.
 */
public class PluginBridge extends WebBridgeHandler {

    public static final String TAG = PluginBridge.class.getSimpleName();

    protected PluginBridge(Uri uri, ModuleActivity activity) {
        super(uri, activity);
    }

    /**
     * This method is called when the activity is finished.
     *
     * @param resultCode Returned result code of the plugin activity.
     * @param res returned data.
     */
    @Override
    public void onActivityResult(int resultCode, Intent res) {
        ModuleActivity activity = activityRef.get();
        if(activity == null){
            Log.w(TAG, "plugin return not processed");
            return;
        }

        // A result of OK must carry the "webbridge.plugin.result_data" extra holding a JSON
        // object; without it, or when it does not parse, the page gets an error callback.
        if(resultCode == Activity.RESULT_OK && res != null && res.getStringExtra("webbridge.plugin.result_data") != null){
            try {
                JSONObject jobj = new JSONObject(res.getStringExtra("webbridge.plugin.result_data"));
                activity.sendNativeApiCallback(statusCallback, jobj, null);
            } catch (JSONException e) {
                e.printStackTrace();
                activity.sendNativeApiCallback(statusCallback, null, new SimpleError(resultCode,
                    activity.getString(AppResources.StringIds.error_webbridge), null));
            }
        } else if(resultCode != Activity.RESULT_CANCELED) {
            //handle error
            Log.w(TAG, "Result is not ok, return code: " + resultCode);
            activity.sendNativeApiCallback(statusCallback, null, new SimpleError(resultCode,
                activity.getString(AppResources.StringIds.error_webbridge), null));
        } else {
            activity.sendNativeApiCallback(statusCallback, null, null);
        }
    }

    @Override
    public void execute() {
        ModuleActivity activity = activityRef.get();
        if(activity == null){
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }
        
        String version = "1";
        if (params.containsKey("_kgourl_version")) {
            version = params.get("_kgourl_version").get(0);
        }

        ActivityPlugin aPlugin = (ActivityPlugin) PluginManager.getPluginForVersion(
                TextStreamUtils.trimCharacters(path, "/"), version);

        if (aPlugin != null) {
            Intent pluginIntent = new Intent(activity, aPlugin.pluginClass);
            pluginIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // Tells the plugin activity it was started from the bridge.
            pluginIntent.putExtra("webbridge.plugin.did_invoke", true);
            activity.startHandlerActivity(pluginIntent, this, 999);
            
            Log.d(TAG, "start for handler: " + aPlugin.pluginClass.getSimpleName());
        } else {
            // Reuses the error path to report a missing plugin as code 404.
            onActivityResult(404, null);
        }
    }
 
}
