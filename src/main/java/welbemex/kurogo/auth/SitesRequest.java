/*
 * Fetches the list of sites synchronously in the constructor and merges it into the site ids that
 * AppPrefs keeps under SiteIdsList. The blocking response is parsed through ApiResponse with this
 * object's parse, which walks the top-level object to its sites field and writes the merged list
 * back to preferences.
 */
package welbemex.kurogo.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

import welbemex.kurogo.application.AppPrefs;

import okhttp3.Response;

import org.json.JSONObject;

public class SitesRequest extends BaseRequest {

    public static final String TAG = SitesRequest.class.getSimpleName();

     public SitesRequest(Context context) {

        super("kurogo", "sites");
         Log.d(TAG, "Sites blocking request");
         Response response = fetchSync(context);

         responseParser = new ApiResponse();

        if (response.isSuccessful()) {

                try {
                    boolean success = responseParser.parseResponse(response.body().string(), this);
                    Log.d(TAG, "got sites, parse result? " + success);

                } catch (IOException e) {
                    e.printStackTrace();
                }
        } else {
            Log.e(TAG, response.request().url() + " sites error: " + response.code() + response.message());
        }
        response.close();

    }

    @Override
    public Object parse(JsonParser jp) {

        Log.d(TAG, "parse sites response");
        // The sites join the site ids that AppPrefs keeps in the same list; each listed site
        // replaces its earlier entry.
        JSONObject sites = AppPrefs.getSiteIdsJson();

        // Any exception while reading or writing is only logged, and true is returned in every
        // case.
        try {
            if (jp.nextToken() == JsonToken.START_OBJECT) {
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    // there may be other things at this level, but sites is what is interesting
                    String name = jp.getCurrentName();
                    if (name.equals("sites")) {
                        if (jp.nextToken() == JsonToken.START_OBJECT) {
                                while (jp.nextToken() != JsonToken.END_OBJECT) {
                                    // Each site becomes an object of its field names mapped to
                                    // their string values; for example sites {"b":{"name":"B"}}
                                    // merged into stored {"a":{}} saves {"a":{},"b":{"name":"B"}}.
                                    if (jp.getCurrentName() != null) {
                                        String siteID = jp.getCurrentName();
                                        JSONObject siteObject = new JSONObject();
                                        if (jp.nextToken() == JsonToken.START_OBJECT) {
                                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                siteObject.put(jp.getCurrentName(), jp.getValueAsString());
                                            }
                                        }
                                        sites.put(siteID, siteObject);
                                    }

                                }
                        }
                        // Parsing ends after the sites field, so fields after it are not read.
                        break;
                    } else {
                        jp.skipChildren();
                    }
                }
            } else {
                jp.skipChildren();
            }

            // The list is written even when no sites field was found, which stores the earlier ids
            // again unchanged.
            SharedPreferences.Editor editor = AppPrefs.getPrefs().edit();
            editor.putString("SiteIdsList", sites.toString());
            editor.apply();
            Log.d(TAG, "Sites saved to app preferences: " + sites.toString());

        } catch (Exception e) {
            Log.d(TAG, "Error in sites: "+e);
        }

        return true;
    }

}
