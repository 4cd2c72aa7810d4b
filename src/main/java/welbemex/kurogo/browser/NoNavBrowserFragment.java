/*
 * Variant of BrowserFragment with a layout that has no bottom bar, so bottomMenu stays null and
 * all of the parent's button handling is skipped. It supplies the SwipeRefreshLayout and reloads
 * the page on a pull, using the WebView's current URL or, when that is empty, invalid or a data:
 * URL, the original argument. resetLoader also stops the refresh spinner.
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
import android.webkit.WebView;

import welbemex.kurogo.R;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.url.KgoUrl;
import welbemex.kurogo.views.BottomBarLoader;

/**
 * Fragment with only a WebView inside (no prev page buttons, etc), refreshed by pulling down.
 */
public class NoNavBrowserFragment extends BrowserFragment implements SwipeRefreshLayout.OnRefreshListener {

    public static final String TAG = NoNavBrowserFragment.class.getSimpleName();

    /**
     * Hides the parent's newInstance, so callers get this subclass.
     */
    public static NoNavBrowserFragment newInstance(String url) {
        // Uses the same "url" key that onCreateView reads back.
        Log.d(TAG, "set NoNav argument " + url);
        NoNavBrowserFragment fragment = new NoNavBrowserFragment();

        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getBrowserType() {
        // Passed to UrlWebViewClient by the inherited onViewCreated in place of "internal".
        return "internal_page";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // super.onCreateView is not called; this method sets the same view fields itself except
        // bottomMenu, which stays null.
        final View inflated = inflater.inflate(R.layout.fragment_browser_no_nav, container, false);
        webView = (WebView) inflated.findViewById(R.id.boringWebViewWV);
        bottomBarLoader = (BottomBarLoader) inflated.findViewById(R.id.bottomBarLoader);
        pageAddress = getArguments().getString("url");
        Log.d(TAG, "read argument " + pageAddress);

        swipeRefreshLayout = (SwipeRefreshLayout) inflated.findViewById(R.id.pullToRefreshContainer);
        swipeRefreshLayout.setOnRefreshListener(this);
        return inflated;
    }

    @Override
    public void resetLoader() {
        super.resetLoader();
        if (getActivity() != null && swipeRefreshLayout.isRefreshing()) {
            // reset the refreshing signal
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * This handler is passed into the {@link SwipeRefreshLayout} and called when the refresh indicator
     * is shown.
     */
    @Override
    public void onRefresh() {
        Log.d(TAG, "calling onRefresh");

        // Without a network the spinner is stopped at once and no load starts.
        if (!KurogoApplication.isNetworkConnected(getContext())) {
            Log.w(TAG, "no network, cancel onRefresh");
            swipeRefreshLayout.setRefreshing(false);
        } else {

            String mPageAddress = webView.getUrl();
            // For example, before any page has loaded (null URL) or after a data: URL page, the
            // refresh uses pageAddress from the arguments.
            if ((TextUtils.isEmpty(mPageAddress) || !URLUtil.isValidUrl(mPageAddress) ||
                    URLUtil.isDataUrl(mPageAddress))) {
                mPageAddress = pageAddress;
            }
            // A non-null KgoUrl makes handlePageEvent treat this as an explicit URL, starting the
            // task without an argument.
            handlePageEvent(KgoUrl.create(mPageAddress));

            Log.d(TAG, "onRefresh " + mPageAddress);
        }
    }

}
