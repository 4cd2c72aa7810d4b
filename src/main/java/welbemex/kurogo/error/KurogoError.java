/*
 * Base type for the app's errors, holding a code, message, detail and attachment and crossing
 * process boundaries as a Parcelable. writeToParcel writes a type tag and the shared CREATOR reads
 * it back: "Server" becomes a ServerError, "Native" a NativeError, and anything else null. The
 * static handlers choose how to report a failure. With no network they broadcast
 * "OK_Call_No_Connection" locally; otherwise a ConnectivityActivity gets showGenericError, which
 * shows a dialog, an alert or a toast on the UI thread.
 */
package welbemex.kurogo.error;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import welbemex.kurogo.AppResources.StringIds;
import welbemex.kurogo.activity.ConnectivityActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.dialog.Dialogs;
import welbemex.kurogo.navigation.NavigationManager;

public abstract class KurogoError implements Parcelable {
	public static final String TAG = KurogoError.class.getSimpleName();

	/**
	 * Field initializers run before this body, so these assignments win, and a null message or
	 * detail replaces the "" defaults.
	 */
	public KurogoError(int code, String message, String detail) {
		this.code = code;
		this.message = message;
		this.detail = detail;
	}
	
	private final int code;
    private String message = "";
    private String detail = "";
    /**
     * Kept only in memory; writeToParcel does not include it.
     */
    private Object attachment;
    
    // generic
    public static final int ERROR_CONNECTION_NOT_ESTABLISHED = 111;
    public static final int ERROR_CONNECTION_NOT_ACTIVE =  113;
    public static final int ERROR_NATIVE_NOT_JSON = 6938;
    public static final int ERROR_TOO_MANY_REDIRECTS = 25235;
     
    // server
    public static final int ERROR_KUROGO_SERVER_NOT_SUPPORTED = 8643;
    public static final int ERROR_NOT_KUROGO_SERVER = 7325;
    public static final int ERROR_KUROGO_SERVER_NOT_CONFIGURED = 114;
    public static final int ERROR_INVALID_ADDRESS = 51345;
    
    // location
    public static final int ERROR_LOCATION_TIMEOUT = 253;
    public static final int ERROR_LOCATION_SERVICE_DISABLED = 254;
    
	/**
	 * Reads in the order writeToParcel writes: code, tag, message, detail. The subclasses
	 * re-export it.
	 */
	public static final android.os.Parcelable.Creator<KurogoError> CREATOR = new android.os.Parcelable.Creator<KurogoError>() {
			@Override
			public KurogoError createFromParcel(Parcel in) {
				int code = in.readInt();
	            String identifier = in.readString();
	            String message = in.readString();
	            String detail = in.readString();
	            KurogoError r;
	            if (identifier.equals("Server")) {
	                r = new ServerError(code, message, detail);
	            } else if (identifier.equals("Native")) {
	                r = new NativeError(code, message, detail);
	            } else {
	                // An unknown tag yields null, so callers receiving an error from a parcel must
	                // allow for null.
	                r = null;
	            }
	            return r;
			}

			@Override
			public KurogoError[] newArray(int size) {
				return new KurogoError[size];
			}
    	};


