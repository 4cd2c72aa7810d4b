/*
 * URL helpers: parsing a query string into lists of values per key and building query strings back
 * from maps, stripping or extracting the query part, formatting host and port, and judging from a
 * file extension whether a URL points at calendar or non-text content. The extension checks use
 * Android's MimeTypeMap, with TEXT_MIME_TYPES listing the types counted as text.
 */
package welbemex.kurogo.dialog;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UrlUtils
{
    public static final String logTag = UrlUtils.class.getSimpleName();

    /**
     * Lower-case MIME types that isNonTextFile counts as text.
     */
    public static final Set<String> TEXT_MIME_TYPES = new HashSet<String>();
    static {
        TEXT_MIME_TYPES.add("application/ecmascript");
        TEXT_MIME_TYPES.add("application/javascript");
        TEXT_MIME_TYPES.add("application/json");
        TEXT_MIME_TYPES.add("text/css");
        TEXT_MIME_TYPES.add("text/ecmascript");
        TEXT_MIME_TYPES.add("text/html");
        TEXT_MIME_TYPES.add("text/javascript");
        TEXT_MIME_TYPES.add("text/plain");
    }

    /**
     * ".ics" is accepted at once; otherwise the part after the last '.' must map to text/calendar.
     */
    public static boolean isCalendarFile(String path) {
        if (path.endsWith(".ics")) {
            return true;
        }
        if (path.contains(".")) {
            String extension = path.substring(path.lastIndexOf(".") + 1);
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String type = mime.getMimeTypeFromExtension(extension);
            return "text/calendar".equalsIgnoreCase(type);
        }
        return false;
    }

    public static HashMap<String, List<String>> parseQuery(String query) {
        if (query == null) {
            return null;
        }

        // Check if passed in query string has a query mark
        if (query.contains("?")) {
            query = extractQuery(query);
        }

        // Check if query string is empty
        if (query.length() == 0) {
            return null;
        }

        final HashMap<String, List<String>> parameters = new HashMap<String, List<String>>();

        // Split by &
        final String[] pairs = query.split("&");
        for (String pair : pairs) {
            final int idx = pair.indexOf('=');
            if (idx != -1) {
                // '+' is turned into %20 first so that Uri.decode yields a space for it.
                final String key = Uri.decode(pair.substring(0, idx).replace("+", "%20"));
                final String value = Uri.decode(pair.substring(idx + 1).replace("+", "%20"));

                List<String> list = parameters.get(key);
                if (list == null) {
                    list = new ArrayList<String>();
                }
                list.add(value);
                parameters.put(key, list);
            }
        }

        return parameters;
    }

    /**
     * Construct a query string by using a map of key-value pairs.
     */
    public static String buildQueryString(Map<String, String> params) {
        // Keys and values are joined unencoded, so the caller must pass encoded text; pair order
        // follows the map's iteration order.
        ArrayList<String> pairs = new ArrayList<String>();
        for (Map.Entry<String, String> item : params.entrySet()) {
            pairs.add(item.getKey() + "=" + item.getValue());
        }
        return TextUtils.join("&", pairs);
    }

    /**
     * Unlike buildQueryString, both sides are encoded with Uri.encode and each value becomes its
     * own pair, so {a:[1,2]} gives "a=1&a=2".
     */
    public static String buildMultiValueQuery(Map<String, List<String>> params) {
        ArrayList<String> pairs = new ArrayList<String>();
        for (String key : params.keySet()) {
            for (String value : params.get(key)) {
                pairs.add(Uri.encode(key) + "=" + Uri.encode(value));
            }
        }
        return TextUtils.join("&", pairs);
    }

    /** Strip URL's query string.
     * @return A URL without the query string
     */

    public static String stripQuery(String url) {
        int queryIndex = url.indexOf('?');
        return queryIndex != -1 ? url.substring(0, queryIndex) : url;
    }

    /**
     * With no '?', indexOf is -1 and the whole string comes back; otherwise the text after the
     * first '?', which is "" for a trailing '?'.
     */
    public static String extractQuery(String url) {
        int queryIndex = url.indexOf('?');
        if (queryIndex < url.length()) {
            url = url.substring(queryIndex + 1);
        }
        return url;
    }

    public static String getHostWithPort(Uri uri) {
        String hostUrl = uri.getHost();
        int port = uri.getPort();
        if (port != -1) {
            hostUrl += ":" + String.valueOf(port);
        }
        return hostUrl;
    }

    /**
     * True only when the extension maps to a known MIME type outside TEXT_MIME_TYPES; ".pdf" maps
     * to application/pdf and gives true, while ".json" or an unknown extension gives false.
     */
    public static boolean isNonTextFile(String url) {
        boolean isNonText = false;
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (!TextUtils.isEmpty(extension)) {
            String type = mime.getMimeTypeFromExtension(extension);
            if (!TextUtils.isEmpty(type) &&
                    !UrlUtils.TEXT_MIME_TYPES.contains(type.toLowerCase())) {
                isNonText = true;
                Log.d(logTag, "type guess? " + type);
            }
        }
        return isNonText;
    }

}
