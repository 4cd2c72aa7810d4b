/*
 * Acts as the WebView's chrome client for a module screen. It sets the action bar title from fully
 * loaded pages, logs page console output by level, answers geolocation prompts through the app's
 * location permission, handles full-screen custom views and video, and runs the image upload
 * chooser. The hosting activity is held only weakly, so callbacks read it again and skip their
 * work when it is gone. The upload flow spans several calls: onShowFileChooser stores the
 * WebView's callback in a static field and may first go through a camera permission request, then
 * showFileChooser starts the picker and stores a camera output Uri, and the static
 * handleActivityResult later answers and clears both.
 */
package welbemex.kurogo.webview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import welbemex.kurogo.AppResources;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.AppPrefs;
import welbemex.kurogo.dialog.Dialogs;
import welbemex.kurogo.dialog.IntentLauncher;
import welbemex.kurogo.dialog.PermissionRequest;
import welbemex.kurogo.dialog.PermissionUtils;
import welbemex.kurogo.navigation.NavigationManager;

/**
 * Defines WebView client behavior for a generic browser.
 * Used for file upload chooser, console logging, ui config, 
 * showing action bar title, geo location
 */
public class BrowserChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener { 
	
    public static final String TAG = BrowserChromeClient.class.getSimpleName(); 
    /**
     * Set only when a custom view's focused child is a VideoView, and set back to null whenever
     * playback stops, fails or the custom view is hidden.
     */
    protected WeakReference<VideoView> videoViewRef;
    /**
     * Callback from the latest onShowCustomView; onHideCustomView uses it to tell the WebView the
     * view is gone.
     */
    protected CustomViewCallback customViewCallback;
    /**
     * A weak reference does not keep the activity alive, so each callback reads it again and
     * checks it for null before use.
     */
    final WeakReference<ModuleActivity> activityRef;

