/*
 * Places full-screen custom views in the activity's own holder. Showing a view adds it to fill
 * that holder, and hiding it, video completion or a video error asks the activity to hide the
 * holder again. Each override runs the parent's handling first, so the action bar and video
 * tracking in the parent still apply.
 */
package welbemex.kurogo.webview;

import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import welbemex.kurogo.activity.ModuleActivity;

public class KgouiChromeClient extends BrowserChromeClient{
	         
    public static final String TAG = KgouiChromeClient.class.getSimpleName(); 
        	           
    public KgouiChromeClient(ModuleActivity activity) {
    	super(activity);
     }
    
    @Override  
    public boolean onError(MediaPlayer mp, int what, int extra) {
    	// The parent's return value is passed on unchanged; closing the holder is the only
    	// addition.
    	boolean status = super.onError(mp, what, extra);
    	closeCustomView();
		return status;
	}
    
    @Override  
    public void onHideCustomView() {
		super.onHideCustomView();
		if(activityRef != null && activityRef.get() != null){
	        ModuleActivity activity = activityRef.get();
			activity.hideCustomView();
			Log.d(TAG, "hide action bar called");
		}else{
			Log.w(TAG, "chrome client activity reference is null");				
		}
    }
    
    @Override  
    public void onCompletion(MediaPlayer mp) {
		super.onCompletion(mp);
		closeCustomView();
    }
    
    
    @Override  
    public void onShowCustomView(View view, CustomViewCallback callback) {
   	 	// The parent stores the callback and hides the action bar before the view is added here.
   	 	super.onShowCustomView(view, callback);
		Log.d(TAG, "kgoui chrome client, show custom view");
		if(activityRef != null && activityRef.get() != null){
	        ModuleActivity activity = activityRef.get();
	        // The view is added filling the holder returned by showCustomView, in both width and
	        // height.
	        activity.showCustomView().addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		} 
   } 	
    
    
    /**
     * lets the activity hide its custom view holder once playback ends
     */
    void closeCustomView(){
		if(activityRef != null && activityRef.get() != null){
	        ModuleActivity activity = activityRef.get();
			activity.hideCustomView();
			Log.d(TAG, "hide action bar called");
		}else{
			Log.w(TAG, "chrome client activity reference is null");				
		}
    }
}
