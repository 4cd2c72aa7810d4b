/*
 * Contract for receiving a result string together with the activity it belongs to.
 */
package welbemex.kurogo.plugin;

import android.app.Activity;

public interface PluginCallback {

	void handle(Activity activity, String resultData);
	
}
