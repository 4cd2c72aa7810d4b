/*
 * Runs one hello on a background thread of an AsyncTask. It builds a HelloRequest from the URL and
 * parameters given at construction, fetches it synchronously and hands the response to
 * handleHelloResponse. When no response comes back, it shows an error if the device is connected
 * and marks the hello as pending.
 */
package welbemex.kurogo.auth;

import android.support.v7.app.AppCompatActivity;

import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import welbemex.kurogo.activity.ConnectivityActivity;
import welbemex.kurogo.browser.SplashFragment;
import welbemex.kurogo.error.KurogoError;
import welbemex.kurogo.theme.LocationProvider;
import welbemex.kurogo.theme.Site;

import okhttp3.Response;

public class HelloTask extends AsyncTask<Void, Void, Void> {
	public static final String tag = HelloTask.class.getSimpleName();
	/**
	 * Each task keeps the activity, URL and params it was built with; a task built without a URL
	 * or params sends the default hello. A task built with a URL (a site switch) sends the last
	 * known location, for a site that needs one.
	 */
	private WeakReference<AppCompatActivity> activityRef;
	private HashMap<String,List<String>> params;
	private String baseUrl;
		
	public HelloTask(AppCompatActivity activity) {		
		activityRef = new WeakReference<AppCompatActivity>(activity);
	}
	
	public HelloTask(AppCompatActivity activity, String URL) {		
		baseUrl = URL;		
		params = LocationProvider.getInstance().getLocationParams();
		activityRef = new WeakReference<AppCompatActivity>(activity);		
	}
	
	public HelloTask(AppCompatActivity activity, HashMap<String,List<String>> params) {		
		this.params = params;		
		activityRef = new WeakReference<AppCompatActivity>(activity);		
	}
	
	/**
	 * Registers the splash fragment as a Site listener, so parse errors that handleHelloResponse
	 * passes on reach it, and keeps the fragment's activity; this task sends the default hello
	 * without parameters.
	 */
	public HelloTask(SplashFragment splashFragment) {
		Site.addSiteListener(splashFragment); 
		activityRef = new WeakReference<AppCompatActivity>((AppCompatActivity) splashFragment
				.getActivity());
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		return requestHello(params);
	}	
	
	
	/**
	 * A destroyed activity cancels the task before any request is made. A non-empty baseUrl
	 * selects the URL constructor, which may mark a site switch; otherwise the default hello is
	 * built.
	 */
	protected Void requestHello(Void... paramsArray) {
		Log.d(tag, "hello task making request");
		AppCompatActivity activity = activityRef.get();
		if (activity == null) {
			// activity destroyed						
			cancel(true);
			Log.e(tag, "hello cancelled, no activity");
		} else {
			HelloRequest hello_request;
			if (baseUrl != null && !baseUrl.isEmpty()) {
				hello_request = new HelloRequest(baseUrl);								
			} else {
				hello_request = new HelloRequest();
			}			
			if (params != null) {
				hello_request.setParams(params);
			}
			
			Response hello_response = hello_request.fetchSync(activity);
			// An empty response from the cache layer ends the task without handling it.
			if (hello_response != null && CacheInterceptor.isEmptyResponse(hello_response)) {
				return null;
			}
			// With no response at all, the task cancels itself, reports an error only while
			// connected, and records the hello as pending.
			if (hello_response == null) {
				cancel(true);
				Log.e(tag, "hello canceled");				
				if (ConnectivityActivity.sIsConnected) {
					KurogoError.handleError(activity);
				}
				HelloRequest.inProgress = false;				
				HelloRequest.helloPending = true;
				return null;
			}
			hello_request.handleHelloResponse(hello_response);
			Log.d(tag, "hello onResponse completing");
		}		
		return null;
	}
}
