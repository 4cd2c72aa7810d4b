package welbemex.kurogo.auth;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.dialog.TextStreamUtils;
import welbemex.kurogo.dialog.UrlUtils;
import welbemex.kurogo.error.KurogoError;
import welbemex.kurogo.theme.Site;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Base for JSON API requests: builds the URL from base, path and params, enqueues through
 * CacheChecker, and parses via an ApiResponse.
 */
public abstract class BaseRequest implements ApiResponse.ResponseParser, Callback {

    public static final String TAG = BaseRequest.class.getSimpleName();
    private final String baseUrl;
    private final String path;
    public WeakReference<Context> contextRef;
    public HashMap<String, List<String>> params;
    public ApiResponse.ResponseParser listener;
    public ApiResponse responseParser;

    public BaseRequest(String apiUrl) {

        Uri uri = Uri.parse(apiUrl);

        // A url without a scheme is taken as relative to the current site base.
        baseUrl = uri.getScheme() != null ? uri.getScheme() + "://"
                + uri.getAuthority() : Site.baseUrl;
        // This prevents issues caused by presence or absence of a leading slash
        // in this path
        path = TextStreamUtils.trimLeadingCharacters(uri.getPath(), "/");
        // Keeps query params from the given url; buildUrl adds _kgourl_type to them.
        params = UrlUtils.parseQuery(uri.getQuery());
        Log.d(TAG, "new request: " + buildUrl());

    }

    public BaseRequest(String module, String type) {
        // Get all our parts ready
        baseUrl = Site.baseUrl;
        // Example: ("kurogo", "navigation") gives path "kurogo/navigation.json".
        path = module + "/" + type + ".json";
        Log.d(TAG, "new request: " + buildUrl());
    }

    public void load(Context context) {
        contextRef = new WeakReference<>(context);
        CacheChecker.enqueueCached(context, buildUrl(), this);
    }

    public Response fetchSync(Context context) {
        contextRef = new WeakReference<>(context);
        // Blocking call; must not run on the main thread.
        return CacheChecker.execute(context, buildUrl());
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.e(TAG, "error calling the server: " + call.request().url());
        if (!KurogoApplication.isInForeground()) {
            Log.w(TAG, "user left app, no way to return");
        } else {
                // contextRef is set only in load or fetchSync; without one this dereference
                // throws.
                KurogoError.handleConnectionError(contextRef.get()); 
        }
    }

    @Override
    public void onResponse(Call call, Response response)
        throws
        IOException {

        Log.d(TAG, "OKRequest response");

        if (CacheInterceptor.isEmptyResponse(response)) {
            return;
        }

        // Parsing the response is handled by the ResponseParser interface
        // that has been delegated to an ApiResponse object
        boolean success = false;

        if (responseParser == null) {
            responseParser = new ApiResponse();
        }

        if (response.isSuccessful()) {
            // Allow for the use of a ResponseParser that is not this request
            String json = response.body().string();
            if (listener != null) {
                success = responseParser.parseResponse(json, listener);
            } else {
                success = responseParser.parseResponse(json, this);
            }
            Log.d(TAG, "parse success? " + success);

            // if we have a request that returns the state hash or deploy hash, must work with that response
            if (success && (Site.baseUrl != null && response.networkResponse() != null) && !TextUtils.isEmpty(responseParser.getStateHash())) {

                Site.updateStateHash(responseParser.getStateHash());
                Site.updateDeployHash(responseParser.getDeployHash(), this);
            }

        } else {
            Log.e(TAG, "error parsing request " + call.request().url());
        }

        response.close();
    }

    public String buildUrl() {

        String dataURL;
        // Just in case there is a trailing slash on the server
        if (baseUrl != null) {
            dataURL = TextStreamUtils.trimTrailingCharacters(baseUrl, "/");
            //append a param that identifies this url as an kgo api url
            ArrayList<String> list = new ArrayList<>();
            list.add("api");

            if (params == null) {
                params = new HashMap<>();
            }
            // Called on every buildUrl, so this overwrites the same key in the shared params map.
            params.put("_kgourl_type", list);


        } else {
            // With no base url, a kgo scheme base is used and no type param is added.
            dataURL = "kgo://api";
            Log.d(TAG, "mBaseUrl is null");
        }

        Log.d(TAG, "url base " + dataURL);

        StringBuilder url = new StringBuilder(dataURL);

        url.append("/").append(path);

        if (params != null && params.size() > 0) {
            url.append("?").append(UrlUtils.buildMultiValueQuery(params));
        }

        return url.toString();
    }

    public void setParams(HashMap<String, List<String>> p) {
        params = p;
    }

}
