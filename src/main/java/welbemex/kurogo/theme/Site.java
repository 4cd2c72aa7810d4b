package welbemex.kurogo.theme;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import welbemex.kurogo.activity.ConnectivityActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.AppPrefs;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.auth.HelloRequest;
import welbemex.kurogo.auth.HelloTask;
import welbemex.kurogo.auth.LocateSiteRequest;
import welbemex.kurogo.auth.LoginRequest;
import welbemex.kurogo.auth.NavigationRequest;
import welbemex.kurogo.auth.PushRegistration;
import welbemex.kurogo.dialog.TextStreamUtils;
import welbemex.kurogo.dialog.UrlUtils;
import welbemex.kurogo.error.KurogoError;
import welbemex.kurogo.login.LoginState;
import welbemex.kurogo.sitemodel.NavLink;
import welbemex.kurogo.sitemodel.SiteConfig;
import welbemex.kurogo.url.KgoUrl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state of the current Kurogo site.
 */
public final class Site {

	public static final String TAG = Site.class.getSimpleName();

    /**
     * Created on class load, so it binds to the looper of the first thread to touch Site, which is
     * expected to be the main thread.
     */
    static final Handler mainHandler = new Handler();

	//Interface to get notified of site errors
	public static interface SiteListener {
		void onSiteChanged(KurogoError error);
	}

	/** The base URL string */
	public static String baseUrl;
	
	public static String appUrl;
	
	/** Server-side state token **/
	public static volatile String stateHash;
	
	/** Deployment ID hash **/
	public static String deployHash;
	
	public static String authFailedUrl = "";

	public static String authority;

	/** Home URL of the site */
	public static String homeUrl;
	
	/** The host and port part of baseURL */
	public static String host;
	
	/** The path part of baseURL */
	public static String path = "";
	
	/** The scheme part of baseURL */
	public static String scheme;
	
	/** Site ID created from the host and path of baseUrl */
	public static String siteId;
	
	/**
	 * Falls back to "2.10.17" when saved site JSON carries no version.
	 */
	public static String version; 
	
	/**Title of the site*/
	public static String title = "";
	
	public static String pendingSiteUrl;
	
	private static final ArrayList<SiteListener> siteListeners = new ArrayList<SiteListener>();
	private static final ArrayList<MenuListener> menuListeners = new ArrayList<MenuListener>();
	
	/** Kurogo type configuration data */
	public static SiteConfig navigationData = null;
	public static Theme activeTheme = null;
	public interface MenuListener {
		public void menuUpdate(SiteConfig navConfig);
	}
	
	/**
	 * The instance holds no state; constructing it reconfigures the static site fields and loads
	 * any saved data for the new siteId.
	 */
	public Site(String url) throws MalformedURLException{

		if (url == null) {
			return;
		}
		//Create and set helper variables
		setBaseUrl(url);
		Log.d(TAG, "site constructor running " + url);
		// Scheme plus host only; replaced by the saved appURL when saved data exists.
		appUrl = buildBaseUrl();
		
		// check for saved site data
		SharedPreferences prefs = AppPrefs.getSitePrefs(siteId);
		String siteJsonData = prefs.getString("SiteInfo", null);
		if ( siteJsonData != null ) {
			try {
				JSONObject siteJson = new JSONObject(siteJsonData);

				// A missing appURL or title throws and skips the rest, leaving homeUrl and version
				// as they were.
				appUrl = siteJson.getString("appURL");
				title = siteJson.getString("title");
				setDeployHash(siteJson.optString("deployHash"));
				
				// just in case the old site JSON does not have a home URL
				if ( siteJson.has("homeURL") ) {
					homeUrl = siteJson.getString("homeURL");
				} else {
					Log.w(TAG, "no home url in saved JSON");
					homeUrl = KurogoApplication.getKurogoUrl();
				}
				if ( siteJson.has("version") ) {
					version = siteJson.getString("version");
				} else {
					version = "2.10.17";
				}
			} catch (JSONException e) {
				Log.w(TAG, "error parsing saved site: " + e.getMessage());
			}
		}
	}
	
