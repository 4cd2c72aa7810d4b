/*
 * Shows a web page inside the module activity. The URL comes from the fragment arguments, and
 * handlePageEvent either hands non-web schemes to the app's dispatcher or starts a LoadUrlTask
 * that fetches in the background. The task's onFetchComplete loads the content into the WebView,
 * passes non-text content to a download or an app chooser, or shows an error, and then refreshes
 * the back, forward and refresh buttons and hides the loader. onViewCreated wires the buttons and
 * the WebViewClient, and onResume tints the buttons from the current Theme. The viewCreated flag
 * stops onResume from hiding the loader on the resume that directly follows view creation.
 */
package welbemex.kurogo.browser;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.Toast;

import java.net.HttpURLConnection;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ConnectivityActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.auth.CacheChecker;
import welbemex.kurogo.dialog.FileDownloadTask;
import welbemex.kurogo.dialog.IntentLauncher;
import welbemex.kurogo.dialog.UrlUtils;
import welbemex.kurogo.error.KurogoError;
import welbemex.kurogo.sitemodel.PageOptions;
import welbemex.kurogo.navigation.NavigationManager;
import welbemex.kurogo.navigation.PageLoader;
import welbemex.kurogo.theme.Theme;
import welbemex.kurogo.url.KgoUrl;
import welbemex.kurogo.views.BottomBarLoader;
import welbemex.kurogo.webview.BrowserChromeClient;
import welbemex.kurogo.webview.UrlWebViewClient;

import okhttp3.Response;

/**
 * Browser fragment with its own WebViewClient and back, forward, refresh and external buttons.
 */
public class BrowserFragment extends BaseWebFragment {

    public static final String TAG = BrowserFragment.class.getSimpleName();

    /**
     * URL read from the "url" argument. The back, forward and external buttons overwrite it with
     * the WebView's current URL, and handlePageEvent falls back to it when called with null.
     */
    String pageAddress;

    /**
     * Stays null when the inflated layout has no urla_bottomMenu view. Every button access is
     * guarded by this null check, so a layout without the bar leaves the four buttons null and
     * unused.
     */
    View bottomMenu = null;
    ImageButton backButton;
    ImageButton forwardButton;
    ImageButton refreshButton;
    ImageButton externalButton;

    public PageOptions pageOptions;
    /**
     * Reset to false at the end of every onResume, so only the first resume after a view creation
     * sees it set.
     */
    boolean viewCreated = false;

    /**
     *
     * @param url the page to open
     */
    public static BrowserFragment newInstance(String url) {
        // The URL travels in the arguments Bundle under "url", so onCreateView can read it back,
        // including after the system recreates the fragment.
        BrowserFragment fragment = new BrowserFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        Log.d(TAG, "set argument " + url);
        return fragment;
    }

    /**
     * @return the browser type handed to the {@link UrlWebViewClient}
     */
    protected String getBrowserType() {
        // Subclasses override this to change the type; NoNavBrowserFragment returns
        // "internal_page".
        return "internal";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation only looks up views; the WebView is configured later in onViewCreated, after
        // BaseWebFragment's own onViewCreated has run.
        final View inflated = inflater.inflate(R.layout.fragment_browser, container, false);

        webView = (WebView) inflated.findViewById(R.id.urla_WebView);

        bottomBarLoader = (BottomBarLoader) inflated.findViewById(R.id.urla_bottomBarLoader);
        bottomMenu = inflated.findViewById(R.id.urla_bottomMenu);
        // getArguments() must be non-null here, so the fragment has to be built through
        // newInstance.
        pageAddress = getArguments().getString("url");
        Log.d(TAG, "read argument " + pageAddress);
        return inflated;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "browser view created");

