/*
 * A server-reported error; writeToParcel tags it "Server", so the shared CREATOR rebuilds it as a
 * ServerError.
 */
package welbemex.kurogo.error;

import android.os.Parcelable;

public class ServerError extends KurogoError {
    public static final Parcelable.Creator<KurogoError> CREATOR = KurogoError.CREATOR;

    public ServerError(int code, String message, String detail) {
        super(code, message, detail);
    }
}