	public static boolean isCurrentSite(String url) {
		boolean returnVal = false;
		if (TextUtils.isEmpty(homeUrl) || TextUtils.isEmpty(url)) {
			Log.w(TAG, "false response for null");
			return returnVal;
		}
		// An exact match with the full home URL counts as the same site before any path
		// comparison.
		if (url.equals(KgoUrl.create(homeUrl).getFullUrl())) {						
			returnVal = true;
		} else {
			
			List<String> siteSegments = Uri.parse(homeUrl).getPathSegments();
			List<String> urlSegments = Uri.parse(url).getPathSegments();
			
			// the url points at the root of the site
			if (urlSegments.size() == 1 && !siteSegments.isEmpty() && urlSegments.get(0).equals(siteSegments.get(0))) {
				return true;
			}
			
			// every path segment of the site must also appear in the url
			for (String key:siteSegments) {
				if (!urlSegments.contains(key)) {
					return returnVal;
				}
			}
			
			// compare the last two path segments of the site and the url
			if (!siteSegments.isEmpty() && !urlSegments.isEmpty()
					&& siteSegments.size() >= 2 && urlSegments.size() >= 2) {
				// Example: site /a/b and url /x/a/b match on the last two segments "a","b".
				if (urlSegments.size() >= siteSegments.size()) {
					String siteId1 = siteSegments.get(siteSegments.size() - 1);
					String siteId2 = siteSegments.get(siteSegments.size() - 2);
					String urlId1 = urlSegments.get(urlSegments.size() - 1);
					String urlId2 = urlSegments.get(urlSegments.size() - 2);
					return siteId1.equals(urlId1) && siteId2.equals(urlId2);
				}
				return false;
			}
			Log.w(TAG, "false response for empty path");
		}
		return returnVal;
	}
	
	public static void addSiteListener(SiteListener listener) {
		// Duplicates are allowed, so a listener added twice is notified twice.
		siteListeners.add(listener);
	}
	
	public static void notifyListenersOfError(KurogoError error){
		if (!siteListeners.isEmpty()) {
			for (SiteListener sl : siteListeners) {
				sl.onSiteChanged(error);
			}
		}
	}
	
	public static void removeSiteListener(SiteListener listener) {
		if (siteListeners.contains(listener)) {
			siteListeners.remove(listener);
		}
	}
	
	/**
	 * Saves the URL of the last server the user has viewed
	 */
	private static void saveLastRootServer(String urlRootServer) {
		if (!TextUtils.isEmpty(urlRootServer)) {
			SharedPreferences.Editor editor = AppPrefs.getPrefs().edit();
			editor.putString("LastRootServer", urlRootServer);
			editor.apply();
		}
	}
	
	private static void clearLastRootServer() {
		SharedPreferences.Editor editor = AppPrefs.getPrefs().edit();
		editor.remove("LastRootServer");
		editor.apply();
	}
	
	public static String getSiteId() {
		return siteId;
	}
	
	public static String siteIdFor(String baseUrl) {
		String authority;
		String path;
		
		Uri uri = Uri.parse(baseUrl);
		authority = UrlUtils.getHostWithPort(uri);
		path = uri.getPath();
		StringBuilder sb = new StringBuilder();
		sb.append(authority.replace(':', '-'));

		if (!TextUtils.isEmpty(path)) {
			sb.append("_");
			sb.append(TextStreamUtils.trimTrailingCharacters(path, "/").replace("/", "-"));
		}
		return sb.toString();
	}

