/*
 * Runs a login flow that can start in two ways: from createIntent with a login URL stored under
 * the TAG extra, or by being reopened with a server callback's extras. onResume chooses the path,
 * checks the URL, or hands the callback to LoginRequest.handleAction, then starts LoginTask.
 * LoginTask adds the return API and the from and referer URLs to the extras and starts a
 * LoginRequest off the UI thread. It also registers for push. The outcome arrives in
 * onLoginResult, which picks the next screen. The static loginUrl and the authority field carry
 * values from onResume to the task.
 */
package welbemex.kurogo.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import welbemex.kurogo.AppResources;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.auth.LoginRequest;
import welbemex.kurogo.auth.PushRegistration;
import welbemex.kurogo.browser.OptInDialogFragment;
import welbemex.kurogo.dialog.LoginUtils;
import welbemex.kurogo.login.EncryptService;
import welbemex.kurogo.login.EncryptServiceV23;
import welbemex.kurogo.navigation.NavigationManager;
import welbemex.kurogo.theme.Site;
import welbemex.kurogo.url.KgoUrl;

public class LoginActivity extends ConnectivityActivity implements LoginRequest.LoginCallback {

	/**
	 * The class name also serves as the extra key for the login URL.
	 */
	public static final String TAG = LoginActivity.class.getSimpleName();

	public static Intent createIntent(Context context, String url){
		Intent intent = new Intent(context, LoginActivity.class);
		intent.putExtra(TAG, url);
		return intent;
	}

	/**
	 * Set in onResume and read by LoginTask on its background thread; onLoginResult clears it.
	 */
	private static String loginUrl = null;
	/**
	 * Ensures a server callback starts the login task only once per intent.
	 */
	private boolean handled = false;
    private SharedPreferences prefs;
    /**
     * Taken from the login URL's _kgologin_authority parameter and later used to choose the return
     * API.
     */
    private String authority;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The new intent replaces the current one, so no key of an earlier intent remains. Clearing
		// handled lets onResume process the callback.
		setIntent(intent);
		Log.d(TAG, "new intent");
		handled = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutIds.activity_login);
		// A callback handled before the activity was recreated, e.g. on rotation, is not handled again.
		handled = savedInstanceState != null && savedInstanceState.getBoolean("handled");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("handled", handled);
	}


	@Override
	protected void onResume() {
        // This is loaded before anything else in onResume because both LoginRequest.handleAction
        // and LoginTask read it.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		super.onResume();
		Log.d(TAG, "resume login activity");
        if (findViewById(AppResources.Id.loginLoader) != null){
            findViewById(AppResources.Id.loginLoader).setVisibility(View.VISIBLE);
        }
		Bundle extras = getIntent().getExtras();
		if (extras.containsKey(TAG)) {
			loginUrl = extras.getString(TAG);
			// An empty URL counts as a failure: onLoginResult(null, false) shows an error toast
			// and a credential prompt for Site.homeUrl.
			if (TextUtils.isEmpty(loginUrl)) {
				onLoginResult(null, false);
				return;
			}
            // If the URL cannot be parsed, the opt-in check is skipped and authority keeps its
            // previous value.
            if (null != KgoUrl.create(loginUrl)) {
                authority = KgoUrl.create(loginUrl).params.get("_kgologin_authority");
                // Login continues only if a preference keyed by appendServerHost(authority)
                // already exists; otherwise it fails the same way as an empty URL.
                if (!prefs.contains(OptInDialogFragment.appendServerHost(authority))) {
                    onLoginResult(null, false);
                    return;
                }
            }
		} else if (!handled) {
			Log.d(TAG, "server callback");
			handled = true;
			// A false result from the callback handler means no login task runs for this callback.
			if (!LoginRequest.handleAction(NavigationManager.isDeviceSecure(this), this, extras, prefs)) {
				return;
			}
		} else {
			return;
		}
		// Reached only with a usable login URL or with a callback the handler accepted.
		new LoginTask(extras, this).execute();
    }

	@Override
	public void onLoginResult(final String result, final boolean printAuth) {
		// Posting to the UI thread lets this callback be called from any thread, including
		// LoginTask's background thread.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// With an empty result, a toast plus a prompt for the home URL are shown; with
				// printAuth true, the result goes to the print-auth screen; otherwise the result
				// is used as the credential prompt URL.
				if (TextUtils.isEmpty(result)) {
					Toast.makeText(LoginActivity.this, AppResources.StringIds.generic_error_description, Toast.LENGTH_SHORT).show();
					NavigationManager.showCredentialPrompt(LoginActivity.this, Site.homeUrl);
				} else if (printAuth) {
					NavigationManager.showPrintAuth(LoginActivity.this, result);
				}else {
					NavigationManager.showCredentialPrompt(LoginActivity.this, result);
				}
			}
		});
		loginUrl = null;
	}

	@Override
	public void finish() {
		super.finish();
		// A fade replaces the default closing animation.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	private static class LoginTask extends AsyncTask<Void,Void,Void> {

		final Bundle args;
		final LoginActivity activity;

		public LoginTask(Bundle args, LoginActivity activity) {
			this.args = args;
			this.activity = activity;
		}

		protected Void runLogin(Void... voids) {
			// The in-progress flag is cleared before the request is started.
			NavigationManager.loginInProgress = false;
			if (args.containsKey(LoginActivity.TAG)) {
                // API 23 and later use EncryptServiceV23; older devices use EncryptService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    args.putString("_kgologin_return_api", EncryptServiceV23.getReturnApi(activity, activity.authority));
                } else {
                    args.putString("_kgologin_return_api", EncryptService.getReturnApi(activity, activity.authority));
                }
				Log.d(LoginActivity.TAG, "token login task");
				// Reads the static loginUrl, which onResume set on the same path.
				KgoUrl url = KgoUrl.create(loginUrl);
				if (url.params.containsKey("_kgologin_from_url")) {
					args.putString("_kgologin_from_url", LoginUtils.getDecodedParam(url,"_kgologin_from_url"));
				}

				if (url.params.containsKey("_kgologin_referer_url")) {
					args.putString("_kgologin_referer_url", LoginUtils.getDecodedParam(url,"_kgologin_referer_url"));
				}
			}

			// On the callback path, args are the callback extras unchanged; on the URL path, they
			// now carry the added login parameters.
			new LoginRequest(activity, args, activity.prefs).startLogin();
			Log.d(LoginActivity.TAG, "ext. auth request sent");
            Log.d(LoginActivity.TAG, "registering after login");
            // Push registration is started right after the login request, with the application
            // instance.
            PushRegistration.register(KurogoApplication.getInstance());
			return null;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			return runLogin(voids);
		}

		}

	}
