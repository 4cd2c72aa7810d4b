/*
 * Shows site pages in a KgouiWebView inside a pull-to-refresh container and reloads them through
 * ReloadTask. onCreateView and onViewCreated set currentPage from the "url" argument and wire up
 * the webview, the JavaScript bridge and the client. handlePageEvent starts a ReloadTask for a new
 * or the current page, and drops requests while one is pending. onRefresh picks the address to
 * reload from the webview or from currentPage. applyPageOptions, called by ReloadTask after a
 * load, sets pull-to-refresh, toolbar colours and the title.
 */
package welbemex.kurogo.browser;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import welbemex.kurogo.AppResources;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.auth.CacheChecker;
import welbemex.kurogo.dialog.FileDownloadTask;
import welbemex.kurogo.dialog.TextStreamUtils;
import welbemex.kurogo.navigation.NavigationManager;
import welbemex.kurogo.sitemodel.PageOptions;
import welbemex.kurogo.theme.Site;
import welbemex.kurogo.theme.Theme;
import welbemex.kurogo.url.KgoUrl;
import welbemex.kurogo.views.BottomBarLoader;
import welbemex.kurogo.webview.BrowserChromeClient;
import welbemex.kurogo.webview.JavascriptBridge;
import welbemex.kurogo.webview.KgouiWebView;
import welbemex.kurogo.webview.KurogoWebViewClient;

