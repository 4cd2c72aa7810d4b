/*
 * Handles navigation and page completion for a WebView used in login flows. URLs the base client
 * does not take are sorted: the login return address goes to the login fragment, login-action URLs
 * either start a login or log out, and any other URL loads in the WebView. A view tag keyed by a
 * string id marks a started login, so the next finished page clears the tag and refreshes the
 * fragment only while login is still in progress.
 */
package welbemex.kurogo.webview;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import welbemex.kurogo.AppResources;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.auth.LoginRequest;
import welbemex.kurogo.application.LoginReturnUrl;
import welbemex.kurogo.browser.LoginFragment;
import welbemex.kurogo.dialog.LoginUtils;
import welbemex.kurogo.navigation.NavigationManager;
import welbemex.kurogo.navigation.PageLoader;
import welbemex.kurogo.url.KgoUrl;

public class LoginWebViewClient extends BaseWebViewClient {

    public static final String TAG = LoginWebViewClient.class.getSimpleName(); 
    
	public LoginWebViewClient(ModuleActivity activity) {
        super(activity);
     }  
	
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		// Newer WebViews call this overload; it defers to the string version so both follow one
		// path.
		return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }
    
    @SuppressWarnings("boxing")
	@Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Starts as true, so the WebView does not load the URL when the base client took it or the
		// activity is gone; only an ordinary URL returns false.
		boolean status = true;
		Log.d(TAG, "login client should override " + url);
		if(!super.shouldOverrideUrlLoading(view, url)){
	        ModuleActivity activity = PageLoader.resolveActivity(activityRef);
			KgoUrl kgoUrl = KgoUrl.create(url);
			if(activity != null && !activity.isFinishing()){
				 // A prefix match, so a query after the return address still counts.
				 if(url.startsWith(LoginReturnUrl.loginReturnUrl)){
					 LoginFragment.handleCallback(activity, url);
				}else if(LoginUtils.hasLoginAction(kgoUrl)){
				    // A login-action URL that is not a login request is treated as a logout.
				    if (LoginUtils.isLoginRequest(kgoUrl)) {
						Log.d(TAG, "request is login");     				    	
						status = handleLoginRequest(view, url);
				    } else {
				    	status = true;
				    	LoginFragment.logout(url);
						Log.d(TAG, "logging out");	
				    }
				} else {
					status = false;
					Log.w(TAG, "login client override, default returns " + status);
				}
			} else {
				Log.e(TAG, "null activity, leaving login fragment");
			}
		}
		return status;
    }
    
    @Override
    public void onPageFinished(WebView view, String url) {
    	super.onPageFinished(view, url);
        ModuleActivity activity = PageLoader.resolveActivity(activityRef);
    	if(activity != null){ 
    		// No tag means this view started no login, so the fragment refreshes as usual.
    		if(view.getTag(AppResources.StringIds.confirm_credential_msg) == null){
    			activity.refreshFragment(false);
    		}else{
	    		// The tag is cleared so that it affects only the first finished page after the
	    		// login started.
	    		view.setTag(AppResources.StringIds.confirm_credential_msg, null);
				if(NavigationManager.loginInProgress){
					activity.refreshFragment(false);
				}
    		}
    		
    		Log.d(TAG, "login client finished ");
    	} else {
            Log.w(TAG, "activity gone, login finished");
        }
    }

    /**
     * handle login request from existing url;
     * returns false when the url carries no login return api
     */
    boolean handleLoginRequest(final WebView webView, String url) {
    	// Returns true whenever the URL has the login return api key, whether or not the login
    	// actually starts; the WebView then skips the load, and the URL loads through the activity
    	// only if login started.
    	final ModuleActivity activity = activityRef.get();

    	Log.d(TAG, "login setup");
    	boolean loginRequest = true;
		KgoUrl kgoUrl = KgoUrl.create(url);
    	Bundle loginRequestBundle = LoginUtils.toLoginBundle(kgoUrl);
        if (loginRequestBundle.containsKey("_kgologin_return_api")){
        	SharedPreferences currPrefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        	boolean loginStarted = false;
        	boolean isDeviceSecured = NavigationManager.isDeviceSecure(activity);
			if(LoginRequest.handleAction(isDeviceSecured, activity, loginRequestBundle, currPrefs)){
				loginStarted = true;
			}
			if(loginStarted){
				// The refresh and the tag are posted to the UI thread; the tag tells
				// onPageFinished that the next finished page follows a started login.
				activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						activity.refreshFragment(true);
						webView.setTag(AppResources.StringIds.confirm_credential_msg, true);
					}				
				});
				// The URL is loaded through the activity because returning true keeps the WebView
				// from loading it itself.
				activity.loadUrlWithOptions(url, false);
            }
        } else {
            loginRequest = false;
        }
    	
    	return loginRequest;
    }
     
}
