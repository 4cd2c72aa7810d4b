package welbemex.kurogo.navigation;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import welbemex.kurogo.AppResources;
import welbemex.kurogo.activity.ConnectivityActivity;
import welbemex.kurogo.activity.ErrorActivity;
import welbemex.kurogo.activity.LoginActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.activity.NotificationActivity;
import welbemex.kurogo.activity.TabLoginActivity;
import welbemex.kurogo.application.LoginReturnUrl;
import welbemex.kurogo.auth.HelloRequest;
import welbemex.kurogo.browser.BaseWebFragment;
import welbemex.kurogo.browser.FingerprintDialogFragment;
import welbemex.kurogo.browser.LoginFragment;
import welbemex.kurogo.browser.OptInDialogFragment;
import welbemex.kurogo.browser.PageFragment;
import welbemex.kurogo.browser.SplashFragment;
import welbemex.kurogo.dialog.IntentLauncher;
import welbemex.kurogo.dialog.LoginUtils;
import welbemex.kurogo.error.KurogoError;
import welbemex.kurogo.plugin.ActivityPlugin;
import welbemex.kurogo.plugin.Plugin;
import welbemex.kurogo.theme.Site;
import welbemex.kurogo.url.KgoUrl;

/**
 * Static navigation entry points: what goes into the content frame of a ModuleActivity, which
 * login route runs, and which activity a URL or a login result is handed to.
 */
public class NavigationManager {
    public static final String logTag = NavigationManager.class.getSimpleName();

    /** True from the start of a login flow until its result or cancel clears it. */
    public static volatile boolean loginInProgress = false;
    /** Set while a page goes back to its "current" parent; a failed load then pops the back stack. */
    public static volatile boolean customParentActive = false;
    /** Set while back navigation runs, so reloads may be answered from the cache. */
    private static volatile boolean navigating = false;

    public static boolean isNavigating() {
        return navigating;
    }

    public static void setNavigating(boolean value) {
        navigating = value;
    }

    public static void showSplash(ModuleActivity activity) {
        activity.getSupportFragmentManager().beginTransaction()
                .replace(AppResources.Id.content_frame, new SplashFragment(), SplashFragment.logTag)
                .commit();
    }

