/*
 * Process-wide application object that prepares shared state before any activity runs. onCreate
 * stores the static instance first, then records connectivity, clears session cookies, and reads
 * the KurogoURL and GCMSenderId manifest metadata. It then loads plugins, enables WebView
 * debugging only in debuggable builds, caches the WebView user agent and creates the main Site.
 * Activities report starts and stops through two static counters. Those counters decide
 * isInForeground, and the location updates stop once stops catch up with starts.
 */
package welbemex.kurogo.application;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import java.net.MalformedURLException;

import welbemex.kurogo.activity.ConnectivityActivity;
import welbemex.kurogo.auth.KurogoCookieJar;
import welbemex.kurogo.theme.LocationProvider;
import welbemex.kurogo.theme.Site;

public class KurogoApplication extends Application {
    public static final String TAG = KurogoApplication.class.getSimpleName();
    
    /**
     * Null until onCreate runs; every static getter here and in AppPrefs dereferences it.
     */
    private static KurogoApplication instance;
    private static String userAgent;
    public static String kurogoUrl;
    public static String gcmSenderId;
    
    /**
     * Closed in onTerminate when set; it is not assigned in this class.
     */
    private static volatile SQLiteOpenHelper dbHelper;
    
    /**
     * Counted by incrementStartCount and appStopped; their difference is the number of started
     * activities.
     */
    private static int startCount = 0;
    private static int stopCount = 0;
   
    public static KurogoApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Must come first: loadPlugins, AppPrefs and getKurogoUrl below all reach the app through
        // getInstance.
        instance = this;
        
        // Only ever sets the flag to true here; a disconnected launch leaves it as it was.
        if (isNetworkConnected(this)) {
            ConnectivityActivity.sIsConnected = true;
        }
        
        KurogoCookieJar.getInstance(this).clearSession();
        
        Bundle appData = null;
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            appData = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        // metaData is null when the manifest has no meta-data, leaving both fields null so the
        // getters fall back to getMetaData.
        if (appData != null) {
            kurogoUrl = appData.getString("KurogoURL");        
            gcmSenderId = appData.getString("GCMSenderId");      
        }
        
        PluginManager.loadPlugins();
        
        // WebView contents are open to a debugger only in debuggable builds.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        
        //initiate and cache the default user agent
        getUserAgent();
        
        try {
            // A saved LastRootServer takes precedence over the manifest URL.
            if (AppPrefs.getPrefs().contains("LastRootServer")) {// see if we have a root
                 new Site(AppPrefs.getPrefs().getString("LastRootServer", getKurogoUrl()));
            } else {
                 new Site(getKurogoUrl()); // this will create the main site object
            }
        } catch (MalformedURLException e) {
            // A malformed URL is only printed, and onCreate carries on.
            e.printStackTrace();
        }
        
        Log.d(TAG,"end app create, site object set");
    }
    
    @Override
    public void onTerminate() {
        super.onTerminate();
        
        clearWebViewCache(this);
        
        ConnectivityActivity.sCurrentActivity = null;
                
        if (dbHelper != null) {
            dbHelper.close();
        }
        
        LocationProvider.getInstance().stopUpdates();
    }
    
    /**
     * The first call creates a throwaway WebView to read the system default; later calls return
     * the cached string.
     */
    public String getUserAgent() {
        if (userAgent == null) {
            WebView webView = new WebView(this);
            userAgent = webView.getSettings().getUserAgentString();
        }
        return userAgent;
    }
    
    public static void clearWebViewCache(Context context) {
        Log.d(TAG,"Clearing WebView cache");
        // A fresh WebView is made just to reach clearCache; passing true also deletes cached disk
        // files.
        WebView webView = new WebView(context);
        webView.clearCache(true);
    }
    
    public static void incrementStartCount() {
        startCount++;
    }
    
    public static void appStopped() {
        stopCount++;
        // For example, after 3 starts and 3 stops the location updates stop; extra stops keep the
        // count at or above starts.
        if (stopCount >= startCount) {
            LocationProvider.getInstance().stopUpdates();
            Log.i(TAG,"stopping geo service, app is in the background");
        }        
    }
    
    /**
     * True while more starts than stops are recorded, i.e. some activity is still started.
     */
    public static boolean isInForeground() {
        return stopCount < startCount;
    }
    
    private String getMetaData(String key) {
        String value = null;
        try {
            // Reads the manifest again on each call, through the stored instance.
            ApplicationInfo info = instance.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            value = info.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
        return value;        
    }
    
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active.
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }   
    
    public static String getKurogoUrl() {
        return (TextUtils.isEmpty(kurogoUrl)) ? instance.getMetaData("KurogoURL") : kurogoUrl.trim();
    }
    
    public static String getGcmSenderId() {
        return (TextUtils.isEmpty(gcmSenderId)) ? instance.getMetaData("GCMSenderId") : gcmSenderId.trim();
    }
}
