/*
 * Shows a login page in a WebView and loads it through LoginTask, a ReloadTask whose fetch always
 * goes to the network. The login address comes in as the "url" argument, and both onViewCreated
 * and handlePageEvent start a LoginTask for it. The task either passes a server return URL to
 * handleCallback or fetches the page and leaves loading to ReloadTask's completion. handleCallback
 * reads the return URL's query parameters and clears stored credentials on a successful logout. It
 * then either runs an internal API action or loads the success or failure page. logout sends a
 * logout request through the current activity and renews push registration.
 */
package welbemex.kurogo.browser;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import welbemex.kurogo.AppResources;
import welbemex.kurogo.activity.ConnectivityActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.application.LoginReturnUrl;
import welbemex.kurogo.auth.CacheChecker;
import welbemex.kurogo.auth.LoginRequest;
import welbemex.kurogo.auth.PushRegistration;
import welbemex.kurogo.dialog.LoginUtils;
import welbemex.kurogo.login.EncryptService;
import welbemex.kurogo.login.EncryptServiceV23;
import welbemex.kurogo.navigation.NavigationManager;
import welbemex.kurogo.navigation.PageLoader;
import welbemex.kurogo.url.KgoUrl;
import welbemex.kurogo.views.BottomBarLoader;
import welbemex.kurogo.webview.BrowserChromeClient;
import welbemex.kurogo.webview.LoginWebViewClient;

import okhttp3.Response;

public class LoginFragment extends BaseWebFragment{

    public static final String TAG = LoginFragment.class.getSimpleName();
    /**
     * Address of the login page, set from the arguments in onViewCreated and reused by every
     * reload in handlePageEvent.
     */
    public String loginUrl;

