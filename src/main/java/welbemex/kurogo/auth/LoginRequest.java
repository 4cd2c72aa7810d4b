/*
 * Runs the login round trip against the server's login api and turns its outcome into an
 * onLoginResult call on a LoginCallback. startLogin builds the api url from the launch arguments
 * plus stored from and referer urls, then enqueues it with this object as the OkHttp callback.
 * onResponse parses the body into a LoginState for handleResult, which may clear a failed token,
 * show the opt-in dialog after a fresh login, or pick the url to return to. handleAction and
 * finishLogin serve login actions whose outcome already arrives in the arguments. The callback is
 * cast to a Context for requests and dialogs.
 */
package welbemex.kurogo.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;

import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.browser.OptInDialogFragment;
import welbemex.kurogo.dialog.LoginUtils;
import welbemex.kurogo.error.KurogoError;
import welbemex.kurogo.login.LoginState;
import welbemex.kurogo.navigation.NavigationManager;
import welbemex.kurogo.url.KgoUrl;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class LoginRequest implements Callback {

    public static final String TAG = LoginRequest.class.getSimpleName();

    /**
     * Held weakly so a pending request does not keep the callback from being collected.
     */
    final WeakReference<LoginCallback> activityRef;
    final Bundle args;
    final SharedPreferences prefs;

    public LoginRequest(LoginCallback callback, Bundle args, SharedPreferences prefs) {

        this.args = args;
        activityRef = new WeakReference<>(callback);
        this.prefs = prefs;
    }

    public void startLogin() {
        try {
            NavigationManager.loginInProgress = false;

            String apiUrlPath = URLDecoder.decode(
                    args.getString("_kgologin_return_api"), "utf-8");

            // pick up from_url setting
            String fromUrl = LoginUtils.getDecodedExtra(args,
                    "_kgologin_from_url");
            if (TextUtils.isEmpty(fromUrl)) {
                // stored as it came in the login url's query, so decoded like the extra
                fromUrl = URLDecoder.decode(prefs
                        .getString("_kgologin_from_url", ""), "utf-8");
            }
            // Like the referer url below, the from url is encoded before being appended.
            if (!TextUtils.isEmpty(fromUrl)) {
                // put fromUrl as separate query
                apiUrlPath = new StringBuilder(apiUrlPath)
                        .append("&").append("_kgologin_from_url")
                        .append("=").append(URLEncoder.encode(fromUrl, "utf-8")).toString();
                // remove that key once it has been used
                prefs.edit().remove("_kgologin_from_url").apply();

            }

            // pick up referer_url setting
            String refererUrl = LoginUtils
                    .getDecodedExtra(args,
                            "_kgologin_referer_url");
            // The stored referer is used as saved, without the decode applied to the stored from
            // url.
            if (TextUtils.isEmpty(refererUrl)) {
                refererUrl = prefs
                        .getString("_kgologin_referer_url", null);
            }
            // The referer url is encoded before being appended.
            if (!TextUtils.isEmpty(refererUrl)) {
                // put referer_url as separate query
                String encodedUrl = URLEncoder.encode(refererUrl,
                        "utf-8");
                // Appended as a further '&' pair, so the return api path must already hold a
                // query; for example a referer of a/b?c=1 is added as
                // _kgologin_referer_url=a%2Fb%3Fc%3D1, which keeps its own ? and = from splitting
                // the outer query.
                apiUrlPath = new StringBuilder(apiUrlPath)
                        .append("&")
                        .append("_kgologin_referer_url")
                        .append("=").append(encodedUrl).toString();
                // remove that key once it has been used
                prefs.edit().remove("_kgologin_referer_url").apply();
            }

            KgoUrl kurl = KgoUrl.create(apiUrlPath);
            // The cast requires the callback to be a Context; once it has been collected, no
            // request is sent and the callback is never called.
            Context context = (Context) activityRef.get();
            if (context != null) {
                CacheChecker.enqueue(context, kurl.getFullUrl(), this);
            }

        } catch (UnsupportedEncodingException e) {
            // The exception is only logged, so nothing is enqueued and no result reaches the
            // callback.
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Settles a parsed login result in three stages: an explicit login failure on a secure device
     * drops the stored token and, given a return url, reports failure there; a successful login
     * carrying a token may then stop at the opt-in dialog; anything left reports through the
     * return url, the status arguments or a plain failure. containsAuthority says whether an
     * opt-in entry for this authority is already stored.
     */
    public static void handleResult(LoginCallback callback, Bundle args, LoginState loginResult, boolean containsAuthority) {

        NavigationManager.loginInProgress = false;

        // Runs only when success is explicitly false, so a null success skips the token clearing;
        // the result's authority takes precedence over the one in the arguments.
        if (NavigationManager.isDeviceSecure((Context)callback) && (loginResult.success != null) && (!loginResult.success) && "login".equals(loginResult.action)) {
            // failing token has been returned - unset it for future requests
            String authority = loginResult.authority != null ? loginResult.authority : args.getString("_kgologin_authority");
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences((Context)callback);
            LoginUtils.clearStoredValue(preferences, authority);
            Log.i(TAG, "delete token with login failure");

            // Without a return url the failure falls through to the checks below, which end in
            // finishLogin or a null failure result.
            if (!TextUtils.isEmpty(loginResult.returnUrl)) {
                callback.onLoginResult(loginResult.returnUrl, false);
                return;
           } else {
               Log.e(TAG, "login api return url empty");
           } 
        }

        // loginResult is dereferenced before its own null test; a missing action or success
        // counts as no login.
        if (!TextUtils.isEmpty(loginResult.token) && "login".equals(loginResult.action) &&
                callback != null && NavigationManager.isDeviceSecure((Context)callback)
                && (loginResult != null) && Boolean.TRUE.equals(loginResult.success)) {
        // a user has just logged in, offer the opt-in dialog
        // first provide the url to return to after opt-in has finished
        if (TextUtils.isEmpty(loginResult.returnUrl)) {
            // This url is also used further down when an opt-in entry already exists.
            loginResult.returnUrl = LoginUtils.getDecodedExtra(args, "_kgologin_success_url");


        }
            // then start dialog
            if (!containsAuthority) {
                Log.d(TAG, "open dialog, return url " + loginResult.returnUrl);
                // Showing the dialog needs the callback to be an AppCompatActivity; the dialog is
                // handed the callback, and this method returns without calling it.
                OptInDialogFragment dialog = OptInDialogFragment.newInstance(loginResult.authority, loginResult.token, loginResult.returnUrl, callback);
                dialog.show(((android.support.v7.app.AppCompatActivity) callback).getSupportFragmentManager(), OptInDialogFragment.TAG);
                return;
            }
        }

        Log.d(TAG, "token already set");
        // token already set, or request failed
        if (!TextUtils.isEmpty(loginResult.returnUrl)) {
                Log.d(TAG, "login api using return url");
                 // Success is reported only when the result said true; a null success counts as
                 // failure.
                 callback.onLoginResult(loginResult.returnUrl, Boolean.TRUE.equals(loginResult.success));
        } else if (args.containsKey("_kgologin_status")) {
            // used status to test success, and url to return - push to final url 
            finishLogin(callback, args);
        } else {
             // just a plain failure
            Log.e(TAG, "error with API call, no URL provided");
            callback.onLoginResult(null,false);
        }

    }

    /**
     * Handles a login action delivered in the arguments and returns false only for cancel, whose
     * result has already gone through finishLogin. The action key must be present, since a switch
     * on a null String throws NullPointerException; unknown actions return true with nothing done.
     */
    public static boolean handleAction(boolean storeToken, LoginCallback callback, Bundle args, SharedPreferences prefs) {
        switch (args.getString("_kgologin_action")) {
            case "cancel": // returning from a cancel
                Log.i(TAG, "cancel login action");
                NavigationManager.loginInProgress = false;
                finishLogin(callback, args);
                return false;
            case "logout": // returning from log out, clear stored authority and carry on normally
                Log.i(TAG, "logout action");
                NavigationManager.loginInProgress = false;
                // The stored value is cleared only when tokens are being stored and the arguments
                // report success.
                if (storeToken && LoginUtils.isLoginSuccess(args)) {
                    LoginUtils.clearStoredValue(prefs, args.getString("_kgologin_authority"));
                }
                return true;
            default:
                return true;


        }

    }

    /**
     * Success goes to the decoded success url, or to a null failure when that url is empty; any
     * other status goes to the decoded failure url.
     */
    static void finishLogin(LoginCallback callback, Bundle args) {
        if (LoginUtils.isLoginSuccess(args)) {
            String url = LoginUtils.getDecodedExtra(args, "_kgologin_success_url");
            if (TextUtils.isEmpty(url)) {
                callback.onLoginResult(null, false);
            } else {
                callback.onLoginResult(url, true);
            }
        } else {
            callback.onLoginResult(LoginUtils.getDecodedExtra(args, "_kgologin_failure_url"), false);
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.w(TAG, "onFailure");
        // Connection errors are surfaced only while the app is in the foreground; otherwise the
        // callback is never told.
        if (!KurogoApplication.isInForeground()) {
            Log.w(TAG, "user left app, no way to return");

        } else {
                KurogoError.handleConnectionError((Context)activityRef.get());
           
        }
    }

    @Override
    public void onResponse(Call call, Response response)
        throws IOException {
        Log.d(TAG, "Login API request");

        if (CacheInterceptor.isEmptyResponse(response)) {
            return;
        }

        LoginCallback callback = activityRef.get();
        if (callback == null) {
            Log.w(TAG, "user left activity, no way to return");
            response.close();
            return;
        }

        if (!response.isSuccessful()) {
            Log.w(TAG, "login connection error: " + response.code() + ": "
                + response.message() + "");
            // With status arguments present, their failure url is used; otherwise the callback
            // gets a null failure.
            if (args.containsKey("_kgologin_status")) {
                response.close();
                callback.onLoginResult(LoginUtils.getDecodedExtra(args, "_kgologin_failure_url"), false);
            } else {

                callback.onLoginResult(null, false);
                response.close();
            }

            return;
        }



        LoginState loginResult;
        // The body is read in full before the response is closed.
        loginResult = new LoginState(response.body().string());
        Log.d(TAG, "got LoginResult " + loginResult.returnUrl);
        response.close();

        // The opt-in lookup uses the result's authority with the server host added through
        // OptInDialogFragment.appendServerHost.
        handleResult(callback, args, loginResult, prefs.contains(OptInDialogFragment.appendServerHost(loginResult.authority)));
    }

    /**
     * Receives the url to open next, which may be null, and whether login succeeded.
     */
    public interface LoginCallback {
        void onLoginResult(String url, boolean success);
    }
}
