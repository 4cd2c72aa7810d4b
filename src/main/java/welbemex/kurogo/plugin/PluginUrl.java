package welbemex.kurogo.plugin;

import android.net.Uri;
import android.util.Log;

import welbemex.kurogo.dialog.UrlUtils;
import welbemex.kurogo.url.KgoUrl;

/**
 * KgoUrl whose query parameters are parsed from the raw string it was built from.
 */
public class PluginUrl extends KgoUrl {
	
	public static final String TAG = PluginUrl.class.getSimpleName();
	
	public String url = null;

	public PluginUrl(String urlString) {
		super(urlString);

		url = urlString;

		String query = UrlUtils.extractQuery(url);
		// An empty query yields one empty pair, which is still passed to putParam.
		String[] queryPairs = query.split("&");
		for ( String nameValuePair : queryPairs ) {
			Log.d(TAG, "plugin param from string: " + nameValuePair);
			putParam(nameValuePair);
		}
		
	}
	
	/**
	 * returns the first non-empty part of the URL path
	 */
	public String getUrlBase() {
		String urlBase = null;
		Uri uri = Uri.parse(url);

		// check the path segments for real content
		String path = uri.getPath();
		if ( path != null ) {
			// Leading and doubled slashes give empty tokens, e.g. "/a//b" splits to "", "a", "",
			// "b", and the result is "a".
			String[] tokens = path.split("/"); // split the path into multiple tokens
			for ( String token : tokens ) {
				if ( token.length() > 0 ) { // find the first piece that is not ""
					urlBase = token;
					break;
				}
			}
		}
		
		// Null when the path is missing or holds only slashes.
		return urlBase;
	}
	
	/**
	 * Returns a String for the version of the plugin.
	 * If no version number is included in the URL, 1 is returned.
	 * @return plugin version integer as a String
	 */
	public String getVersion() {
		String version = null;
		if ( params.containsKey("_kgourl_version") ) {
			version = params.get("_kgourl_version");
		} else {
			version = "1";
		}
		return version;
	}
	
}
