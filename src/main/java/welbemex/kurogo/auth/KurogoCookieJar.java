/*
 * A process-wide OkHttp cookie jar that keeps the persistent jar and the WebView CookieManager in
 * step. Saving writes each cookie to both, clearing clears both, and loading merges the jar's
 * valid cookies with the name-value pairs the WebView holds for the URL. On Lollipop and later,
 * the CookieManager calls are posted to a Handler on the thread that built the jar and the changes
 * are flushed; on older versions the calls are made directly and synced through CookieSyncManager.
 */
package welbemex.kurogo.auth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.CookieCache;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import welbemex.kurogo.application.KurogoApplication;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * see PersistentCookieJar
 */
public final class KurogoCookieJar extends PersistentCookieJar {

	public static final String tag = KurogoCookieJar.class.getSimpleName();
	/**
	 * Static so that the helpers called in the super constructor arguments can set them; each
	 * construction replaces them, and loadForRequest reads whichever were set last.
	 */
	private static CookieCache sessionCache;
	private static SharedPrefsCookiePersistor persistor;
	private final Handler handler;
	private static KurogoCookieJar instance;
	public final CookieManager cookieManager = CookieManager.getInstance();

	private static SharedPrefsCookiePersistor setPersistor(
			SharedPrefsCookiePersistor persistor) {
		KurogoCookieJar.persistor = persistor;
		return KurogoCookieJar.persistor;
	}

	private static CookieCache createSessionCache() {
		sessionCache = new SetCookieCache();
		return sessionCache;
	}

	/**
	 * Builds the single instance on the first call, with a SharedPreferences persistor for the
	 * given context; later calls ignore the context.
	 */
	public static final KurogoCookieJar getInstance(Context context) {
		if (instance == null) {
			instance = new KurogoCookieJar(
					new SharedPrefsCookiePersistor(context));
		}
		return instance;
	}

	// clears the session cookies here and in the web view cookie manager
	@Override
	public synchronized void clearSession() {
		super.clearSession();
		Log.i(tag, "clear session");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Posted at the front of the queue so that the WebView's session cookies are removed
			// before any other pending cookie work on that thread.
			handler.postAtFrontOfQueue(new Runnable() {
				@SuppressLint("NewApi")
				@Override
				public void run() {
					cookieManager
							.removeSessionCookies(new ValueCallback<Boolean>() {
								@Override
								public void onReceiveValue(Boolean o) {
									handleResult(o);
								}

								public void handleResult(Boolean removed) {
									if (!removed) {
										Log.w(tag, "no session cookies cleared");
									}
								}
							});
				}
			});
		} else {
			cookieManager.removeSessionCookie();
			Log.d(tag, "remove session");
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			cookieManager.flush();
		}

