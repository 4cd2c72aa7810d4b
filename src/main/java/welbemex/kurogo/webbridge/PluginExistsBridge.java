/*
 * Reports what an installed plugin can do. execute resolves the plugin from the path (slashes
 * trimmed) and an optional "_kgourl_version" parameter, defaulting to "1". It then calls the
 * plugin class's static supportedCapabilities method through reflection and sends the resulting
 * map to the page as a JSON object. An unknown plugin gets a 404 error instead, while a plugin
 * without usable capabilities still succeeds, with an empty object.
 */
package welbemex.kurogo.webbridge;

import android.net.Uri;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.PluginManager;
import welbemex.kurogo.error.SimpleError;
import welbemex.kurogo.plugin.ActivityPlugin;
import welbemex.kurogo.dialog.TextStreamUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin exists bridge retrieves the capabilities of the given plugin (if it exists), 
 * and returns that as an object as the result.
 */
public class PluginExistsBridge extends WebBridgeHandler {

    public static final String TAG = PluginExistsBridge.class.getSimpleName();

    protected PluginExistsBridge(Uri uri, ModuleActivity activity) {
        super(uri, activity);
    }

    @Override
    public void execute() {
        ModuleActivity activity = activityRef.get();
        if(activity == null){
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }

        String version = "1";
        // When the parameter appears several times, only its first value is used.
        if (params.containsKey("_kgourl_version")) {
            version = params.get("_kgourl_version").get(0);
        }
        
        String pluginName = TextStreamUtils.trimCharacters(path, "/");
        ActivityPlugin aPlugin = (ActivityPlugin) PluginManager.getPluginForVersion(pluginName, version);
        
        if (aPlugin != null) {
            // Call to get the list of capabilities for the given plugin, which may or may not exist
            Map capabilities;
            try {
                Object resource;
                // getMethod only finds public methods, and invoke(null) requires the method to be
                // static. Any failure here, such as a missing method, makes capabilities empty
                // rather than producing an error.
                Method supportedCapabilities = aPlugin.pluginClass.getMethod("supportedCapabilities", (Class[])null);
                resource = supportedCapabilities.invoke(null);
                // A return value that is not a Map, including null, is treated the same as no
                // capabilities.
                if (resource instanceof Map) {
                    capabilities = (Map<String, Object>) resource;
                } else {
                    capabilities = null;
                }
            } catch (Exception e) {
                capabilities = new HashMap<>();
            }
            
            if (capabilities == null) {
                capabilities = new HashMap<>();
            }

            JSONObject jCaps = new JSONObject();
            for (Iterator<Map.Entry<String, Object>> iterator = capabilities.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<String, Object> next = iterator.next();
                try {
                    // Each entry is copied across as it is. If JSONObject rejects a value, for
                    // example a non-finite number, that key is stored as JSON null and logged, and
                    // the rest of the entries are still copied.
                    jCaps.put(next.getKey(), next.getValue());
                } catch (JSONException e) {
                    try {
                        jCaps.put(next.getKey(), JSONObject.NULL);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    Log.e(TAG, "Capability structure is not valid for key: "+next.getKey());
                }
            }
            
            activity.sendNativeApiCallback(statusCallback, jCaps, null);
        } else {
            // A name and version that resolve to no plugin produce a 404 error with an empty
            // detail.
            activity.sendNativeApiCallback(statusCallback, null, new SimpleError(404, "Plugin not found", ""));
        }
    }
}
