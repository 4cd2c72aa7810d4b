/*
 * Builds and shows the app's alert dialogs, toasts and Play Services error dialogs. Many of them
 * target ConnectivityActivity.sCurrentActivity, a static reference read when the code runs, rather
 * than an activity passed in. Shared static click listeners do one of three things: dismiss, open
 * this app's system details page and finish the current activity, or continue startup without
 * location by sending hello through SplashFragment. showServerDialog turns a map of
 * server-supplied titles, messages and button URLs into a dialog. Its buttons either start a
 * HelloTask for site-switch URLs or load the request that getUrlAction picks. showAlert is the
 * shared base for showAlertWithListener and showMessage.
 */
package welbemex.kurogo.dialog;

import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.GoogleApiAvailability;

import java.util.HashMap;

import welbemex.kurogo.AppResources.StringIds;
import welbemex.kurogo.activity.ConnectivityActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.AppPrefs;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.auth.BaseRequest;
import welbemex.kurogo.auth.HelloRequest;
import welbemex.kurogo.auth.HelloTask;
import welbemex.kurogo.auth.LocateSiteRequest;
import welbemex.kurogo.browser.SplashFragment;
import welbemex.kurogo.navigation.NavigationManager;
import welbemex.kurogo.url.KgoUrl;

public class Dialogs {
    public static final String LOG_TAG = Dialogs.class.getSimpleName();