		// CookieSyncManager is created and synced on every version, after the flush.
		CookieSyncManager.createInstance(KurogoApplication.getInstance());
		CookieSyncManager.getInstance().sync();
	}

	/**
	 * Checks whether a cookie is expired.
	 * 
	 * @param cookie
	 *            the cookie to check.
	 * @return true if the cookie is expired.
	 */
	private static boolean isExpired(Cookie cookie) {
		// Compares the expiry time in epoch milliseconds with the current time; a cookie that
		// expires exactly now still counts as valid.
		return cookie.expiresAt() < System.currentTimeMillis();
	}

	/**
	 * @param url
	 *            the URL the cookies were received from
	 * @param cookies
	 *            the cookies from the response
	 */
	@Override
	public synchronized void saveFromResponse(final HttpUrl url,
			List<Cookie> cookies) {
		Log.d(tag, "saveFromResponse | URL: " + url.toString()
				+ " | Cookies to save: " + cookies.toString());
		// The persistent jar stores the cookies first; each cookie is then copied to the WebView
		// using the full request URL and the cookie's header form.
		super.saveFromResponse(url, cookies);

		// android cookie manager
		final String url_str = url.toString();
		for (final Cookie cookie : cookies) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				handler.post(new Runnable() {
					@SuppressLint("NewApi")
					@Override
					public void run() {
						cookieManager.setCookie(url_str, cookie.toString(),
								new ValueCallback<Boolean>() {
									@Override
									public void onReceiveValue(Boolean o) {
										handleResult(o);
									}

									public void handleResult(Boolean result) {
									}
								});
					}
				});
			} else {
				cookieManager.setCookie(url_str, cookie.toString());
			}
		}
		// On older APIs this sync assumes CookieSyncManager.createInstance already ran, as it does
		// in clearSession() and in the application.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			cookieManager.flush();
		} else {
			CookieSyncManager.getInstance().sync();
		}
	}

	/**
	 * Builds the list in two parts. First come the persistent, unexpired cookies from the session
	 * cache that match the URL. Then comes a map keyed by lowercase cookie name, holding the jar's
	 * own cookies, which are overwritten by WebView pairs of the same name. Example: if the jar
	 * has SID=a and the WebView returns "SID=b; lang=en", the map ends with SID=b and lang=en. The
	 * LinkedHashSet puts the cache cookies first and drops any entry equal to one already added.
	 */
	@Override
	public synchronized List<Cookie> loadForRequest(HttpUrl url) {
		List<Cookie> invalidCookies = new ArrayList<Cookie>();
		List<Cookie> validSessionCookies = new ArrayList<Cookie>();
		Iterator<Cookie> itr = sessionCache.iterator();
		while (itr.hasNext()) {
			Cookie cookie = itr.next();
			// Cookies that are not persistent or have expired are pruned from the cache as a side effect of
			// loading, then removed from persisted storage below.
			if (!cookie.persistent() || isExpired(cookie)) {
				invalidCookies.add(cookie);
				itr.remove();
			} else if (cookie.matches(url)) {
				validSessionCookies.add(cookie);
			}
		}
		// The pruned cookies are also removed from persisted storage, so that storage matches the
		// cache.
		persistor.removeAll(invalidCookies);

		// cookie from android cookie manager
		HashMap<String, Cookie> cookiesFromWebView = new HashMap<String, Cookie>();
		String value = cookieManager.getCookie(url.toString());
		if (!TextUtils.isEmpty(value)) {
			StringTokenizer t = new StringTokenizer(value, ";");
			// cookies already known to the persistent jar
			List<Cookie> session_cookies = super.loadForRequest(url);
			for (Cookie cookie : session_cookies) {
				cookiesFromWebView.put(cookie.name().toLowerCase(), cookie);
			}
			// append domain to cookie okhttp3
			String domain = url.host();
			if (domain.matches(".*[a-z].*") && url.topPrivateDomain() != null) { // not IP address or single-label host
				domain = url.topPrivateDomain();
			}
			Cookie.Builder buider = new Cookie.Builder();
			// Pairs without "=" are skipped, names and values are trimmed, and one builder is
			// reused, with each build taking the latest name and value.
			while (t.hasMoreTokens()) {
				String nameValue = t.nextToken();
				int idx = nameValue.indexOf('=');
				if (idx != -1) {
					String name = nameValue.substring(0, idx).trim();
					String val = nameValue.substring(idx + 1).trim();
					Cookie token_cookie = buider.domain(domain)
							.name(name).value(val).build();
					cookiesFromWebView.put(name.toLowerCase(), token_cookie);
				}
			}
		}

		Set<Cookie> cookies = new LinkedHashSet<Cookie>(validSessionCookies);
		cookies.addAll(new ArrayList<Cookie>(cookiesFromWebView
				.values()));

		Log.d(tag, "loadForRequest | URL: " + url.toString()
				+ " | Cookies to load: "
				+ new ArrayList<Cookie>(cookies).toString());
		return new ArrayList<Cookie>(cookies);
	}

	// clears all cookies here and in the web view cookie manager
	@Override
	public synchronized void clear() {
		// The persistent jar is cleared first, then every WebView cookie, using the same thread
		// and version split as saving.
		super.clear();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			handler.post(new Runnable() {
				@SuppressLint("NewApi")
				@Override
				public void run() {
					cookieManager
							.removeAllCookies(new ValueCallback<Boolean>() {
								@Override
								public void onReceiveValue(Boolean o) {
									handleResult(o);
								}

								public void handleResult(Boolean result) {
								}
							});
				}
			});
		} else {
			cookieManager.removeAllCookie();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			cookieManager.flush();
		} else {
			CookieSyncManager.getInstance().sync();
		}
	}

	public KurogoCookieJar(SharedPrefsCookiePersistor persistor) {
		super(createSessionCache(), setPersistor(persistor));
		// WebView cookie work is posted to the looper of the constructing thread, so that thread
		// must have one, or constructing the Handler fails.
		this.handler = new Handler(Looper.myLooper()); 
	}

}