public class PageFragment extends BaseWebFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * The page last requested. It is replaced as soon as a reload to a new address starts, and
     * rebuilt from the argument or the home URL when null.
     */
    public KgoUrl currentPage = null;
    public PageOptions pageOptions;
    public static final String TAG = PageFragment.class.getSimpleName();
    public boolean refreshPending = false;

    private KurogoWebViewClient webClient;
    private String lastAccessedUrl = null;
    private String lastNavigationParent = null;
    protected String originalUrl = null;

    public static PageFragment newInstance(final String mPageAddress) {

        final PageFragment pf = new PageFragment();

        final Bundle args = new Bundle();
        args.putString("url", mPageAddress);
        pf.setArguments(args);
        return pf;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // newInstance always sets the url argument, but its value may be null and is passed to
        // KgoUrl.create as is.
        String url = getArguments().getString("url");
        Log.d(TAG, "create view! " + (url == null ? "null" : url));
        currentPage = KgoUrl.create(url);

        final View v = inflater.inflate(AppResources.LayoutIds.fragment_kgo, container, false);
        webView = (KgouiWebView) v.findViewById(AppResources.Id.boringWebViewWV);
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(AppResources.Id.pullToRefreshContainer);
        swipeRefreshLayout.setOnRefreshListener(this);
        ((KgouiWebView)webView).setParentSwipeRefreshLayout(swipeRefreshLayout);

        bottomBarLoader = (BottomBarLoader) v.findViewById(AppResources.Id.bottomBarLoader);
        // Retained so that currentPage and the URL fields survive rotation.
        setRetainInstance(true);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        currentPage = KgoUrl.create(getArguments().getString("url"));

        BrowserChromeClient.configureWebView(getActivity(), webView);

        webClient = new KurogoWebViewClient((ModuleActivity) getActivity());
        // The bridge is exposed to page scripts under the name "interception" and forwards to the
        // same client that is set below.
        webView.addJavascriptInterface(new JavascriptBridge(webClient), "interception");
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        ((KgouiWebView) webView).initialize();
        webView.setWebViewClient(webClient);
        Log.d(TAG, "view created");
    }

    @Override
    public void onResume() {
        super.onResume();
        ModuleActivity ma = (ModuleActivity) getActivity();
        if (ma != null) {
            // Only a visible fragment with no refresh tag on the toolbar stops a spinner left
            // running; any other case is just logged.
            if (isVisible() && ma.mToolbar.getTag(AppResources.StringIds.refresh) == null) {
                // in the case where other fragments are hiding, don't show
                // the animation.
                if (swipeRefreshLayout.isRefreshing()) {
                    Log.d(TAG, "onRez cancel refresh animation");
                    swipeRefreshLayout.setRefreshing(false);
                }

                Log.d(TAG, isVisible() + "viz - KGO fragment resumed");
            } else {
                Log.i(TAG, "KGO fragment skip resume");
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();


        // A spinner still running when the fragment pauses is stopped, so it is not shown again on
        // return.
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
            Log.d(TAG, "onPause cancel refresh");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // allow swipe refresh to be garbage collected
        if (webView != null) {
            ((KgouiWebView) webView).setParentSwipeRefreshLayout(null);
        }
    }

    @Override
    public void onRefresh() {
        Log.d(TAG, "calling onRefresh");

        // A pull to refresh is not back navigation. ReloadTask reads this flag in its constructor,
        // so clearing it here forces the network.
        NavigationManager.setNavigating(false);

        // With no connection the spinner is stopped at once, since no request is made that would
        // stop it, and the page is left pending for the reconnect to reload.
        if (!KurogoApplication.isNetworkConnected(getContext())) {
            Log.w(TAG, "no network, cancel onRefresh");
            swipeRefreshLayout.setRefreshing(false);
            pendingPage = true;
        } else {
            // save the current app bar title on the webview so it can be
            // shown again after the refresh
            ModuleActivity ma = ((ModuleActivity) getActivity());
            // The title is kept in the webview tag and read back by applyPageOptions when a load
            // brings no options.
            webView.setTag(ma.getSupportActionBar().getTitle());

            String restoreUrl = webView.getUrl();

            // fall back to the current page when the webview holds no
            // usable address (empty, invalid or a data url)
            if (TextUtils.isEmpty(restoreUrl)
                    || !URLUtil.isValidUrl(restoreUrl)
                    || URLUtil.isDataUrl(restoreUrl)) {
                if (currentPage == null) {
                    currentPage = KgoUrl.create(Site.homeUrl);
                }
                restoreUrl = currentPage.getFullUrl();
            }

            // For example, a webview showing a data: URL falls back to currentPage, and with no
            // currentPage to Site.homeUrl.
            KgoUrl newUrl = KgoUrl.create(restoreUrl);
            if (newUrl != null
                    && URLUtil.isValidUrl(newUrl.getFullUrl())) {

                // A non-null page makes handlePageEvent reload under that address and make it the
                // currentPage.
                handlePageEvent(newUrl);

            } else {
                //-- fallback if we can't get restoring Url
                handlePageEvent(currentPage);
            }
            Log.d(TAG, "starting request, " + restoreUrl);
        }
    }

    public boolean isOnCurrentSite() {
        // Both fields are checked before Site.isCurrentSite, so a fragment with no page, or a site
        // with no home URL, gives false.
        return currentPage != null && Site.homeUrl != null && Site.isCurrentSite(currentPage.getFullUrl());
    }

    public void applyPageOptions(PageOptions pageOptions) {

        ModuleActivity ma = (ModuleActivity) getActivity();
        if (ma == null) {
            Log.w(TAG, "Activity is null when setting UI for page options.");
            return;
        }

        if (pageOptions != null) {
            swipeRefreshLayout.setEnabled(pageOptions.pullToRefresh);
            // The tag stores the pull-to-refresh flag alongside the enabled state; it is false
            // when no options are given.
            swipeRefreshLayout.setTag(pageOptions.pullToRefresh);

            // set color coming from site layer for correct theme
            Theme siteTheme = Site.activeTheme;
            if (siteTheme != null) {
                ma.mToolbar.setBackgroundColor(siteTheme.navbarBackgroundColor);
                ma.mToolbar.setTitleTextColor(siteTheme.navbarTextColor);
            }

            // set the app bar title
            ma.getSupportActionBar().setTitle(!TextUtils.isEmpty(pageOptions.pageTitle) ?
                    pageOptions.pageTitle :
                    TextStreamUtils.getPageTitle(webView));


        } else {
            // restore the title saved on the webview, if the app bar has none
            Log.e(TAG, "null options, check for title in tag");
            // The saved title is used only when the app bar has none, and the tag is then reset to
            // an empty string.
            if (webView.getTag() != null
                    && TextUtils.isEmpty(ma.getSupportActionBar().getTitle())) {

                ma.getSupportActionBar().setTitle((String) webView.getTag());
                webView.setTag("");
            }
            swipeRefreshLayout.setEnabled(false);
            swipeRefreshLayout.setTag(false);
        }
    }

    @Override
    public void handlePageEvent(KgoUrl page) {

        // pendingRefresh is set by the ReloadTask constructor and cleared when the task completes.
        // So only one reload runs at a time, and requests arriving meanwhile are lost, not queued.
        if (pendingRefresh) {
            Log.d(TAG, "dropped request! " + (page == null ? "null" : page.getUrlWithParams()));
            return;
        }

        if (page == null) {
            Log.w(TAG, "null in reloadPage request!");

            // try to reload the current page
            if (currentPage == null) {
                // A null page means reload the current page. If there is none, the url argument is
                // used, then the site home URL.
                currentPage = KgoUrl.create(getArguments().getString("url"));
                if (currentPage == null) {
                    currentPage = KgoUrl.create(Site.homeUrl);
                }
            }

            // The bottom loader is shown only when no spinner is running and the page is not
            // cached, so a cached reload shows no loader.
            if (!swipeRefreshLayout.isRefreshing()
                    && !CacheChecker.isCached(currentPage.getFullUrl())) {
                showDefaultLoader();
            }

            new ReloadTask(this, getReferer(), currentPage.getUrlWithParams()).execute(true);

        } else {
            // reload to a under a new address
            new ReloadTask(this, getReferer(), page.getUrlWithParams()).execute();
            // currentPage changes only after the task has started, and the task holds its own copy
            // of the address string.
            currentPage = page;
        }
    }


    public void downloadFile(String url, ModuleActivity a) {
        Log.i(TAG, "download");

        final FileDownloadTask fdt = new FileDownloadTask(url, a);
        // hideLoader is called right after the download task starts, without waiting for it to
        // finish.
        fdt.execute();

        hideLoader();
    }

    public String getOriginalUrl() {
        return originalUrl;
    }

    public void setOriginalUrl(String originalUrl) {
        Log.d(TAG, "Set original URL to: " + originalUrl);
        this.originalUrl = originalUrl;
    }

    public String getLastAccessedUrl() {
        return lastAccessedUrl;
    }

    public void setLastAccessedUrl(String url) {
        Log.d(TAG, "Set last accessed URL to: " + url);
        lastAccessedUrl = url;
    }

    public String getLastNavigationParent() {
        return lastNavigationParent;
    }

    public void setLastNavigationParent(String lastNavigationParent) {
        Log.d(TAG, "Set last navigation parent to: " + lastNavigationParent);
        this.lastNavigationParent = lastNavigationParent;
    }
}
