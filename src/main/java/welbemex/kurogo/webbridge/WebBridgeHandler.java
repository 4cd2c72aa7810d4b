/*
 * Base class and factory for native web-bridge requests. create picks a handler subclass from the
 * URI's host and, for some hosts, its path, falling back to UnsupportedBridge. The constructor
 * parses the path, the query parameters and the numeric status callback id that every handler
 * sends its result to. The activity calls execute to carry out the request; handlers that start
 * another activity get its outcome through onActivityResult.
 */
package welbemex.kurogo.webbridge;

import android.content.Intent;
import android.net.Uri;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.dialog.UrlUtils;

public abstract class WebBridgeHandler {
    protected final Uri uri;
    protected final String path;
    protected final HashMap<String, List<String>> params;
    /**
     * Id of the page-side callback that receives the result. It is 0 when the parameter is missing
     * or not a number.
     */
    protected final int statusCallback;
    /**
     * Held weakly so a pending handler does not keep the activity alive; each method checks for
     * null before using it.
     */
    protected WeakReference<ModuleActivity> activityRef;

    /**
     * Host "calendar" or "people" only matches with the path "/add", and host "dialog" only with
     * "/share", "/alert" or "/action". Every other combination, including a null host, ends in
     * UnsupportedBridge.
     */
    public static WebBridgeHandler create(Uri uri, ModuleActivity activity) {
        String host = uri.getHost();

        if (host != null) {
            switch (host) {
                case "calendar":
                    String callpath = uri.getPath();
                    if(callpath != null && callpath.equals("/add")){
                        return new CalendarEventBridge(uri, activity);
                    }
                    break;
                case "people":
                    String peoplePath = uri.getPath();
                    if (peoplePath != null && peoplePath.equals("/add")) {
                        return new ContactBridge(uri, activity);
                    }
                    break;
                case "plugin_exists":
                    return new PluginExistsBridge(uri, activity);
                case "plugin":
                    return new PluginBridge(uri, activity);
                case "geolocation":
                    return new GeolocationBridge(uri, activity);
                case "dialog":
                    String dialogPath = uri.getPath();
                    // Any other dialog path, or a null one, drops into default and breaks out to
                    // the unsupported handler.
                    if (dialogPath != null) {
                        if (dialogPath.equals("/share")) {
                            return new ShareBridge(uri, activity);
                        } else if (dialogPath.equals("/alert") || dialogPath.equals("/action")) {
                            return new DialogBridge(uri, activity);
                        }
                    }
                default:
                    //do nothing
                    break;
            }
        }

        return new UnsupportedBridge(uri, activity);
    }

    protected WebBridgeHandler(Uri uri, ModuleActivity activity) {
        this.uri = uri;
        path = uri.getPath();
        // params must be filled before the next line, because getParam reads it to find
        // statusCallback.
        params = UrlUtils.parseQuery(uri.getEncodedQuery());
        statusCallback = parseStatusCallback(this.getParam("statusCallback"));
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Parses the callback id from trimmed text, e.g. " 7" gives 7. Null or non-numeric text gives
     * 0.
     */
    private static int parseStatusCallback(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Only the first value of a repeated key is returned, so "?a=1&a=2" gives "1". It returns null
     * when the key is absent or has no values.
     */
    protected String getParam(String key) {
        List<String> data = params.get(key);

        if (data == null || data.isEmpty()) {
            return null;
        }

        return data.get(0);
    }

    /**
     * This method is called when the activity is finished.
     *
     * @param resultCode Returned result code of the activity.
     * @param res returned data.
     */
    public void onActivityResult(int resultCode, Intent res) {}

    public abstract void execute();
}
