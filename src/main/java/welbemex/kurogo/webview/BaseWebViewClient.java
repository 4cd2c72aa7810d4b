/*
 * Routes WebView navigation, resource loads, page completion and HTTP auth challenges for pages
 * shown in a ModuleActivity's current fragment. Most callbacks first call isWebViewMismatch and
 * drop or cancel work for a WebView that is no longer the current fragment's. URLs with the
 * kgobridge scheme, whether they arrive as navigation or as a resource request, go to
 * handleBridgeUri, which dispatches on the host. Link clicks and form submissions reported by the
 * JavaScript bridge are kept in fields that later navigation and page-finish callbacks read and
 * reset. The activity is held weakly and resolved on each call, so any callback may find it gone.
 */
package welbemex.kurogo.webview;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import com.burgstaller.okhttp.digest.Credentials;

import welbemex.kurogo.AppResources;
import welbemex.kurogo.activity.ConnectivityActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.auth.CacheChecker;
import welbemex.kurogo.auth.CredentialAuthenticator;
import welbemex.kurogo.browser.BaseWebFragment;
import welbemex.kurogo.browser.PageFragment;
import welbemex.kurogo.dialog.UrlUtils;
import welbemex.kurogo.navigation.NavigationManager;
import welbemex.kurogo.navigation.PageLoader;
import welbemex.kurogo.theme.Site;
import welbemex.kurogo.url.KgoUrl;
import welbemex.kurogo.webbridge.WebBridgeHandler;

public class BaseWebViewClient extends WebViewClient implements JavascriptBridge.BridgeListener {

    /**
     * Used as the log tag by every callback in this class.
     */
    public static final String LOG_TAG = BaseWebViewClient.class.getSimpleName();

    /**
     * A weak reference so the client does not keep the activity alive; each use resolves it
     * through PageLoader.resolveActivity and must handle a null result.
     */
    protected final WeakReference<ModuleActivity> activityRef;

    /**
     * Both fields are set just before the base override returns false, and the subclass reads them
     * right after its super call.
     */
    protected Uri currentUri; // the url being loaded, in URL form
    protected String currentScheme; // the scheme of the url being loaded

    // tracks whether a link has been clicked and which link it was
    protected boolean linkClicked = false;
    /**
     * Set by onLinkClick and cleared at the start of every onPageFinished; the auth handler also
     * falls back to loading it.
     */
    protected String clickLinkUrl = null;
    // keeps track of whether the original url has been recorded
    protected boolean originalUrlSet = false;
    // holds the last request method
    protected String lastRequestMethod;
    /**
     * Filled on the UI thread by a POST form submission and cleared by clearPostState or
     * resetRequestState.
     */
    protected String postFormData;
    protected String postAction;

    public BaseWebViewClient(ModuleActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Returning true stops the WebView from loading the URL itself; false lets it load normally.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String urlString) {

        Log.d(LOG_TAG, "shouldOverrideUrlLoading: " + urlString);

        boolean handled = super.shouldOverrideUrlLoading(webView, urlString);

        if (handled) {
            return true;
        }

        ModuleActivity activity = PageLoader.resolveActivity(activityRef);
        BaseWebFragment fragment = activity != null ? activity.getCurrentFragment() : null;

        Log.d(LOG_TAG, "super duper override " + urlString);

        // if the activity's current webview is a different one, cancel this override
        if (isWebViewMismatch(webView)) {
            Log.d(LOG_TAG, "finish override, activity webview is not a match");
            return true;
        }

        // This checks for whether or not we are offline and adequate cache. If there is not
        // adequate cache and are not connected to the internet, notify the user and return true
        if (activity != null && !KurogoApplication.isNetworkConnected(activity)) {
            if (!CacheChecker.isCached(KgoUrl.create(urlString).getFullUrl())) {
                // we don't have cache for this page
                handleOfflineNavigation(webView, urlString);
                return true;
            } else {
                // send an intent that offline webview is ready
                LocalBroadcastManager.getInstance(KurogoApplication.getInstance()).sendBroadcast(new Intent("OK_Call_No_Connection"));
            }
        }

        // Apply a navigation parent given in the url and,
        // on a link click, clear the fragment's alreadyNavigatedBack flag.

        if (fragment instanceof PageFragment) {
            Uri uri = Uri.parse(urlString);
            // isHierarchical is checked first because getQueryParameterNames throws on opaque URIs
            // such as mailto: links.
            if (uri.isHierarchical() && uri.getQueryParameterNames().contains("_kgourl_navigationparent")) {
                String value = uri.getQueryParameter("_kgourl_navigationparent");
                if (fragment.webView != null) {
                    ((PageFragment) fragment).setLastNavigationParent(value);
                    Log.d(LOG_TAG, "Updated navigation parent to: " + value);
                }
            }
            // check for link click
            boolean isLinkClick = linkClicked || urlString.equals(clickLinkUrl);
            if (isLinkClick) {
                // Reset then refreshing flag, since the page will be refreshed by a link click
                Log.d(LOG_TAG, "Resetting alreadyNavigatedBack to false for fragment tag: " + fragment.getTag());
                ((PageFragment) fragment).refreshPending = false;
            }
        }

        Uri uri = Uri.parse(urlString);
        currentUri = uri;
        currentScheme = uri.getScheme();

        // A URL with no scheme is swallowed by returning true, so the WebView does not try to load
        // it.
        if (currentScheme == null) {
            Log.w(LOG_TAG, "null scheme");
            return true;

        } else if (currentScheme.equals("kgobridge")) {
            Log.d(LOG_TAG, "opening kgobridge for " + urlString);
            handleBridgeUri(uri, webView);
            return true;
        }

        // if we are here, we are handling an unintercepted url (most likely a link click)
        return false;
    }

