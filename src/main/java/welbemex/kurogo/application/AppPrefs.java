/*
 * Stores and reads this app's preferences and a few cached device facts. App-wide settings live in
 * a file named after the package plus ".AppPrefs". Each site gets its own file named after the
 * package plus the host id. getSitePrefs records every host id it is asked for in the
 * "SiteIdsList" JSON entry of the app-wide file, so that clearAll can later find and wipe each
 * site file. The package name, device size and user agent are built on first call from
 * KurogoApplication.getInstance() and kept in static fields, so the application instance must
 * already be set.
 */
package welbemex.kurogo.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import welbemex.kurogo.AppResources.StringIds;
import welbemex.kurogo.auth.CacheChecker;

public class AppPrefs {
    public static final String TAG = AppPrefs.class.getSimpleName();
    
    /**
     * Built once by getUserAgent and kept for the life of the process; nothing here resets it.
     */
    private static String userAgent;
    
    public enum ScreenType { HANDSET, TABLET, }
    
    /**
     * Lazy caches filled on first use by getPackageName and getDeviceSize.
     */
    private static String packageName = null;
    private static String deviceSize = null;

    public static SharedPreferences getPrefs() {
        // For package "a.b" the file is "a.b.AppPrefs".
        String prefsFileName = getPackageName() + ".AppPrefs";
        return KurogoApplication.getInstance().getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
    }
    
    /**
     * Returns the site ids recorded by getSitePrefs and SitesRequest; empty if none or if the
     * stored JSON is unreadable.
     */
    public static HashSet<String> getSiteIds() {
        // A HashSet, so callers get no particular order.
        HashSet<String> ids = new HashSet<String>();
        JSONObject idsList = getSiteIdsJson();
        // Only the keys matter; getSitePrefs stores true as every value.
        Iterator<?> keys = idsList.keys();
        while(keys.hasNext()) {
            String siteId = (String)keys.next();
            ids.add(siteId);
        }
        return ids;
    }
    
    public static JSONObject getSiteIdsJson() {
        // The "{}" default yields an empty object when the entry has never been written.
        String idsString = getPrefs().getString("SiteIdsList", "{}");
        JSONObject json;
        try {
            json = new JSONObject(idsString);
        } catch (JSONException e) {
            json = new JSONObject();
        }
        return json;
    }
    
    /**
     * For package "a.b" and host "h1" the file is "a.b.h1"; the same name is rebuilt in clearAll.
     */
    public static SharedPreferences getSitePrefs(String hostID) {
        String prefsFileName = getPackageName() + "." + hostID;
        
        // update the siteIDs file if necessary
        JSONObject siteIds = getSiteIdsJson();
        // Only an id not yet listed causes a write, so repeated calls for the same host cost one
        // read.
        if (!siteIds.has(hostID)) {
            try { 
                siteIds.put(hostID, true);
            
                SharedPreferences.Editor editor = getPrefs().edit(); 
                editor.putString("SiteIdsList", siteIds.toString());
                // apply updates the in-memory prefs at once and writes to disk in the background.
                editor.apply();
            } catch (JSONException e) {
                Log.w(TAG, "no preferences will be saved for "+hostID);
            }
        }        
        
		return KurogoApplication.getInstance().getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
	}	
 
    public static void clearAll(Context context) {
        
        CacheChecker.clear();
        // The ids are read before the app prefs are cleared, because the list lives in those prefs
        // and would be lost afterwards.
        HashSet<String> siteIds = getSiteIds();
        
        // clear app prefs
        getPrefs().edit().clear().apply();

        // clear default preferences
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // The default shared preferences are a separate file from the app-wide and per-site ones,
        // so they are cleared separately.
        defaultPrefs.edit().clear().apply();
       
        // clear site prefs
        for (String id : siteIds) {
 			// clears state for a site
			// opened directly: getSitePrefs would list the id again in the cleared app prefs
			SharedPreferences sitePrefs = KurogoApplication.getInstance().getSharedPreferences(getPackageName() + "." + id, Context.MODE_PRIVATE);
			sitePrefs.edit().clear().apply();
        }
        
        // clear web View cache
        KurogoApplication.clearWebViewCache(context);
    }
    
    public static String getPackageName() {
        if (packageName == null) {
            packageName = KurogoApplication.getInstance().getPackageName();
        }
        return packageName;
    }
    
    public static ScreenType getScreenType() {
        // SCREENLAYOUT_SIZE_XLARGE's bit appears only in the xlarge size value, so only xlarge
        // screens count as tablets and large screens report HANDSET.
        boolean isTablet = 
                (KurogoApplication.getInstance().getResources().getConfiguration().screenLayout 
                    & Configuration.SCREENLAYOUT_SIZE_XLARGE) > 0;
        if (isTablet) {
            return ScreenType.TABLET;
        } else {
            return ScreenType.HANDSET;
        }
    }
    
    public static String getDeviceSize() {
        // Computed once per process, so a later configuration change does not alter the cached
        // value.
        if (deviceSize == null) {
            switch (getScreenType()) {
            case TABLET:
                deviceSize = "large";
                break;
            case HANDSET:
                deviceSize = "small";
                break;
            }
        }
        
        return deviceSize;
    }
    
    public static String getAppName() {
        return KurogoApplication.getInstance().getResources().getString(StringIds.app_name);
    }
    
    public static String getVersionName() {
        PackageManager manager = KurogoApplication.getInstance().getPackageManager();
        // Left as "Unknown" when the package lookup throws.
        String versionName = "Unknown";
        try {
            PackageInfo info = manager.getPackageInfo(KurogoApplication.getInstance().getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }
    
    public static String getUserAgent() {
        if (userAgent != null) {
            return userAgent;
        }
        
        KurogoApplication app = KurogoApplication.getInstance();
        // The WebView default string, which KurogoApplication caches during onCreate.
        String defaultUA = app.getUserAgent();
        
        String deviceLabel = AppPrefs.getDeviceSize().equals("large") ? 
                "Kurogo Android Tablet" : "Kurogo Android";
        String osVersion = Build.VERSION.RELEASE;
        String appVersion = getVersionName();
        String appPackage = getPackageName();
        
        // With default "X", a tablet, OS "9", app "1.0" and package "a.b", this gives "X
        // KurogoVersion/2.10 (Kurogo Android Tablet) KurogoOSVersion/9 KurogoAppVersion/1.0
        // (a.b)".
        userAgent = defaultUA + " KurogoVersion/2.10 (" + deviceLabel + ")"
                + " KurogoOSVersion/" + osVersion
                + " KurogoAppVersion/" + appVersion
                + " (" + appPackage + ")";
        
        return userAgent;
    }
}