	public static boolean switchSite(KgoUrl url) {
		boolean bSwitched = false;
		
		// Query and trailing slashes are dropped so the comparison is done on base URLs.
		String newBaseUrl = TextStreamUtils.trimTrailingCharacters(UrlUtils.stripQuery(url.getFullUrl()), "/");
		
		// baseUrl must be set; a null baseUrl throws here. Without a site id, a URL under the
		// current base counts as the current site.
		if ( !url.params.containsKey("_kgourl_siteswitch") && (baseUrl.equals(newBaseUrl)
				|| newBaseUrl.startsWith(baseUrl + "/")) ) {
			Log.w(TAG, "Root server URL matches current site. Skipping update");
			bSwitched = true;
		} else {
			try {
				// A URL without a site id is the root of the new site
				if (!url.params.containsKey("_kgourl_siteswitch")) {
					new Site(newBaseUrl);
				}
				// Call Hello if our site list is empty
				if(AppPrefs.getSiteIdsJson().length() < 1) {
					Log.d(TAG, "Site list is empty, running hello request");
					new HelloTask(ModuleActivity.sCurrentActivity).execute();
				}
				// Lookup site in json data
				JSONObject siteIds = AppPrefs.getSiteIdsJson();
				String lastDomain = url.params.get("_kgourl_siteswitch");
				if (lastDomain != null && siteIds.has(lastDomain)) {
					JSONObject site = siteIds.getJSONObject(lastDomain);
					if (site != null) {
						String rootUrl = site.getString("rootURL");
						
						if (rootUrl != null) {
							String newRootUrl = TextStreamUtils.trimTrailingCharacters(
									UrlUtils.stripQuery(rootUrl), "/");
							Log.d(TAG, "New root URL: " + newRootUrl);
							
							// Built only for its side effect of switching the static site state.
							new Site(newRootUrl); 
						}
					}
				}
				LocateSiteRequest.dialogShowing = url.isType("site");
				// Any failure in the lookup or switch is caught and reported as not switched.
				bSwitched = true;
			} catch (Exception e) {
				Log.e(TAG, "Cannot not update root server. Failed with error: " + e.toString());
			}
		}
		
		return bSwitched;
	}

	public static void resetToDefault() {
		clearLastRootServer();
		switchSite(KgoUrl.create((KurogoApplication.getKurogoUrl())));
	}

	/**
	 * Clears menu listeners too; site listeners are kept.
	 */
	private static void clearState() {
		siteId = null;
		baseUrl = null;
		appUrl = null;
		homeUrl = null;
		stateHash = null;
		deployHash = null;
		host = null;
		version = null;
		path = null;
		scheme = null;
		title = null;
		navigationData = null;
		menuListeners.clear();
		authority = null;
		authFailedUrl = "";
	}
	
	/**
	 * A null siteId still selects a prefs file; a null deployHash is left out of the JSON.
	 */
	public static void saveSiteInfo() {
		try {
			JSONObject siteJson = new JSONObject();
			siteJson.put("baseURL", baseUrl);
			siteJson.put("appURL", appUrl);
			siteJson.put("title", title);
			siteJson.put("homeURL", homeUrl);
			siteJson.put("authority", authority);
			siteJson.put("authfailedURL", authFailedUrl);
			if ( deployHash != null ) {
				siteJson.put("deployHash", deployHash);
			}
			siteJson.put("version", version);
			
			SharedPreferences sitePrefs = AppPrefs.getSitePrefs(siteId);
			SharedPreferences.Editor editor = sitePrefs.edit();
			editor.putString("SiteInfo", siteJson.toString());
			editor.apply();
		} catch (JSONException e) {
			Log.w(TAG, "error saving site json: " + e.getMessage());
		}
	}
	
	
	/**
	 * Sets this site to a new base URL. If this is the same URL as the current one nothing will
	 * be done and it will return false. Otherwise it will remember the new URL and its parts
	 * and return true. An empty URL clears the site state.
	 * 
	 * @param url
	 * @return true if this set a new url
	 * @throws MalformedURLException
	 */
	public static boolean setBaseUrl(String url) throws MalformedURLException{
		boolean value = false;
		Log.d(TAG,"setting base URL to " + (url == null ? "" : url));
		if (TextUtils.isEmpty(url)) {
			clearState();
			Log.e(TAG, "empty base URL cleared site state");
		} else {
			//Throws exception if this is not a properly formatted URL
			new URL(url);
			url = TextStreamUtils.trimTrailingCharacters(url, "/");
			
			if (baseUrl == null || !url.equals(baseUrl)) {
				value = true;
				//This is a different site, so remember it as the last root server
				saveLastRootServer(url);
				baseUrl = url;
				KgoUrl.setUrlBase(baseUrl);
				Uri urib = Uri.parse(baseUrl);
				scheme = urib.getScheme();
				host = UrlUtils.getHostWithPort(urib);
				path = urib.getPath();
				if ( path == null ) {
					path = "";
				}
				// siteId is derived from the trimmed url, which is now also baseUrl.
				siteId = siteIdFor(url);
			} 
		}
		return value;
	}

