/*
 * Sends the hello API call that configures the app for a site, writes the fields of its JSON
 * answer into the static state of Site, and then acts on the result. Responses reach
 * handleHelloResponse in two ways: through load, whose asynchronous cache check calls back into
 * onResponse, or through fetchSync, whose caller passes the response in. The static inProgress and
 * helloPending flags are shared with HelloTask, which sets them too. Every exit of
 * handleHelloResponse clears inProgress. On success it either navigates to a newly switched site
 * or starts the follow-up sites, config and navigation requests.
 */
package welbemex.kurogo.auth;

import android.support.v7.app.AppCompatActivity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.lang.ref.WeakReference;

import welbemex.kurogo.AppResources;
import welbemex.kurogo.activity.BaseMenuActivity;
import welbemex.kurogo.activity.ConnectivityActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.AppPrefs;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.browser.SplashFragment;
import welbemex.kurogo.dialog.Dialogs;
import welbemex.kurogo.dialog.JsonStringReader;
import welbemex.kurogo.dialog.PermissionUtils;
import welbemex.kurogo.dialog.TextStreamUtils;
import welbemex.kurogo.error.KurogoError;
import welbemex.kurogo.notifications.RegistrationIntentService;
import welbemex.kurogo.theme.LocationProvider;
import welbemex.kurogo.theme.Site;
import welbemex.kurogo.navigation.NavigationManager;
import welbemex.kurogo.url.KgoUrl;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HelloRequest extends BaseRequest {

    public static final String tag = HelloRequest.class.getSimpleName();

	/**
	 * True from the start of load or fetchSync until a response is handled or dropped; HelloTask
	 * and the site switch error dialog also clear it.
	 */
	public static boolean inProgress = false;
	/**
	 * Set true when a response was dropped in the background or had an unreadable body, and by
	 * HelloTask when no response came back; a fully handled response sets it false.
	 */
	public static boolean helloPending = false;
	/**
	 * Set for a site switch URL, so a rootURL switches site instead of only setting the base URL.
	 */
	boolean siteSwitch = false;

	/**
	 * Builds the default request from the "kurogo" and "hello" names, so siteSwitch stays false.
	 */
	public HelloRequest() {
		super("kurogo", "hello");
		responseParser = new ApiResponse();
	}

	/**
	 * Builds a hello for a full URL and takes siteSwitch from that URL; the flag later decides
	 * whether rootURL switches the site and whether success navigates to it.
	 */
	public HelloRequest(String url) {
		super(url);
		responseParser = new ApiResponse();
		siteSwitch = KgoUrl.create(url).isSiteSwitch();
	}

	/**
	 * Starts an asynchronous cache check with this object as the callback, so the response arrives
	 * in onResponse; inProgress stays true until handleHelloResponse clears it.
	 */
	@Override
	public void load(Context context) {
		HelloRequest.inProgress = true;		
		contextRef = new WeakReference<Context>(context);
		CacheChecker.checkAsync(context, buildUrl(), this);

	}

	/**
	 * Blocks until the cache check returns and clears inProgress itself; the caller must still
	 * pass the response to handleHelloResponse, as HelloTask does.
	 */
	@Override
	public Response fetchSync(Context context) {
		HelloRequest.inProgress = true;
		contextRef = new WeakReference<Context>(context);
		Response response = CacheChecker
				.checkSync(context, buildUrl());
		HelloRequest.inProgress = false;
		return response;
	}

	/**
	 * Reads the top-level hello object one field at a time and writes each known field straight
	 * into Site, so Site changes while parsing is still in progress, not after it. It returns true
	 * whatever it reads.
	 */
	@Override
	public Object parse(JsonParser parser) throws IOException {
		JsonToken token = parser.nextToken();
		if (token == JsonToken.START_OBJECT) {
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String key = parser.getCurrentName();
				if (key.equals("appURL")) {
					Site.appUrl = JsonStringReader.readStringValue(parser);
				} else if (key.equals("rootURL")) {
					String rootURL = JsonStringReader.readStringValue(parser);
					// An empty or missing rootURL leaves both the base URL and the site untouched.
					if (!TextUtils.isEmpty(rootURL)) {
						rootURL = TextStreamUtils.trimTrailingCharacters(rootURL, "/");

						// For a site switch the root URL becomes the new site, and it is ignored
						// if KgoUrl cannot create it; otherwise it only replaces the base URL.
						if (siteSwitch) {
							KgoUrl site_url = KgoUrl.create(rootURL);
							if (site_url != null) {
								Site.switchSite(site_url);
							}
						} else {
							Site.setBaseUrl(rootURL);
						}
                        Log.d(tag, "ok hello rootURL: " + rootURL);
					} 
				} else if (key.equals("homeURL")) {
					Site.setHomeUrl(JsonStringReader.readStringValue(parser));
				} else if (key.equals("authority")) {
					Site.authority = JsonStringReader.readStringValue(parser);
                    Log.d(tag, "Authority: " + Site.authority);
				} else if (key.equals("authfailedURL")) {
					Site.authFailedUrl = JsonStringReader.readStringValue(parser);
				} else if (key.equals("version")) {
					Site.version = JsonStringReader.readStringValue(parser);
				} else if (key.equals("modules")) {
					// The modules array is scanned for the id of the messaging module.
					parseModules(parser);
				} else if (key.equals("capabilities")) {
					if (token == JsonToken.START_OBJECT) {
						while (parser.nextToken() != JsonToken.END_OBJECT) {
							String subkey = parser.getCurrentName();
							if (subkey.equals("continuous-geolocation")) {
								boolean value = parser.nextBooleanValue();								
								LocationProvider
										.setGeolocationRequired(value);
							}
						}
					}
				} else {
					// Any other key is passed over.
					parser.skipChildren();
				}
			}
		}
		return true;
	}

	/**
	 * Returns the content fragment of the current ModuleActivity, or null
	 * when the app is not in the foreground.
	 */
	Fragment getCurrentFragment() {		
		Fragment fragment = null;
		if (!KurogoApplication.isInForeground()) {
			return fragment;
		}
		// The activity this request was loaded with is preferred; the globally tracked current
		// activity is used when that reference is gone or is not a ModuleActivity.
		Context context = contextRef.get();
		if (context != null && context instanceof ModuleActivity) {
			fragment = ((ModuleActivity) context)
					.getSupportFragmentManager().findFragmentById(
							AppResources.Id.content_frame);
		} else if (ConnectivityActivity.sCurrentActivity instanceof ModuleActivity) {
			fragment = ((ModuleActivity) ConnectivityActivity.sCurrentActivity)
					.getSupportFragmentManager().findFragmentById(
							AppResources.Id.content_frame);
		}
		return fragment;
	}

	/**
	 * Takes one of three courses: drop the response while the app is in the background, ask for
	 * location when the code says location is required, or read and parse the body and act on the
	 * outcome. Each branch closes the response.
	 */
	public void handleHelloResponse(Response response) {
        Log.d(tag, "handleHelloResponse");
		// Dropping sets helloPending, which records that the hello has not completed.
		if (!KurogoApplication.isInForeground()) {
            Log.e(tag, "app is in bg, dropping hello response");
			response.close();
			HelloRequest.inProgress = false;
			HelloRequest.helloPending = true;
		} else if (!response.isSuccessful()
				&& response.code() == 9) {
			// handle the case where the hello request requires location
            Log.w(tag, "Completing hello requires location");
			// Location is requested through the splash screen when it is the current content;
			// otherwise the hello is sent again, without location, through the current activity.
			Fragment fragment = getCurrentFragment();
			if (fragment != null
					&& SplashFragment.logTag.equals(fragment.getTag())) {
				((SplashFragment) fragment)
						.requestDeviceLocation();
			} else {
                Log.w(tag, "got a splash fragment? " + (fragment != null));
				SplashFragment.sendHelloWithoutLocation((ModuleActivity) ConnectivityActivity.sCurrentActivity);

			}
			response.close();
			HelloRequest.inProgress = false;
			HelloRequest.helloPending = false;
		} else {
			if (response.isSuccessful()) {
                Log.d(tag, "OKHello success");
				ResponseBody body = response.body();
				String string = null;
				if (body != null) {
					// An unreadable body is treated like a dropped response: the response is
					// closed, the hello is marked pending, and the rest of the method is skipped.
					try {
						string = body.string();
					} catch (IOException e) {
						e.printStackTrace();
                        Log.e(tag, "hello response body is bad");
						response.close();
						HelloRequest.inProgress = false;
						HelloRequest.helloPending = true;
						return;
					}
					if (responseParser.parseResponse(string, this) != true) {
						// A parse failure with error code 9 asks the splash screen for location
						// and does nothing else when no splash screen is showing; any other error
						// is passed to the Site listeners.
						KurogoError error = responseParser.getError();
                        Log.e(tag, "Error parsing hello" + error.getMessage());
						// handle the case where the hello request fails because location is required.
						if (9 == error.getCode()) {
                            Log.w(tag, "Parse error, hello requires location");
							Fragment fragment = getCurrentFragment();
							if (fragment != null
									&& SplashFragment.logTag.equals(fragment.getTag())) {
								((SplashFragment) fragment)
										.requestDeviceLocation();
							}
						} else{
							Site.notifyListenersOfError(error);	
						}
					} else {
                        Log.d(tag, "hello parse success");
						// keep the device header of the first successful hello
						if (TextUtils.isEmpty(Site.pendingSiteUrl)) {
							Site.pendingSiteUrl = response
									.header("X-Kurogo-Device");
						}
						

						// The URL base is taken from Site.baseUrl, which parsing may just have
						// replaced, before the site info is saved.
						KgoUrl.setUrlBase(Site.baseUrl);
						Site.saveSiteInfo();
						Context context = contextRef.get();

						// A site switch clears its flag before navigating, so any later handling
						// on this object treats the hello as ordinary. Navigation is posted to the
						// UI thread because this method can run on a worker thread, such as the
						// background thread of HelloTask.
						if (siteSwitch) {
							siteSwitch = false;
							if (context == null) {
								context = ConnectivityActivity.sCurrentActivity;
							}
							final AppCompatActivity activity = (AppCompatActivity) context;
							activity
									.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// reload the page now that the site is switched
											NavigationManager
													.navigateToUrl(
															activity,
															KgoUrl.create(Site.baseUrl));
										}
									});
						} else {
							// For an ordinary hello the sites list is always requested, while
							// config and navigation are requested only when Site has none yet; the
							// application context is used when the activity is gone.
							if (context == null) {
								context = KurogoApplication.getInstance();
							}
							// request sites and config
							new SitesRequest(context);
							if (Site.activeTheme == null) {
								new SiteConfigRequest(context);
							}
							if (Site.navigationData == null) {
								new NavigationRequest(context);
							}

							// Push registration starts only when a MessagingModule entry exists in
							// the default preferences.
							SharedPreferences sp = PreferenceManager
									.getDefaultSharedPreferences(KurogoApplication
											.getInstance());
							if (sp.getString("MessagingModule", null) != null) {
								PushRegistration.startRegistrationService();
							}

							// If the splash screen is the current content, it is told that the
							// hello succeeded.
							Fragment fragment = getCurrentFragment();
							
							if (fragment != null && SplashFragment.logTag.equals(fragment.getTag())) {
                                ((SplashFragment) fragment).onHelloSuccess();
							}

							// Continuous location updates start only when the app requires
							// geolocation, the provider reports that it needs no fix, and fine
							// location permission is granted; if any of these fails, updates stay
							// off.
							if (AppPrefs.getPrefs().getBoolean(
									"AppRequiresGeolocation",
									false) == true) {
								if (LocationProvider.getInstance().needsFix() == false) {
									if (PermissionUtils.hasPermission(context,
											Manifest.permission.ACCESS_FINE_LOCATION) == true) {
                                        Log.d(tag, "requires geo");
										LocationProvider.getInstance().startContinuousUpdates();
									}
								}
							}
						}
					}

				}

			} else {
                Log.w(tag, "response was not successful: " + response.code());
				// A failed site switch offers to reset the site; a failed normal hello only shows
				// the generic error.
				if (siteSwitch) {
					showSiteSwitchError();
				} else {
					KurogoError.handleConnectionError(contextRef.get());
				}

			}
            // The 2xx path with a null body and the parse paths arrive here; an unreadable body
            // returns earlier with the hello marked pending.
            response.close();
            HelloRequest.inProgress = false;
            HelloRequest.helloPending = false;

		}
	}


	/**
	 * Entry point for the asynchronous path started by load; responses that CacheInterceptor
	 * reports as empty are ignored here and never reach handleHelloResponse.
	 */
	@Override
	public void onResponse(Call call, Response response) {
		if (CacheInterceptor.isEmptyResponse(response)) {
			return;
		}
		handleHelloResponse(response);
		return;
	}

	// tells the user that the site switch failed; confirming resets the site
	private void showSiteSwitchError() {
		// Nothing is shown unless the request's context is still alive and is a BaseMenuActivity;
		// the dialog is posted to the UI thread of that activity.
		final Context context = contextRef.get();
		if (context != null && context instanceof BaseMenuActivity) {
			((BaseMenuActivity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Dialogs.showAlertWithListener(context,
							context.getString(AppResources.StringIds.error_site_switch_failed),
							context.getString(AppResources.StringIds.error_site_switch_failed_description),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Confirming also clears inProgress.
									Site.resetToDefault();
                                    HelloRequest.inProgress = false;
								}
							});
				}
			});
		}		
	}

	/**
	 * Walks the modules array, keeping parentId and id from each module object. It registers the
	 * id as the messaging module when parentId is "kurogo_messaging" or "modo_notifications" and
	 * the id is not empty. Example: {"id":"news","parentId":"kurogo_messaging"} registers "news",
	 * while the same object with an empty id registers nothing. A value that is not an array is
	 * skipped.
	 */
	private void parseModules(JsonParser parser) throws IOException {
		JsonToken token = parser.nextToken();
		if (token == JsonToken.START_ARRAY) {
			while (parser.nextToken() != JsonToken.END_ARRAY) {
				token = parser.getCurrentToken();
				if (token == JsonToken.START_OBJECT) {
					String id = null;
					String module_type = null;
					while (parser.nextToken() != JsonToken.END_OBJECT) {
						String key = parser.getCurrentName();
						if (key.equals("parentId")) {
							module_type = JsonStringReader.readStringValue(parser);
						} else if (key.equals("id")) {
							id = JsonStringReader.readStringValue(parser);
						}else if (key.equals("payload")) {
							// The payload is read through so that the parser stays inside this
							// module object.
							parsePayload(parser);
						} 
					}
					if (module_type != null
							&& !TextUtils.isEmpty(id)
							&& (module_type
									.equals("kurogo_messaging") || module_type
									.equals("modo_notifications"))) {
                        Log.d(tag, "OKHello request setting module id " + id);
						RegistrationIntentService.setMessagingModule(id);
					}
				}			
			}
		} else {
			parser.skipChildren();
		}
	}

	/**
	 * Consumes a payload object, including the objects in its assets array, so that parsing of the
	 * enclosing module resumes after it; a value that is not an object is skipped.
	 */
	private void parsePayload(JsonParser parser) throws IOException {
		JsonToken token = parser.nextToken();
		if (token == JsonToken.START_OBJECT) {
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String key = parser.getCurrentName();
				if (key.equals("assets")) {
					token = parser.nextToken();
					if (token == JsonToken.START_ARRAY) {
						while (parser.nextToken() != JsonToken.END_ARRAY) {
							token = parser.getCurrentToken();
							if (token == JsonToken.START_OBJECT) {
								while (parser.nextToken() != JsonToken.END_OBJECT) {
									String key1 = parser.getCurrentName();
									if (key1.equals("url")) {
										JsonStringReader.readStringValue(parser);
									}
								}
							}
						}
					}
				}
			}
		} else {
			parser.skipChildren();
		}
	}

}
