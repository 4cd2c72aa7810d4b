/*
 * Hosts the app's web-page fragments in one activity and routes incoming URLs, back presses,
 * activity results and login returns to NavigationManager and PageLoader. URLs arrive as a "url"
 * extra, a notification extra or an app link. When connected, onCreate opens them at once, while
 * onNewIntent only merges them into the activity's intent and sets hasNewIntent so that onResume
 * opens them. The toolbar's view tags double as shared state, and its Id.content_frame tag holds a
 * pending content URL that finishLogin and PageLoadTask read and clear. Activities started for web
 * bridge handlers are remembered by request code until their result comes back, and login
 * parameters are built on a background thread before LoginRequest starts.
 */
package welbemex.kurogo.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.List;

import welbemex.kurogo.AppResources;
import welbemex.kurogo.AppResources.Id;
import welbemex.kurogo.AppResources.StringIds;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.auth.CacheChecker;
import welbemex.kurogo.auth.CacheInterceptor;
import welbemex.kurogo.auth.HelloRequest;
import welbemex.kurogo.auth.LoginRequest;
import welbemex.kurogo.auth.PushRegistration;
import welbemex.kurogo.browser.BaseWebFragment;
import welbemex.kurogo.browser.LoginFragment;
import welbemex.kurogo.browser.PageFragment;
import welbemex.kurogo.browser.SplashFragment;
import welbemex.kurogo.navigation.NavigationManager;
import welbemex.kurogo.navigation.PageLoader;
import welbemex.kurogo.sitemodel.PageOptions;
import welbemex.kurogo.sitemodel.SiteConfig;
import welbemex.kurogo.dialog.LoginUtils;
import welbemex.kurogo.error.KurogoError;
import welbemex.kurogo.login.EncryptService;
import welbemex.kurogo.login.EncryptServiceV23;
import welbemex.kurogo.theme.LocationProvider;
import welbemex.kurogo.theme.Site;
import welbemex.kurogo.theme.Theme;
import welbemex.kurogo.url.KgoUrl;
import welbemex.kurogo.views.SnackbarLoader;
import welbemex.kurogo.webbridge.WebBridgeHandler;
import welbemex.kurogo.webview.BrowserChromeClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself to LoginRequest as its LoginCallback, so login outcomes arrive at onLoginResult.
 */
public class ModuleActivity extends BaseMenuActivity implements LoginRequest.LoginCallback {

    public static final String TAG = ModuleActivity.class.getSimpleName();
    /**
     * Set by onNewIntent when a new URL has been merged into the activity's intent. onResume
     * consumes it and opens that URL; onCreate and a pending toolbar URL clear it without opening
     * anything.
     */
    private boolean hasNewIntent = false;
    /**
     * Guards against registering updateReceiver twice, since onResume runs on every return to the
     * foreground.
     */
    private boolean updateReceiverRegistered = false;
    /**
     * Web bridge handlers waiting for an activity result, keyed by the request code given to
     * startHandlerActivity. The map is created lazily, and each entry is removed once its result
     * is delivered.
     */
    private SparseArray<WebBridgeHandler> webBridgeHandlers;
    /**
     * Login parameters built by PageLoadTask in the background and read by callActivityApi; reset
     * to null when the task finishes.
     */
    private Bundle loginParams;

    /**
     * Builds an intent whose "url" extra onCreate or onNewIntent later reads; open is stored as
     * given, even if empty or null.
     */
    public static Intent createIntentForUrl(Context context, String open) {
        Intent intent = new Intent(context, ModuleActivity.class);
        intent.putExtra("url", open);

        return intent;
    }

