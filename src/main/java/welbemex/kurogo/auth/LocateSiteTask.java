/*
 * Runs the locatesite request on a background thread of an AsyncTask, fetching it synchronously
 * and passing the response to LocateSiteRequest for display. The activity and parameters are
 * static fields, so building a new task replaces them for any task that has not run yet.
 */
package welbemex.kurogo.auth;

import android.support.v7.app.AppCompatActivity;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import okhttp3.Response;

public class LocateSiteTask extends AsyncTask<Void, Void, Void> {
	public static final String tag = LocateSiteTask.class.getSimpleName();	 
	private static WeakReference<AppCompatActivity> activityRef;
	private static HashMap<String,List<String>> params;
	
	@Override
	protected Void doInBackground(Void... params) {
		return requestLocateSite(params);
	}	
	
	public LocateSiteTask(AppCompatActivity activity, HashMap<String,List<String>> urlParams) {		
		params = urlParams;		
		activityRef = new WeakReference<AppCompatActivity>(activity);
	}
	
	/**
	 * The request is sent even when the activity reference has been cleared; an IOException from
	 * reading the body is only logged.
	 */
	protected Void requestLocateSite(Void... paramsArray) {
		Log.d(tag, "locate site task making request");
		AppCompatActivity activity = activityRef.get();
		
		LocateSiteRequest site_request = new LocateSiteRequest();		
		if (params != null) {
			site_request.setParams(params);
		}
		Response locateSite_response = site_request.fetchSync(activity);
		try {
			site_request.handleLocateSiteResponse(locateSite_response);
		} catch (IOException e) {
			Log.e(tag, e.getMessage());
			e.printStackTrace();
		}
		
		return null;
	}
}
