/*
 * Errors for location failures. create fills the title from the code and the detail from the code
 * unless the caller gives one. Their tag is "", so the shared CREATOR reads them back as null.
 */
package welbemex.kurogo.error;

import android.os.Parcelable;

import welbemex.kurogo.AppResources.StringIds;
import welbemex.kurogo.application.KurogoApplication;

public class LocationError extends KurogoError {
    public static final Parcelable.Creator<KurogoError> CREATOR = KurogoError.CREATOR;
    
    public LocationError(int code, String message, String detail) {
        super(code, message, detail);
    }
    
    /**
     * create(ERROR_LOCATION_TIMEOUT, null) gets the timeout title and timeout detail;
     * create(ERROR_LOCATION_TIMEOUT, "x") keeps "x" as the detail.
     */
    public static LocationError create(int code, String detail) {
        if (detail == null) {
            detail = getDetail(code);
        }
        return new LocationError(code, getTitle(code), detail);
    }
    
    public static String getTitle(int code) {
        String title = "";
        // Codes other than the two location codes leave the title as "".
        switch (code) {
            case KurogoError.ERROR_LOCATION_TIMEOUT:
                title = KurogoApplication.getInstance().getResources().getString(StringIds.error_location_timeout);
                break;
            case KurogoError.ERROR_LOCATION_SERVICE_DISABLED:
                title = KurogoApplication.getInstance().getResources().getString(StringIds.error_location_disabled);
        }
        return title;
    }
    
    public static String getDetail(int code) {
        String detail = "";
        switch (code) {
            case KurogoError.ERROR_LOCATION_TIMEOUT:
                detail = KurogoApplication.getInstance().getResources().getString(StringIds.error_location_timeout_detail);
                break;
            // The service-disabled code has no detail string, so its detail is "".
            case KurogoError.ERROR_LOCATION_SERVICE_DISABLED:
                break;
        }
        return detail;
    }
}