        // An empty or missing URL leaves nothing to show, so the activity is sent home, with
        // setAllowStateLoss called before loadHome.
        if (TextUtils.isEmpty(pageAddress)) {
            Log.e(TAG, "Fragment error, browser type with no url, returning home");
            PageLoader.setAllowStateLoss();
            PageLoader.loadHome((ModuleActivity) getActivity());
        } else {
            // The loader shown here stays up through the first resume, because viewCreated is set
            // at the end of this branch.
            showDefaultLoader();
            BrowserChromeClient.configureWebView(getContext(), webView);

            webView.setWebViewClient(new UrlWebViewClient(this, getBrowserType()));

            // The buttons start disabled, and updateNavButtons enables them once the WebView has
            // history or a URL. The external button is never disabled here.
            if (bottomMenu != null) {
                backButton = (ImageButton) view.findViewById(R.id.urla_action_back);
                backButton.setEnabled(false);
                forwardButton = (ImageButton) view.findViewById(R.id.urla_action_forward);
                forwardButton.setEnabled(false);
                refreshButton = (ImageButton) view.findViewById(R.id.urla_action_refresh);
                refreshButton.setEnabled(false);
                externalButton = (ImageButton) view.findViewById(R.id.urla_action_external);

                refreshButton.setOnClickListener(buttonClickListener);
                backButton.setOnClickListener(buttonClickListener);
                forwardButton.setOnClickListener(buttonClickListener);
                externalButton.setOnClickListener(buttonClickListener);
            }
            // Tells onResume() that a load has just started, so it must not hide the loader on this first
            // resume.
            viewCreated = true;
            ((ModuleActivity) getActivity()).getSupportActionBar().show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped on the first resume after onViewCreated, so a load that has just begun keeps its
        // loader; on later resumes the loader is hidden.
        if (!viewCreated) {
            Log.w(TAG, "resume hide bottom loader");
            hideLoader(); // hide the loader
        }
        if (bottomMenu != null) {

            // color the bottom bar to the theme
            if (Theme.getCurrent() != null) {
                Theme theme = Theme.getCurrent();
                bottomMenu.setBackgroundColor(theme.navbarBackgroundColor);

                if (theme != null) {
                    // The icon style counts as dark when its lower-cased text contains "dark", for
                    // example "Dark" or "darkContent". An empty or null style is treated as light.
                    boolean dark = !TextUtils.isEmpty(theme.navbarIconStyle) && theme.navbarIconStyle.toLowerCase().contains("dark");
                    Log.i(TAG, "setting color on browser buttons");
                    setButtonTint(backButton, theme.navbarTextColor, dark);
                    setButtonTint(forwardButton, theme.navbarTextColor, dark);
                    setButtonTint(refreshButton, theme.navbarTextColor, dark);
                    setButtonTint(externalButton, theme.navbarTextColor, dark);
                }
                if (!viewCreated) {
                    Log.w(TAG, "resume hide bottom loader");
                    hideLoader(); // hide the loader
                }

            } else {
                Log.w(TAG, "no theme for browser buttons");

            }
            // Re-reads the WebView's history, which may have changed while the fragment was
            // paused.
            updateNavButtons();
        }
        viewCreated = false;
    }

    /**
     * Picks the dark or light background drawable, then multiplies the icon by the theme colour.
     * White icon pixels take on the colour and black pixels stay black.
     */
    void setButtonTint(ImageButton button, int color, boolean dark) {
        if (dark) {
            button.setBackgroundResource(R.drawable.bg_browser_btn_dk);
        } else {
            button.setBackgroundResource(R.drawable.bg_browser_btn);
        }
        button.getDrawable().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
    }

    @Override
    public void handlePageEvent(KgoUrl url) {
        // Records whether the caller passed a URL; this later decides how the LoadUrlTask is
        // started.
        boolean explicitUrl = true;
        if (url == null) {
            url = KgoUrl.create(pageAddress);
            explicitUrl = false;
        }

        String mPageAddress = url.getFullUrl();
        Log.d(TAG, "Browser Fragment mPageAddress: " + mPageAddress);

        // A URL with no scheme skips both branches below and is loaded as given.
        String scheme = Uri.parse(mPageAddress).getScheme();

        if (!TextUtils.isEmpty(scheme)) {
            // For example, mailto: or a custom app scheme goes to dispatchUrl, and only http and
            // https reach the else branch.
            if (!scheme.equals("http") && !scheme.equals("https")) {
                // not a web scheme: let the app handle it
                ModuleActivity activity = (ModuleActivity) getActivity();
                if (NavigationManager.dispatchUrl(activity, url)) {
                    return;
                }
                // If nothing claims the URL and the WebView has no page yet, there is no fallback,
                // so an error toast is shown and the activity backs out. Otherwise the WebView's
                // current page is loaded instead.
                if (webView == null || webView.getUrl() == null) {
                    Toast.makeText(activity, getString(R.string.generic_error_description), Toast.LENGTH_SHORT).show();
                    activity.onBackPressed();
                    return;
                } else{
                    mPageAddress = webView.getUrl();
                }

            } else {
                showDefaultLoader();

                // The page currently shown, passed through KgoUrl, becomes the referer for the new
                // request. A WebView with no page leaves whatever getReferer() already returns.
                if (webView != null && webView.getUrl() != null) {
                    KgoUrl kgoUrl = KgoUrl.create(webView.getUrl());
                    if (kgoUrl != null) {
                        setReferer(kgoUrl.getFullUrl());
                    }
                }
            }
        }


        // An explicit URL starts the task with no argument, so fetchInBackground defers to
        // ReloadTask. The default address starts it with an argument, which makes
        // fetchInBackground fetch through CacheChecker itself.
        if (explicitUrl) {
            new LoadUrlTask(this, getReferer(), mPageAddress).execute();
        } else {
            new LoadUrlTask(this, getReferer(), mPageAddress).execute(true);
        }
    }