	/**
	 * Reports only while isInForeground() is true, i.e. an activity is still started; otherwise
	 * just logs.
	 */
	public static void handleError(final Context context) {
	    // With a null context or no started activity, the error is only logged.
	    if (context != null && KurogoApplication.isInForeground()) {

            if (!KurogoApplication.isNetworkConnected(context)) {
	            Intent intent = new Intent("OK_Call_No_Connection");
				LocalBroadcastManager.getInstance(KurogoApplication.getInstance()).sendBroadcast(intent);
	        } else if (context instanceof ConnectivityActivity) {
	           showGenericError((ConnectivityActivity)context);
	        }

	        // Runs in addition to the branch above, so a ModuleActivity is also sent back to its
	        // home fragment.
	        if (context instanceof ModuleActivity) {
	            ModuleActivity moduleAct = (ModuleActivity)context;
	            (moduleAct).runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                    NavigationManager.showHomeFragment((ModuleActivity)context);
	                }
	            });
	        }

	    } else {
	        Log.d(TAG,"network fail, not active - will exit");
	    }
	}
	
	/**
	 * Same routing as handleError, but with no foreground check and no return to the home
	 * fragment.
	 */
	public static void handleConnectionError(final Context context) {
	    if (context != null) {
			if (!KurogoApplication.isNetworkConnected(context)) {
	        	Intent intent = new Intent("OK_Call_No_Connection");
				LocalBroadcastManager.getInstance(KurogoApplication.getInstance()).sendBroadcast(intent);
			} else if (context instanceof ConnectivityActivity) {
	           showGenericError((ConnectivityActivity)context);
	        }
	    }
	}
	
	public static void showGenericError(final AppCompatActivity activity) {
	        // A finishing or null activity gets nothing shown.
	        if (activity == null || activity.isFinishing()) {
	            return;
	        }
	        Log.d(TAG,"generic fail error");
	        // runOnUiThread runs at once when already on the UI thread and otherwise posts the
	        // work.
	        activity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	                if (activity instanceof ModuleActivity) {
	                    ((ModuleActivity)activity).refreshFragment(false);
	                }
	                // Connectivity is checked again here, so the result may differ from the
	                // caller's own check.
	                if (KurogoApplication.isNetworkConnected(activity)) {
                        Dialogs.showMessage(activity, 
                                activity.getString(StringIds.generic_error_page_title), 
                                activity.getString(StringIds.generic_error_description));
	                } else {
                        if (activity instanceof ModuleActivity) {
                            // With a fragment already shown, a network alert is raised; with none,
                            // the failure is treated as a launch failure.
                            if (((ModuleActivity)activity).getCurrentFragment() != null) {
                                ConnectivityActivity.showNetworkAlert();
                                Log.e(TAG,"network error");
                            } else {
                                ConnectivityActivity.networkErrorAtLaunch((ModuleActivity)activity);
                                Log.e(TAG,"network error, site start, show dialog");
                            }
                        } else {
                            Log.e(TAG,"generic error, activity is not main");
                            Toast.makeText(activity, StringIds.generic_error_description, Toast.LENGTH_LONG).show();
                        }
	                }	                
	            }
	        });
		}

    /**
     * For message "Oops" and detail "x" the result is
     * "<html><head><title>Oops</title></head><body>x</body></html>".
     */
    public String toHtml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<html><head><title>");
        if (getMessage() != null) {
            sb.append(getMessage());
        }
        sb.append("</title></head><body>");
        // getDetail turns a null detail into "", so the body is then empty.
        if (getDetail() != null) {
            sb.append(getDetail());
        }
        sb.append("</body></html>");
        return sb.toString();
    }
    
    public int getCode() {
        return this.code;
    }
    
    public String getMessage() {
        return this.message;
    }
    
    public String getDetail() {
        // Null becomes "", so callers of this getter never see null.
        return this.detail != null ? this.detail : "";
    }
    
    @Override
    public String toString() {
        // Reads the fields directly, so code 7, message "M" and a null detail give "Error (7): M".
        StringBuilder sb = new StringBuilder();
        sb.append("Error (").append(this.code).append(")");
        if (this.message != null) {
            sb.append(": ").append(this.message);
        }
        if (this.detail != null) {
            sb.append(" - ").append(this.detail);
        }
        return sb.toString();
    }
    
    public void setAttachment(Object attachment) {
        this.attachment = attachment;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // same order as CREATOR reads: code, identifier, message, detail
        dest.writeInt(this.code);
        // Only Server and Native subclasses write a tag CREATOR knows; other types write an empty
        // one, which CREATOR reads back as null.
        if (this instanceof ServerError) {
            dest.writeString("Server");
        } else if (this instanceof NativeError)  {
            dest.writeString("Native");
        } else {
            dest.writeString("");
        }
        dest.writeString(this.message);
        // The raw field is written, so a null detail stays null after a round trip.
        dest.writeString(this.detail);
    }
}
