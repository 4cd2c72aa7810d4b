package welbemex.kurogo.auth;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Holds the app's one OkHttpClient: a disk cache, the CacheInterceptor, the CredentialAuthenticator
 * and the shared cookie jar. Redirects are left to the interceptor, which stops at login URLs.
 * Page requests are tagged, so the interceptor caches their page options and reports a 401 as
 * UnauthorizedException. The blocking calls return null when the call fails.
 */
public class CacheChecker {

    public static final String TAG = CacheChecker.class.getSimpleName();

    private static final long CACHE_SIZE = 10 * 1024 * 1024;

    private static OkHttpClient client;

    public static OkHttpClient getClient() {
        return getClient(KurogoApplication.getInstance());
    }

    private static synchronized OkHttpClient getClient(Context context) {
        if (client == null) {
            Context app = context.getApplicationContext();
            client = new OkHttpClient.Builder()
                    .cache(new Cache(new File(app.getCacheDir(), "http"), CACHE_SIZE))
                    .addInterceptor(new CacheInterceptor())
                    .authenticator(new CredentialAuthenticator())
                    .cookieJar(KurogoCookieJar.getInstance(app))
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .build();
        }
        return client;
    }

    /**
     * True when the disk cache holds a response for the URL, fresh or not.
     */
    public static boolean isCached(String url) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            return false;
        }
        String key = httpUrl.toString();
        try {
            Iterator<String> urls = getClient().cache().urls();
            while (urls.hasNext()) {
                if (key.equals(urls.next())) {
                    return true;
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "cannot read cache: " + e.getMessage());
        }
        return false;
    }

    public static void clear() {
        try {
            getClient().cache().evictAll();
        } catch (IOException e) {
            Log.w(TAG, "cannot clear cache: " + e.getMessage());
        }
    }

    public static Request withHeader(String url, String name, String value) {
        return new Request.Builder().url(url).header(name, value).build();
    }

    // Blocking calls; they must not run on the main thread. The HTTP cache answers when the
    // server's headers allow it.

    public static Response execute(Context context, String url) {
        return call(context, new Request.Builder().url(url).build());
    }

    public static Response checkSync(Context context, String url) {
        return execute(context, url);
    }

    public static Response fetchResponse(Context context, String url) {
        return execute(context, url);
    }

    /**
     * A cached page answers at once (the interceptor then revalidates it in the background); an
     * uncached one comes from the network.
     */
    public static Response fetchWithCache(Context context, String url) {
        return fetchWithCache(context, new Request.Builder().url(url).build());
    }

    public static Response fetchWithCache(Context context, Request request) {
        return call(context, pageRequest(request, CacheControl.FORCE_CACHE));
    }

    public static Response fetchFromNetwork(Context context, String url) {
        return fetchFromNetwork(context, new Request.Builder().url(url).build());
    }

    public static Response fetchFromNetwork(Context context, Request request) {
        return call(context, pageRequest(request, CacheControl.FORCE_NETWORK));
    }

    // Asynchronous calls

    /**
     * Never answered from the cache.
     */
    public static void enqueue(Context context, String url, Callback callback) {
        enqueue(context, new Request.Builder().url(url).build(), callback);
    }

    public static void enqueue(Context context, Request request, Callback callback) {
        getClient(context).newCall(request.newBuilder().cacheControl(CacheControl.FORCE_NETWORK).build()).enqueue(callback);
    }

    public static void enqueueCached(Context context, String url, Callback callback) {
        getClient(context).newCall(new Request.Builder().url(url).build()).enqueue(callback);
    }

    public static void checkAsync(Context context, String url, Callback callback) {
        enqueueCached(context, url, callback);
    }

    /**
     * Loads a page the way fetchWithCache does, so a cached page also opens offline.
     */
    public static void load(ModuleActivity activity, String url, Callback callback) {
        load(activity, new Request.Builder().url(url).build(), callback);
    }

    public static void load(ModuleActivity activity, Request request, Callback callback) {
        getClient(activity).newCall(pageRequest(request, CacheControl.FORCE_CACHE)).enqueue(callback);
    }

    /**
     * The page after a login is always fetched from the network.
     */
    public static void loadAfterLogin(ModuleActivity activity, String url, Callback callback) {
        getClient(activity).newCall(pageRequest(new Request.Builder().url(url).build(), CacheControl.FORCE_NETWORK)).enqueue(callback);
    }

    private static Request pageRequest(Request request, CacheControl cacheControl) {
        return request.newBuilder().cacheControl(cacheControl).tag(true).build();
    }

    private static Response call(Context context, Request request) {
        try {
            return getClient(context).newCall(request).execute();
        } catch (IOException e) {
            Log.w(TAG, "call failed " + request.url() + ": " + e.getMessage());
            return null;
        }
    }
}
