/*
 * Supports a login flow driven by query parameters whose names contain "_kgologin_": it recognizes
 * login URLs and extras, decodes their values and assembles the full login URL. buildLoginUrl
 * drives the main path. storeFromUrl records the from URL and returns an editor on the default
 * SharedPreferences. resolveRefererUrl picks a referer from the fragment stack and stores it with
 * that same editor. The referer and a native return URL are then appended as parameters, and the
 * toolbar's loginLoader tag is set or cleared along the way as a flag.
 */
package welbemex.kurogo.dialog;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import welbemex.kurogo.AppResources;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.AppPrefs;
import welbemex.kurogo.application.LoginReturnUrl;
import welbemex.kurogo.auth.LoginRequest;
import welbemex.kurogo.browser.BaseWebFragment;
import welbemex.kurogo.browser.LoginFragment;
import welbemex.kurogo.browser.OptInDialogFragment;
import welbemex.kurogo.browser.PageFragment;
import welbemex.kurogo.login.EncryptService;
import welbemex.kurogo.login.EncryptServiceV23;
import welbemex.kurogo.navigation.NavigationManager;
import welbemex.kurogo.url.KgoUrl;

public class LoginUtils
{
    public static final String logTag = LoginUtils.class.getSimpleName();

    /**
     * Removes a stored value under its server-host-qualified key, together with the companion
     * entry an encryption service keeps under its own prefix; only the prefix that matches the
     * running API level is removed.
     */
    public static void clearStoredValue(SharedPreferences prefs, String prefKeyName) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // The host is appended before either prefix is added, so both removals target the same
        // qualified name.
        prefKeyName = OptInDialogFragment.appendServerHost(prefKeyName);
        prefsEditor.remove(prefKeyName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)  //only using on 23 and above
        {
            prefsEditor.remove(EncryptServiceV23.KEY_PREFIX + prefKeyName);
        } else {
            prefsEditor.remove(EncryptService.KEY_PREFIX + prefKeyName);
        }
        // Both removals go out as one batch, written asynchronously by apply.
        prefsEditor.apply();
    }

    /**
     * True only when "_kgologin_native_browser_context" equals "internal" in any letter case; a
     * null URL or a missing parameter gives false.
     */
    public static boolean isNativeBrowserContext(KgoUrl url) {
        if (url != null) {
            if (url.params.containsKey("_kgologin_native_browser_context")) {
                String contextValue = url.params.get("_kgologin_native_browser_context");
                if (contextValue.equalsIgnoreCase("internal")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Any value of "_kgologin_action" counts here, while isLoginRequest also requires the value
     * "login".
     */
    public static boolean hasLoginAction(KgoUrl url) {
        if (url != null) {
            if (url.params.containsKey("_kgologin_action")) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null result from KgoUrl.create is passed on and yields false.
     */
    public static boolean isLoginUrl(String url) {
        return LoginUtils.hasLoginAction(KgoUrl.create(url));
    }

    public static boolean isLoginRequest(KgoUrl url) {
        if (url != null) {
            if (url.params.containsKey("_kgologin_action")
                    && "login".equals(url.params.get("_kgologin_action"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bundle counterpart of isLoginRequest: "_kgologin_action" must hold exactly "login", and null
     * extras give false.
     */
    public static boolean isLoginBundle(Bundle extras) {
        if (extras != null && extras.containsKey("_kgologin_action")) {
            return "login".equals(extras.getString("_kgologin_action"));
        }
        return false;
    }

    /**
     * Success means "_kgologin_status" parses to the integer 1, so "1" gives true and "0" or a
     * missing key gives false; the extras must not be null.
     */
    public static boolean isLoginSuccess(Bundle extras) {
        boolean success = false;
        if (extras.containsKey("_kgologin_status")) {
            int status = Integer.valueOf(extras.getString("_kgologin_status"));
            success = (status == 1);
        } else {
            success = false;
        }
        return success;
    }

    /**
     * Returns the UTF-8 URL-decoded extra, so "a+b%2Bc" becomes "a b+c"; null when the key is
     * absent or decoding fails.
     */
    public static String getDecodedExtra(Bundle extras, String key) {
        String result = null;
        if (extras.containsKey(key)) {
            try {
                result = URLDecoder.decode(extras.getString(key), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Log.e(logTag, "error decoding " + extras.getString(key));
            }
        }
        return result;
    }

    /**
     * Same as getDecodedExtra but reads the URL's parsed parameters; url must not be null.
     */
    public static String getDecodedParam(KgoUrl url,
                                          String key)
    {
        String result = null;
        if (url.params.containsKey(key)) {
            try {
                result = URLDecoder.decode(url.params.get(key), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Log.e(logTag, "error decoding " + url.params.get(key));
            }
        }
        return result;
    }

    /**
     * Copies each parameter whose name contains "_kgologin_" anywhere, keeping the raw,
     * still-encoded values and dropping all others.
     */
    public static Bundle toLoginBundle(KgoUrl loginUrl) {
        Bundle loginExtras = new Bundle();
        for (String key : loginUrl.params.keySet()) {
            if (key.contains("_kgologin_")) {
                loginExtras.putString(key, loginUrl.params.get(key));
            }
        }
        return loginExtras;
    }

    // Parses the query parameters of a URL into a Bundle
    public static Bundle parseUrlExtras(String url) {
        Bundle extras = new Bundle();
        try {
            // With no '?', indexOf gives -1, so the whole string is parsed as the query. A later
            // pair with the same key replaces an earlier one.
            String queryEncoded = url.substring(url.indexOf("?") + 1);
            String[] params = queryEncoded.split("&");
            for (String param : params) {
                // Pairs with an empty key ("=x") or no '=' are skipped. For "a=b=c" only "b" is
                // kept, because parts[1] is taken after splitting on '='. Key and value are
                // decoded after the split, so encoded '&' and '=' stay in the value.
                if (param.indexOf("=") > 0) {
                    String[] parts = param.split("=");
                    if (parts.length > 1) {
                        extras.putString(URLDecoder.decode(parts[0], "utf-8"), URLDecoder.decode(parts[1], "utf-8"));
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.e(logTag, "error parsing extras");
        }
        return extras;
    }

    /**
     * Builds the "&_kgologin_referer_url=<encoded>" suffix, or "" when url already carries that
     * parameter after an '&' or no referer resolves. Resolving also stores the referer in the
     * default preferences.
     */
    public static String getRefererParam(ModuleActivity activity, String url) {
        String result = "";
        if (url.contains("&_kgologin_referer_url")) {
            return result;
        }
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // The resolved referer comes back decoded, so it is encoded exactly once below before
        // going into the query.
        String refer = resolveRefererUrl(activity, url, editor);
        if (!TextUtils.isEmpty(refer)) {
            try {
                result = "&_kgologin_referer_url=" + URLEncoder.encode(refer, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Log.e(logTag, "error reading refer parameter " + e.getMessage());
            }
        }
        return result;
    }

    /*
     * Return the decoded refer URL, with parameters, and store it
     * in the given preferences editor.
     */
    public static String resolveRefererUrl(ModuleActivity activity,
                                           String url,
                                           SharedPreferences.Editor editor) {
        // Stays "" on every path except where a navigation parent is found, which lets callers
        // test for emptiness.
        String refer_param = "";
        KgoUrl referUrl = KgoUrl.create(url);
        // An unparseable URL or one that already names a referer is left alone and yields "".
        if (referUrl != null && !referUrl.params.containsKey("_kgologin_referer_url")) {
            BaseWebFragment currentFragment = activity.getCurrentFragment();
            // An empty back stack with a non-login fragment means login is needed at app start:
            // any stored referer is dropped, the loginLoader tag is set and no referer is
            // returned.
            if (activity.getSupportFragmentManager().getBackStackEntryCount() == 0
                    && !(currentFragment instanceof LoginFragment)) {
                editor.remove("_kgologin_referer_url").apply();
                activity.mToolbar.setTag(AppResources.Id.loginLoader, true);
                Log.d(logTag, "login required to start app");
            } else {
                // A redirect during an ongoing login drops the previously stored referer before a
                // new one is looked for.
                if (NavigationManager.loginInProgress) {
                    Log.d(logTag, "login redirect");
                    editor.remove("_kgologin_referer_url").apply();
                }
                if (currentFragment != null) {
                    // First choice is the navigation parent named by the login URL's own
                    // "_kgourl_navigationparent" parameter.
                    if (referUrl.params.containsKey("_kgourl_navigationparent")) {
                        KgoUrl refer = NavigationManager.findNavigationParent(referUrl);
                        if (refer != null)
                            refer_param = refer.getUrlWithParams();
                    }
                    // Fallback is the navigation parent of the URL the current fragment was opened
                    // with, and for a PageFragment its navigation group parent.
                    if (TextUtils.isEmpty(refer_param)) {
                        Bundle arguments = currentFragment.getArguments();
                        if (arguments != null && arguments.containsKey("url")) {
                            String currentUrl = arguments.getString("url");
                            referUrl = KgoUrl.create(currentUrl);
                            KgoUrl refer = NavigationManager.findNavigationParent(referUrl);
                            if (refer == null && currentFragment instanceof PageFragment) {
                                refer = NavigationManager.getNavGroupParent((PageFragment) currentFragment);
                            }
                            if (refer != null) {
                                refer_param = refer.getUrlWithParams();
                            } else {
                                refer_param = "";
                                Log.w(logTag, "login refer param null");
                            }
                        }
                    }
                }
                // The referer is decoded before being stored and returned; when decoding fails,
                // the stored key is removed.
                if (!TextUtils.isEmpty(refer_param)) {
                    try {
                        refer_param = URLDecoder.decode(refer_param, "utf-8");
                        editor.putString("_kgologin_referer_url", refer_param).apply();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        Log.e(LoginRequest.TAG, "error reading refer parameter " + e.getMessage());
                        editor.remove("_kgologin_referer_url").apply();
                    }
                }
                Log.d(logTag, "refer is: " + refer_param);
            }
        } else {
            Log.w(logTag, "get refer has key already");
        }
        return refer_param;
    }

    /**
     * Stores fromUrl under "_kgologin_from_url" and sets the loginLoader tag, or for a null or
     * empty fromUrl removes the key and clears the tag. The editor is returned so the caller keeps
     * writing to the same preferences.
     */
    public static SharedPreferences.Editor storeFromUrl(ModuleActivity activity,String fromUrl) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        SharedPreferences.Editor editor = sharedPrefs.edit();
        if (!TextUtils.isEmpty(fromUrl)) {
            editor.putString("_kgologin_from_url", fromUrl).apply();
            activity.mToolbar.setTag(AppResources.Id.loginLoader, true);
        } else {
            editor.remove("_kgologin_from_url").apply();
            activity.mToolbar.setTag(AppResources.Id.loginLoader, null);
        }
        return editor;
    }

    /**
     * Returns the full login URL with referer and native return URL appended, or null on an
     * encoding error. Example: a dialog URL with no return URL and no internal context gets
     * "&_kgologin_native_return_url=" plus the encoded intent URI for this package.
     */
    public static String buildLoginUrl(ModuleActivity activity,
                                        KgoUrl dialogUrl) {
        String loginUrl = dialogUrl.getUrlWithParams();
        String fullUrl = null;
        try {
            String fromUrl = dialogUrl.params.get("_kgologin_from_url");
            SharedPreferences.Editor editor = storeFromUrl(activity,fromUrl);

            // The referer is resolved from the login URL before any parameter is appended to it.
            String refer = resolveRefererUrl(activity, loginUrl, editor);
            if (!TextUtils.isEmpty(refer)) {
                loginUrl += "&_kgologin_referer_url=" + URLEncoder.encode(refer, "utf-8");
                Log.d(logTag, "refer url encoded " + refer);
            } else {
                // With no referer, a value stored by an earlier login is cleared so it is not
                // carried into this one.
                editor.remove("_kgologin_referer_url").apply();
                Log.w(logTag, "refer url empty");
            }

            // An existing return URL parameter is kept; otherwise an internal browser context
            // returns to LoginReturnUrl.loginReturnUrl and any other context returns through an
            // intent URI with scheme "kurogo" and this app's package.
            if (!loginUrl.contains("_kgologin_native_return_url")) {
                if (LoginUtils.isNativeBrowserContext(dialogUrl)) {
                    if (KgoUrl.internalReturnUrlParam == null) {
                        // Built on first use and cached in a static field, so later calls append
                        // the same string.
                        KgoUrl.internalReturnUrlParam = "&_kgologin_native_return_url=" + URLEncoder.encode(LoginReturnUrl.loginReturnUrl, "utf-8");
                    }
                    loginUrl += KgoUrl.internalReturnUrlParam;
                } else {
                    if (KgoUrl.intentReturnUrlParam == null) {
                        KgoUrl.intentReturnUrlParam = "&_kgologin_native_return_url=" + URLEncoder.encode("intent://auth/#Intent;scheme=kurogo;package=" + AppPrefs.getPackageName() + ";", "utf-8");
                    }
                    loginUrl += KgoUrl.intentReturnUrlParam;
                }
            }

            // The assembled string is parsed again so KgoUrl can produce its full form.
            fullUrl = KgoUrl.create(loginUrl).getFullUrl();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.w(UrlUtils.logTag, "login encoding error: " + loginUrl);
        }
        return fullUrl;
    }
}