    /**
     * The request overload delegates to the string version so both callback forms share one path.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.e(LOG_TAG, "error loading page " + errorCode + ":" + description + ":" + failingUrl);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        Log.e(LOG_TAG, request.getUrl() + " Error loading page " + error.getErrorCode() + ":" + error.getDescription());
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        Log.d(LOG_TAG, "PF - Super client "+url);

        // The clicked link is forgotten before the mismatch check, so even a stale WebView's
        // finish clears it.
        clickLinkUrl = null;

        // if the activity's current webview is a different one, cancel this onpagefinished
        if (isWebViewMismatch(webView)) {
            Log.d(LOG_TAG, "cancel page finished, activity webview is not a match");
            return;
        }

        // Each finished page defaults the request method back to GET until a bridge callback
        // reports otherwise.
        lastRequestMethod = "GET";

        final ModuleActivity activity = PageLoader.resolveActivity(activityRef);
        if (activity == null) {
            return;
        }

        activity.refreshFragment(false);
        BaseWebFragment fragment = activity.getCurrentFragment();

        if (!(fragment instanceof PageFragment)) {
            return;
        }

        // The original URL is recorded only once per client and only if the fragment has none yet.
        if (!originalUrlSet && ((PageFragment) fragment).getOriginalUrl() == null) {
            ((PageFragment) fragment).setOriginalUrl(url);
            originalUrlSet = true;
        }

        // inject the bridge's intercept header

        webView.evaluateJavascript(JavascriptBridge.getInterceptHeader(), null);
        // The callback receives the value JSON-encoded, or the literal text null when there is
        // none.
        webView.evaluateJavascript("window.location.href", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // this method is passed the current window.location of the page
                // we expect the url to come back surrounded by extra characters
                // we first need to remove these characters to create a valid string

                handleLocation(value);

            }

            public void handleLocation(String location) {
                if (!location.equals("null")) {
                    String trimmedUrl = location.substring(1, location.length() - 1).replace("\\\\", "\\").replace("\\\"", "\"");
                    updateCurrentUrl(trimmedUrl);
                }
            }

        });

        ((KgouiWebView) webView).finishLoad();
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
        return shouldInterceptRequest(webView, request.getUrl().toString());
    }

    /**
     * This callback can run off the UI thread, so bridge handling is posted to the UI thread and
     * an empty HTML response is returned at once, so the request finishes without reaching the
     * network.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {

        final Uri uri = Uri.parse(url);

        if (uri.getScheme().equals("kgobridge")) {
            final ModuleActivity activity = PageLoader.resolveActivity(activityRef);
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleBridgeUri(uri, view);
                    }
                });
            }

            Log.d(LOG_TAG, "bridge returning response");
            return new WebResourceResponse("text/html", "utf-8",
                    new ByteArrayInputStream("".getBytes()));

        }

        // Any other scheme gets the platform's default interception.
        return super.shouldInterceptRequest(view, url);
    }

    /**
     * Credentials are tried in order: those found by CredentialAuthenticator, then those the
     * WebView has stored when the handler allows it, then the clicked link is loaded instead; if
     * none applies, a toast is shown and the challenge cancelled.
     */
    @Override
    public void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler handler, String host, String realm) {

        // if the activity's current webview is a different one, cancel this auth request
        if (isWebViewMismatch(webView)) {
            Log.d(LOG_TAG, "cancel auth request, activity webview is not a match");
            handler.cancel();
            return;
        }

        Log.d(LOG_TAG, "webview got auth challenge! " + webView.getUrl());
        Credentials credentials = CredentialAuthenticator.findCredentials("", realm);

        if (credentials != null) {
            handler.proceed(credentials.getUserName(), credentials.getPassword());
            return;
        }

        ModuleActivity activity = PageLoader.resolveActivity(activityRef);

        if (activity == null) {
            Log.e(LOG_TAG, "no activity, cancel auth challenge!");
            handler.cancel();
            return;
        }

        if (handler.useHttpAuthUsernamePassword()) {
            String[] up = null;
            // On API 26 and above stored credentials come from WebViewDatabase; older releases
            // read them from the WebView itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                up = WebViewDatabase.getInstance(activity).getHttpAuthUsernamePassword(host, realm);
            } else {
                up = webView.getHttpAuthUsernamePassword(host, realm);
            }
            // Only a username and password pair is accepted.
            if (up != null && up.length == 2) {
                handler.proceed(up[0], up[1]);
                return;
            }
        }

        // cannot handle auth challenge, load the clicked link if there is one

        if (!TextUtils.isEmpty(clickLinkUrl)) {
            PageLoader.loadUrlString(activity, clickLinkUrl);
            return;
        }

        Log.e(LOG_TAG, "error - can't handle challenge!");
        Toast.makeText(activity, AppResources.StringIds.generic_error_description, Toast.LENGTH_LONG).show();
        handler.cancel();
    }

    /**
     * Loading is always stopped; the error toast appears only when the URL has no cached copy.
     */
    public static void handleOfflineNavigation(WebView webView, String url) {
        webView.stopLoading();
        if (CacheChecker.isCached(KgoUrl.create(url).getFullUrl())) {
            Log.d(LOG_TAG, "url is in cache");
        } else {
            Log.d(LOG_TAG, "net error toast");
            ConnectivityActivity.showToastErrorFromCallback(AppResources.StringIds.error_connection_not_established_detail);
        }
    }

    public void handleBridgeUri(Uri uri, WebView view) {

        Log.d(LOG_TAG, "bridge uri");
        // check if webview is a mismatch
        if (isWebViewMismatch(view)) {
            Log.d(LOG_TAG, "cancel bridge, activity webview is not a match");
            return;
        }

        String authority, path;
        authority = uri.getHost();

        if (authority == null) {
            return;
        }

        path = uri.getPath();

        switch (authority) {
            case "console":
                if (path != null && path.equals("/log")) {
                    // Only the first message value is logged; other values are ignored.
                    Map<String, List<String>> query = UrlUtils.parseQuery(uri.getEncodedQuery());
                    List<String> messageQuery = query.get("message");
                    if (messageQuery != null && messageQuery.size() > 0) {
                        String message = messageQuery.get(0);
                        Log.d(LOG_TAG, message);
                    }
                }
                break;
            case "page":
                if (path != null) {
                    switch (path) {
                        case "/ready":
                            Log.d(LOG_TAG, "webview client ready");
                            break;
                        case "/statechange":
                            Log.d(LOG_TAG, "statechange");
                            Site.updateStateHash(uri.getQueryParameter("statehash"));
                    }
                }
                break;
            case "navigation":
                if (path != null && path.equals("/back")) {
                    Log.d(LOG_TAG, "bridge calling back");
                    ModuleActivity activity = PageLoader.resolveActivity(activityRef);
                    if (activity != null) {
                        NavigationManager.popBackStack(activity);
                    }
                }
                break;
            default:
                // this is where we do module-specific bridging
                ModuleActivity activity = PageLoader.resolveActivity(activityRef);
                if (activity != null) {
                    WebBridgeHandler bridgeHandler = WebBridgeHandler.create(uri, activity);
                    Log.i(LOG_TAG, "bridge to app");
                    bridgeHandler.execute();
                }
                break;
        }
    }

    /**
     * Reports a mismatch only when a live, non-finishing activity is in the foreground and its
     * current fragment or that fragment's WebView is missing or differs; with no activity, or with
     * the app in the background, it returns false and callbacks go ahead.
     */
    boolean isWebViewMismatch(WebView webView) {
        ModuleActivity currentActivity = PageLoader.resolveActivity(activityRef);
        return currentActivity != null && !currentActivity.isFinishing()
                && KurogoApplication.isInForeground()
                && (currentActivity.getCurrentFragment() == null || currentActivity.getCurrentFragment().webView == null
                || !currentActivity.getCurrentFragment().webView.equals(webView));
    }

    /**
     * Synchronized on this client, the same lock as updateCurrentUrl.
     */
    @Override
    public synchronized void onLinkClick(String url) {
        Log.d(LOG_TAG, "set click link");
        clickLinkUrl = url;
    }

    // records the page's current location as the fragment's last accessed url
    public synchronized void updateCurrentUrl(String url) {
        ModuleActivity activity = PageLoader.resolveActivity(activityRef);
        if (activity != null) {
            BaseWebFragment fragment = activity.getCurrentFragment();

            if (fragment instanceof PageFragment) {

                // Only http and https URLs are recorded; the navigation parent query value, if
                // present, is stored with them.
                if (URLUtil.isNetworkUrl(url)) {
                    Uri uri = Uri.parse(url);
                    // set the last accessed url
                    ((PageFragment) fragment).setLastAccessedUrl(uri.toString());

                    // check if we should set the navigation parent
                    if (uri.getQueryParameterNames().contains("_kgourl_navigationparent")) {
                        String value = uri.getQueryParameter("_kgourl_navigationparent");
                        // set navigation parent
                        ((PageFragment) fragment).setLastNavigationParent(value);
                    }

                    Log.d(LOG_TAG, "updateCurrentURL: Last accessed URL: " + uri.toString() + " | " + "Navigation parent: " + ((PageFragment) fragment).getLastNavigationParent());
                }
            }
        }
    }

   /**
    * The method name is compared without regard to case, so post also counts.
    */
   public boolean isPostRequest() {
        return lastRequestMethod != null && lastRequestMethod.equalsIgnoreCase("POST");
   }

    public String getPostFormData() {
        return this.postFormData;
    }

    public String getPostAction() {
        return this.postAction;
    }

    /**
     * Leaves lastRequestMethod as it is, unlike resetRequestState, which also sets it to GET.
     */
    public void clearPostState() {
        postAction = null;
        postFormData = null;
    }

    public void resetRequestState() {
        lastRequestMethod = "GET";
        postFormData = null;
        postAction = null;
    }

    @Override
    public void onAjaxRequest(JavascriptBridge.AjaxRequest ajax) {
        lastRequestMethod = ajax.getUrl();
    }

    /**
     * A GET submission marks the next navigation as a link click; a POST stores its action and
     * form data on the UI thread and shows the loader, and nothing is stored when the fragment or
     * its WebView is missing; other methods are only recorded.
     */
    @Override
    public void onFormSubmit(final JavascriptBridge.FormSubmit form) {
        // a form was submitted from js, pass along the info
        lastRequestMethod = form.getMethod();
        if (lastRequestMethod.equalsIgnoreCase("GET")) {
            // treat a GET request as a link click
            linkClicked = true;
        } else if (lastRequestMethod.equalsIgnoreCase("POST")) {
            // It's a POST request.
            // Store the form data and action; they are applied once the resulting page loads.

            final ModuleActivity activity = PageLoader.resolveActivity(activityRef);
            if (activity != null) {
                final BaseWebFragment fragment = activity.getCurrentFragment();

                if (fragment != null && fragment.webView != null) {

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Log.d(LOG_TAG, "nextMessageIsFormRequest: Encoding type: " + form.getEncType());

                            postAction = form.getUrl();
                            postFormData = form.getFormData();

                            fragment.showDefaultLoader();
                        }
                    });

                } else {
                    Log.d(LOG_TAG, "null fragment after form submit");
                }
            }
        }
    }
}