    /**
     * Loads the page into the content frame. PageLoader.createFragment makes the same choice as
     * showInWebFragment from the URL's type, so external URLs end up in a browser fragment. The
     * load is posted, so a page asked for in onCreate loads once the activity has started.
     */
    public static void setFragment(final ModuleActivity activity, final KgoUrl url, boolean showInWebFragment) {
        Log.d(logTag, "set fragment " + url.getFullUrl() + " web fragment " + showInWebFragment);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PageLoader.loadPage(activity, url);
            }
        });
    }

    /**
     * Returns true when the URL was handled without loading a page: a native plug-in activity
     * (started with its URL parameters; result 111 brings back a URL to open), a phone, email or
     * sms link, or a native app link.
     */
    public static boolean dispatchUrl(ModuleActivity activity, KgoUrl url) {
        if (activity == null) {
            return false;
        }
        Plugin plugin = url.getNativePlugin();
        if (plugin instanceof ActivityPlugin) {
            Intent intent = new Intent(activity, plugin.pluginClass);
            if (((ActivityPlugin) plugin).extras != null) {
                intent.putExtras(((ActivityPlugin) plugin).extras);
            }
            Log.d(logTag, "start plugin " + plugin.pluginName);
            startIntent(activity, intent, 111);
            return true;
        } else if (url.isContact()) {
            IntentLauncher.openUrl(activity, url.getFullUrl());
            return true;
        } else if (url.isType("native_app")) {
            return IntentLauncher.launchAppOrChooser(activity, url.getFullUrl());
        }
        return false;
    }

    /**
     * Pops one back-stack entry, marks the page shown again as reached by going back and loads it
     * again. With an empty back stack the site home is shown instead.
     */
    public static void popBackStack(ModuleActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() == 0) {
            Log.d(logTag, "empty back stack, going home");
            showHomeFragment(activity);
            return;
        }
        fragmentManager.popBackStackImmediate();
        Fragment shown = fragmentManager.findFragmentById(AppResources.Id.content_frame);
        if (shown instanceof PageFragment) {
            ((PageFragment) shown).refreshPending = true;
            ((PageFragment) shown).handlePageEvent(null);
        }
        activity.updateMenuForCurrent();
    }

    /**
     * Goes back to the site home, or loads it. While a failed hello is pending the home is not
     * known yet: the splash runs hello again when the activity resumes.
     */
    public static void showHomeFragment(ModuleActivity activity) {
        KgoUrl home = KgoUrl.create(Site.homeUrl);
        if (HelloRequest.helloPending) {
            Log.d(logTag, "hello pending, no home to show");
        } else if (home == null) {
            PageLoader.loadHome(activity);
        } else {
            openUrl(activity, home);
        }
    }

    /**
     * "current" reloads the page's original URL in place (a failed load pops the back stack), unless
     * the page is that original. "site" or a navigation group goes back to that page's back-stack
     * entry, or the page makes way for it. An unknown parent pops the back stack.
     */
    public static void navigateToParent(ModuleActivity activity, String parent) {
        PageFragment page = (PageFragment) activity.getCurrentFragment();
        boolean current = "current".equals(parent);
        KgoUrl url = current ? KgoUrl.create(page.getOriginalUrl()) : parentUrl(parent);
        if (current && KgoUrl.sameTarget(url, KgoUrl.create(page.getTag()))) {
            url = null;
        }
        customParentActive = current && url != null;
        if (url == null) {
            popBackStack(activity);
        } else if (current) {
            url.params.put("_kgourl_navigationparent", "current");
            PageLoader.loadPage(activity, url);
        } else if (activity.getSupportFragmentManager().popBackStackImmediate(url.getFullUrl(), 0)) {
            showAgain(activity);
            activity.updateMenuForCurrent();
        } else {
            popBackStack(activity);
            openPage(activity, url);
        }
    }

    /** Loads again the page of a PageFragment that a pop brought back, whose view is new. */
    private static void showAgain(ModuleActivity activity) {
        if (activity.getCurrentFragment() instanceof PageFragment) {
            activity.getCurrentFragment().handlePageEvent(null);
        }
    }

    /** The URL's navigation parent as a URL, or null when it has none or it is unknown. */
    public static KgoUrl findNavigationParent(KgoUrl url) {
        return parentUrl(url.getNavigationParent());
    }

    public static KgoUrl getNavGroupParent(PageFragment fragment) {
        return fragment.pageOptions == null ? null : Site.findNavSite(fragment.pageOptions.navigationGroup);
    }

    private static KgoUrl parentUrl(String parent) {
        if (parent == null) {
            return null;
        }
        return "site".equals(parent) ? KgoUrl.create(Site.homeUrl) : Site.findNavSite(parent);
    }

    /** True when the page's original URL is the last back-stack entry. Runs on OkHttp threads. */
    public static boolean isOriginalMatchingLast(BaseWebFragment fragment) {
        FragmentManager fragmentManager = fragment.getFragmentManager();
        int count = fragmentManager == null ? 0 : fragmentManager.getBackStackEntryCount();
        return count > 0 && KgoUrl.sameTarget(KgoUrl.create(((PageFragment) fragment).getOriginalUrl()),
                KgoUrl.create(fragmentManager.getBackStackEntryAt(count - 1).getName()));
    }

    /**
     * The page fragment {@code back} entries below the top of the back stack, or null when there is
     * none or it is not a page. Back-stack entries are named by their fragment's tag.
     */
    public static PageFragment getFragmentAt(ModuleActivity activity, int back) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        int index = fragmentManager.getBackStackEntryCount() - 1 - back;
        Fragment fragment = index < 0 ? null
                : fragmentManager.findFragmentByTag(fragmentManager.getBackStackEntryAt(index).getName());
        return fragment instanceof PageFragment ? (PageFragment) fragment : null;
    }

    /**
     * Called on an OkHttp thread for a redirect to a login request or to the login return URL;
     * the login runs on the UI thread of the ModuleActivity in front.
     */
    public static void redirectToLogin(final KgoUrl url) {
        if (!(ConnectivityActivity.sCurrentActivity instanceof ModuleActivity)) {
            Log.w(logTag, "no module activity for login redirect " + url.getFullUrl());
            return;
        }
        final ModuleActivity activity = (ModuleActivity) ConnectivityActivity.sCurrentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (url.getFullUrl().startsWith(LoginReturnUrl.loginReturnUrl)) {
                    LoginFragment.handleCallback(activity, url.getFullUrl());
                } else {
                    handleLogin(activity, url);
                }
            }
        });
    }

    /**
     * A login with a stored token on a secure device goes through the fingerprint dialog, or
     * straight to the token login when no fingerprint is enrolled. Otherwise the internal browser
     * context shows the login page in a LoginFragment and any other context in a Custom Tab.
     */
    public static void handleLogin(ModuleActivity activity, KgoUrl url) {
        loginInProgress = true;
        String authority = url.params.get("_kgologin_authority");
        if (LoginUtils.isLoginRequest(url) && isDeviceSecure(activity)
                && PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                        .contains(OptInDialogFragment.appendServerHost(authority))) {
            if (FingerprintDialogFragment.isFingerprintReady(activity)) {
                FingerprintDialogFragment.newInstance(url.getUrlWithParams())
                        .show(activity.getSupportFragmentManager(), FingerprintDialogFragment.TAG);
            } else {
                activity.loadUrl(url.getUrlWithParams());
            }
        } else if (LoginUtils.isNativeBrowserContext(url)) {
            showLoginFragment(activity, url);
        } else {
            startIntent(activity, TabLoginActivity.createIntent(activity, url), TabLoginActivity.loginRequestCode);
        }
    }

    public static void showLoginFragment(ModuleActivity activity, KgoUrl url) {
        String loginUrl = LoginUtils.buildLoginUrl(activity, url);
        activity.getSupportFragmentManager().beginTransaction()
                .replace(AppResources.Id.content_frame, LoginFragment.newInstance(loginUrl), url.getFullUrl())
                .addToBackStack(url.getFullUrl())
                .commit();
    }

    /** Opens the site's auth-failed URL; false when the site has none. */
    public static boolean resumePendingLogin(ModuleActivity activity) {
        KgoUrl url = KgoUrl.create(Site.authFailedUrl);
        if (url == null) {
            return false;
        }
        loginInProgress = false;
        activity.mToolbar.setTag(AppResources.Id.loginLoader, null);
        openPage(activity, url);
        return true;
    }

    /**
     * Leaves a login: a login URL backs out of the login fragment, or else goes to the auth-failed
     * URL or home; any other URL is shown.
     */
    public static void onLoginReturn(ModuleActivity activity, KgoUrl url) {
        if (!LoginUtils.hasLoginAction(url)) {
            openUrl(activity, url);
        } else if (activity.mToolbar.getTag(AppResources.Id.loginLoader) == null
                && activity.getCurrentFragment() instanceof LoginFragment) {
            popBackStack(activity);
        } else if (!resumePendingLogin(activity)) {
            showHomeFragment(activity);
        }
    }

    /** Opens the URL as a new page; other activities hand it to the ModuleActivity. */
    public static void navigateToUrl(AppCompatActivity activity, KgoUrl url) {
        if (activity instanceof ModuleActivity) {
            openPage((ModuleActivity) activity, url);
        } else {
            activity.startActivity(ModuleActivity.createIntentForUrl(activity, url.getUrlWithParams()));
        }
    }

    public static void openPage(ModuleActivity activity, KgoUrl url) {
        PageLoader.loadPage(activity, url);
    }

    /** Goes back to the URL's back-stack entry when it has one below the top, else opens it as a new page. */
    public static void openUrl(ModuleActivity activity, KgoUrl url) {
        if (activity.getSupportFragmentManager().popBackStackImmediate(url.getFullUrl(), 0)) {
            showAgain(activity);
            activity.updateMenuForCurrent();
        } else {
            openPage(activity, url);
        }
    }

    /** Switches to the URL's site and restarts the app there; on the same site nothing changes. */
    public static void switchSiteAndOpen(ModuleActivity activity, KgoUrl url) {
        String baseUrl = Site.baseUrl;
        if (!Site.switchSite(url)) {
            Toast.makeText(activity, AppResources.StringIds.error_site_switch_failed, Toast.LENGTH_SHORT).show();
        } else if (!TextUtils.equals(baseUrl, Site.baseUrl)) {
            activity.resetApp();
        } else {
            Log.d(logTag, "site switch stays on " + baseUrl);
        }
    }

    /** True when the device has a secure lock screen (PIN, pattern or password). */
    public static boolean isDeviceSecure(Context context) {
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? keyguard.isDeviceSecure() : keyguard.isKeyguardSecure();
    }

    public static void startIntent(ModuleActivity activity, Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.e(logTag, "no activity for request " + requestCode + ": " + e.getMessage());
        }
    }

    public static void showError(ModuleActivity activity, KurogoError error) {
        activity.startActivity(ErrorActivity.createIntent(activity, error));
    }

    /**
     * Hands the URL a login ended on to a new ModuleActivity task, marked with the LoginActivity
     * extra as a return from login, and closes the caller.
     */
    public static void showCredentialPrompt(Activity activity, String url) {
        Intent intent = ModuleActivity.createIntentForPage(activity, KgoUrl.create(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(LoginActivity.TAG, url);
        activity.startActivity(intent);
        activity.finish();
    }

    /** Hands the URL after a successful login to the ModuleActivity, as showCredentialPrompt does. */
    public static void showPrintAuth(Activity activity, String url) {
        showCredentialPrompt(activity, url);
    }

    /** Opens the URL in the ModuleActivity, under the NotificationActivity extra, and closes the caller. */
    public static void startModuleAndFinish(Activity activity, String url) {
        activity.startActivity(ModuleActivity.createIntentForUrl(activity, url)
                .putExtra(NotificationActivity.TAG, url));
        activity.finish();
    }
}
