/*
 * Asks for Android runtime permissions and routes the answers back to callbacks. requestPermission
 * either answers at once from the current grant state or adds a PermissionRequest to a shared
 * static list and starts the system request with its code. onRequestPermissionsResult, fed by the
 * activity, then looks the request up by that code, calls onGranted or onDenied and drops it. The
 * default SharedPreferences record which permissions were asked for, to tell a lasting refusal
 * from a first request.
 */
package welbemex.kurogo.dialog;

import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import welbemex.kurogo.activity.ConnectivityActivity;

public class PermissionUtils
{
    /**
     * Requests awaiting a system answer; an entry leaves only when a result with its code arrives.
     */
    static private ArrayList<PermissionRequest> pendingRequests = new ArrayList<PermissionRequest>();

    /**
     * Returns the first pending request with the code, or null; with two pending requests on one
     * code, the earlier one is matched first.
     */
    public static PermissionRequest findRequest(int requestCode) {
        PermissionRequest found = null;
        for (PermissionRequest request : pendingRequests) {
            if (request.requestCode == requestCode) {
                found = request;
                break;
            }
        }
        return found;
    }

    public static boolean hasPermission(Context context, String permission) {
        // Below API level 23 permissions are granted at install time, so no check is made and the
        // result is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermission(AppCompatActivity activity,
                                          String permission,
                                          PermissionRequest.PermissionCallback callback)
    {
        // A null callback or empty permission only logs an error, and no callback runs.
        if (callback != null && !TextUtils.isEmpty(permission)) {
            String[] permissions = new String[]{permission};
            if (hasPermissions(activity, permissions)) {
                callback.onGranted();
                Log.i("PermissionUtils", "permissions ok, no request");
            } else {
                Log.i("PermissionUtils", "permissions request: " + permission);
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                if ( ContextCompat.checkSelfPermission(activity, permission)
                        != PackageManager.PERMISSION_GRANTED &&
                        sharedPrefs.contains(permission) &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    // Asked before and no rationale to show: treated as permanently denied
                    Log.d("PermissionUtils", "one or more permissions permanently blocked: " + permission);
                    callback.onDenied();
                } else {
                    // The permission is marked as asked before the system request starts, so a
                    // later refusal with no rationale is seen as lasting.
                    sharedPrefs.edit().putBoolean(permission, true).apply();
                    PermissionRequest newRequest = new PermissionRequest(permissions, callback);
                    pendingRequests.add(newRequest);
                    ActivityCompat.requestPermissions(activity,
                            permissions,
                            newRequest.requestCode);
                }
            }
        } else {
            Log.e("PermissionUtils", "permission request without correct parameters");
        }
    }

    public static boolean hasPermissions(AppCompatActivity activity, String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if ( ContextCompat.checkSelfPermission(activity,permission)
                        != PackageManager.PERMISSION_GRANTED)
                    return false;
            }
        }
        return true;
    }

    /**
     * An empty result array gives false, so an interrupted request counts as denied; {GRANTED,
     * DENIED} also gives false.
     */
    public static boolean allGranted(int[] grantResults) {
        boolean is_all_granted = false;
        if (grantResults.length >= 1) {
            is_all_granted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    is_all_granted = false;
                    break;
                }
            }
        }
        return is_all_granted;
    }

    /**
     * The callback runs before removal, and removal goes through PermissionRequest.equals, which
     * matches by request code. A code with no pending request is only logged.
     */
    public static void onRequestPermissionsResult(ConnectivityActivity connectivityActivity, int requestCode, String[] permissions, int[] grantResults) {
        PermissionRequest found = findRequest(requestCode);
        if (found != null) {
            if (allGranted(grantResults)) {
                Log.i("PermissionUtils", "permission grant");
                found.callback.onGranted();
            } else {
                found.callback.onDenied();
            }
            pendingRequests.remove(found);
        } else {
            Log.w("PermissionUtils", "stale permission request?");
        }
    }

    /**
     * From API level 23 on this returns true without checking; earlier it needs the GPS or network
     * provider enabled, and any error during the check counts as unavailable.
     */
    public static boolean isLocationAvailable(Context mContext) {
        boolean locationAvailable = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            LocationManager locationManager =
                    (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            try {
                locationAvailable = (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
            } catch (Exception e) {
                Log.w("PermissionUtils", "error checking location availability " + e.getMessage());
                locationAvailable = false;
            }
        }

        return locationAvailable;
    }
}
