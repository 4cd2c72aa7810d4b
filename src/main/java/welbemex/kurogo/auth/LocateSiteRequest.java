/*
 * Sends the locatesite API call and, when the server returns a prompt object, shows it as a server
 * dialog. parse collects the fields of the prompt into a map, and handleLocateSiteResponse decides
 * whether the dialog can be shown.
 */
package welbemex.kurogo.auth;

import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.HashMap;

import welbemex.kurogo.activity.ConnectivityActivity;
import welbemex.kurogo.dialog.Dialogs;
import welbemex.kurogo.dialog.JsonStringReader;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class LocateSiteRequest extends BaseRequest {
    public static final String tag = LocateSiteRequest.class.getSimpleName();
	/**
	 * Checked before a dialog is shown; handleLocateSiteResponse sets it back to false once it has
	 * handled a non-empty response without returning early.
	 */
	public static boolean dialogShowing = false;

	public LocateSiteRequest() {
		super("kurogo", "locatesite");
	}

	public LocateSiteRequest(String url) {
		super(url);
	}

	/**
	 * Returns a map of the prompt's fields, or null when the response has no prompt key; a prompt
	 * that is not an object gives an empty map. Fields for which readStringValue returns null are
	 * left out. The summary value is read and passed over.
	 */
	@Override
	public Object parse(JsonParser parser) throws IOException {
        HashMap<String, Object> hash = null;
        
		JsonToken token = parser.nextToken();
		if (token == JsonToken.START_OBJECT) {
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String key = parser.getCurrentName();
				if (key.equals("prompt")) {
					token = parser.nextToken();
					hash = new HashMap<String,Object>();
					if (token == JsonToken.START_OBJECT) {
						while (parser.nextToken() != JsonToken.END_OBJECT) {
							String key1 = parser.getCurrentName();
							String value = JsonStringReader.readStringValue(parser);
							if (value != null) {
								hash.put(key1, value);
							}
						}
					}
				} else if (key.equals("summary")) {
					String value = JsonStringReader.readStringValue(parser);
					if (!TextUtils.isEmpty(value)) {
					}
				}else {
					parser.skipChildren();
				}
			}
		}
		return hash;
	}

	public void handleLocateSiteResponse(Response response) throws IOException {
        Log.d(tag, "Locatesite response");
        Object data = null;
		// A new ApiResponse is used for each response handled.
		super.responseParser = new ApiResponse();
		if (!CacheInterceptor.isEmptyResponse(response)) {
			if (response.isSuccessful()) {
				ResponseBody body = response.body();
				String string = body.string();
				boolean success = super.responseParser.parseResponse(string, this);
				data = super.responseParser.getResponse();
                Log.d(tag, "parse success? " + success);
				// Without a current activity or parsed data, nothing is shown, and the method
				// returns before resetting the flag or closing the response.
				if (ConnectivityActivity.sCurrentActivity == null
						|| data == null) {
                    Log.w(tag, "Cannot display alert from locatesite request");
					return;
				}
				if (dialogShowing == false) { 
					// Only a non-empty map becomes a dialog.
					if ((data instanceof HashMap<?, ?>) && data != null && !((HashMap)data).isEmpty()) {
						Dialogs.showServerDialog((HashMap) data);
                        Log.d(tag, "Locatesite dialog to show");
					}
				}
			} 
			dialogShowing = false;
			response.close();
		}
	}

}
