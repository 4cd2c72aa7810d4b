/*
 * Answers HTTP Basic and Digest challenges for OkHttp calls. authenticate looks up saved
 * credentials by request URL and then by realm, signs a retry with them, and gives up at the third
 * response in a chain; with nothing saved, it opens a login dialog and ends the call. The dialog's
 * answer returns through loginFromDialog, which saves the credentials, signs the challenged
 * request again with the static authenticators built in the constructor, and enqueues it through
 * CacheChecker. handleDialogResponse then loads the page or removes the failed credentials. The
 * credential maps, the authenticators and defaultCredentials are static and shared by every
 * instance and thread, so an instance must have been constructed before the dialog path runs.
 */
package welbemex.kurogo.auth;

import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.burgstaller.okhttp.basic.BasicAuthenticator;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import welbemex.kurogo.AppResources;
import welbemex.kurogo.activity.ConnectivityActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.browser.HttpAuthDialogFragment;
import welbemex.kurogo.navigation.PageLoader;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.HttpUrl;

public class CredentialAuthenticator implements okhttp3.Authenticator {

    public static final String TAG = CredentialAuthenticator.class.getSimpleName();

    /**
     * This is one shared instance: setCredentials changes its fields in place, so the
     * authenticators built in the constructor, which received this same object, keep holding it.
     */
    public static final Credentials defaultCredentials = new Credentials("user", "password");

    /**
     * Keyed by the lower-case scheme names "basic" and "digest"; each construction replaces both
     * entries.
     */
    public static final Map<String, CachingAuthenticator> authenticators =
            new ConcurrentHashMap<>();
    /**
     * Read and written from network and dialog threads, so synchronized; unlike the
     * authenticators map they take null keys (a challenge may have no realm).
     */
    private static final Map<String, Credentials> credentialsByUrl =
            Collections.synchronizedMap(new HashMap<String, Credentials>());
    private static final Map<String, Credentials> credentialsByRealm =
            Collections.synchronizedMap(new HashMap<String, Credentials>());

    /**
     * Set by the constructor and used by retryDialogRequest; both stay null until an instance
     * exists.
     */
    protected static DigestAuthenticator digestAuthenticator;
    protected static BasicAuthenticator basicAuthenticator = null;

    /**
     * The URL of the last challenged request. authenticate sets it, and handleDialogResponse
     * clears it when the result cannot be shown.
     */
    private static String lastRequestUrl;

    /**
     * Compared with countResponses. The first 401 counts 1 and a 401 after one retry counts 2, so
     * the third response in a chain gets no further attempt.
     */
    private final int maxRetries = 3;

    /**
     * Carries the challenged response and its route from showLoginDialog to loginFromDialog.
     * retryDialogRequest may replace the response, and each exit path of the dialog flow closes
     * it.
     */
    public class AuthContext {
        public Response response;
        public Route route;
    }


    /**
     * Each new instance rebuilds both static authenticators on defaultCredentials and overwrites
     * their map entries, so the dialog path uses those of the last instance constructed.
     */
    public CredentialAuthenticator() {
        basicAuthenticator = new BasicAuthenticator(defaultCredentials);
        authenticators.put("basic", basicAuthenticator);

        digestAuthenticator = new DigestAuthenticator(defaultCredentials);
        authenticators.put("digest", digestAuthenticator);
    }

    public static void setCredentials(Credentials credentials) {
        Log.d(TAG, "Setting credentials");
        defaultCredentials.setUserName(credentials.getUserName());
        defaultCredentials.setPassword(credentials.getPassword());
    }

    /**
     * An empty URL or realm is skipped, so credentials can be stored under just one of the two
     * keys; a repeated key replaces the older entry.
     */
    public static void saveCredentials(String url, String realm, Credentials credentials) {
        Log.d(TAG, "save creds");
        if (!TextUtils.isEmpty(url)) {
            credentialsByUrl.put(url, credentials);
        }
        if (!TextUtils.isEmpty(realm)) {
            credentialsByRealm.put(realm, credentials);
        }
    }

    /**
     * The URL entry wins when it has both a user name and a password; otherwise the realm entry is
     * tried. Example: if the URL holds a user with an empty password and the realm holds a full
     * pair, the realm pair is returned. Anything still incomplete at the end gives null.
     */
    public static Credentials findCredentials(String url, String realm) {
        Credentials credentials = credentialsByUrl.get(url);
        if (credentials == null ||
                TextUtils.isEmpty(credentials.getUserName()) || TextUtils.isEmpty(credentials.getPassword())) {
            credentials = credentialsByRealm.get(realm);
        }
        if (credentials != null &&
                !TextUtils.isEmpty(credentials.getUserName()) && !TextUtils.isEmpty(credentials.getPassword())) {
            Log.d(TAG, "returning credential " + credentials.getUserName());
        } else {
            credentials = null;
        }
        return credentials;
    }

