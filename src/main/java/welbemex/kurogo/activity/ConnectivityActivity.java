/*
 * Base activity that tracks network connectivity for the app's screens and reacts when it is lost
 * or regained. Each resume records the activity in a static field and registers one shared
 * receiver for both system connectivity broadcasts and an app-sent "OK_Call_No_Connection"
 * broadcast; each pause unregisters it. On disconnect it clears the connected flag and stops any
 * pull-to-refresh, then shows either a not-connected dialog (while HelloRequest is in progress) or
 * an offline bottom bar. On reconnect it hides whichever is showing and resumes navigation. All
 * this state is static, so the last resumed activity receives every UI update.
 */
package welbemex.kurogo.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import welbemex.kurogo.R;
import welbemex.kurogo.application.AppPrefs;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.application.PluginManager;
import welbemex.kurogo.auth.HelloRequest;
import welbemex.kurogo.browser.BaseWebFragment;
import welbemex.kurogo.dialog.Dialogs;
import welbemex.kurogo.dialog.PermissionUtils;
import welbemex.kurogo.navigation.NavigationManager;
import welbemex.kurogo.theme.LocationProvider;
import welbemex.kurogo.views.BottomBarLoader;

public class ConnectivityActivity extends AppCompatActivity {

    /**
     * Offline/loading indicator shared across activities; it is assigned elsewhere, so every use
     * here checks it for null first.
     */
    public static BottomBarLoader mBottomLoader;
    /**
     * Most recently resumed activity; nothing here clears it on pause, so it may point to a paused
     * or finishing activity, which getCurrentModuleActivity filters out.
     */
    public static AppCompatActivity sCurrentActivity;

    public static final String TAG = ConnectivityActivity.class.getSimpleName();

    /**
     * Kept so repeated disconnects during HelloRequest do not stack dialogs, and so a reconnect
     * can dismiss it.
     */
    static AlertDialog mNetworkDialog;