    /**
     * Each button disables itself on click and is re-enabled only on the paths that act. Back or
     * forward with no history stays disabled, and so does external with no address, until
     * updateNavButtons runs again. Refresh is always re-enabled.
     */
    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            v.setEnabled(false);
            int id = v.getId();
            if (id == R.id.urla_action_back) {
                if (webView.canGoBack()) {
                    webView.goBack();
                    pageAddress = webView.getUrl();
                    updateNavButtons();
                    v.setEnabled(true);
                } else {
                    Log.w(TAG, "back should already be disabled");
                }
            } else if (id == R.id.urla_action_forward) {
                if (webView.canGoForward()) {
                    webView.goForward();
                    pageAddress = webView.getUrl();
                    updateNavButtons();
                    v.setEnabled(true);
                }
            } else if (id == R.id.urla_action_refresh) {
                if (webView.getUrl() == null) {
                    Log.w(TAG, "null mPageAddress in refresh");
                } else {
                    // Clearing the cache, including disk files because of the true flag, makes the
                    // reload go back to the network. Passing a non-null KgoUrl marks the load as
                    // explicit.
                    webView.clearCache(true);
                    handlePageEvent(KgoUrl.create(webView.getUrl()));
                }
                v.setEnabled(true);
            } else if (id == R.id.urla_action_external) {
                // The live WebView URL takes precedence, and the stored pageAddress is used only
                // while the WebView has no page.
                if (webView.getUrl() != null) {
                    pageAddress = webView.getUrl();
                }
                if (pageAddress != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(pageAddress));
                    // Hands the page to whichever app handles ACTION_VIEW for that URI, typically
                    // a browser.
                    startActivity(intent);
                    v.setEnabled(true);
                } else {
                    Log.w(TAG, "mPageAddress activity external action has empty URL");
                }
            }
        }
    };

    /**
     * The fragment is reached only through contextRef and is checked for null in both steps, so a
     * fragment that is gone cancels the fetch or skips the UI update.
     */
    private static class LoadUrlTask extends ReloadTask {

        /**
         * HTTP status of the direct fetch, or 0 when there was no response. It stays 0 on the
         * ReloadTask path, because only the branch below sets it.
         */
        int statusCode;
        public LoadUrlTask(BrowserFragment fragment, String referer, String url){
            super(fragment, referer, url);

        }

        @Override
        protected String[] fetchInBackground(Object... objects) {
            BaseWebFragment fragment = contextRef.get();
            if (fragment == null) {
                cancel(true);
                return null;
            }

            KgoUrl kgoUrl = KgoUrl.create(url);
            // A _kgourl_download query parameter turns the request into a file download. The empty
            // array then makes onFetchComplete display nothing.
            if (kgoUrl != null && kgoUrl.params.get("_kgourl_download") != null) {
                FileDownloadTask.downloadFromUrl(fragment.getContext(), url);
                Log.d(TAG, "BrowserFragment starting download");
                return new String[0];
            }

            if (objects.length == 0) {
                return super.fetchInBackground(objects);
            } else {
                Response response = CacheChecker.fetchResponse(fragment.getContext(), url);
                statusCode = response == null ? 0 : response.code();
                // Code 999 is accepted alongside OkHttp's 200–299 successes.
                if (response != null && (response.isSuccessful() || response.code() == 999)) {
                    Log.v(TAG, "response ok? " + statusCode);
                    // The response is closed only after extractResponseData has read it.
                    String[] data = PageLoader.extractResponseData(response);
                    response.close();
                    // calendar files are opened instead of shown
                    if (data != null && (data[2].equals("text/calendar") || data[0].endsWith(".ics"))) {
                        FileDownloadTask.openCalendarFile(fragment.getContext(), data[0]);
                        return new String[0];
                    }
                    return data;
                } else {
                    // A failed status returns null, but statusCode keeps the code, so a 401
                    // reaches onFetchComplete as a null result with HTTP_UNAUTHORIZED.
                    Log.w(TAG, "unsuccessful LoadUrl task " + (response == null ? "null response" : response.code()));
                }
                return null;
            }
        }

        @Override
        protected void onFetchComplete(String[] result) {
            Log.v(TAG, "Browser fragment post-execute");
            ModuleActivity activity = null;

            BaseWebFragment fragment = contextRef.get();

            if (fragment != null) {
                fragment.pendingRefresh = false;
                // pendingPage records whether this load failed with a null result, while
                // pendingRefresh is cleared either way.
                fragment.pendingPage = result == null;
                activity = (ModuleActivity) fragment.getActivity();
            }

            if (activity != null && !activity.isFinishing() && !isCancelled()) {
                // A null result is an error unless the status was 401. For example, a 500 shows
                // the generic error, while a 401 falls through to the branch below.
                if (result == null && statusCode != HttpURLConnection.HTTP_UNAUTHORIZED) {
                    KurogoError.showGenericError(activity);
                } else {
                    // On 401 the URL is loaded straight into the WebView, preferring result[0]
                    // when there is one. The method returns before the nav buttons and loader are
                    // updated.
                    if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        if (result != null && result.length > 0 && !TextUtils.isEmpty(result[0])) {
                            fragment.webView.loadUrl(result[0]);
                        } else {
                            fragment.webView.loadUrl(url);
                        }
                        Log.d(TAG, "browser 401 auth prompt " + url);
                        return;
                    }
                    // Content whose type is outside UrlUtils.TEXT_MIME_TYPES is not rendered: PDFs
                    // go to FileDownloadTask and other types to an app chooser. Arrays shorter
                    // than three entries, or with an empty type, go to the text branch, which
                    // skips empty arrays.
                    if (result.length > 2 && !TextUtils.isEmpty(result[2]) && !UrlUtils.TEXT_MIME_TYPES.contains(result[2])) { // not plain text, can't be loaded
                        if ("application/pdf".equals(result[2])) {
                            new FileDownloadTask(result[0], activity).execute();
                        } else {
                            IntentLauncher.openWithChooser(fragment.getContext(), Uri.parse(result[0]));
                        }
                    } else if (result.length > 0) { // empty when a download or calendar file was opened
                        Log.v(TAG, "LoadUrl task loading response into webview");
                        PageLoader.loadDataIntoFragment(fragment, result);
                    }
                }
                ((BrowserFragment) fragment).updateNavButtons();
                fragment.hideLoader();
            } else {
                Log.w(TAG, "LoadUrl task has no context");

            }
        }
    }

    /**
     * Sets each button's enabled state from the WebView, then fades the disabled ones. Refresh is
     * enabled only once the WebView reports a URL.
     */
    private void updateNavButtons() {
        if (bottomMenu != null) {
            backButton.setEnabled(webView.canGoBack());
            updateButtonAlpha(backButton);
            forwardButton.setEnabled(webView.canGoForward());
            updateButtonAlpha(forwardButton);
            if (webView != null && webView.getUrl() == null) {
                refreshButton.setEnabled(false);
            } else {
                refreshButton.setEnabled(true);
            }
            updateButtonAlpha(refreshButton);
        }
    }

    /**
     * Makes disabled buttons visibly faded without changing their background.
     * @param button the button to update
     */
    private void updateButtonAlpha(ImageButton button) {
        // 102 of 255 is about 40% opacity for disabled buttons, and 0xff is fully opaque.
        // invalidate() then redraws the button with the new alpha.
        if (button.isEnabled()) {
            button.getDrawable().setAlpha(0xff);
        } else {
            button.getDrawable().setAlpha(102);
        }
        button.invalidate();
    }

    /**
     * Hides the loaders and refreshes the navigation buttons.
     */
    public void resetLoader() {
        if (getActivity() != null) {
            // The bottom bar loader is hidden only while connected; offline it stays visible,
            // while the navigation buttons and the other loader are still updated.
            if (ConnectivityActivity.sIsConnected && bottomBarLoader.getVisibility() == View.VISIBLE) {
                bottomBarLoader.setVisibility(View.GONE);
            }
            updateNavButtons();
            hideLoader();
        }
    }

    /**
     * Enables pull to refresh as the page options ask.
     */
    public void setPageOptions(PageOptions options) {
        ModuleActivity activity = (ModuleActivity) getActivity();

        if(activity == null) {
            Log.w(TAG, "Activity is null when setting UI for page options.");
            return;
        }

        // A null options object is treated as pull-to-refresh off. The tag always carries the same
        // Boolean as the enabled state.
        if(null != options) {
            swipeRefreshLayout.setEnabled(options.pullToRefresh);
            swipeRefreshLayout.setTag(options.pullToRefresh);
        } else {
            swipeRefreshLayout.setEnabled(false);
            swipeRefreshLayout.setTag(false);
        }
    }
}