    public static void removeCredentials(String url, String realm) {
        if (!TextUtils.isEmpty(url) && credentialsByUrl.containsKey(url)) {
            credentialsByUrl.remove(url);
        }
        if (!TextUtils.isEmpty(realm) && credentialsByRealm.containsKey(realm)) {
            credentialsByRealm.remove(realm);
        }
    }

    /**
     * Counts this response and every earlier one linked by priorResponse, so a first challenge
     * gives 1.
     */
    private int countResponses(Response response) {
        Response r = response;
        int result = 1;
        while ((r = r.priorResponse()) != null) {
            result++;
        }
        return result;
    }

    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        Log.d(TAG, "authenticate");
        if (countResponses(response) >= maxRetries) {
            Log.w(TAG, "max retries");
            ConnectivityActivity.showToastErrorFromCallback(AppResources.StringIds.generic_error_description);
            return null; // If we've failed 3 times, give up.
        }
        // With no challenge header there is nothing to answer, so the call ends with the toast and
        // the 401.
        okhttp3.Challenge challenge = getChallenge(response);
        if (challenge == null) {
            ConnectivityActivity.showToastErrorFromCallback(AppResources.StringIds.generic_error_description);
            return null;
        }

        HttpUrl url = response.request().url();
        // A response URL whose scheme() is null makes the call fail with an exception instead
        // of returning null.
        if (url.scheme() == null) {
            throw new IOException();
        }