    public BrowserChromeClient(ModuleActivity activity){
    	activityRef = new WeakReference<>(activity);
    }
    
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Only a fully loaded page updates the title; progress values below 100 are just logged.
        if (newProgress == 100) {
            String webTitle = view.getTitle();
            
            if (!TextUtils.isEmpty(webTitle) && !webTitle.toLowerCase().contains("error")
            		&& !webTitle.startsWith("http") && !webTitle.startsWith("about:blank")
            		&& !webTitle.startsWith("data:text")) {
            	ModuleActivity activity = activityRef.get();
            	// isFinishing keeps a closing activity's action bar from being changed.
            	if (activity != null && !activity.isFinishing()) {
            		activity.getSupportActionBar().setTitle(webTitle);
            	}
            }else{
                Log.v(TAG, "appbar title is not set from webview");
            }
        }
        Log.v(TAG, "progress: " + newProgress + "% complete");
    }  

    @Override
    public boolean onConsoleMessage(ConsoleMessage cm) {
        // Each console level maps to a logcat priority; all three use the same message, source
        // line and source id format.
        if (cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            Log.e(TAG, cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
        } else if (cm.messageLevel() == ConsoleMessage.MessageLevel.WARNING) {
            Log.w(TAG, cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
        } else {
            Log.d(TAG, cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
        }
        // Returning true marks the message as handled by this client.
        return true;
    }

    @Override  
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
    	Log.i(TAG, "geo show prompt");
    	final ModuleActivity activity = activityRef.get();
    	if (activity != null) {
    		// The third argument, false, means the WebView does not retain the decision for the
    		// origin beyond this prompt.
    		if (PermissionUtils.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {                
    			// Geolocation permissions coming from this app's Android permissions will always be allowed
    			callback.invoke(origin, true, false);
    			Log.i(TAG, "already has permission");
    		} else {
				// Without the Android permission, the system request runs first and the page's
				// prompt is answered from its result, allowing or refusing the origin without
				// retaining either decision.
				PermissionUtils.requestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, new PermissionRequest.PermissionCallback() {

					@Override
					public void onGranted() {
						// Geolocation permissions coming from this app's Android permissions will always be allowed
						Log.i(TAG, "perms granted");
							// The page is answered only if the activity did not finish while the
							// system dialog was open.
							if (activity != null && !activity.isFinishing()) {
							callback.invoke(origin, true, false);
						}
					}

					@Override
					public void onDenied() {
						Log.i(TAG, "perms denied");
						if (activity != null && !activity.isFinishing()) {
							callback.invoke(origin, false, false);
						}
					}
				});
				Log.i(TAG, "request perms");
			}
		}
    }

    /**
     * Stops the tracked VideoView if it still exists and drops the reference, so repeated calls do
     * nothing; error, completion and hide all go through here.
     */
    private void stopVideoPlayback(){
		if(videoViewRef != null && videoViewRef.get() != null){
			videoViewRef.get().stopPlayback();
		}
		videoViewRef = null;

	}
	
    @Override  
    public boolean onError(MediaPlayer mp, int what, int extra) {
    	stopVideoPlayback();
		// Returning false reports the error as not handled here, so the player's default error
		// handling stays in place.
		return false;
	}
	    
    @Override  
    public void onCompletion(MediaPlayer mp) {
		stopVideoPlayback();
    }
    
    @Override  
    public void onHideCustomView() {
		stopVideoPlayback();
		// Null until a custom view has been shown.
		if(customViewCallback != null){
			customViewCallback.onCustomViewHidden();
		}
    }
    
    
    @Override  
    public void onShowCustomView(View view, CustomViewCallback callback) {
   	 	super.onShowCustomView(view, callback);
		// Kept so that onHideCustomView can report back to the WebView.
		customViewCallback = callback;
		// Only a FrameLayout container is handled; any other view type leaves the action bar
		// visible.
		if(view instanceof FrameLayout){
			if(activityRef != null && activityRef.get() != null){
		        ModuleActivity activity = activityRef.get();
		        activity.getSupportActionBar().hide();
				Log.d(TAG, "hide action bar called");

				FrameLayout fl = (FrameLayout)view;
				View vv = fl.getFocusedChild();
				// A native VideoView is started here, and its completion and error both stop it
				// through stopVideoPlayback.
				if(vv instanceof VideoView){
					VideoView actualVideoView = (VideoView) vv;
					actualVideoView.setOnCompletionListener(this);
					actualVideoView.setOnErrorListener(this);
					actualVideoView.start();
					videoViewRef = new WeakReference<VideoView>(actualVideoView);
				}else{
					// Otherwise the focused child, or failing that the first child, gets a key
					// listener that only logs and returns false, so key events keep their default
					// handling.
					View avv = fl.getFocusedChild();
					if(avv == null && fl.getChildCount() > 0){
						avv = fl.getChildAt(0);
					}
					if (avv != null) {
						avv.setOnKeyListener(new View.OnKeyListener() {
							@Override
							public boolean onKey(View v, final int keyCode, KeyEvent event) {
								Log.d(TAG, "key listener?");
								return false;
							}
						});
					}
				}
			}else{
				Log.w(TAG, "chrome client activity reference is null");				
			}
		} else{
			Log.w(TAG, "no-op else here, action bar not hidden");
		}	
   } 	
    
    @Override
    public View getVideoLoadingProgressView() {
        // A plain ProgressBar is shown while video loads; null is returned when the activity is
        // gone.
        View vid = null;
        ModuleActivity activity = activityRef.get();
        if (activity == null) {
            Log.w(TAG, "chrome client activity reference is null");
        }else{
            vid = new ProgressBar(activity);
        }
   	   return vid;
     }
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams fileChooserParams) {
        // Stored statically so that the static handleActivityResult can answer it once the picker
        // activity returns.
        filePathsCallback = callback;
        // Tells the WebView whether this client takes over the callback. It becomes false when the
        // activity is gone or when the camera-disabled dialog is shown instead of a picker.
        boolean status = true;
        Log.i(TAG, "show file chooser");

        ModuleActivity activity = activityRef.get();
        if (activity == null) {
        	Log.w(TAG, "open chooser reference is null");
        	status = false;
        }else{
			// The runtime camera check applies only from Android M and only on devices with a
			// camera; otherwise the picker opens at once, and showFileChooser decides whether to
			// offer the camera.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
				SharedPreferences currPrefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());			
				if (!PermissionUtils.hasPermission(activity, Manifest.permission.CAMERA)) {

					// A preference key named after the camera permission is taken to mean the user
					// was asked before. Without that key, an intro dialog is shown first, and its
					// button starts the request.
					if(currPrefs.contains(Manifest.permission.CAMERA)){				
				        // After an earlier ask, a rationale flag of true means the user can still
				        // be asked, so the request is repeated. False means asking is blocked, so
				        // a warning dialog is shown and false is returned.
				        if(ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
							PermissionUtils.requestPermission(activity, Manifest.permission.CAMERA, cameraPermissionListener);
							Log.d(TAG, "camera permission request");
			        	}else{
			        		Dialogs.showCameraDisabledDialog(activity);
							Log.d(TAG, "camera permission blocked, show warning");
			        		status = false;
			        	}
					}else{
	    				Log.d(TAG, "first camera permission request");

						Dialogs.showAlertWithListener(activity, activity.getString(AppResources.StringIds.camera_title), activity.getString(AppResources.StringIds.camera_intro), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();							
								PermissionUtils.requestPermission(activity, Manifest.permission.CAMERA, cameraPermissionListener);
							}
						});

					}
	    			
				}else{
					// Permission is already held, so the picker opens with the camera apps
					// included.
					showFileChooser(activity);
				}
			}else{
				showFileChooser(activity);
			}
        }
              
		return status;
    }

    /**
     * Both outcomes end in showFileChooser. When granted, camera apps are offered; when denied,
     * the picker still opens with image content only, so the stored callback still gets an answer.
     */
    final PermissionRequest.PermissionCallback cameraPermissionListener = new PermissionRequest.PermissionCallback(){

        @Override
        public void onGranted() {
            Log.w(TAG, "permission granted, camera callback");
			if(activityRef.get() != null){
                showFileChooser(activityRef.get());
			}
        }

        @Override
        public void onDenied() {
            Log.w(TAG, "user refused camera permissions");
			ModuleActivity activity = activityRef.get();
			if(activity == null){
				Log.e(TAG, "no activity, refused camera permissions");
				return;
			}
            // No rationale after a denial is taken to mean the user chose not to be asked again.
            if(!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
            	Log.w(TAG, "show alert after permission refused");
                android.widget.Toast.makeText(activity, AppResources.StringIds.camera_disabled_body, android.widget.Toast.LENGTH_SHORT).show();
            }
             // After a denial, showFileChooser finds no camera permission and offers only image
             // content.
             showFileChooser(activity);
        }
    };

    /**
     * Static, so a result delivered to the activity can be passed back without a reference to this
     * client; only one upload can be pending at a time.
     */
    private static ValueCallback<Uri[]> filePathsCallback;
    private static ValueCallback<Uri> fileCallback;
    
    private static Uri lastCaptureUri;
    /**
     * Camera output Uri created for the latest picker; it is used when the result intent carries
     * no data Uri.
     */
    private static Uri pendingCaptureUri;
    /**
     * Answers the pending callback from a picker result. On RESULT_OK, a data Uri in the intent (a
     * picked file) takes precedence; without one, the pending camera Uri is used, as when a photo
     * was written to EXTRA_OUTPUT. Any other result code answers null. All pending state is
     * cleared at the end, so a second call answers nothing.
     */
    public static void handleActivityResult(int resultCode, Intent intent){
		Uri captureUri = null;

        if (resultCode == Activity.RESULT_OK) {
			if(intent != null && intent.getData() != null){
				captureUri = intent.getData();
			}else{
				captureUri = pendingCaptureUri;
			}
			if(filePathsCallback != null){
				filePathsCallback.onReceiveValue(new Uri[]{captureUri});
				lastCaptureUri = captureUri;
			}
			if(fileCallback != null){
				fileCallback.onReceiveValue(captureUri);
				lastCaptureUri = captureUri;
			}
        }else{
	        // nothing recorded 	
        	Log.w(TAG, "user canceled capture");
			if(filePathsCallback != null){
				// On cancel no file is handed back; WebView requires the callback to be answered
				// before the next chooser can open.
				filePathsCallback.onReceiveValue(null);
			}
			if(fileCallback != null){
				fileCallback.onReceiveValue(null);
			}
        }
        // Clearing here keeps a later result from reusing this Uri or answering the same callback
        // twice.
        pendingCaptureUri = null;
        filePathsCallback = null;
        fileCallback = null;
	}

    /**
     * Builds the picker: a GET_CONTENT intent for any image type. When the device has a camera and
     * the permission is held, it is wrapped in a system chooser that also lists every camera app.
     */
    public void showFileChooser(ModuleActivity activity) { 
		if (activity == null) {
			Log.w(TAG, "chrome client activity reference is null");
		}else{
			Log.i(TAG, "camera/image file call, file chooser for params");
			PackageManager pm = activity.getPackageManager();
	        Intent contentSelectionIntent = new Intent();  
	    	contentSelectionIntent.setType("image/*");
	    	contentSelectionIntent.setAction(Intent.ACTION_GET_CONTENT);	
	    	if(pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) && PermissionUtils.hasPermission(activity, Manifest.permission.CAMERA)){
				Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); //android.media.action.IMAGE_CAPTURE
		        List<Intent> intentList = new ArrayList<>();
				// Camera intents are added only if some activity can take a picture; one output
				// Uri is created and shared by all of them.
				if (takePictureIntent.resolveActivity(pm) != null) {
					pendingCaptureUri = IntentLauncher.createCameraUri(activity);
					List<ResolveInfo> res = pm.queryIntentActivities(takePictureIntent, 0);
					for(ResolveInfo resInfo: res){
						String packageName = resInfo.activityInfo.packageName;
						// Each camera app gets its own copy aimed at its component, writing to the
						// shared output Uri with read and write access granted to it.
						Intent intent = new Intent(takePictureIntent);
						ComponentName comp = new ComponentName(resInfo.activityInfo.packageName, resInfo.activityInfo.name);
						intent.setComponent(comp);
						intent.setPackage(packageName);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, pendingCaptureUri);
						intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);  
						intentList.add(intent);							
					}
				}
		        
		        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);		        
				chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);  
				// With no camera app found, the chooser holds only the content picker and keeps
				// its default title.
				if (!intentList.isEmpty()) {
		           chooserIntent.putExtra(Intent.EXTRA_TITLE, activity.getString(AppResources.StringIds.file_chooser_upload_image));  
		           chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[intentList.size()]));  
		        }  
				NavigationManager.startIntent(activity, chooserIntent, 512); 
			}else{	        
				NavigationManager.startIntent(activity, contentSelectionIntent, 512);
				Log.i(TAG, "start activity for result 512");
			}
		}	
    } 

	/**
	 * Applies the app's fixed WebView settings. JavaScript, DOM storage, databases and app cache
	 * are on, with per-app cache and geolocation paths under the files directory. File and content
	 * access are off, the viewport is wide with pinch zoom but no on-screen zoom buttons, only a
	 * single window is allowed, and mixed content runs in compatibility mode from Lollipop on. It
	 * also clears the stored capture Uris.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public static void configureWebView(Context context, WebView webView) {
		WebSettings settings = webView.getSettings();
		settings.setBlockNetworkImage(false);
		settings.setBlockNetworkLoads(false);
	    settings.setGeolocationEnabled(true);
	    settings.setGeolocationDatabasePath(context.getFilesDir().getPath() + "/" + AppPrefs.getAppName() + "/databases/");
	    settings.setJavaScriptCanOpenWindowsAutomatically(false);
		settings.setLoadsImagesAutomatically(true);
	    settings.setMediaPlaybackRequiresUserGesture(true);
	    settings.setNeedInitialFocus(true);
		settings.setSaveFormData(false);
	    settings.setSupportMultipleWindows(false);
	    settings.setSupportZoom(true);
	    settings.setLoadWithOverviewMode(true);

	    settings.setUseWideViewPort(true);
	 
	    settings.setAllowContentAccess(false);
	    // File and content access stay off, so pages cannot reach local files or content providers
	    // through these settings.
	    settings.setAllowFileAccess(false);
	    settings.setAllowFileAccessFromFileURLs(false);
	    settings.setAllowUniversalAccessFromFileURLs(false);

	    settings.setAppCacheEnabled(true);
	    settings.setAppCachePath(context.getFilesDir().getPath() + "/" + AppPrefs.getAppName() + "/caches/");
	    settings.setDatabaseEnabled(true);
	    settings.setDomStorageEnabled(true);
	    settings.setJavaScriptEnabled(true);	
	    
	    // setMixedContentMode exists only from Lollipop on.
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
	    	settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
	    }	    
	    
	    settings.setUserAgentString(AppPrefs.getUserAgent());

		// Built-in zoom allows pinch gestures, while the on-screen zoom buttons stay hidden.
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
	    
		// reset variables
		lastCaptureUri = null;
		pendingCaptureUri = null;
	}
}
