/*
 * Fetches a page for a BaseWebFragment on a background thread and loads the result into it. The
 * constructor sets the fragment's pendingRefresh. It also reads NavigationManager.isNavigating
 * once to choose a cached fetch (back navigation) or a forced network fetch. fetchInBackground
 * makes the request, adding a Referer header when the referer differs from the URL, and returns
 * the extracted response data or null. onFetchComplete clears the pending flags, then shows an
 * error or loads the data, stops the swipe spinner, applies cached page options for a PageFragment
 * and updates the menu. Subclasses override these two hooks rather than the AsyncTask callbacks.
 */
package welbemex.kurogo.browser;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.auth.CacheChecker;
import welbemex.kurogo.error.KurogoError;
import welbemex.kurogo.navigation.NavigationManager;
import welbemex.kurogo.navigation.PageLoader;
import welbemex.kurogo.sitemodel.PageOptions;
import welbemex.kurogo.url.KgoUrl;

import okhttp3.HttpUrl;
import okhttp3.Response;

public class ReloadTask extends AsyncTask<Object, Void, String[]> {

    public static final String TAG = ReloadTask.class.getSimpleName();

    /**
     * Weak, so a running task does not keep a destroyed fragment alive. Each use is guarded,
     * either directly or through the activity check.
     */
    final WeakReference<BaseWebFragment> contextRef;
    final String referer;
    /**
     * Not final, so subclasses such as LoginFragment.LoginTask can replace it before fetching.
     */
    protected String url;
    private boolean backgroundUpdate;

    public ReloadTask(BaseWebFragment fragment, String referer, String url) {
        contextRef = new WeakReference<>(fragment);
        this.referer = referer;
        this.url = url;

        // The fragment must not be null. The flag is set before execute, so handlePageEvent drops
        // further requests until onFetchComplete clears it.
        fragment.pendingRefresh = true;

        // a background update is run while navigating back; otherwise the
        // network is forced
        backgroundUpdate = NavigationManager.isNavigating();
    }


    @Override
    protected String[] doInBackground(Object... params) {
        // Both AsyncTask callbacks delegate to overridable hooks, so subclasses change behaviour
        // without touching the AsyncTask methods.
        return fetchInBackground(params);
    }

    @Override
    protected void onPostExecute(String[] responseData) {
        onFetchComplete(responseData);
    }