    public static LoginFragment newInstance(final String mPageAddress) {

        final LoginFragment lf = new LoginFragment();

        final Bundle args = new Bundle();
        args.putString("url", mPageAddress);
        lf.setArguments(args);

        Log.d(TAG,"login fragment mPageAddress " + mPageAddress);
        return lf;
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                  final Bundle savedInstanceState) {

        final View v = inflater.inflate(AppResources.LayoutIds.fragment_login, container, false);
        // The inherited webView and bottomBarLoader fields must be set here, before onViewCreated
        // configures them.
        webView = (WebView) v.findViewById(AppResources.Id.login_wview);

        bottomBarLoader = (BottomBarLoader) v.findViewById(AppResources.Id.login_bottomBarLoader);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        ModuleActivity ma = (ModuleActivity) getActivity();

        // The host must be a ModuleActivity, because both the chrome setup and LoginWebViewClient
        // take it.
        BrowserChromeClient.configureWebView(ma, webView);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webView.setWebViewClient(new LoginWebViewClient(ma));

        final Bundle args = getArguments();
        if (args != null && args.containsKey("url")) {
            loginUrl = args.getString("url");

            showDefaultLoader();

            // The ReloadTask constructor marks the fragment as having a refresh pending. execute
            // returns at once, so hideLoader below runs without waiting for the fetch.
            final LoginTask lt = new LoginTask(this, getReferer(),loginUrl);
            lt.execute();

            hideLoader();
            Log.d(TAG,"login fragment view created");

        } else {
            Log.e(TAG, "Login Fragment has no url parameter");
            // Without a url argument nothing is loaded, and the user only sees a generic error
            // toast.
            Toast.makeText(getContext(), AppResources.StringIds.generic_error_description, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void handlePageEvent(KgoUrl page) {

        showDefaultLoader();
        // Each call starts a new LoginTask for the stored loginUrl, whatever page is passed in.
        final LoginTask lt = new LoginTask(this, getReferer(),loginUrl);
        lt.execute();
        hideLoader();

        Log.d(TAG,"reload page");
    }

    /**
     * Overrides ReloadTask's fetch and completion hooks. The fetch always uses the network and
     * sends no Referer header, even though a referer is passed to the constructor.
     */
    private static class LoginTask extends ReloadTask{

        public LoginTask(LoginFragment fragment, String referer, String url) {
            super(fragment, referer, url);
        }

        @Override
        protected String[] fetchInBackground(Object[] params) {
            Log.d(TAG,"login fragment task");
            // contextRef is weak, so a collected fragment or an empty url cancels the task with no
            // result.
            final LoginFragment f = (LoginFragment) contextRef.get();
            if (f == null || TextUtils.isEmpty(url)) {
                cancel(true);
                return null;
            }

            // A URL that starts with the login return address is not fetched. It is handed to
            // handleCallback on this background thread, and the task ends with null.
            if (url.startsWith( LoginReturnUrl.loginReturnUrl)){

                handleCallback((ModuleActivity) f.getActivity(), url);
                Log.d(TAG,"server callback to fragment");

            } else {

                Uri urlUri = Uri.parse(url);
                if (urlUri != null
                        && urlUri.getScheme() != null
                        || "kgo".equals(urlUri.getScheme())) {

                    KgoUrl.create(url);
                    url = KgoUrl.create(url).getFullUrl();

                    Response responsePlusHeaderFields =
                            CacheChecker.fetchFromNetwork(f.getContext(),
                                    url);

                    if (responsePlusHeaderFields == null) {
                        Log.v(TAG, "login fragment returned null: " + url);
                        cancel(true);
                        return null;
                    }

                    // A redirect response loads nothing. The response is closed before returning
                    // so its connection is released.
                    if (responsePlusHeaderFields.isRedirect()) {

                        // no loading to perform
                        responsePlusHeaderFields.close();
                        return null;
                    }

                    // A non-success response is only logged. Its body is still extracted and
                    // shown, so an error page from the server appears in the view.
                    if (!responsePlusHeaderFields.isSuccessful()) {
                        Log.w(TAG, "login response not successful " + responsePlusHeaderFields.code());
                    }

                    Log.d(TAG,"login fragment loading response");
                    String[] data = PageLoader.extractResponseData(responsePlusHeaderFields);
                    // Closed right after the data is extracted, since the body is no longer
                    // needed.
                    responsePlusHeaderFields.close();

                    return data;
                } else {
                    Log.v(TAG,"what other scheme? " + urlUri.getScheme());
                }
            }
            return null;
        }

        @Override
        protected void onFetchComplete(String[] responseData) {
            Log.v(TAG, "post-execute");
            // call the parent method only if the load was not cancelled
            // and there is data to show
            if (!isCancelled()
                    && KurogoApplication.isInForeground()
                    && responseData != null) {
                super.onFetchComplete(responseData);
            }

        }
    }

    public static void handleCallback(ModuleActivity activity, final String url) {

        // pull out the get parameters into a bundle.
        Bundle bundle = LoginUtils.parseUrlExtras(url);

        // Computed once up front, because both the logout branch and the choice between success
        // and failure URL depend on it.
        boolean loginSuccess = LoginUtils.isLoginSuccess(bundle);

        // if we're canceling, just do nothing.
        if ("cancel".equals(bundle.get("_kgologin_action"))) {
            Log.i(TAG, "login cancel");
        } else if (!LoginUtils.isLoginBundle(bundle)
                && loginSuccess) {
            // deauthorize
            Log.i(TAG, "logout success");
            // A successful result that is not a login bundle is treated as a logout. The stored
            // entry for this server and its key entry are both removed.
            SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(
                            KurogoApplication.getInstance()).edit();

            String domainServer = OptInDialogFragment.appendServerHost(
                    bundle.getString("_kgologin_authority"));

            editor.remove(domainServer);

            // The key entry's prefix depends on which service stored it: EncryptServiceV23 from
            // API 23 on, EncryptService below that. Both removes share one editor, so this single
            // apply commits both.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                editor.remove(EncryptServiceV23.KEY_PREFIX + domainServer).apply();
            } else {
                editor.remove(EncryptService.KEY_PREFIX + domainServer).apply();
            }
        }

        // handleAction is only reached when the return-api key is present, because &&
        // short-circuits. When it returns true, the callback URL is loaded again with options and
        // no success or failure page is shown.
        if (bundle.containsKey("_kgologin_return_api") && LoginRequest.handleAction(NavigationManager.isDeviceSecure(activity), activity, bundle,
                PreferenceManager.getDefaultSharedPreferences(
                        activity.getApplicationContext()))) {

            // INTERNAL API CASE

            Log.d(TAG, "internal api call out of server callback");
            activity.loadUrlWithOptions(url, false);

        } else {
            final KgoUrl destUrl;
            if (loginSuccess) {

                String successUrlParam = LoginUtils.getDecodedExtra(bundle, "_kgologin_success_url");
                // The success URL is decoded from the callback's parameters before a KgoUrl is
                // built from it.
                destUrl = KgoUrl.create(successUrlParam);
            } else {

                Log.w(TAG,"auth api call failed?!?");

                String failureUrlParam = LoginUtils.getDecodedExtra(bundle, "_kgologin_failure_url");
                destUrl = KgoUrl.create(failureUrlParam);
            }

            // Posted to the UI thread because handleCallback runs on the LoginTask background
            // thread. A null destination leads to an error toast and the home page.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (destUrl == null) {
                        Log.e(TAG, "empty login return param");
                        Toast.makeText(activity, AppResources.StringIds.generic_error_description, Toast.LENGTH_SHORT).show();

                        NavigationManager.showHomeFragment(activity);
                    } else {
                        Log.e(TAG, "finish callback " + destUrl.getUrlWithParams());
                        PageLoader.setAllowStateLoss();
                        PageLoader.loadPage(activity, destUrl);
                    }
                }
            });
        }
    }

    /**
     * Generate logout request
     */
    public static void logout(final String originalURL) {
        // The logout request is built from the query parameters of the given URL. Its result goes
        // to ConnectivityActivity.sCurrentActivity, which must implement LoginCallback or the cast
        // throws.
        final Bundle bundle = LoginUtils.parseUrlExtras(originalURL);

        final LoginRequest request = new LoginRequest(
                (LoginRequest.LoginCallback) ConnectivityActivity.sCurrentActivity, bundle,

                PreferenceManager.getDefaultSharedPreferences(
                        KurogoApplication.getInstance()));

        request.startLogin();
        Log.i(TAG, "sent logout request");

        // Push registration is renewed right after the request is started, without waiting for it
        // to finish.
        PushRegistration.register(KurogoApplication.getInstance());
    }
}