    /**
     * Sets FLAG_ACTIVITY_CLEAR_TASK as the only flag. A null url leaves out the "url" extra, and a
     * url whose getUrlWithParams is null stores an empty string, which onCreate treats like a
     * missing url.
     */
    public static Intent createIntentForPage(Context context, KgoUrl url) {
        Intent i = new Intent(context, ModuleActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (url != null) {
            i.putExtra("url", url.getUrlWithParams() == null ? "" : url.getUrlWithParams());
        }
        return i;
    }

    /**
     * Only records the new target; the fragment is replaced later in onResume, where hasNewIntent
     * is checked. A URL parsed from the intent itself overrides any "url" extra, and the extras
     * are merged into getIntent() so that later reads of the activity's intent see them.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.d(TAG, "new intent");

        Bundle extras = intent.getExtras();
        KgoUrl url = KgoUrl.fromIntent(intent);
        // With neither extras nor a parsable link there is nothing to open, so the method returns
        // before hasNewIntent is set.
        if (extras == null) {
            if (null == url) {
                Log.d(TAG, "new intent, no new extras");
                return;
            } else {
                getIntent().putExtra("url", url.getUrlWithParams());
            }

        } else {
            if (null != url) {
                extras.putString("url", url.getUrlWithParams());
            }
            getIntent().putExtras(extras);

            BaseWebFragment fragment = getCurrentFragment();
            if (extras.containsKey("url") && null != fragment) {
                /*
                * only shows default loader when old fragment exists
                */
                fragment.showDefaultLoader();
            }
        }

        /* has new intent, will need to dispatch URL */
        hasNewIntent = true;
    }

    /**
     * Opens the start page only while sIsConnected is set. Otherwise nothing is shown here, and
     * onResume, finding an empty content frame, normally reports the network error.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "Module Activity onCreate");
        // An app link that comes without extras is opened like one with them.
        if (extras == null && getIntent().getData() != null) {
            getIntent().putExtras(extras = new Bundle());
        }

        if (sIsConnected) {
            // No extras at all means a plain launch, so the splash screen is shown.
            if (extras == null) {
                NavigationManager.showSplash(this);
            } else {
                // A notification URL takes precedence over any "url" extra; the third argument to
                // setFragment is false only for "external" URLs.
                String notif = extras.getString(NotificationActivity.TAG);
                if (!TextUtils.isEmpty(notif)) {
                    ConnectivityActivity.sCurrentActivity = this;
                    KgoUrl url = KgoUrl.create(notif);
                    NavigationManager.setFragment(this, url, !"external".equals(url.getType()));

                } else {
                    // Cleared because this URL is opened now rather than in onResume.
                    hasNewIntent = false;
                    String urlString = extras.getString("url");
                    if (!TextUtils.isEmpty(urlString)) {
                        KgoUrl url = KgoUrl.create(urlString);
                        // For a URL carrying the _kgourl_navigationparent parameter, every
                        // occurrence of "current" anywhere in the string, parameter values
                        // included, becomes "site" before the string is parsed again.
                        if (url.params.containsKey("_kgourl_navigationparent")) {
                            urlString = urlString.replace("current", "site");
                            url = KgoUrl.create(urlString);
                            Log.d(TAG, "reset current");
                        }
                        // dispatchUrl returns true when NavigationManager handles the URL itself;
                        // only otherwise is a fragment created for it.
                        if (NavigationManager.dispatchUrl(this, url)) {
                            Log.d(TAG, "module activity, handle KGO shortcut");
                        } else {
                            NavigationManager.setFragment(this, url, null != url && !"external".equals(url.getType()));
                            Log.w(TAG, "module activity set Fragment: " + url.getUrlWithParams());
                        }

                    } else {
                        /*
                         * No url extra was specified, the intent may carry an app link
                         */
                        KgoUrl url = KgoUrl.fromIntent(this.getIntent());
                        if (null != url) {
                            Log.d(TAG, "no splash fragment, app link!");
                            // Stored as the "url" extra so that later code reading the intent sees
                            // the link's URL.
                            getIntent().putExtra("url", url.getUrlWithParams());
                            NavigationManager.setFragment(this, url, !url.isType("external"));
                        } else {
                            Log.w(TAG, "no intent param extra");
                            Bundle eBundle = getIntent().getExtras();
                            // Only for logging.
                            for (String key : eBundle.keySet()) {
                                Log.d(TAG, "unknown xtra " + key + " val: " + eBundle.get(key));
                            }
                            NavigationManager.showSplash(this);
                        }

                    }
                } // if notif
            }
        } // if sIsConnected

    } // onCreate

    /**
     * Keeps the existing page when returning from login (LoginActivity.TAG extra) or when the
     * toolbar's refresh tag is set. A pending new intent replaces the page, and an empty or splash
     * content frame rechecks connectivity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        if (!updateReceiverRegistered) {
            registerReceiver(updateReceiver, new IntentFilter(SnackbarLoader.TAG));
            updateReceiverRegistered = true;
        }
        Fragment fragment = getSupportFragmentManager().findFragmentById(Id.content_frame);
        // The content frame counts as splash when it is empty or holds the fragment tagged
        // SplashFragment.logTag; only non-splash fragments are cast to BaseWebFragment below.
        boolean splash = fragment == null || SplashFragment.logTag.equals(fragment.getTag());

        if ((getIntent().getExtras() != null && getIntent().getExtras().containsKey(LoginActivity.TAG))
                || mToolbar.getTag(StringIds.refresh) != null) {
            Log.w(TAG, "onResume has extra, has tag, do not refresh after return");
            /* resume the existing web view instead of reloading it */
            if (!splash && ((BaseWebFragment) fragment).webView != null) {
                ((BaseWebFragment) fragment).webView.resumeTimers();
                ((BaseWebFragment) fragment).webView.onResume();
            }

        } else {
            if (!splash) {
                fragment.onResume();
                // A URL pending on the toolbar waits for PageLoadTask or finishLogin, so the tag
                // is cleared and any new intent is dropped instead of being opened.
                if (mToolbar.getTag(Id.content_frame) != null) {
                    mToolbar.setTag(Id.content_frame, null);
                    hasNewIntent = false;
                    Log.w(TAG, "reset tag to null");
                    return;
                }
                if (hasNewIntent) {
                    hasNewIntent = false;

                    // Arriving with a new intent ends any login redirect, so the flag is reset
                    // before the new URL is opened.
                    if (NavigationManager.loginInProgress) {
                        Log.d(TAG, "login redirect found");
                        NavigationManager.loginInProgress = false;
                    }

                    /*
                     * Handle fragment update when receiving a new intent
                     */
                    extras = getIntent().getExtras();
                    if (extras.containsKey("url")) {
                        getSupportActionBar().hide();
                        KgoUrl url = KgoUrl.create(extras.getString("url", null));
                        Log.w(TAG, "new intent url: " + url.getFullUrl());
                        NavigationManager.setFragment(this, url, !"external".equals(url.getType()));
                    }
                }
            } else {
                /* show connection lost after returning to the app without active internet */
                getSupportActionBar().hide();
                // Without a connection the network error screen is shown and the hello check below
                // is skipped.
                if (!sIsConnected) {
                    ConnectivityActivity.networkErrorAtLaunch(this);
                    Log.e(TAG, "no network");
                    return;
                }

                if (HelloRequest.helloPending) {
                    NavigationManager.showSplash(this);
                }
            }
        }
    }


    /**
     * Forwards the pause to the current web fragment. Nothing is forwarded while the splash screen
     * shows or no fragment is found, since getCurrentFragment returns null then.
     */
    @Override
    protected void onPause() {
        super.onPause();
        BaseWebFragment fragment = getCurrentFragment();
        if (null != fragment) {
            fragment.onPause();
        }


    }

    /**
     * Handles broadcasts with the SnackbarLoader.TAG action that carry "PageContent", a string
     * array that must hold at least one element because the first is logged, together with its
     * PageOptions. It hides the page loader and offers a Reload action that hands both to
     * CacheInterceptor.deliverToActivity; the page changes only if the user taps it.
     */
    public final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final PageOptions options = (PageOptions) intent.getExtras().get("PageOptions");
            final String[] content = (String[]) intent.getExtras().get("PageContent");
            refreshFragment(false);
            Snackbar snackbar = Snackbar.make(findViewById(Id.content_frame), StringIds.updateScreen, Snackbar.LENGTH_LONG);
            // setDuration overrides LENGTH_LONG, keeping the bar visible for 5000 ms.
            snackbar.setDuration(5000);
            snackbar.getView().setBackgroundColor(ContextCompat.getColor(context, AppResources.ColorIds.updateScreenColor));
            Log.d(TAG, "receiver called: " + content[0]);
            snackbar.setAction(StringIds.reload, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CacheInterceptor.deliverToActivity(ModuleActivity.this, content, options);
                }
            });
            snackbar.show();
        }
    };


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The list is normally non-null, so unregistering usually runs even if onResume never
        // registered the receiver.
        List<ResolveInfo> list = getPackageManager().queryBroadcastReceivers(new Intent(SnackbarLoader.TAG), PackageManager.MATCH_ALL);
        if (list != null) {
            this.unregisterReceiver(updateReceiver);
        }
        // Handlers still waiting are discarded, so hasPendingRequest returns false for their
        // request codes afterwards.
        webBridgeHandlers = null;

    }

    /**
     * Back is consumed by the first case that applies, in this order: close the drawer, let the
     * base class close the user menu, leave full-screen video, then act on the current fragment. A
     * drawer or overlay is thus closed before the page underneath navigates.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "back");

        if (drawerLayout.isDrawerVisible(leftDrawer)) {
            drawerLayout.closeDrawer(leftDrawer);
            return;
        } else if (isUserMenuShowing()) {
            super.onBackPressed();
            return;
        }

        // A visible custom-view container means a web page is in full screen, and the chrome
        // client leaves it instead of navigating.
        FrameLayout fullscreen = (FrameLayout) findViewById(Id.customViewContainer);
        if (fullscreen != null && fullscreen.getVisibility() == View.VISIBLE) {
            getCurrentFragment().chromeClient.onHideCustomView();
            return;
        }

        BaseWebFragment fragment = getCurrentFragment();
        // With no web fragment, which includes the splash screen since getCurrentFragment returns
        // null for it, the activity finishes.
        if (null == fragment) {
            Log.d(TAG, "null fragment finish");
            finish();

        } else {
            // Back is ignored while the bottom loader is showing, so a load in progress is not
            // interrupted.
            if (fragment.isBottomLoaderShowing()) {
                Log.d(TAG, "blocking back while loading");
                return;
            }

            // Leaving the login page returns to the URL passed as the fragment's "url" argument.
            if (fragment instanceof LoginFragment) {
                String url = fragment.getArguments().getString("url");
                returnFromLogin(url);

            } else if (NavigationManager.loginInProgress) {
                /*
                 * Interrupt back and return from login status immediately
                 */
                String url = fragment.webView.getOriginalUrl();
                returnFromLogin(url);

            } else if (!(fragment instanceof PageFragment)) {
                // Fragments other than PageFragment pop one back-stack entry. The new title is
                // read after the pop but from the web view of the fragment being left.
                mToolbar.setTitle("");
                NavigationManager.popBackStack(this);
                if (!TextUtils.isEmpty(fragment.webView.getTitle())) {
                    getSupportActionBar().setTitle(fragment.webView.getTitle());
                }
                Log.d(TAG, "browser fragment back");

            } else if (getIntent().getExtras() != null
                    && getIntent().getExtras().containsKey(LoginActivity.TAG) && KgoUrl.sameTarget(KgoUrl.create(fragment.getTag()), KgoUrl.create(Site.authFailedUrl))) {
                // After returning from login, a page whose tag has the same target as
                // Site.authFailedUrl finishes the activity.
                Log.d(TAG, "site home finish");
                finish();

            } else if (((PageFragment) fragment).isOnCurrentSite()) {
                // The site home page is the root of navigation, so back finishes the activity from
                // there.
                Log.d(TAG, "site home finish");
                finish();

            } else {
                // Navigating is flagged true for the whole move back and false afterwards on every
                // path. The move goes to the page's last navigation parent if it has one, else
                // back one back-stack entry, else to the home page.
                NavigationManager.setNavigating(true);
                String parent = ((PageFragment) fragment).getLastNavigationParent();
                if (null != parent) {
                    NavigationManager.navigateToParent(this, parent);
                    NavigationManager.setNavigating(false);
                } else {
                    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        NavigationManager.popBackStack(this);
                        Log.d(TAG, "pop from module activity");

                    } else {
                        Log.d(TAG, "zero backstack, going home");
                        NavigationManager.showHomeFragment(this);
                    }
                    NavigationManager.setNavigating(false);
                } // if parent not present
            }
        } // if fragment
    }


    /**
     * Routes results by request code: the tab login code first, then resultCode 111 from any
     * activity, then the fixed codes 21, 9 and 512, and finally web bridge handlers. A handler
     * registered under the tab login code or one of those fixed codes never receives its result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "activity request " + requestCode + " result is: " + resultCode);
        if (requestCode == TabLoginActivity.loginRequestCode) {
            /* Return from tab login */
            NavigationManager.loginInProgress = false;

            // A cancelled tab login returns to the URL in the LoginActivity.TAG extra when there
            // is one. Otherwise, if a login loader tag is set or the back stack is empty,
            // NavigationManager.resumePendingLogin is tried, and home is shown when it returns
            // false or is not tried.
            if (resultCode == Activity.RESULT_CANCELED) {
                /* tab login cancelled */

                if (data != null && data.getExtras().containsKey(LoginActivity.TAG)) {
                    returnFromLogin(data.getExtras().getString(LoginActivity.TAG));
                    Log.d(TAG, "tab to login cancel result " + data.getExtras().getString(LoginActivity.TAG));

                } else if (((mToolbar.getTag((Id.loginLoader))) != null
                        || getSupportFragmentManager().getBackStackEntryCount() == 0) && NavigationManager.resumePendingLogin(this)) {

                    Log.d(TAG, "go to site authority fail url");

                } else {
                    Log.d(TAG, "tab login cancel result code, go home");
                    NavigationManager.showHomeFragment(this);
                }
            } else {
                Log.d(TAG, "successful tab login");
            }

        } else {
            // resultCode 111 with a non-empty "url" extra opens that URL whatever the request
            // code, and a handler waiting on that code is discarded without receiving the result.
            // With an empty url the result falls through to the switch.
            if (resultCode == 111) {
                /* Return from any activity with an opening URL*/
                String open = data.getStringExtra("url");
                if (!TextUtils.isEmpty(open)) {
                    Log.d(TAG, "open menu item activity result " + open);
                    KgoUrl url = KgoUrl.create(open);
                    NavigationManager.setFragment(this, url, !"external".equals(url.getType()));

                    if (hasPendingRequest(requestCode)) {
                        webBridgeHandlers.remove(requestCode);
                    }
                    return;
                }
            }

            switch (requestCode) {
                // Request code 21 is the one finishLogin uses to start LoginActivity; RESULT_OK
                // continues the login, and any other result returns from it.
                case 21:
                    /* Return from login activity */
                    finishLogin(resultCode == Activity.RESULT_OK);

                    break;

                case 9:
                    /* Return from the Play services resolution */
                    LocationProvider.onResolutionResult(resultCode);

                    break;

                case 512:
                    /* Result for the browser chrome client */
                    BrowserChromeClient.handleActivityResult(resultCode, data);

                    break;

                default:
                    /* Return from an activity started for a web bridge handler */
                    if (hasPendingRequest(requestCode)) {
                        // Each handler is called once and then removed, so a repeated result for
                        // the same code is ignored.
                        webBridgeHandlers.get(requestCode).onActivityResult(resultCode, data);
                        Log.d(TAG, "web bridge request code: " + requestCode);
                        webBridgeHandlers.remove(requestCode);
                    }
            }
        }
    }


    /**
     * Called with false after login returns and when an update broadcast arrives, clearing a
     * loader left on the page.
     */
    public void refreshFragment(boolean showLoader) {
        BaseWebFragment fragment = getCurrentFragment();
        // Does nothing when there is no current web fragment or the one found is not visible.
        if (null == fragment || !fragment.isVisible()) {
            return;
        }

        if (showLoader) {
            fragment.showDefaultLoader();
        } else {
            fragment.hideLoader();
        }
    }


    /**
     * Returns null for the splash screen. Otherwise prefers the content-frame fragment and falls
     * back to the first managed fragment that is resumed or visible. The cast assumes every such
     * fragment is a BaseWebFragment.
     */
    public BaseWebFragment getCurrentFragment() {
        BaseWebFragment current = null;
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(Id.content_frame);

        if (fragment instanceof SplashFragment) {
            return null;

        } else if (fragment != null && (fragment.isResumed() || fragment.isVisible())) {
            current = (BaseWebFragment) fragment;

        } else {
            // Fallback for when the content-frame fragment is neither resumed nor visible; the
            // first match in the fragment manager's list wins.
            for (Fragment frag : fragmentManager.getFragments()) {
                if (frag != null && (frag.isResumed() || frag.isVisible())) {
                    current = (BaseWebFragment) frag;
                    break;
                }
            }
        }
        return current;

    } // getCurrentFragment


    /**
     * Restarts the app flow from the splash screen: clears the hello progress flag, drops the
     * anchor and drawer tags, and removes the drawer footer and search header. It then fetches the
     * menu again and re-registers for theme and menu updates. A pending site URL from login is
     * opened, and the drawer toggle is rebuilt and synced to the current configuration.
     */
    public void resetApp() {

        Log.d(TAG, "run hello");
        HelloRequest.inProgress = false;
        NavigationManager.showSplash(this);

        findViewById(Id.anchor).setTag(null);
        drawerLayout.setTag(Id.drawer_layout, null);
        if (drawerList.getFooterViewsCount() > 0) {
            drawerList.removeFooterView(footerView);
            footerView = null;
        }
        // The search header is removed only when more than one header is present; a single header
        // stays.
        if (drawerList.getHeaderViewsCount() > 1) {
            drawerList.removeHeaderView(searchView);
            searchView = null;
        }

        new MenuFetchTask().execute();
        Theme.addListener(this);
        Site.addMenuListener(this);
        if (null != Site.pendingSiteUrl) {
            returnFromLogin(Site.pendingSiteUrl);
        }
        setupDrawerToggle();
        onConfigurationChanged(getResources().getConfiguration());
        drawerToggle.syncState();
    }


    /**
     * A URL that KgoUrl.create can parse goes to NavigationManager.onLoginReturn, and one for
     * which it returns null goes to the home page. Navigation is flagged around the call, and
     * afterwards the login flag is cleared and any loader on the current page hidden.
     */
    void returnFromLogin(String url) {
        Log.d(TAG, "login back: " + url);
        NavigationManager.setNavigating(true);

        KgoUrl kgoUrl = KgoUrl.create(url);
        if (null != kgoUrl) {
            NavigationManager.onLoginReturn(this, kgoUrl);
        } else {
            NavigationManager.showHomeFragment(this);
        }
        NavigationManager.setNavigating(false);
        NavigationManager.loginInProgress = false;
        refreshFragment(false);
    }


    /**
     * Works on the pending URL in the toolbar's Id.content_frame tag, as loadUrlWithOptions stores
     * it. On success a native browser context reloads through PageLoadTask and other URLs open
     * LoginActivity with request code 21; on cancel it returns to that URL.
     */
    public void finishLogin(boolean login) {
        String url = (String) mToolbar.getTag(Id.content_frame);
        Log.d(TAG, "finishLogin");

        if (login) {

            if (LoginUtils.isNativeBrowserContext(KgoUrl.create(url))) {
                // PageLoadTask captures the tag in its constructor, so it must be created before
                // the tag is cleared below.
                new PageLoadTask(this).execute();

            } else {
                NavigationManager.startIntent(this, LoginActivity.createIntent(this, url), 21);
            }
            // Cleared after either success path; the cancel path leaves the tag set.
            mToolbar.setTag(Id.content_frame, null);

        } else {
            returnFromLogin(url);
            Log.i(TAG, "cancel sign-in button");
        }
    }


    /**
     * True only when a handler is registered for this exact request code; a null or empty map
     * gives false.
     */
    boolean hasPendingRequest(int requestCode) {
        return webBridgeHandlers != null && webBridgeHandlers.size() > 0 && webBridgeHandlers.indexOfKey(requestCode) >= 0;
    }

    /**
     * Registers the handler before starting the activity so that onActivityResult can find it by
     * requestCode. A second call with the same code replaces the earlier handler.
     */
    public void startHandlerActivity(Intent intent, WebBridgeHandler webBridgeHandler, int requestCode) {
        if (null == webBridgeHandlers) {
            webBridgeHandlers = new SparseArray<>();
        }
        webBridgeHandlers.put(requestCode, webBridgeHandler);

        NavigationManager.startIntent(this, intent, requestCode);

        Log.d(TAG, "start activity for handler " + requestCode);
    }

    /**
     * Posted through runOnUiThread by menuUpdate, so the options menu is rebuilt on the main
     * thread.
     */
    public final Runnable invalidateMenuTask = new Runnable() {
        @Override
        public void run() {
            supportInvalidateOptionsMenu();
        }
    };


    public void updateMenuForCurrent() {
        updateMenuState(getCurrentFragment());
    }

    /**
     * A null or splash fragment hides the action bar and locks the drawer closed. Otherwise the
     * current theme's navbar colors are applied, and the bar is hidden for a site home page
     * without a navigation bar and shown in every other case. If navigation data has not arrived
     * yet, only menuHidePending is set and the bar is left as it is.
     */
    public void updateMenuState(BaseWebFragment fragment) {
        if (null == fragment || SplashFragment.logTag.equals(fragment.getTag())) {
            Log.d(TAG, "splash/null fragment hides menus");
            getSupportActionBar().hide();
            supportInvalidateOptionsMenu();
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        } else {
            Theme current = Theme.getCurrent();
            if (null != current) {
                mToolbar.setBackgroundColor(current.navbarBackgroundColor);
                mToolbar.setTitleTextColor(current.navbarTextColor);
            }

            if (Site.navigationData == null) {
                menuHidePending = true;
            } else if (fragment instanceof PageFragment && isSiteHomeItem(Site.navigationData) && ((PageFragment) fragment).isOnCurrentSite()) {
                // isSiteHomeItem checks the fragment returned by getCurrentFragment, not the one
                // passed to this method.
                getSupportActionBar().hide();
                getSupportActionBar().setTitle("");
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            } else {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED);
                getSupportActionBar().show();
            }
        }
    } // updateMenuState


    /*
        Full screen implementation
     */

    public FrameLayout showCustomView() {
        // Swaps the content frame for the full-screen container and returns the container, to
        // which the caller adds the custom view.
        FrameLayout fullscreenView = (FrameLayout) findViewById(Id.customViewContainer);
        fullscreenView.setVisibility(View.VISIBLE);
        findViewById(Id.content_frame).setVisibility(View.GONE);
        Log.d(TAG, "ModuleActivity, showCustomViewContainer");
        return fullscreenView;
    }

    /**
     * Undoes showCustomView: empties the container, shows the content frame again and refreshes
     * the menus. Returns false without changes when the container is missing or already gone.
     */
    public boolean hideCustomView() {
        FrameLayout fullscreenView = (FrameLayout) findViewById(Id.customViewContainer);
        if (null != fullscreenView && fullscreenView.getVisibility() != View.GONE) {
            fullscreenView.removeAllViews();
            fullscreenView.setVisibility(View.GONE);
            findViewById(Id.content_frame).setVisibility(View.VISIBLE);
            updateMenuForCurrent();
            return true;
        }
        return false;
    }

    /**
     * True only when navigation data exists, the site home is set to have no navigation bar, and
     * the current fragment is a PageFragment on the current site.
     */
    boolean isSiteHomeItem(SiteConfig navigationData) {
        BaseWebFragment fragment = getCurrentFragment();
        return null != navigationData && !navigationData.getSiteHomeHasNavigationBar() && fragment instanceof PageFragment && ((PageFragment) fragment).isOnCurrentSite();
    }

    /**
     * Ignores null navigation data; otherwise lets the base class apply it and then rebuilds the
     * options menu through invalidateMenuTask.
     */
    @Override
    public void menuUpdate(SiteConfig navigationData) {
        Log.d(TAG, "Module site nav");

        if (null != navigationData) {
            super.menuUpdate(navigationData);
            runOnUiThread(invalidateMenuTask);
        }
    }

    /**
     * Opens a drawer menu item. Offline, checkCachedMenuItem decides: an uncached item shows an
     * error toast and stops here, while a cached one goes on. Online the cache is not checked at
     * all, because || stops at the first true operand.
     */
    @Override
    public void menuClick(View v) {
        Log.d(TAG, "open menu item");

        KgoUrl url = getMenuTag(v);
        if (KurogoApplication.isNetworkConnected(this) || !checkCachedMenuItem(url.getFullUrl())) {
            getSupportActionBar().setTitle("");
            // NavigationManager handles some URLs itself. Otherwise a site home item either stays
            // put or shows home, and any other item replaces the current page, or sets a new
            // fragment when there is none.
            if (NavigationManager.dispatchUrl(this, url)) {
                Log.d(TAG, "nav manager handles menu item");
                return;

            } else {
                BaseWebFragment fragment = getCurrentFragment();
                String currentDomain = url.getFullUrl();
                boolean isCurrentSite = Site.isCurrentSite(currentDomain);
                /*
                 * Site Home item: do nothing if the web view fragment is already in the site home domain,
                 * otherwise show the site home
                 */
                if (isCurrentSite && null == url.getNativePlugin()) {
                    if (fragment instanceof PageFragment && ((PageFragment) fragment).isOnCurrentSite()) {
                        return;
                    }
                    NavigationManager.showHomeFragment(this);
                    Log.d(TAG, "menu taking user home");
                    return;
                }

                if (null != fragment) {
                    PageLoader.popBackstackAndLoad(this, url);
                } else {
                    NavigationManager.setFragment(this, url, !"external".equals(url.getType()));
                }
            }

        }
    }


    public boolean checkCachedMenuItem(String currentDomain) {

        boolean errorResult = false;
        // Returns true, after an error toast, when the URL is not in the cache. A cached URL sends
        // the local "OK_Call_No_Connection" broadcast and returns false.
        if (!CacheChecker.isCached(KgoUrl.create(currentDomain).getFullUrl())) {
            Log.w(TAG, "menu item not in cache, error toast");
            Toast.makeText(ModuleActivity.this, StringIds.error_connection_not_established_detail, Toast.LENGTH_SHORT).show();
            errorResult = true;

        } else {
            LocalBroadcastManager.getInstance(KurogoApplication.getInstance())
                    .sendBroadcast(new Intent("OK_Call_No_Connection"));
        }
        return errorResult;
    }

    @Override
    public void runSearch(KgoUrl url) {
        drawerLayout.closeDrawer(leftDrawer);
        NavigationManager.navigateToUrl(this, url);
    }


    /**
     * Calls kurogo.nativeAPICallback in the current page with the callback id, an error object and
     * the result, each written as a JSON literal or null. For example, callback 4 with no error
     * and result {"ok":true} runs kurogo.nativeAPICallback(4, null, {"ok":true}). An error with
     * code 2 and message "Denied" but no detail passes an object holding code 2 and title "Denied"
     * as the second argument.
     */
    public void sendNativeApiCallback(int callback, JSONObject result, KurogoError error) {
        String resultName = result == null ? "null" : result.toString();

        String errorName = "null";
        if (null != error) {
            JSONObject errorBlock = new JSONObject();

            try {
                errorBlock.put("code", error.getCode());

                String title = error.getMessage();
                if (null != title) {
                    errorBlock.put("title", title);
                }

                String message = error.getDetail();
                if (null != message) {
                    errorBlock.put("message", message);
                }

                // Assigned only after every put succeeds, so a JSONException leaves the error
                // argument as null.
                errorName = errorBlock.toString();

            } catch (JSONException e) {
                Log.w(TAG, "Unable to build error json object: " + e.getMessage());
            }
        }

        String script = "kurogo.nativeAPICallback(" + callback + ", " + errorName + ", " + resultName + ")";

        // The script runs in whichever web fragment is current at this moment, and the value
        // evaluateJavascript produces is discarded.
        getCurrentFragment().webView.evaluateJavascript(script, null);
        Log.v(TAG, "Executing javascript: " + script);
    }

    /**
     * Loads a URL with the login return API requested.
     */
    public void loadUrl(String url) {
        loadUrlWithOptions(url, true);
    }


    /**
     * Stores the URL in the toolbar's Id.content_frame tag, where the PageLoadTask constructor
     * reads it; the task clears the tag and loginParams when it finishes.
     */
    public void loadUrlWithOptions(String contentUrl, boolean sendLoginApi) {
        mToolbar.setTag(Id.content_frame, contentUrl);
        new PageLoadTask(sendLoginApi, this).execute();
    }

    @Override
    public void onLoginResult(final String url, boolean success) {
        Log.i(TAG, "login API return to Module");
        // The login result is applied only while the app is in the foreground; in the background
        // it is ignored here.
        if (KurogoApplication.isInForeground()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An empty or unparsable url only adds an error toast;
                    // PageLoader.loadFragmentAfterLogin is called in both cases.
                    if (TextUtils.isEmpty(url) || null == KgoUrl.create(url)) {
                        Toast.makeText(ModuleActivity.this, StringIds.generic_error_description, Toast.LENGTH_SHORT).show();
                        Log.i(TAG, "null return to Module parameter");

                    } else {
                        Log.i(TAG, "set fragment after login");
                    }
                    PageLoader.loadFragmentAfterLogin(ModuleActivity.this, url);
                }
            });

        }
    }


    /**
     * Runs on PageLoadTask's background thread and needs the loginParams that task sets first.
     * Nothing starts if the activity is finishing; otherwise LoginRequest starts with this
     * activity as its callback, followed by push registration.
     */
    public void callActivityApi() {
        Log.d(TAG, "activity api call");
        if (isFinishing()) {
            return;
        }

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        LoginRequest login = new LoginRequest(this, loginParams, preferences);
        login.startLogin();

        PushRegistration.register(KurogoApplication.getInstance());
    }


    /*
         Helper classes
    */

    public static class PageLoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * The URL to load is captured from the toolbar tag when the task is constructed, not when
         * it runs.
         */
        final ModuleActivity activity;
        final String contentUrl;
        final boolean sendLoginApi;


        /**
         * This constructor always requests the login return API.
         */
        public PageLoadTask(ModuleActivity activity) {
            this.activity = activity;
            contentUrl = (String) activity.mToolbar.getTag(Id.content_frame);
            sendLoginApi = true;
        }

        public PageLoadTask(boolean sendLoginApi, ModuleActivity activity) {
            this.activity = activity;
            contentUrl = (String) activity.mToolbar.getTag(Id.content_frame);
            this.sendLoginApi = sendLoginApi;
        }


        @Override
        protected Void doInBackground(Void... params) {
            // Builds the login bundle from the captured URL off the main thread and writes it
            // straight into the activity's loginParams.
            activity.loginParams = LoginUtils.toLoginBundle(KgoUrl.create(contentUrl));

            if (sendLoginApi) {

                // On API 23 (Android 6.0) and later the return API comes from EncryptServiceV23,
                // and on earlier versions from EncryptService; both use the bundle's
                // _kgologin_authority value.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    activity.loginParams.putString("_kgologin_return_api",
                            EncryptServiceV23.getReturnApi(activity, activity.loginParams.getString("_kgologin_authority")));
                } else {
                    activity.loginParams.putString("_kgologin_return_api",
                            EncryptService.getReturnApi(activity, activity.loginParams.getString("_kgologin_authority")));
                }
            }
            // Login starts from this background thread once the parameters are complete.
            activity.callActivityApi();

            return null;
        }

        /**
         * Runs on the main thread after doInBackground returns.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            onPageLoaded(aVoid);
        }

        protected void onPageLoaded(Void v) {
            super.onPostExecute(v);
            // Clears the pending URL tag and the login parameters, ending this load.
            activity.mToolbar.setTag(Id.content_frame, null);
            activity.loginParams = null;
        }
    }
}
