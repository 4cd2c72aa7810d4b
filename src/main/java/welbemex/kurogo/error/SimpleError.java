/*
 * An error that writes only its code and message and has its own CREATOR, so any detail comes back
 * as "". It keeps its own copies of code and message, and those copies are what gets written.
 */
package welbemex.kurogo.error;

import android.os.Parcel;
import android.os.Parcelable;

public class SimpleError extends KurogoError {
	public SimpleError(int code, String message, String detail) {
		super(code, message, detail);
        // These set this class's own fields, which writeToParcel below uses, separate from
        // KurogoError's private ones.
        this.code = code;
        this.message = message;
	}

    private final int code;
    private String message = "";
	
	public static final Parcelable.Creator<KurogoError> CREATOR = new Parcelable.Creator<KurogoError>() {
		@Override
		public KurogoError createFromParcel(Parcel in) {
			// Reads the int then the string, in the order writeToParcel writes them; the detail is
			// always "" after a round trip.
			return new SimpleError(in.readInt(), in.readString(), "");
		}

		@Override
		public KurogoError[] newArray(int size) {
			return new KurogoError[size];
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.code);
		dest.writeString(this.message);
	}
}
