/*
 * Opens the system share chooser for text described by a JSON object passed in the "_nativeAPI"
 * query parameter. A shareTitle becomes both the subject and title extras, and a shareURL becomes
 * the shared text. The chooser's heading comes from the "title" parameter or the app's default
 * share string. onActivityResult only sets the toolbar's refresh tag; no status callback is sent
 * from this class.
 */
package welbemex.kurogo.webbridge;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import welbemex.kurogo.AppResources;
import welbemex.kurogo.activity.ModuleActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareBridge extends WebBridgeHandler {

    public static final String TAG = ShareBridge.class.getSimpleName();

    protected ShareBridge(Uri uri, ModuleActivity activity) {
        super(uri, activity);
    }

    @Override
    public void execute() {
        ModuleActivity activity = activityRef.get();
        if(activity == null){
            Log.w(TAG, "web bridge activity reference is null");
            return;
        }
        
        JSONObject json = null;
        try {
            // A missing or unparsable "_nativeAPI" value leaves json null, so no chooser is shown
            // and the page gets no callback.
            String paramData = this.getParam("_nativeAPI");
            if (paramData != null) {
                json = new JSONObject(paramData);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
            
        if(json != null){
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            String title = null;
            // isNull is true both for a missing key and for JSON null, and the optString fallback
            // of null covers any remaining case, so only real values are added.
            if(!json.isNull("shareTitle") 
                && json.optString("shareTitle", null) != null) {
                title = json.optString("shareTitle", null);
                
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                shareIntent.putExtra(Intent.EXTRA_TITLE, title);
            } 
            if(!json.isNull("shareURL")
                && json.optString("shareURL", null) != null) {
                shareIntent.putExtra(Intent.EXTRA_TEXT, json.optString("shareURL", null));
            }
            
            // Wrapping the intent in a chooser makes the user pick a target app every time. It is
            // started with plain startActivity, not startHandlerActivity.
            activity.startActivity(Intent.createChooser(shareIntent, 
                getParam("title") != null ? getParam("title") : activity.getResources().getString(AppResources.StringIds.
                    share_dialog_title)));
        }
    }
    
    @Override
    public void onActivityResult(int resultCode, Intent res) {
        ModuleActivity activity = activityRef.get();
        if(activity == null){
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }

        // The refresh tag is set on the toolbar; no callback reaches the page.
        activity.mToolbar.setTag(AppResources.StringIds.refresh, true);
        
    }
}
