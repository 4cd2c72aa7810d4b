/*
 * Drives the splash screen from startup to the first home page load. When a network is available
 * it sends a hello request; offline it loads home straight from the cache if the home URL is
 * cached. The outcome arrives through onHelloSuccess or onSiteChanged. Either may ask for the fine
 * location permission, and the permission callback then either fetches a location, which triggers
 * a second hello carrying location parameters, or sends a hello without location and goes home.
 * Three flags are shared by these callbacks: permissionRequestPending and permissionResolved keep
 * a second permission request from starting, and paused lets retryHello run only once per pause or
 * error dialog.
 */
package welbemex.kurogo.browser;

import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import welbemex.kurogo.AppResources;
import welbemex.kurogo.activity.ConnectivityActivity;
import welbemex.kurogo.activity.ErrorActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.AppPrefs;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.auth.CacheChecker;
import welbemex.kurogo.auth.HelloRequest;
import welbemex.kurogo.auth.HelloTask;
import welbemex.kurogo.dialog.Dialogs;
import welbemex.kurogo.dialog.PermissionRequest;
import welbemex.kurogo.dialog.PermissionUtils;
import welbemex.kurogo.error.KurogoError;
import welbemex.kurogo.navigation.NavigationManager;
import welbemex.kurogo.navigation.PageLoader;
import welbemex.kurogo.theme.LocationProvider;
import welbemex.kurogo.theme.Site;

/**
 * Splash screen fragment. Runs the hello request, asks for the location
 * permission when the site requires a location and then shows the home screen.
 */
