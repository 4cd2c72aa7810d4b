/*
 * Extends the base client with app-level routing: once the base checks pass, a navigated URL
 * becomes a KgoUrl and is handed to the app's navigation (a native fragment, a file download, a
 * server reset or site switch, or opening a page) instead of being loaded by the WebView. For form
 * POSTs, the stored form data is parsed as JSON to apply a navigation parent, both when the next
 * resource is intercepted and when the page finishes, after which the request state is reset to
 * GET.
 */
package welbemex.kurogo.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.Iterator;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.AppPrefs;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.browser.BaseWebFragment;
import welbemex.kurogo.browser.PageFragment;
import welbemex.kurogo.dialog.UrlUtils;
import welbemex.kurogo.navigation.NavigationManager;
import welbemex.kurogo.navigation.PageLoader;
import welbemex.kurogo.url.KgoUrl;

import org.json.JSONException;
import org.json.JSONObject;

public class KurogoWebViewClient extends BaseWebViewClient {

    public static final String TAG = KurogoWebViewClient.class.getSimpleName();

    public KurogoWebViewClient(ModuleActivity activity) {
        super(activity);
    }


    /**
     * Delegates to the string overload, which runs the base checks first.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    /**
     * Relies on the base call having set currentScheme and currentUri, which happens on every path
     * where it returns false.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String urlString) {

        Log.d(TAG, "should override "+urlString);

        boolean handled = super.shouldOverrideUrlLoading(webView, urlString);

        if (handled) {
            return true;
        }

        ModuleActivity activity = PageLoader.resolveActivity(activityRef);
        BaseWebFragment fragment = activity != null ? activity.getCurrentFragment() : null;

        if (currentScheme.equals("webcal")) {
            urlString = urlString.replace("webcal", "https");
                Log.d(TAG, "open calendar true "+urlString);
        }

        KgoUrl kgoUrl = KgoUrl.create(urlString);

        // Handle linking to a KGO app page
        if (kgoUrl != null && !currentScheme.equals("webcal")) {
            if (NavigationManager.dispatchUrl(activity, kgoUrl)) {
                // KGO fragment is handling the kgo URL.
                Log.d(TAG, "KGO fragment handles KGO");
                return true;
            }
        } else {
            // not a valid kgo url or calendar invite
            Log.d(TAG, "null KGOURL in link click logic "+urlString);
        }

        // Kurogo Fragment cannot handle the URL.

        if (!(fragment instanceof PageFragment)) {
            Log.d(TAG, "click fragment is null! " + urlString);
            return false;
        }

        // && binds tighter than ||, so a download starts for a KgoUrl carrying _kgourl_download or
        // for any calendar file URL.
        if (kgoUrl != null && kgoUrl.params.containsKey("_kgourl_download")
            || UrlUtils.isCalendarFile(urlString)) {

            ((PageFragment) fragment).downloadFile(urlString, activity);
            Log.d(TAG, "trigger download! " + urlString);
            return true;

        } else if (currentScheme.equals("kgonative") && currentUri.getHost().equals("resetserver")) {
            Log.d(TAG, "URL call to resetserver");
            AppPrefs.clearAll(activity);

            NavigationManager.switchSiteAndOpen(activity, KgoUrl.create(KurogoApplication.getKurogoUrl()));

            return true;

        } else if (kgoUrl != null && kgoUrl.isSiteSwitch()) {
            NavigationManager.switchSiteAndOpen(activity, kgoUrl);
            Log.d(TAG, "site switch");
            return true;
        }

        // a load counts as a link click if a click was flagged or the url is the clicked link
        boolean isLinkClick = linkClicked || urlString.equals(clickLinkUrl);

        // reset the click flag
        linkClicked = false;

        // For a load that was not clicked, the current page is kept as the fragment's referrer.
        if (!isLinkClick) {
            // if no click has been made, use the current page as the referrer
            fragment.setReferer(webView.getUrl());
            Log.d(TAG, "not a click? " +webView.getUrl());
        }

        // Computed before posting so the runnable only reads a fixed value.
        boolean hasSearch = currentUri.getPathSegments().contains("search");
        // Every URL that gets this far is consumed: a navigation parent of current reloads through
        // PageLoader, otherwise the page is opened through NavigationManager, with the keyboard
        // closed first for search paths.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PageLoader.setAllowStateLoss();
                Log.d(TAG,"override, set referrer: "+kgoUrl.getUrlWithParams());
                if (kgoUrl.matchesNavigationParent("current")) {
                    PageLoader.loadPage(activity, kgoUrl);
                } else {
                    if (hasSearch) {
                        // Close the keyboard here
                        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).
                                hideSoftInputFromWindow(webView.getWindowToken(), 0);
                    }

                    NavigationManager.openPage(activity, kgoUrl);
                }
            }
        });

        return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
        return shouldInterceptRequest(webView, request.getUrl().toString());
    }

    /**
     * Scans every key but acts only on _kgourl_navigationparent, storing its value on the current
     * PageFragment when that fragment has a WebView.
     */
    private void applyNavigationParentFromJson(JSONObject jsonObj) {
        try {
            Iterator<String> keysItr = jsonObj.keys();
            while (keysItr.hasNext()) {
                String key = keysItr.next();
                String value = jsonObj.getString(key);

                // Check if the key is "_kgourl_navigationparent"
                if (key.equals("_kgourl_navigationparent")) {
                    ModuleActivity activity = PageLoader.resolveActivity(activityRef);
                    if (activity != null) {
                        BaseWebFragment fragment = activity.getCurrentFragment();
                        if (fragment != null && fragment.webView != null) {
                            if (fragment instanceof PageFragment) {
                                // Set the new navigation parent value
                                ((PageFragment) fragment).setLastNavigationParent(value);
                                Log.d(TAG, "Updated navigation parent to: " + value);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.d(TAG, "Error parsing JSON: " + e.toString());
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

        KgoUrl kgoUrl = KgoUrl.create(url);
        // External pages skip the POST navigation-parent handling entirely.
        if (kgoUrl != null && "external".equals(kgoUrl.getType())) {
            // external pages are passed through unchanged
            return super.shouldInterceptRequest(view, url);
        }

        // In case of form POST, examine and apply Navigation Parent from lastPOSTRequestFormData String.
        if (isPostRequest() && getPostFormData() != null && getPostAction() != null) {
            Log.d(TAG, "shouldInterceptRequest triggered for URL: "+url);
            // It's a POST request.
            try {
                JSONObject jsonObj = new JSONObject(getPostFormData());
                applyNavigationParentFromJson(jsonObj);
                clearPostState();
            } catch (JSONException e) {
                Log.d(TAG, "Error parsing JSON: " + e.toString());
            }
        }
        return super.shouldInterceptRequest(view, url);
    }


    /**
     * Only delegates to the base class.
     */
    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        super.onPageStarted(webView, url, favicon);
    }

    /**
     * For a POST the base onPageFinished is not called, so no bridge header is injected and
     * window.location is not read; the loaded URL itself becomes the last accessed URL.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        if (isPostRequest()) {
            Log.d(TAG, "onPageFinished: " + url + " | mLastRequestMethod: " + lastRequestMethod + " | mLastPOSTRequestAction: " + postAction);

            // In case of form POST, examine and apply Navigation Parent from mLastPOSTRequestFormData String.
            if (getPostFormData() != null && getPostAction() != null) {
                // It's a POST request.
                try {
                    JSONObject jsonObj = new JSONObject(getPostFormData());
                    applyNavigationParentFromJson(jsonObj);
                } catch (JSONException e) {
                    Log.d(TAG, "Error parsing JSON: " + e.toString());
                }
            }
            // Request state goes back to GET before the fragment is refreshed, so the next load is
            // treated as a plain request.
            resetRequestState();

            ModuleActivity activity = PageLoader.resolveActivity(activityRef);
            if (activity != null) {
                activity.refreshFragment(false);

                BaseWebFragment fragment = activity.getCurrentFragment();

                if (fragment != null && fragment.webView != null) {
                    if (fragment instanceof PageFragment) {
                        if (!originalUrlSet) {
                            ((PageFragment) fragment).setOriginalUrl(url);
                            originalUrlSet = true;
                        }

                        ((PageFragment) fragment).setLastAccessedUrl(url);
                    }
                }
            }

            ((KgouiWebView) view).finishLoad();
        } else {
            super.onPageFinished(view, url);
        }
    }
}