	/**
	 * Sets the home URL of the site in its full form.
	 * @param url
	 */
	public static void setHomeUrl(String url) {
		if (!TextUtils.isEmpty(url)) {
			KgoUrl kgoUrl = KgoUrl.create(url);
			homeUrl = kgoUrl.getFullUrl();
		} else {
			homeUrl = null;
		}
	}
	
	public static void addMenuListener(MenuListener listener) {
		if (listener != null && !menuListeners.contains(listener)) {
			
			menuListeners.add(listener);
			// A new listener gets the current data at once, which may be null.
			listener.menuUpdate(navigationData);
		}
	}
	
	public static void removeMenuListener(MenuListener listener) {
		if (menuListeners.contains(listener)) {
			menuListeners.remove(listener);
		}
	}
	
	public static void setNavigationData(SiteConfig navData) {
		if (navData != null) {
			navigationData = navData;
			Log.d(TAG, "Navigation data updated.");
			if (!menuListeners.isEmpty()) {
				for (MenuListener menuListener : menuListeners) {
					if (menuListener != null) {
						menuListener.menuUpdate(Site.navigationData);
					}
				}
			} else {
				Log.w(TAG, "Navigation data updated - no listeners");
			}
		} else {
			Log.w(TAG, "null navigation data passed to site");
		}
	}
	
	public static void setDeployHash(String newDeployHash) {
		if ( ! TextUtils.isEmpty(newDeployHash) ) {
			deployHash = newDeployHash;
		}
	}
	
	public static void updateDeployHash(String newDeployHash, Object source) {
		if (!TextUtils.isEmpty(newDeployHash)) {
			// Login responses, and any response while no hash is known, set and save the hash
			// without a reload; other sources reload only when a known hash changes.
			if (source instanceof LoginRequest || source instanceof LoginState || TextUtils.isEmpty(deployHash)) {
				Site.setDeployHash(newDeployHash);
				Site.saveSiteInfo();
			} else if (!TextUtils.isEmpty(deployHash)){
				if (!deployHash.equals(newDeployHash)) {
					Log.d(TAG, "Deploy hash changed! " + deployHash + " -> " + newDeployHash);
					deployHash = newDeployHash;
										
					// Posted to mainHandler so the cache clear and hello request run on its
					// looper.
					mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            KurogoApplication.clearWebViewCache(KurogoApplication.getInstance());
                            if (!HelloRequest.inProgress) {
                                new HelloTask(ConnectivityActivity.sCurrentActivity, LocationProvider.getInstance().getLocationParams()).execute();
                            }
                        }
                    });
				}
			}
		}
	}
	
	public static void updateStateHash(String newStateHash){
				
		if (!TextUtils.isEmpty(newStateHash) && (Site.stateHash == null || !Site.stateHash.equals(newStateHash))) {	
			Log.d(TAG, "State hash has changed from " + Site.stateHash + " to " + newStateHash);
			// The request loads itself when built and is not kept.
			new NavigationRequest(KurogoApplication.getInstance());
			Site.stateHash = newStateHash;
			
			// refresh the push registration as well
			PushRegistration.register(KurogoApplication.getInstance());
		} else {
			Log.w(TAG, "Save State hash called, no change");
		}
		
	}
	
	//Static helper method to build the base URL string from local parts
	public static String buildBaseUrl(){
		return scheme + "://" + host;
	}
	
	public static KgoUrl findNavSite(String siteNavValue) {
		if (Site.navigationData != null && Site.navigationData.navigationGroupLinks != null) {
			NavLink navLink = Site.navigationData.navigationGroupLinks.get(siteNavValue);
			if (navLink != null) {
				return navLink.getUrl();
			}
		}
		return null;
	}

	public static String getPref(String prefName, String prefDefault) {
		return AppPrefs.getSitePrefs(siteId).getString(prefName, prefDefault);
	}
	
	public static boolean setPref(String prefName, String prefValue) {
		SharedPreferences.Editor editor = AppPrefs.getSitePrefs(siteId).edit();
		editor.putString(prefName, prefValue);
		// commit() writes synchronously so its success can be returned.
		return editor.commit();
	}
	
    @Override
    public String toString() {
        return (baseUrl != null ? baseUrl : "NO BASE URL") + " (" + super.toString() + ")";
    }
}
