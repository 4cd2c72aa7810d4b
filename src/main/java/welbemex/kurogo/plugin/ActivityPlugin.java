package welbemex.kurogo.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import welbemex.kurogo.activity.BaseMenuActivity;
import welbemex.kurogo.url.KgoUrl;

/**
 * Plugin backed by an activity; the extras bundle is held for whoever launches it.
 */
public class ActivityPlugin extends Plugin {

	public static final String TAG = ActivityPlugin.class.getSimpleName();
	public Bundle extras = null;
	
	public ActivityPlugin(String pluginName, String pluginVersion, Class<? extends Context> activity) {
		super(pluginName, pluginVersion, activity);
	}

	public void setExtras(Bundle extras) {
		this.extras = extras;
	}
	
	/**
	 * Finishes the plugin activity and hands the selected URL back to the app, unless
	 * the user selected the already-showing plugin from the menu.
	 * 
	 * @param activity Activity the Native Plugin is running within
	 * @param kgoUrl KgoUrl object from the app
	 * @return true if the user selected a different item from the menu
	 */
	public static boolean menuClick(BaseMenuActivity activity, KgoUrl kgoUrl) {
		
		// check to make sure the user has not selected the currently-running plugin
		// from the menu
		if ( kgoUrl.getNativePlugin() != null ) {
			Plugin plugin = kgoUrl.getNativePlugin();
			if ( plugin instanceof ActivityPlugin ) {
				// Classes are matched by simple name only, so two plugin classes with the same
				// simple name in different packages count as the same item.
				String pluginSimpleName = ((ActivityPlugin) plugin).pluginClass.getSimpleName();
				String activitySimpleName = activity.getClass().getSimpleName();
				if ( pluginSimpleName.equals(activitySimpleName) ) {
					Log.w(TAG, "user selected the current item from the menu");
					return false;
				}
			}
		}
		
		// The result code 111 and the "url" extra are what the launching activity reads back; keep
		// both in step with returnToApp.
		Intent intent = new Intent();
		intent.putExtra("url", kgoUrl.getUrlWithParams());
		activity.setResult(111, intent);
		// Set before finish() so the fade is used for this activity's exit.
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

		Log.d(TAG, "plugin menuClick");
		activity.finish();
				
		return true;
	}

	/**
	 * Finishes the plugin activity and hands the URL back to the app.
	 * @param activity Activity the Native Plugin is running within
	 * @param kgoUrl KgoUrl object from the app
	 */
	public static void returnToApp(BaseMenuActivity activity, KgoUrl kgoUrl) {
		// Same result contract as menuClick, but with no check for the currently showing plugin.
		Intent intent = new Intent();
		intent.putExtra("url", kgoUrl.getUrlWithParams());
		activity.setResult(111, intent);
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

		Log.d(TAG, "plugin returnToApp");
		activity.finish();
	}

}