    protected String[] fetchInBackground(Object[] params) {

        BaseWebFragment f = contextRef.get();
        if (f == null || f.getActivity() == null) {
            cancel(true);
            return null;
        }

        Response responsePlusHeaderFields = null;
        Context context = f.getContext();

        if (backgroundUpdate) {
            Log.d(TAG, "back pressed, run background update");
            if (referer != null
                    && !url.equals(referer)) {
                // we have the external referrer
                KgoUrl refUrl = KgoUrl.create(referer);
                String refExternalUrl = null;
                if (refUrl != null) {
                    refExternalUrl = refUrl.getFullUrl();
                    if (refExternalUrl != null) {
                        responsePlusHeaderFields =
                                CacheChecker.fetchWithCache(context,
                                        CacheChecker.withHeader(
                                                url, "Referer",
                                                refExternalUrl));
                    } else {
                        Log.d(TAG, "Unable to convert referer URL to external string: " + referer);
                        responsePlusHeaderFields =
                                CacheChecker.fetchWithCache(context,
                                        CacheChecker.withHeader(
                                                url, "Referer",
                                                referer));
                    }
                } else {
                    Log.d(TAG, "Unable to convert referer URL to external string: " + referer);
                    responsePlusHeaderFields =
                            CacheChecker.fetchWithCache(context,
                                    CacheChecker.withHeader(
                                            url, "Referer",
                                            referer));
                }

            } else {
                responsePlusHeaderFields =
                        CacheChecker.fetchWithCache(context, url);
            }
            // Resets the navigation flag so the next reload is not taken for back navigation.
            NavigationManager.setNavigating(false);
        } else {
            Log.d(TAG, "pull to refresh force the network");
            if (referer != null
                    && !url.equals(referer)) {
                // we have the external referrer
                KgoUrl refUrl = KgoUrl.create(referer);
                String refExternalUrl = null;
                if (refUrl != null) {
                    refExternalUrl = refUrl.getFullUrl();
                    if (refExternalUrl != null) {
                        Log.v(TAG, url + " set referer " + referer);
                        responsePlusHeaderFields =
                                CacheChecker.fetchFromNetwork(context,
                                        CacheChecker.withHeader(
                                                url, "Referer",
                                                refExternalUrl));

                    } else {
                        Log.d(TAG, "Unable to convert referer URL to external string: " + referer);
                        responsePlusHeaderFields =
                                CacheChecker.fetchFromNetwork(context,
                                        CacheChecker.withHeader(
                                                url, "Referer",
                                                referer));
                    }

                } else {
                    Log.d(TAG, "Unable to convert referer URL to external string: " + referer);
                    responsePlusHeaderFields =
                            CacheChecker.fetchFromNetwork(context,
                                    CacheChecker.withHeader(
                                            url, "Referer",
                                            referer));
                }

            } else {
                responsePlusHeaderFields =
                        CacheChecker.fetchFromNetwork(context, url);
            }
        }

        // A null response and a non-success response both return null, which onFetchComplete
        // treats as a failed load. The response is closed when present.
        if (responsePlusHeaderFields == null
                || !responsePlusHeaderFields.isSuccessful()) {
            Log.w(TAG, "unsuccessful reload task "
                    + (responsePlusHeaderFields == null
                    ? "null response"
                    : responsePlusHeaderFields.code()));
            if (responsePlusHeaderFields != null) {
                responsePlusHeaderFields.close();
            }
            return null;
        }

        // The data is extracted before close, because an OkHttp response body cannot be read after
        // closing.
        String[] data = PageLoader.extractResponseData(responsePlusHeaderFields);
        responsePlusHeaderFields.close();

        return data;
    }


    protected void onFetchComplete(String[] responseData) {
        super.onPostExecute(responseData);
        Log.v(TAG, "post-execute");

        BaseWebFragment f = contextRef.get();
        ModuleActivity c = null;
        if (f != null) {
            f.pendingRefresh = false;
            // pendingPage records a failed load, so the page is marked to be loaded again.
            f.pendingPage = responseData == null;
            c = (ModuleActivity) f.getActivity();
        }
        // The flags are cleared before this check, so a cancelled task or a finishing activity
        // still releases the pending state.
        if (c == null || c.isFinishing() || isCancelled()) {
            Log.w(TAG, "reload task has no context");
            return;
        }

        if (responseData == null) {
            // A failed load is reported through the activity, and nothing is loaded into the
            // webview.
            KurogoError.handleError(c);
        } else {

            //---------- update web view with data

            Log.v(TAG, "reload task loading response into webview");
            PageLoader.loadDataIntoFragment(f, responseData);

            //- if swiped, force the page options
            if (f.swipeRefreshLayout != null) {
                if (f.swipeRefreshLayout.isRefreshing()) {
                    f.swipeRefreshLayout.setRefreshing(false);
                }

                if (f instanceof PageFragment) {
                    // Page options are looked up by the URL as normalised by HttpUrl. They are
                    // applied only when the fragment has a swipe layout.
                    PageOptions pageOps = PageOptions.getCached(HttpUrl.parse(url).toString());
                    if (pageOps != null) {
                        ((PageFragment)f).applyPageOptions(pageOps);
                    }
                }
            }

            // The menu is updated only after a successful load.
            c.updateMenuState(f);
        }
        // Reached only after the activity check passed, which requires the fragment, so f is not
        // null here.
        f.hideLoader();
    }

}