    /**
     * Shared listener that only closes the dialog; the camera dialog uses it for its continue
     * button.
     */
    static final DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    /**
     * Opens this package's app-details page in system settings, then finishes the activity. It
     * uses sCurrentActivity as it is at click time, not necessarily the activity the dialog was
     * built on.
     */
    static final DialogInterface.OnClickListener appSettingsListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // The "package:" scheme plus the package name selects this app's own details screen
            // rather than the general settings list.
            Uri packageURI = Uri.parse("package:" + AppPrefs.getPackageName());
            Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
            ConnectivityActivity.sCurrentActivity.startActivity(settings);
            ConnectivityActivity.sCurrentActivity.finish();
        }
    };

    /**
     * The cast requires the current activity to be a ModuleActivity. Any other type throws
     * ClassCastException when the button is pressed in the foreground.
     */
    static final DialogInterface.OnClickListener continueWithoutLocationListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            if (KurogoApplication.isInForeground()) {
                Log.w(LOG_TAG, "continue without location permission");
                SplashFragment.sendHelloWithoutLocation((ModuleActivity) ConnectivityActivity.sCurrentActivity);
            }
        }
    };

    /**
     * Builds but does not show a dialog with only a title and message; callers attach buttons
     * through setButton and then call show.
     */
    public static AlertDialog createDialog(final AppCompatActivity activity, final String title, final String msg) {
        return new AlertDialog.Builder(activity)
        .setTitle(title)
        .setMessage(msg)
        .create();
    }

    /**
     * GoogleApiAvailability builds the error dialog for errorCode, and 99 is passed as its request
     * code argument.
     */
    public static void showPlayServicesDialog(final int errorCode, final OnDismissListener dismismListener, final OnCancelListener cancelListener) {
        // Without an activity, or for an error the user cannot resolve (no dialog), nothing shows.
        if (ConnectivityActivity.sCurrentActivity == null) return;
        final Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(ConnectivityActivity.sCurrentActivity, errorCode, 99);
        if (dialog == null) return;
        // Both listeners are attached before the dialog is posted, so a cancel or dismiss on first
        // display is still reported.
        dialog.setOnCancelListener(cancelListener);
        dialog.setOnDismissListener(dismismListener);
        // It is only shown on the current activity's UI thread.
        if (ConnectivityActivity.sCurrentActivity != null)
            ConnectivityActivity.sCurrentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    dialog.show();
                }
            });
    }

    /**
     * Safe to call from a worker thread because the toast is posted to the UI thread. duration
     * goes straight to Toast.makeText, so it takes Toast.LENGTH_SHORT or LENGTH_LONG.
     */
    public static void showToast(final String msg, final int duration) {
        // The toast is only posted when isInForeground returns true, and it uses the application
        // context.
        if (KurogoApplication.isInForeground())
            ConnectivityActivity.sCurrentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(KurogoApplication.getInstance(), msg, duration).show();
                }
            });
    }

    /**
     * The dialog is not cancelable, so only its two buttons close it. Settings opens wireless
     * settings and leaves the activity running, so the user can return to it.
     */
    public static AlertDialog createNotConnectedDialog(final ModuleActivity activity) {
        return new AlertDialog.Builder(activity)
         .setTitle(StringIds.error_not_connected)
         .setCancelable(false)
         .setMessage(StringIds.error_not_connected_detail)
         .setPositiveButton(StringIds.common_settings, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int which) {
                 dialog.dismiss();
                 activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
             }
         })
         .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int which) {
                 dialog.dismiss();
                 // Connectivity is checked again at click time. Still offline finishes the
                 // activity; connected meanwhile restarts at the splash screen instead.
                 if (!KurogoApplication.isNetworkConnected(activity)) {
                     Log.d(ModuleActivity.TAG, "cancel, no action");
                     activity.finish();
                 } else {
                     Log.d(ModuleActivity.TAG, "cancel, got connected");
                     NavigationManager.showSplash(activity);
                 }
             }
         })
         .create();
    }

    /**
     * With an empty or null message the title is used as the body and no title is set. For
     * example, ("Saved", null) shows "Saved" as body text. An empty title with a message shows
     * only the message.
     */
    public static AlertDialog.Builder createBuilder(Context context, String title, String message) {
        AlertDialog.Builder b = new AlertDialog.Builder(context);

        if (TextUtils.isEmpty(message)) return b.setMessage(title);
        if (!TextUtils.isEmpty(title)) b.setTitle(title);
        return b.setMessage(message);
    }

    /**
     * Returns false and shows nothing when title or context is null; otherwise it shows a single
     * neutral OK button and returns true. The icon is set only when positive, so the -1 passed by
     * the wrappers means no icon.
     */
    public static boolean showAlert(final Context context, String title, String message, int icon,
            DialogInterface.OnClickListener listener) {
        if ((title != null) && (context != null)) {
            AlertDialog.Builder ad = createBuilder(context, title, message);

            if (icon > 0) ad.setIcon(icon);
            ad.setNeutralButton(context.getString(android.R.string.ok),
                    listener != null ? listener : new DialogInterface.OnClickListener() {
                       public void onClick(final DialogInterface dialog, final int whichButton) {
                           dialog.dismiss();
                       }
                    });
            ad.create().show();

            return true;
        }
        return false;
    }

    public static boolean showAlertWithListener(final Context context, String title, String message,
            DialogInterface.OnClickListener listener) {
        // -1 for icon means no icon is set.
        return showAlert(context, title, message, -1, listener);
    }

    public static boolean showMessage(final Context context, String title, String message) {
        return showAlert(context, title, message, -1, null);
    }

    /**
     * The body text depends on the "AppRequiresGeolocation" preference, which defaults to false.
     * When it is set, the text also depends on whether Android says a permission rationale should
     * be shown. The positive button depends only on that rationale check: the caller's retry
     * listener when true, otherwise a shortcut to app settings.
     */
    public static void showLocationPermissionDialog(final AppCompatActivity activity, OnClickListener retry) {

        AlertDialog dialog = null;
        if (AppPrefs.getPrefs().getBoolean("AppRequiresGeolocation", false)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                dialog = createDialog(activity, activity.getString(StringIds.location_title),
                    activity.getString(StringIds.location_perm_rqrd_body));
            } else {
                dialog = createDialog(activity, activity.getString(StringIds.location_title),
                        activity.getString(StringIds.location_perm_rqrd_body_no_retry));
            }
        } else {
            dialog = createDialog(activity, activity.getString(StringIds.location_title),
                activity.getString(StringIds.location_perm_body));
        }
        // Continue always appears and leaves without location. It only sends hello when the
        // application reports isInForeground.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(StringIds.btn_continue),continueWithoutLocationListener);

        // When no rationale is to be shown, this sends the user to the app's settings page and
        // does not offer retry.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(StringIds.common_retry),
                    retry);
        } else {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(StringIds.common_settings),
                    appSettingsListener);
        }
        dialog.show();
    }

    /**
     * Continue only dismisses. Settings opens the app details page and finishes the current
     * activity.
     */
    public static void showCameraDisabledDialog(final AppCompatActivity activity) {
        final AlertDialog dialog = createDialog(activity, activity.getString(StringIds.camera_title),
                activity.getString(StringIds.camera_disabled_body));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(StringIds.btn_continue),
                dismissListener);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(StringIds.common_settings),
            appSettingsListener);
        dialog.show();
    }

    /**
     * Reads the keys title, message, cancelButtonTitle, cancelButtonURL, confirmButtonTitle and
     * confirmButtonURL, each of which may be missing. sCurrentActivity must be non-null when this
     * is called, since it is used to post the work to the UI thread.
     */
    public static void showServerDialog(final HashMap<String,String> params) {
        ConnectivityActivity.sCurrentActivity.runOnUiThread(new Runnable() {
            public void run() {
                final AlertDialog dialog = createDialog(ConnectivityActivity.sCurrentActivity,
                        params.get("title"), params.get("message"));
                // One cancel listener serves both back or outside-touch cancelling and the
                // negative button, so both paths load cancelButtonURL the same way.
                final DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        // A missing or empty cancel URL means cancelling only dismisses.
                        if (!TextUtils.isEmpty(params.get("cancelButtonURL"))) {
                            BaseRequest req = getUrlAction(params.get("cancelButtonURL"));
                            if (req != null) {
                                req.load(ConnectivityActivity.sCurrentActivity);
                            } else {
                                Log.w(LOG_TAG, "no url on cancel");
                            }
                        }
                    }
                };
                dialog.setOnCancelListener(listener);
                dialog.setCancelable(true);
                // Without a cancel title there is no negative button, but the dialog can still be
                // cancelled and run the cancel listener.
                if (!TextUtils.isEmpty(params.get("cancelButtonTitle"))) {
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, params.get("cancelButtonTitle"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            listener.onCancel(dialog);
                        }
                    });
                }
                // The positive button exists only when there is a confirm URL; its title is used
                // as given even if missing.
                if (!TextUtils.isEmpty(params.get("confirmButtonURL"))) {
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, params.get("confirmButtonTitle"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            String url = params.get("confirmButtonURL");
                            // Site-switch URLs bypass getUrlAction and start a HelloTask with the
                            // raw URL.
                            if (KgoUrl.create(url).isSiteSwitch()) {
                                new HelloTask(
                                        ConnectivityActivity.sCurrentActivity,
                                        url).execute();
                                Log.w(LOG_TAG, "site switch time");
                            } else {
                                BaseRequest req = getUrlAction(url);
                                if (req != null) {
                                    req.load(ConnectivityActivity.sCurrentActivity);
                                } else {
                                    Log.w(LOG_TAG, "no result, no request " + params.get("confirmButtonURL"));
                                }
                            }
                        }
                    });
                }
                // Checked when the runnable runs, not when it was posted, so a dialog is not shown
                // on an activity that has since begun finishing.
                if (ConnectivityActivity.sCurrentActivity != null && !ConnectivityActivity.sCurrentActivity.isFinishing())
                    dialog.show();
            }
        });
    }

    /**
     * Chooses a request by substring: a URL containing "/kurogo/hello.json" gives a HelloRequest,
     * one containing "/kurogo/locatesite.json" a LocateSiteRequest, and anything else null. If
     * both appear, the later check wins and the result is a LocateSiteRequest. buttonURL must be
     * non-null; both callers check it is non-empty first.
     */
    static BaseRequest getUrlAction(String buttonURL) {
        BaseRequest request = null;
        if (buttonURL.contains("/kurogo/hello.json")) {
            request = new HelloRequest(buttonURL);
        }
        if (buttonURL.contains("/kurogo/locatesite.json")) {
            request = new LocateSiteRequest(buttonURL);
        }
        return request;
    }

}
