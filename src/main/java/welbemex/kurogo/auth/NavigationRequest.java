/*
 * Fetches the site's navigation config, sending the location parameters as the query, and hands
 * the parsed SiteConfig to Site. The constructor starts loading at once, and the static inFlight
 * flag lets only one such request be pending until a response or failure clears it. onResponse
 * parses through ApiResponse with this object's parse and records the state and deploy hashes in
 * Site when the reply came from the network and no state hash is held yet. It then stores the
 * navigation data.
 */
package welbemex.kurogo.auth;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

import welbemex.kurogo.sitemodel.SiteConfig;
import welbemex.kurogo.theme.LocationProvider;
import welbemex.kurogo.theme.Site;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class NavigationRequest extends BaseRequest implements ApiResponse.ResponseParser, Callback {

    public static final String TAG = NavigationRequest.class.getSimpleName();
    /**
     * Shared by every instance; while true, load does nothing, so constructing another request
     * during a pending call sends nothing.
     */
    public static boolean inFlight = false;

     public NavigationRequest(Context context) {

        super("kurogo", "navigation");
         setParams(LocationProvider.getInstance().getLocationParams());
         load(context);
    }

    @Override
    public void load(Context context){

            if (!inFlight) {
                inFlight = true;
                super.load(context);
            }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        super.onFailure(call, e);
        inFlight = false;
    }

    @Override
    public void onResponse(Call call, Response response)
        throws IOException {
        Log.d(TAG, "navigation request");
        // Cleared before the empty and error checks so those early returns still let later
        // requests through.
        inFlight = false;
        if (CacheInterceptor.isEmptyResponse(response)) {
            return;
        }

        if (!response.isSuccessful()) {
            response.close();
            return;
        }
  
        ApiResponse apiResponse = new ApiResponse();
        String json = response.body().string();
        boolean success = apiResponse.parseResponse(json, this);
        Log.d(TAG, "nav success? " + success);


        if (TextUtils.isEmpty(Site.baseUrl)) {
                    Log.w(TAG, "null site in nav request");

            } else if (response.cacheResponse() == null && TextUtils.isEmpty(Site.stateHash)) {

                Site.updateStateHash(apiResponse.getStateHash());
                Log.i(TAG,"Nav Set state hash");
                Site.updateDeployHash(apiResponse.getDeployHash(), this);
                }

        if (apiResponse.getError() == null) {
            Site.setNavigationData((SiteConfig) apiResponse.getResponse());
        } else {
            Log.w(TAG, "problem in parse " + apiResponse.getError().toString());
        }

        response.close();
    }

    @Override
    public Object parse(JsonParser jp) {
        Log.d(TAG, "parse response");
        return SiteConfig.parse(jp);
    }
}
