/*
 * Finds the plugins declared in this app's own manifest and keeps them in static maps.
 * KurogoApplication.onCreate calls loadPlugins once, before any lookup. Activity plugins are keyed
 * by plugin name and handed out by getPluginForUrl or getPluginForVersion only when the version
 * check passes. Service plugins are bound as they load, and those compatible with PluginCallback
 * are told about each activity through notifyActivity, along with the current page URL. The maps
 * are never cleared, so a second load overwrites entries with the same key.
 */
package welbemex.kurogo.application;

import android.app.Activity;
import android.app.Service;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.browser.BaseWebFragment;
import welbemex.kurogo.browser.PageFragment;
import welbemex.kurogo.dialog.TextStreamUtils;
import welbemex.kurogo.plugin.ActivityPlugin;
import welbemex.kurogo.plugin.Plugin;
import welbemex.kurogo.plugin.PluginCallback;
import welbemex.kurogo.plugin.PluginUrl;
import welbemex.kurogo.plugin.ServicePlugin;

public class PluginManager {
    public static final String TAG = PluginManager.class.getSimpleName();
    
    /**
     * Keyed by pluginName; a later activity with the same name replaces the earlier one.
     */
    private static HashMap<String, ActivityPlugin> activityPlugins 
        = new HashMap<String, ActivityPlugin>();
    /**
     * Keyed by the plugin class's simple name, not by pluginName.
     */
    private static HashMap<String, ServicePlugin> servicePluginsByName 
        = new HashMap<String, ServicePlugin>();
    /**
     * Holds only the service plugins that passed the PluginCallback check, which makes the cast in
     * notifyActivity hold.
     */
    private static HashSet<ServicePlugin> servicePlugins = new HashSet<ServicePlugin>();
    
    public static void loadPlugins() {
        KurogoApplication app = KurogoApplication.getInstance();
        
        PackageInfo packageInfo = null;
        try {
            // One query returns the activities, services and meta-data that Plugin inspects.
            packageInfo = app.getPackageManager().getPackageInfo(
                    app.getPackageName(), 
                    PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        
        
        ActivityInfo[] activities = packageInfo.activities;
        for (ActivityInfo info : activities) {
            Plugin plugin = Plugin.fromActivityInfo(info);
            // Plugin returns null for entries that are not plugins, and those are skipped.
            if (plugin != null) {
                activityPlugins.put(plugin.pluginName, (ActivityPlugin)plugin);
                Log.d(TAG,"Plugin mgr: Plugin activity: " + plugin.pluginName + " "
                    + plugin.pluginClass.getName());
            }
        }
        
        // The services array is null when the manifest declares no services.
        if (packageInfo.services != null) {
            ServiceInfo[] services = packageInfo.services;
            for (ServiceInfo info : services) {
                Plugin plugin = Plugin.fromServiceInfo(info);
                if (plugin != null && plugin instanceof ServicePlugin) {
                    ((ServicePlugin)plugin).bind(app);
                    // Every service plugin is bound and named, but only callback-compatible ones
                    // get notifications.
                    if (plugin.isCompatibleWith(PluginCallback.class)) {
                        servicePlugins.add((ServicePlugin)plugin);
                    }
                    servicePluginsByName.put(plugin.pluginClass.getSimpleName(), (ServicePlugin)plugin);
                    Log.d(TAG,"Plugin svc: " + plugin.pluginName + " "
                        + plugin.pluginClass.getName());
                }
            }
        }
        
    }
    
    public static void notifyActivity(Activity activity) {
        // With no callback plugins, the current URL is never looked up.
        if (servicePlugins.size() > 0) {
            String currentURL = null;
            if (activity instanceof ModuleActivity) {
                BaseWebFragment fragment = ((ModuleActivity)activity).getCurrentFragment();
                // The URL stays null unless the activity shows a PageFragment with a loaded page.
                if (fragment instanceof PageFragment && ((PageFragment)fragment).currentPage != null) {
                    currentURL = ((PageFragment)fragment).currentPage.getFullUrl();
                }
            }
			
            for (ServicePlugin servicePlugin : servicePlugins) {
                Service service = servicePlugin.getService();
                // A plugin whose service is still null is skipped for this notification.
                if (service != null) {
                    ((PluginCallback)service).handle(activity, currentURL);
                }
            }
        }
    }
    
    public static Plugin getPluginForUrl(PluginUrl pluginUrl) {
        Log.d(TAG,"get plugin with pluginurl");
        ActivityPlugin plugin = activityPlugins.get(pluginUrl.getUrlBase());
        if (plugin == null 
                || TextStreamUtils.compareVersions(pluginUrl.getVersion(), plugin.pluginVersion) < 0) {
            return null;
        } 
        
        Bundle extras = new Bundle();
        // Extras are built from every parameter; with none, any earlier extras are cleared.
        if (!TextUtils.isEmpty(pluginUrl.url) && pluginUrl.params.size() > 0) {
            for (String key : pluginUrl.params.keySet()) {
                extras.putString(key, pluginUrl.params.get(key));
                Log.i(TAG, "plugin param going into Bundle: " + key);
            }
            // The extras are set on the shared plugin object, so they stay until the next
            // getPluginForUrl call for that plugin.
            plugin.setExtras(extras);
        } else {
            plugin.setExtras(null);
        }

        return plugin;
    }
    
    /**
     * Same lookup and version check as getPluginForUrl, but it leaves the plugin's extras
     * untouched.
     */
    public static Plugin getPluginForVersion(String pluginName, String pluginVersion) {
        Plugin plugin = activityPlugins.get(pluginName);
        Log.d(TAG,"get plugin with version");
        if (plugin == null 
                || TextStreamUtils.compareVersions(pluginVersion, plugin.pluginVersion) < 0) {
            return null;
        }
        return plugin;
    }
}
