/*
 * A code-0 error with null message and detail that reuses KurogoError's CREATOR.
 */
package welbemex.kurogo.error;

import android.os.Parcelable;

public class DefaultError extends KurogoError {

	protected DefaultError() {
		super(0, null, null);
	}

	public static final Parcelable.Creator<KurogoError> CREATOR = KurogoError.CREATOR;

}
