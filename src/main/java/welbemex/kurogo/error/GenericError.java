/*
 * A public error type that passes code, message and detail to KurogoError and reuses its CREATOR.
 */
package welbemex.kurogo.error;

import android.os.Parcelable;

public class GenericError extends KurogoError {
	public GenericError(int code, String message, String detail) {
		super(code, message, detail);
	}
	
	public static final Parcelable.Creator<KurogoError> CREATOR = KurogoError.CREATOR;
}
