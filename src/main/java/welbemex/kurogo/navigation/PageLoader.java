/*
 * Static navigation helpers. Every entry point (loadUrlString, loadPage, loadHome,
 * popBackstackAndLoad) leads to navigate, which either starts a login or sends a request through
 * CacheChecker with a PageCallback. A response becomes a four-item string array (URL, body, MIME
 * type, charset) through extractResponseData and parseMediaType. createFragment picks a fragment
 * class from the URL, and commitFragment places it in content_frame, loads the data into it and
 * updates the menu. The static allowStateLoss flag is shared state: setAllowStateLoss sets it, and
 * the next commitFragment uses it and clears it.
 */
package welbemex.kurogo.navigation;

import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;

import welbemex.kurogo.AppResources;
import welbemex.kurogo.activity.ConnectivityActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.auth.CacheChecker;
import welbemex.kurogo.auth.LocateSiteRequest;
import welbemex.kurogo.browser.BaseWebFragment;
import welbemex.kurogo.browser.BrowserFragment;
import welbemex.kurogo.browser.NoNavBrowserFragment;
import welbemex.kurogo.browser.PageFragment;
import welbemex.kurogo.dialog.LoginUtils;
import welbemex.kurogo.error.NativeError;
import welbemex.kurogo.sitemodel.PageOptions;
import welbemex.kurogo.theme.Site;
import welbemex.kurogo.url.KgoUrl;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class PageLoader {
    public static final String logTag = PageLoader.class.getSimpleName();
    /**
     * Affects exactly one transaction, because commitFragment clears it when it uses it.
     */
    private static boolean allowStateLoss = false;

    /** Loads the given URL.
     * @param url must be a valid KGO url. If it is not valid, the home page is loaded instead. */
    public static void loadUrlString(ModuleActivity activity, String url) {
        KgoUrl kgoUrl = KgoUrl.create(url);
        // Both a null string and one that KgoUrl.create rejects send the user to the home page.
        if (url == null || kgoUrl == null) {
            Log.e(logTag, "URL string passed to fragment maker is null, going back home instead.");
            loadHome(activity);
            return;
        } else {
            Log.d(logTag, "Loading URL: " + kgoUrl.toString());
            navigate(activity, kgoUrl);
        }

    }

    public static void loadPage(ModuleActivity activity, KgoUrl url) {
        navigate(activity, url);
    }

    /**
     * Falls back to the manifest URL when the site home URL is null or does not parse. If neither
     * URL works, only the log line is left and nothing is loaded.
     */
    public static void loadHome(ModuleActivity activity) {
        KgoUrl url = KgoUrl.create(Site.homeUrl);
        if (Site.homeUrl == null || url == null) {
            Log.e(logTag, "Site home URL is null, trying manifest home URL instead.");
            KgoUrl manifestUrl = KgoUrl.create(KurogoApplication.getKurogoUrl());
            if (manifestUrl != null)  {
                navigate(activity, manifestUrl);
                return;
            }
        } else {
            Log.d(logTag, "Loading home URL: " + url.toString());
            navigate(activity, url);
        }
    }

    /**
     * Shows a response obtained with HTTP credentials in a BrowserFragment, and hands the
     * credentials to that fragment after the commit. The fragment is committed into
     * ConnectivityActivity.sCurrentActivity, while a read failure shows its toast on the activity
     * that was passed in.
     */
    public static void showResponseInFragment(ModuleActivity activity, Response response, final String username, final String password) {
        // Set before posting so that the commit inside the Runnable uses commitAllowingStateLoss.
        setAllowStateLoss();

        final String[] data = extractResponseData(response);
        if (data == null) {
            PageCallback.showErrorMessage(activity, response.message());
            return;
        }

        activity.runOnUiThread(new Runnable() {
            public void run() {

                BrowserFragment fragment = BrowserFragment.newInstance(data[0]);
                PageLoader.commitFragment((ModuleActivity) ConnectivityActivity.sCurrentActivity, KgoUrl.create(data[0]), fragment, data);
                fragment.hideLoader();
                fragment.setHttpAuth(username, password);
            }
        });
        // The body was already read into data, so closing now does not affect the Runnable.
        response.close();
    }

    /**
     * Must run on the UI thread, because executePendingTransactions requires it. The fragment's
     * tag is the full URL, and navigate later reads that tag as the current page URL for the
     * Referer header.
     */
    public static void commitFragment(ModuleActivity activity, KgoUrl kgoUrl, BaseWebFragment fragment, String[] data) {
        Log.i(logTag, "committing new fragment on UI thread");

        FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = supportFragmentManager.beginTransaction();

        // A "current" parent replaces the fragment without adding a back stack entry and keeps the
        // original URL of the page being replaced. Any other parent adds a back stack entry named
        // with the full URL.
        if ("current".equals(kgoUrl.getNavigationParent())) {
            BaseWebFragment currentFragment = activity.getCurrentFragment();
            if (currentFragment instanceof PageFragment && fragment instanceof PageFragment) {
                String originalUrl = ((PageFragment) currentFragment).getOriginalUrl();
                ((PageFragment) fragment).setOriginalUrl(originalUrl);
                Log.d(logTag, "Original URL in replaced fragment set to: " + originalUrl);
            }
            transaction.replace(AppResources.Id.content_frame, fragment, kgoUrl.getFullUrl());
            Log.d(logTag, "current parent");
        } else {
            transaction.replace(AppResources.Id.content_frame, fragment, kgoUrl.getFullUrl())
                       .addToBackStack(kgoUrl.getFullUrl());
        }
        if (allowStateLoss) {
            transaction.commitAllowingStateLoss();
            allowStateLoss = false;
        } else {
            transaction.commit();
        }
        // Runs the transaction now so that the fragment is added before its webView is filled
        // below.
        supportFragmentManager.executePendingTransactions();
        
        loadDataIntoFragment(fragment, data);

        // Page options are applied after the content has been loaded.
        if (fragment instanceof PageFragment) {
            if (((PageFragment)fragment).pageOptions!=null)
                ((PageFragment)fragment).applyPageOptions(((PageFragment)fragment).pageOptions);
        } else if (fragment instanceof BrowserFragment) {
            if (((BrowserFragment)fragment).pageOptions !=null)
                ((BrowserFragment)fragment).setPageOptions(((BrowserFragment)fragment).pageOptions);
        }

        activity.updateMenuState(fragment);
        Log.i(logTag, "MGR tag " + fragment.getTag());
    }

    /**
     * data[0] is used as both the base URL and the history URL. data[2] and data[3] are passed as
     * the MIME type and the encoding.
     */
    public static void loadDataIntoFragment(BaseWebFragment fragment, String[] data) {
        Log.i(logTag, "load response from String array");
        fragment.webView.loadDataWithBaseURL(data[0], data[1], data[2], data[3], data[0]);
        fragment.hideLoader();
    }

    /**
     * Non-external URLs give a PageFragment with options and referer. An external URL without
     * _kgourl_nativebrowser gives a plain BrowserFragment with neither. With that parameter set to
     * internal_page it gives a NoNavBrowserFragment with options. With any other value it gives a
     * PageFragment only when the current PageFragment's page has the same host as the clicked URL,
     * and a BrowserFragment otherwise.
     */
    public static BaseWebFragment createFragment(ModuleActivity activity, PageOptions pageOptions, String referer, KgoUrl url) {
        BaseWebFragment fragment = null;

        if (url.isType("external")) {
            if (url.params.containsKey("_kgourl_nativebrowser")) {
                if ("internal_page".equals(url.params.get("_kgourl_nativebrowser"))) {
                    Log.d(logTag, "make fragment (no nav browser) " + url.getUrlWithParams());
                    fragment = NoNavBrowserFragment.newInstance(url.getUrlWithParams());
                    ((NoNavBrowserFragment) fragment).pageOptions = pageOptions;
                } else {
                    BaseWebFragment currentFragment = activity.getCurrentFragment();
                    if (currentFragment instanceof PageFragment) {
                        KgoUrl prviousKgoURL = ((PageFragment)currentFragment).currentPage;
                        if (prviousKgoURL != null && !TextUtils.isEmpty(prviousKgoURL.getFullUrl())) {
                            String previousUrl = prviousKgoURL.getFullUrl();
                            String previousHostName = Uri.parse(previousUrl).getHost();
                            String clickedHostName = Uri.parse(url.getFullUrl()).getHost();
                            // if the hostnames are the same, load in webview
                            if (clickedHostName.equals(previousHostName)) {
                                fragment = PageFragment.newInstance(url.getUrlWithParams());
                                ((PageFragment) fragment).pageOptions = pageOptions;
                                Log.d(logTag, "make external kgo browser" + url.getUrlWithParams());
                            }
                        }
                    }
                }
                if (fragment == null) {
                    Log.d(logTag, "make browser fragment " + url.getFullUrl());
                    fragment = BrowserFragment.newInstance(url.getUrlWithParams());

                }
                fragment.setReferer(referer);
            } else {
                fragment = BrowserFragment.newInstance(url.getUrlWithParams());
            }
        } else {
            fragment = PageFragment.newInstance(url.getUrlWithParams());
            ((PageFragment) fragment).pageOptions = pageOptions;
            fragment.setReferer(referer);
        }

        return fragment;
    }

    public static ModuleActivity resolveActivity(WeakReference<ModuleActivity> activityRef) {
        ModuleActivity activity = activityRef.get();
        if (activity == null || !KurogoApplication.isInForeground()) {
            Log.w(logTag, "dropping fragment transaction, callback returned to null activity");
            activity = null;
        }
        return activity;
    }

    /**
     * Returns a four-item array with only the type (index 2) and the charset (index 3) filled in;
     * the caller fills indexes 0 and 1. The type is the trimmed text before the first ';' and the
     * charset is everything after it, trimmed. For example, "text/html" gives "text/html" and the
     * default "utf-8". A null or empty type gives "text/html" and "utf-8".
     */
    public static String[] parseMediaType(MediaType contentType) {
        String[] data = new String[4];
        if (contentType != null && !TextUtils.isEmpty(contentType.toString())) {
            String[] parts = contentType.toString().split(";", 2); // contentType MediaType example: "text/html; charset=utf-8"
            if (parts.length == 0) {
                data[2] = "text/html"; //type
                data[3] = "utf-8"; //charset
            } else {
                // An empty part before ';', as in ";x", falls back to "text/html".
                if (TextUtils.isEmpty(parts[0])) {
                    data[2] = "text/html"; //type
                } else {
                    data[2] = parts[0].trim(); //type
                }
                if (parts.length > 1) {
                    if (TextUtils.isEmpty(parts[1])) {
                        data[3] = "utf-8"; //charset
                    } else {
                        data[3] = parts[1].trim(); //charset
                    }
                } else {
                    data[3] = "utf-8"; //charset
                }
            }
        } else {
            data[2] = "text/html"; //type
            data[3] = "utf-8"; //charset
        }
        return data;
    }

    /**
     * Reads the whole body once into the array. An IOException returns null, which the callers
     * treat as an error. A NativeError is created with code 112, but here its existence is only
     * logged.
     */
    public static String[] extractResponseData(Response response) {
        ResponseBody body = response.body();

        // parse the content type into mime type and encoding
        MediaType contentType = body.contentType(); //contentType MediaType example: "text/html; charset=utf-8"
        String[] data = parseMediaType(contentType);

        // get the response data
        data[0] = response.request().url().toString(); //origin page request url
        try {
            data[1] = body.string(); //data string
        } catch (IOException ie) {
            ie.printStackTrace();
            Log.e(logTag, "i/o exception in fragment: " + ie.getMessage());
            NativeError nativeError = NativeError.create(112, null);
            if (nativeError != null) {
                Log.w(logTag, "have a Kurogo Error");
            }
            data = null;
        }
        return data;
    }

    public static void setAllowStateLoss() {
        allowStateLoss = true;
    }

    /**
     * Refreshes the fragment, then loads urlString if it parses, or the site home URL if it does
     * not, through CacheChecker.loadAfterLogin. Both callback paths clear
     * NavigationManager.loginInProgress, and a response also clears the loginLoader tag on the
     * toolbar.
     */
    public static void loadFragmentAfterLogin(final ModuleActivity activity, String urlString) {
        activity.refreshFragment(true);
        Log.i(logTag, "call for new fragment after Login API call");
        final KgoUrl apiLoginRequestUrl;
        if (!TextUtils.isEmpty(urlString) && KgoUrl.create(urlString) != null) {
            apiLoginRequestUrl = KgoUrl.create(urlString);
        } else {
            apiLoginRequestUrl = KgoUrl.create(Site.homeUrl);
        }

        CacheChecker.loadAfterLogin(activity, apiLoginRequestUrl.getFullUrl(), new Callback() {
            @Override
            public void onFailure(Call call, IOException exception) {
                PageCallback.handleFailure(exception, activity);
                NavigationManager.loginInProgress = false;
            }

            @Override
            public void onResponse(Call call, Response response) {
                PageCallback.handleResponse(activity, response, apiLoginRequestUrl);
                NavigationManager.loginInProgress = false;
                activity.mToolbar.setTag(AppResources.Id.loginLoader, null);
            }
        });

    }

    /**
     * Before requesting, the current fragment is told through onNewPageRequested. Its tag, the URL
     * set in commitFragment, is sent as the Referer whenever it differs from the target. For
     * example, a current page A loading B sends B with Referer A, while reloading A sends a plain
     * request.
     */
    public static void navigate(ModuleActivity activity, KgoUrl url) {
        // login urls make a login request instead of loading a page
        if (LoginUtils.hasLoginAction(url)) {
            Log.i(logTag, "Make login request");
            NavigationManager.handleLogin(activity, url);
        } else {
            // a different site is opened while the locate site dialog is showing
            if (LocateSiteRequest.dialogShowing && Site.homeUrl != null) {
                if (!Site.isCurrentSite(url.getFullUrl())) {
                    // While the locate-site dialog is open, opening a URL outside the current site
                    // shows the action bar again.
                    activity.getSupportActionBar().show();
                }
            }
            Log.i(logTag, "call for new fragment, call OKGoConnection");

            BaseWebFragment currentFragment = activity.getCurrentFragment();
            PageCallback callback = new PageCallback(activity, url);
            if (currentFragment != null) {
                String currentFragmentUrl = currentFragment.getTag();
                currentFragment.onNewPageRequested();
                if (!TextUtils.isEmpty(currentFragmentUrl) && !currentFragmentUrl.equals(url.getFullUrl())) {
                    CacheChecker.load(activity, CacheChecker.withHeader(url.getUrlWithParams(), "Referer", currentFragmentUrl), callback);
                    return;
                }
            }
            CacheChecker.load(activity, url.getUrlWithParams(), callback);
        }
    }

    /**
     * popBackStack with flag 0 removes the entries above the one named Site.homeUrl and keeps that
     * entry. If no entry has that name, nothing is popped. The page is then loaded on top.
     */
    public static void popBackstackAndLoad(ModuleActivity activity, KgoUrl page) {
        Log.d(logTag, "check for home? " + Site.homeUrl);
        //pop the back stack back to the home page
        activity.getSupportFragmentManager().popBackStack(Site.homeUrl, 0);
        loadPage(activity, page);
    }

}
