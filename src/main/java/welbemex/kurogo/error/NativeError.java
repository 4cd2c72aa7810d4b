/*
 * Errors raised on the device rather than by a server. create picks the title and detail string
 * resources by code, and fromException wraps a parse failure. writeToParcel tags these "Native",
 * so the shared CREATOR rebuilds them as NativeError.
 */
package welbemex.kurogo.error;

import android.os.Parcelable;

import welbemex.kurogo.AppResources.StringIds;
import welbemex.kurogo.application.KurogoApplication;

public class NativeError extends KurogoError {
    public static final Parcelable.Creator<KurogoError> CREATOR = KurogoError.CREATOR;
    
    public NativeError(int code, String message, String detail) {
        super(code, message, detail);
    }
    
    /**
     * A caller's detail takes priority over the table; the title always comes from the code. For
     * example, create(ERROR_INVALID_ADDRESS, null) gets the bad-address title and detail.
     */
    public static NativeError create(int code, String detail) {
        if (detail == null) {
            detail = getDetail(code);
        }
        return new NativeError(code, getTitle(code), detail);
    }
    
    /**
     * Any exception becomes ERROR_NATIVE_NOT_JSON with its message as the detail; a null message
     * turns into "" through getDetail.
     */
    public static NativeError fromException(Exception e) {
        return new NativeError(KurogoError.ERROR_NATIVE_NOT_JSON, 
                KurogoApplication.getInstance().getResources().getString(StringIds.error_json_parse),
                e.getMessage());
    }
    
    public static String getTitle(int code) {
        String title = "";
        // Codes not listed here, such as the location codes, leave the title as "".
        switch (code) {           
            case KurogoError.ERROR_NATIVE_NOT_JSON:
                title = KurogoApplication.getInstance().getResources().getString(StringIds.error_json_parse);
                break;
            case KurogoError.ERROR_KUROGO_SERVER_NOT_SUPPORTED:
                title = KurogoApplication.getInstance().getResources().getString(StringIds.error_server_not_supported);
                break;
            // This code has a title but no getDetail entry, so create gives it an empty detail.
            case KurogoError.ERROR_KUROGO_SERVER_NOT_CONFIGURED:
                title = KurogoApplication.getInstance().getResources().getString(StringIds.server_not_configured_title);
                break;
            case KurogoError.ERROR_CONNECTION_NOT_ACTIVE:
                title = KurogoApplication.getInstance().getResources().getString(StringIds.error_not_connected);
                break;
            case KurogoError.ERROR_INVALID_ADDRESS:
                title = KurogoApplication.getInstance().getResources().getString(StringIds.error_bad_address);
                break;
            case KurogoError.ERROR_NOT_KUROGO_SERVER:
            	title = KurogoApplication.getInstance().getResources().getString(StringIds.error_server_not_kurogo);
                break;
            case KurogoError.ERROR_CONNECTION_NOT_ESTABLISHED:
                title = KurogoApplication.getInstance().getResources().getString(StringIds.error_connection_not_established);
                break;
            // Also title-only: getDetail has no case for it.
            case KurogoError.ERROR_TOO_MANY_REDIRECTS:
                title = KurogoApplication.getInstance().getResources().getString(StringIds.error_too_many_redirects);
        }
        return title;
    }

    public static String getDetail(int code) {
        String detail = "";
        // Covers the same codes as getTitle, except ERROR_KUROGO_SERVER_NOT_CONFIGURED and
        // ERROR_TOO_MANY_REDIRECTS.
        switch (code) {
            case KurogoError.ERROR_NATIVE_NOT_JSON:
                detail = KurogoApplication.getInstance().getResources().getString(StringIds.error_json_parse_detail);
                break;
            case KurogoError.ERROR_KUROGO_SERVER_NOT_SUPPORTED:
                detail = KurogoApplication.getInstance().getResources().getString(StringIds.error_server_not_supported_detail);
                break;
            case KurogoError.ERROR_CONNECTION_NOT_ACTIVE:
                detail = KurogoApplication.getInstance().getResources().getString(StringIds.error_not_connected_detail);
                break;
            case KurogoError.ERROR_INVALID_ADDRESS:
                detail = KurogoApplication.getInstance().getResources().getString(StringIds.error_bad_address_detail);
                break;
            case KurogoError.ERROR_NOT_KUROGO_SERVER:
                detail = KurogoApplication.getInstance().getResources().getString(StringIds.error_server_not_kurogo_detail);
                break;
            case KurogoError.ERROR_CONNECTION_NOT_ESTABLISHED:
                detail = KurogoApplication.getInstance().getResources().getString(StringIds.error_connection_not_established_detail);
                break;
        }
        return detail;
    }
}