    /**
     * Static because the receiver is static: it is registered at most once at a time, and onPause
     * resets this so the next onResume registers again with that activity.
     */
    private static boolean mReceiverRegistered = false;
    /**
     * Starts false and turns true only when a broadcast arrives that is neither the app's
     * no-connection action nor a system no-connectivity report.
     */
    public static boolean sIsConnected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Styling for system status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.BLACK);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with KurogoApplication.appStopped() in onStop.
        KurogoApplication.incrementStartCount();
        PluginManager.notifyActivity(this);
    }

    @Override protected void onResume() {
        super.onResume();

        sCurrentActivity = this;

        // Register the receiver to handle network connectivity issues
        if (!mReceiverRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("OK_Call_No_Connection");
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(mConnectivityReceiver, intentFilter);
            LocalBroadcastManager.getInstance(this).registerReceiver(mConnectivityReceiver, intentFilter);
            mReceiverRegistered = true;
        }

        if (AppPrefs.getPrefs().getBoolean("AppRequiresGeolocation", false)) {
            // Continuous updates start only when no fix is needed, fine-location permission is
            // held and no HelloRequest is running.
            if (!LocationProvider.getInstance().needsFix() && PermissionUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                    !HelloRequest.inProgress) {
                LocationProvider.getInstance().startContinuousUpdates();
            }
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
        
        // Because it is unregistered here, connectivity changes that happen while no activity is
        // resumed are not observed.
        if (mReceiverRegistered) {
            this.unregisterReceiver(mConnectivityReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mConnectivityReceiver);
            mReceiverRegistered = false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.d(TAG, "permission result in SUPER!!!");
        PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onStop() {
        super.onStop();
        KurogoApplication.appStopped();
    }

    @Override public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Static so whichever activity pauses can unregister the single instance; it reaches the UI
     * only through the static fields.
     */
    private static final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {


                if (intent.getAction().equals("OK_Call_No_Connection")) {
                    Log.w(TAG, "network disconnect broadcast from app");
                    handleNetworkDisconnect();
                } else if (intent.getExtras() != null && intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY)) {
                    Log.w(TAG, "system listener detected disconnect");
                    handleNetworkDisconnect();
                } else {
                    // Maybe we were just connected
                    Log.d(TAG, "is this too noisy and busy?");
                    sIsConnected = true;    // set the connection flag

                    // A visible bottom bar means offline was shown after launch; it is hidden and
                    // its mode reset to Loading.
                    if (mBottomLoader != null && mBottomLoader.getVisibility() == View.VISIBLE) {
                        mBottomLoader.setVisibility(View.GONE);
                        mBottomLoader.setIndicatorMode(BottomBarLoader.IndicatorMode.Loading);

                        // A web fragment with a pending page reloads it; with no web fragment, the
                        // home screen is shown instead.
                        ModuleActivity moduleAct = getCurrentModuleActivity();
                        if (moduleAct != null) {
                            // webfragment and has pending page, load that
                            BaseWebFragment webFrag = moduleAct.getCurrentFragment();
                            if (webFrag == null) {
                                // no web fragment: go to the home screen
                                NavigationManager.showHomeFragment(moduleAct);
                            } else if (webFrag.hasPendingPage()){
                                webFrag.handlePageEvent(null);
                            }
                        }


                    } else if (mNetworkDialog != null && mNetworkDialog.isShowing()) {
                        mNetworkDialog.dismiss();

                        ModuleActivity moduleAct = getCurrentModuleActivity();
                        if (moduleAct != null)
                            NavigationManager.showHomeFragment(moduleAct);

                        Log.d(TAG, "cancel dialog");
                    }
                }

        }
    };


    /**
     * Returns null unless the last resumed activity exists, is not finishing and is a
     * ModuleActivity.
     */
    static  ModuleActivity getCurrentModuleActivity() {
        return sCurrentActivity != null && !sCurrentActivity.isFinishing() && sCurrentActivity instanceof ModuleActivity ? (ModuleActivity) sCurrentActivity : null;
    }

    /**
     * Shared by both disconnect paths of the receiver.
     */
    static void handleNetworkDisconnect() {
        // set connectivity flag to false;
        sIsConnected = false;
        ModuleActivity moduleActivity = getCurrentModuleActivity();

        if (moduleActivity != null) {
            moduleActivity.refreshFragment(false);

            SwipeRefreshLayout pullToRefresh = (SwipeRefreshLayout) moduleActivity.findViewById(R.id.pullToRefreshContainer);
            if (pullToRefresh != null && pullToRefresh.isRefreshing()) {
                // there is a pull to refresh in progress. Cancel it as there is no connectivity anyways
                pullToRefresh.setRefreshing(false);
            }
        }

        // While HelloRequest is running, the dialog is used instead of the bottom bar;
        // moduleActivity is passed as is, even when it is null.
        if (HelloRequest.inProgress) {
            networkErrorAtLaunch(moduleActivity);
        } else {
            showNetworkAlert();
        }

    }

    public static void showNetworkAlert() {
        Log.d(TAG, "Module Activity onCreate");

        // show the offline bottom bar only if it exists and is not already visible
        if (mBottomLoader == null || mBottomLoader.getVisibility() == View.VISIBLE) {
            return;
        }

        mBottomLoader.setIndicatorMode(BottomBarLoader.IndicatorMode.Offline);
        mBottomLoader.setVisibility(View.VISIBLE);
    }



    /**
     * A new dialog is built only when none is showing, so duplicate disconnect broadcasts produce
     * one dialog.
     */
    public static void networkErrorAtLaunch(ModuleActivity moduleActivity) {

        if (mNetworkDialog == null
                || !mNetworkDialog.isShowing()) {
            mNetworkDialog = Dialogs.createNotConnectedDialog(moduleActivity);
            mNetworkDialog.show();
        }

    }


    /**
     * Display the string id error message as a toast if the app is in foreground
     * @param stringId resource id of the message
     */
    public static void showToastErrorFromCallback(final int stringId) {

        // Does nothing while the app is in the background. It uses sCurrentActivity, so it must
        // have been set by an earlier resume.
        if (KurogoApplication.isInForeground()) {
            // run on ui thread as this may be triggered from another thread
            sCurrentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Uses the application context rather than sCurrentActivity for the toast.
                    Context context = KurogoApplication.getInstance();
                    int duration = Toast.LENGTH_SHORT;

                    Toast toast = Toast.makeText(context, stringId, duration);
                    toast.show();

                }
            });


        }
    }

}
