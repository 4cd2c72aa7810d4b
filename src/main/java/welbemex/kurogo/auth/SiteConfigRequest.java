/*
 * Fetches the site config synchronously in the constructor and installs the theme it carries as
 * Site.activeTheme, notifying that theme's listeners. The constructor blocks until the response
 * arrives, then parses it through ApiResponse with this object's parse.
 */
package welbemex.kurogo.auth;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

import welbemex.kurogo.theme.Site;
import welbemex.kurogo.theme.Theme;

import okhttp3.Response;

public class SiteConfigRequest extends BaseRequest {

    public static final String TAG = SiteConfigRequest.class.getSimpleName();


     public SiteConfigRequest(Context context) {

        super("kurogo", "siteconfig");
         Log.d(TAG, "Site config blocking request");
         // A failed status is only logged, and the theme is left unchanged.
         Response response = fetchSync(context);

         responseParser = new ApiResponse();

        if (response.isSuccessful()) {

                try {
                    boolean success = responseParser.parseResponse(response.body().string(), this);
                    Log.d(TAG, "got site config, parse result? " + success);

                } catch (IOException e) {
                    e.printStackTrace();
                }
        } else {
            Log.e(TAG, response.request().url() + " site config error: " + response.code() + response.message());
        }
        response.close();

    }

    @Override
    public Object parse(JsonParser jp) throws IOException {

        Log.d(TAG, "parse response");
        // Stops at the first theme field and leaves the rest of the object unread; a reply without
        // one changes nothing. The method returns true whether or not a theme was found.
        if (jp.nextToken() == JsonToken.START_OBJECT) {
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                // there may be other things at this level, but theme is what is interesting
                String name = jp.getCurrentName();
                if (name.equals ("theme")) {
                    Theme theme = new Theme();
                    theme.parse(jp, false);
                    // initialize this site-specific theme
                    Site.activeTheme = theme;
                    Site.activeTheme.notifyListeners();
                    Log.i(TAG, "set theme into site");
                    break;
                } else {
                    jp.skipChildren();
                }
            }
        } else {
            jp.skipChildren();
        }

        return true;
    }

}