        lastRequestUrl = url.toString();
        // On the first challenge for a URL and realm with nothing saved, the dialog is shown
        // instead of a retry.
        Credentials creds = findCredentials(lastRequestUrl, challenge.realm());
        if (creds == null) {
            Log.e(TAG, "no credentials");
            showLoginDialog(response, route);
            return null;
        } else {
            Log.d(TAG, "new authenticate with cred: " + creds.getUserName());
            // Stored credentials are copied into the shared default, which the web views' HTTP
            // auth reads; the request is signed by an authenticator of its own on these
            // credentials, so a challenge on another thread cannot change them meanwhile.
            defaultCredentials.setUserName(creds.getUserName());
            defaultCredentials.setPassword(creds.getPassword());
            Request authRequest = null;
            // Any scheme other than Basic, compared case-insensitively, is signed as Digest.
            if ("basic".equals(challenge.scheme().toLowerCase())) {
                authRequest = new BasicAuthenticator(creds).authenticate(route, response);
            } else {
                authRequest = new DigestAuthenticator(creds).authenticate(route, response);
            }
            if (authRequest != null) {
                // Rebuilds the authenticated request with cache control FORCE_NETWORK before
                // handing it back.
                return authRequest.newBuilder().cacheControl(okhttp3.CacheControl.FORCE_NETWORK).build();
            }
        }
        // Reached only when the library authenticator gave no request for the stored credentials,
        // so the user is asked again.
        Log.e(TAG, "bad credentials? " + creds.getUserName());
        showLoginDialog(response, route);
        return null;
    }

    /**
     * Only the first challenge is used when a server offers several.
     */
    public static okhttp3.Challenge getChallenge(Response response) {
        List<okhttp3.Challenge> challenges = response.challenges();
        return challenges.isEmpty() ? null : challenges.get(0);
    }

    /**
     * Returns before the user answers: authenticate then returns null so the current call ends
     * with the 401, and the retry is made later from loginFromDialog.
     */
    void showLoginDialog(Response response, Route route) {
        AuthContext authContext = new AuthContext();
        authContext.response = response;
        authContext.route = route;
        okhttp3.Challenge challenge = getChallenge(response);
        HttpAuthDialogFragment fragment = HttpAuthDialogFragment.newInstance(
                response.request().url().host(), challenge.realm());
        fragment.setAuthCallback(authContext);
        // The dialog result comes back through loginFromDialog, carrying the response and route
        // saved in authContext.
        fragment.show(ConnectivityActivity.sCurrentActivity.getSupportFragmentManager(), HttpAuthDialogFragment.TAG);
        // Only the response is closed here; authContext still holds the object, so its request and
        // headers can be read when the dialog answers.
        response.close();
    }

    /**
     * A missing or finishing activity only closes the saved response. Otherwise the entered pair
     * is copied into defaultCredentials and saved under the URL and realm, so the next challenge
     * for either finds it without a dialog.
     */
    public static void loginFromDialog(
            final ModuleActivity activity, String username, String password, final AuthContext authContext) {
        final String realm;
        if (activity == null || activity.isFinishing()) {
            if (authContext.response != null) {
                authContext.response.close();
            }
            return;
        }

        final Credentials credentials = new Credentials(username, password);
        setCredentials(credentials);

        okhttp3.Challenge challenge = getChallenge(authContext.response);
        // realm falls back to an empty string for the later display and removal steps;
        // removeCredentials ignores an empty realm.
        if (challenge != null && challenge.realm() != null) {
            realm = challenge.realm();
        } else {
            realm = "";
        }

        saveCredentials(authContext.response.request().url().toString(), challenge.realm(), credentials);
        Request request = retryDialogRequest(authContext, challenge);
        if (request == null) {
            // If the request is null and the original carried no Authorization header, an error
            // toast is shown; if it carried one, only a warning is logged.
            if (authContext.response.request().header("Authorization") == null) {
                ConnectivityActivity.showToastErrorFromCallback(AppResources.StringIds.generic_error_description);
                Log.e(TAG, "loginFromDialog failed");
            } else {
                Log.w(TAG, "loginFromDialog will retry with a call to the original request");
            }
            if (authContext.response != null) {
                authContext.response.close();
            }
            return;
        }

        // The signed request is sent asynchronously. Its reply, unless null or 504, goes to
        // handleDialogResponse on the OkHttp callback thread.
        CacheChecker.enqueue(activity, request, new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                Log.e(HttpAuthDialogFragment.TAG, "http authentication failure " + e.getMessage());
                ConnectivityActivity.showToastErrorFromCallback(AppResources.StringIds.fingerprint_auth_failed);
                if (authContext.response != null) {
                    authContext.response.close();
                }
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) {
                if (CacheInterceptor.isEmptyResponse(response)) {
                    if (authContext.response != null) {
                        authContext.response.close();
                    }
                } else {
                    handleDialogResponse(activity, response, realm, authContext);
                }
            }
        });
    }

    /**
     * Signs the challenged request with the shared static authenticator for its scheme; those
     * authenticators were built on defaultCredentials, which loginFromDialog has just updated.
     * Returns null for a missing challenge or scheme, or when the authenticator throws.
     */
    public static Request retryDialogRequest(AuthContext authContext, okhttp3.Challenge challenge) {
        Request request = null;
        Log.d(TAG, "auth request from Dialog");
        if (challenge == null || challenge.scheme() == null) {
            Log.e(TAG, "no scheme, need to know type");
            return null;
        }
        // An earlier Authorization value is replaced by an empty one. The rebuilt response is
        // stored back into authContext, so the authenticator and later checks see the cleared
        // request.
        if (authContext.response.request().header("Authorization") != null) {
            // clear any Authorization header already set on the request
            Request requestWithoutHeader = authContext.response.request().newBuilder().header("Authorization", "").build();
            authContext.response = authContext.response.newBuilder().request(requestWithoutHeader).build();
        }
        try {
            if ("basic".equals(challenge.scheme().toLowerCase())) {
                Log.d(TAG, "Basic request");
                request = basicAuthenticator.authenticate(authContext.route, authContext.response);
            } else {
                request = digestAuthenticator.authenticate(authContext.route, authContext.response);
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
        return request;
    }

    /**
     * A success in the foreground loads the page into the activity's fragment with its host and
     * realm; in the background, both responses are closed and lastRequestUrl is cleared. A failed
     * reply shows a toast and removes the credentials under the reply's URL and the realm, so
     * findCredentials no longer returns them for those keys.
     */
    static void handleDialogResponse(ModuleActivity activity, Response response, String realm, AuthContext authContext) {
        if (response.isSuccessful()) {
            Log.i(TAG, "authentication success");
            // Outside the foreground no page can show the result.
            if (!KurogoApplication.isInForeground()) {
                Log.e(TAG, "http authentication - no activity to load response");
                if (authContext.response != null) {
                    authContext.response.close();
                }
                response.close();
                lastRequestUrl = "";
                return;
            }
            PageLoader.showResponseInFragment(activity, response, response.request().url().host(), realm);
        } else {
            Log.e(TAG, "http auth dialog response failed " + response.code() + ": " + response.message());
            ConnectivityActivity.showToastErrorFromCallback(AppResources.StringIds.fingerprint_auth_failed);
            removeCredentials(response.request().url().toString(), realm);
        }
        // Closed on both the success and failure paths, along with the original challenged
        // response.
        response.close();
        if (authContext.response != null) {
            authContext.response.close();
        }
    }

}