public class SplashFragment extends android.support.v4.app.Fragment implements
        com.google.android.gms.location.LocationListener,
        Site.SiteListener {

    public static String logTag = SplashFragment.class.getSimpleName();
    /**
     * True from the moment a permission request is sent until the callback answers it; callers
     * that see it set back off.
     */
    private boolean permissionRequestPending = false;
    /**
     * Once set, the permission flow is finished for this fragment, so requestDeviceLocation and
     * onSiteChanged no longer request it.
     */
    private boolean permissionResolved = false;
    /**
     * Set by onPause and by showConnectionError, and cleared again when retryHello runs.
     */
    private boolean paused = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(AppResources.LayoutIds.splash, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Connected: the hello task runs, and its result comes back through onHelloSuccess or
        // onSiteChanged. Offline: home is loaded from the cache, or with no cached home URL the
        // splash simply stays on screen.
        if (KurogoApplication.isNetworkConnected(getContext())) {
            Log.d(logTag, "splash fragment, run hello");
            new HelloTask(this).execute();
        } else if (!TextUtils.isEmpty(Site.homeUrl) && CacheChecker.isCached(Site.homeUrl)) {
            // The cache path loads home directly and skips goHome, so the splash background tag is
            // not set on this path.
            PageLoader.loadHome((ModuleActivity)getActivity());
            Log.w(logTag, "load home screen from cache");
        }else{
            Log.d(logTag, "splash fragment, empty cache");
        }
        ((ModuleActivity) getActivity()).mToolbar.setTag(AppResources.Id.loginLoader, null);
        ((AnimationDrawable) getActivity().findViewById(AppResources.Id.splashBusyBox)
                        .getBackground()).start();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(logTag, "splash fragment, pause");
        // retryHello only acts after a pause or a shown connection error.
        paused = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Site.removeSiteListener(this);
    }

    /**
     * Runs the hello request again if the fragment has been paused or has shown a connection
     * error since the last run.
     */
    public void retryHello() {
        // The flag is checked and then cleared, so repeated calls without a new pause or error
        // start only one hello task.
        if (paused) {
            new HelloTask(this).execute();
            paused = false;
            Log.e(logTag, "retry");
        }
    }

    /**
     * Requests the device location, asking for the location permission first when needed.
     */
    public void requestDeviceLocation() {
        Log.d(logTag, "Splash fragment, get device location");

        // While a request is open, or after the flow has finished, a repeated call returns without
        // requesting anything.
        if (permissionRequestPending || permissionResolved) {
            Log.d(logTag, "permission progress");
            return;
        }

        // The branches run in order. A missing activity logs and stops. Location services being
        // unavailable sends a hello without location. Otherwise a location is requested or the
        // permission is asked for.
        ModuleActivity activity = (ModuleActivity) getActivity();
        if (activity == null || activity.isFinishing()) {
            Log.d(logTag, "hello callback, null context");
        } else if (!PermissionUtils.isLocationAvailable(activity)) {
            // A hello without location is sent at once; location services being off is not treated
            // as a reason to ask for the permission.
            sendHelloWithoutLocation(activity);
        } else if (PreferenceManager.getDefaultSharedPreferences(getContext()
                .getApplicationContext()).contains(logTag) &&
                !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION) ||
                PermissionUtils.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // The condition groups as (preference key present and no rationale needed) or
            // permission held. Either way the location is requested straight away and no
            // permission dialog is shown.
            LocationProvider.getInstance().requestLocation(activity, this);
        } else {
            Log.d(logTag, "request location permission, hello location callback");
            // The flag is set before the request, so callbacks that arrive in the meantime see the
            // request as open.
            permissionRequestPending = true;
            PermissionUtils.requestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION,
                    permissionCallback);
        }
    }

    /**
     * Handles a successful hello request: goes home, or asks for the location
     * permission when the app requires a location.
     */
    public void onHelloSuccess() {
        Log.d(logTag, "hello success");
        final ModuleActivity activity = (ModuleActivity) getActivity();

        // A hello that completes after the fragment has lost its activity is dropped.
        if (activity == null || activity.isFinishing()) return;

        // The hello result can arrive off the main thread, and the permission and navigation calls
        // that follow run on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Without the AppRequiresGeolocation preference, home is loaded directly and no
                // permission is requested.
                if (!AppPrefs.getPrefs().getBoolean("AppRequiresGeolocation", false)) {
                    Log.d(logTag, "no location required");
                    goHome(activity);
                } else if (permissionRequestPending) {
                    Log.d(logTag, "permission in progress, hello success");
                } else if (!permissionResolved
                        && !(PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).contains(logTag)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION))
                        && !PermissionUtils.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    Log.e(logTag, "OKHello callback, location permission request");
                    // The request is made only when the flow is unfinished, the saved preference
                    // key plus no rationale is not the case, and the permission is not already
                    // held.
                    permissionRequestPending = true;
                    PermissionUtils.requestPermission((AppCompatActivity) getActivity(),
                            Manifest.permission.ACCESS_FINE_LOCATION, permissionCallback);
                } else {
                    // Reached when the flow is already finished, the permission is already held,
                    // or the saved preference key is present with no rationale to show; in each
                    // case home is loaded.
                    Log.w(logTag, "location denied");
                    goHome(activity);
                }
            }
        });
    }

    @Override
    public void onSiteChanged(final KurogoError error) {
        Log.d(logTag, "site change error: " + error.toString());
        final ModuleActivity activity = (ModuleActivity) getActivity();

        if (activity == null || activity.isFinishing()) return;

        // Any code other than the two handled here goes to the default branch.
        switch (error.getCode()) {
            case 9:
                // As in requestDeviceLocation, an open or finished permission flow leaves this
                // error without further action.
                if (permissionRequestPending || permissionResolved) {
                    Log.d(logTag, "permission progress, site change error");
                    return;
                }

                // The check below looks up a preference key named after the permission, while
                // requestDeviceLocation and onHelloSuccess look up logTag.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Grouped as (key present and no rationale) or permission held; when true,
                        // home is loaded without asking for the permission.
                        if (PreferenceManager.getDefaultSharedPreferences(getContext()
                                .getApplicationContext()).contains(Manifest.permission
                                .ACCESS_FINE_LOCATION) &&
                                !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION) ||
                                PermissionUtils.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                            Log.w(logTag, "location denied");
                            goHome(activity);
                        } else {
                            Log.e(logTag, "site change callback, request location permission");
                            permissionRequestPending = true;
                            PermissionUtils.requestPermission((AppCompatActivity) getActivity(),
                                    Manifest.permission.ACCESS_FINE_LOCATION, permissionCallback);
                        }
                    }
                });
                break;
            // Only logged; no dialog is shown and no retry is started for this code.
            case KurogoError.ERROR_CONNECTION_NOT_ACTIVE:
                Log.w(logTag, "not connected error");
                break;
            default:
                // Errors that ErrorActivity reports as unrecoverable go to the error screen
                // instead of a retry dialog.
                if (ErrorActivity.isUnrecoverable(error)) {
                    Log.w(logTag, "template for error");
                    NavigationManager.showError(activity, error);
                    return;
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // While a hello request is still running, no dialog is shown, since that
                        // request may yet succeed.
                        if (!HelloRequest.inProgress) {
                            showConnectionError(error);
                        }
                    }
                });
        }
    }

    /**
     * Show an error dialog when no network connect has been established
     * @param error the error with detailed error message
     */
    void showConnectionError(final KurogoError error) {
        // An empty message or detail from the error falls back to the app's generic connection
        // strings.
        final String message = TextUtils.isEmpty(error.getMessage()) ?
                getString(AppResources.StringIds.error_connection_not_established) : error.getMessage();
        String detail = TextUtils.isEmpty(error.getDetail()) ?
                getString(AppResources.StringIds.error_connection_not_established_detail) : error.getDetail();

        AlertDialog dialog = Dialogs.createDialog((ModuleActivity)getActivity(), message, detail);
        // Retry dismisses the dialog and starts a new hello task if the fragment is still attached
        // and visible.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                getString(AppResources.StringIds.common_retry),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        onRetryClicked(dialogInterface);
                    }
                });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancel first resets the site to its default and then retries just as the
                        // Retry button does.
                        Site.resetToDefault();
                        onRetryClicked(dialogInterface);
                    }
                });
        // Setting paused here is what lets retryHello run from either button, even without an
        // onPause since the last run.
        paused = true;
        dialog.show();
    }

    /**
     * Retry connect
     * @param dialogInterface dialog interface
     */
    void onRetryClicked(DialogInterface dialogInterface) {
        // The dialog is dismissed in every case, but the retry happens only while the fragment is
        // attached and visible.
        dialogInterface.dismiss();
        if (getActivity() != null && isVisible()) {
            retryHello();
        }
    }

    /**
     * Present the home screen.
     */
    void goHome(ModuleActivity activity) {
        // The splash background's tag marks that home was already loaded. Several callbacks can
        // reach goHome, and the tag keeps loadHome from running more than once. Nothing loads
        // while Site.homeUrl is empty; once home has replaced the splash its background is gone.
        if (activity.findViewById(AppResources.Id.splashBackground) != null
                && activity.findViewById(AppResources.Id.splashBackground).getTag() == null
                && !TextUtils.isEmpty(Site.homeUrl)) {
            Log.d(logTag, "go home");
            activity.findViewById(AppResources.Id.splashBackground).setTag(true);
            PageLoader.setAllowStateLoss();
            PageLoader.loadHome(activity);
        }
    }

    /**
     * Send a hello request to the server without having a pre-requested location.
     */
    public static void sendHelloWithoutLocation(ModuleActivity activity){
        Log.d(HelloTask.tag, "no permission, resending hello without location");
        // Because the method is static, it takes the activity as a parameter and checks it itself
        // rather than using this fragment's state.
        if (activity == null || activity.isFinishing()) return;
        // buildLocationParams(null) supplies the location parameters for the case where no
        // location is known.
        new HelloTask(activity, LocationProvider.buildLocationParams(null)).execute();
        Log.d(HelloTask.tag, "make request, hello without location");
    }

    /**
     * Location callback, passes the location on to {@link #handleLocation(Location)}
     * @param location location or null
     */
    @Override
    public void onLocationChanged(final Location location) {
        handleLocation(location);
    }

    /**
     * Handle current location
     * @param location location info
     */
    public void handleLocation(final Location location){
        final ModuleActivity activity = (ModuleActivity) getActivity();
        if (activity == null || activity.isFinishing()) return;

        // Location services being unavailable leads to a hello without location, whatever the
        // location argument holds.
        if (!PermissionUtils.isLocationAvailable(activity)) {
            sendHelloWithoutLocation(activity);
        } else if (location != null) {
            Log.d(logTag, "Splash has location, another hello request");
            // Site info is saved before the hello that carries the location parameters is sent.
            Site.saveSiteInfo();
            Log.d(logTag, "updating site with known location");
            // This hello task is bound to ConnectivityActivity.sCurrentActivity, not to this
            // fragment, so its results are delivered through the current activity.
            new HelloTask(ConnectivityActivity.sCurrentActivity, LocationProvider.buildLocationParams(location))
                    .execute();
        } else {
            Log.d(logTag, "Splash calls for location to finish hello request");
            // With no location yet, a new request is made; its result comes back through
            // onLocationChanged into this method.
            LocationProvider.getInstance().requestLocation(getActivity(), this);

            // When the app requires a location and the provider reports that no fix is needed,
            // continuous updates are also started.
            if (AppPrefs.getPrefs().getBoolean("AppRequiresGeolocation", false)
                    && !LocationProvider.getInstance().needsFix()) {
                LocationProvider.getInstance().startContinuousUpdates();
            }
        }
    }

    /**
     * Callback to handle permission result
     */
    public PermissionRequest.PermissionCallback permissionCallback = new PermissionRequest.PermissionCallback() {
        @Override
        public void onGranted() {
            // The pending flag is cleared before handleLocation runs, and the flow is marked
            // finished only after that call.
            permissionRequestPending = false;
            handleLocation(null);
            permissionResolved = true;
        }

        @Override
        public void onDenied() {
            Log.w(logTag, "user refused location permission");
            final ModuleActivity activity = (ModuleActivity) getActivity();
            if (activity == null || activity.isFinishing()) return;

            // A denial answers the open request, and when a rationale should be shown the
            // explanation dialog appears, but only the first time in this flow.
            if (permissionRequestPending
                    && !permissionResolved
                    && ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Both flags are set before the dialog, so a denial of the repeated request takes
                // the else branch and the dialog is not shown again.
                permissionResolved = true;
                permissionRequestPending = false;

                Dialogs.showLocationPermissionDialog(activity, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The request is repeated from the dialog without setting
                        // permissionRequestPending again.
                        PermissionUtils.requestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION,
                                permissionCallback);
                    }
                });

                Log.w(logTag, "show dialog");
            } else {
                // A final denial finishes the flow: a hello without location is sent and home is
                // loaded, which goHome will not repeat if home was already loaded.
                permissionResolved = true;
                permissionRequestPending = false;
                sendHelloWithoutLocation(activity);
                goHome(activity);
            }
        }
    };
}
