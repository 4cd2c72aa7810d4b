/*
 * Builds per-page display settings from X-Kurogo-Page-* HTTP response headers, caches them by page
 * path in a static map, and passes a changed state hash on to Site. cacheFromResponse is the entry
 * point after a response: it turns the OkHttp headers into a multimap, runs fromHeaders, stores
 * the result and then compares state hashes. Instances are Parcelable, and writeToParcel and the
 * Parcel constructor must keep the same field order.
 */
package welbemex.kurogo.sitemodel;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welbemex.kurogo.theme.Site;
import okhttp3.Response;

public class PageOptions implements Parcelable {
    public static final String TAG = PageOptions.class.getSimpleName();

    /**
     * Shared by all callers; a later response for the same page path replaces the earlier entry.
     */
    public static final HashMap<String, PageOptions> optionsCache = new HashMap<>();

    public String pageTitle;
    public String stateHash;
    public String navigationGroup;
    public boolean pullToRefresh;
    public boolean refreshOnReturn;

    /**
     * Returns null only when headers is null. Otherwise every field is set, with absent headers
     * giving null strings and false flags.
     */
    public static PageOptions fromHeaders(Map<String, List<String>> headers){
        PageOptions headerSettings = null;

        if (headers != null){
            headerSettings = new PageOptions();

            // The title header is percent-decoded, so "My%20Page" becomes "My Page". The other
            // strings are stored as sent.
            headerSettings.pageTitle = headers.containsKey("X-Kurogo-Page-Title") ? Uri.decode(getHeaderValue(headers, "X-Kurogo-Page-Title")) : null;
            headerSettings.stateHash = getHeaderValue(headers, "X-Kurogo-Page-StateHash");
            headerSettings.navigationGroup = getHeaderValue(headers, "X-Kurogo-Page-NavigationGroup");
            // getHeaderFlag compares exactly: "1" and "true" give true, while "TRUE", "yes" or "0"
            // give false.
            headerSettings.pullToRefresh = (headers.containsKey("X-Kurogo-Page-PullToRefresh") && getHeaderFlag(headers, "X-Kurogo-Page-PullToRefresh"));
            headerSettings.refreshOnReturn = (headers.containsKey("X-Kurogo-Page-RefreshOnReturn") && getHeaderFlag(headers, "X-Kurogo-Page-RefreshOnReturn"));
        }

        return headerSettings;
    }

    public static PageOptions getCached(String pagePath){
        return (optionsCache.containsKey(pagePath) ? optionsCache.get(pagePath) : null);
    }

    /**
     * Site.updateStateHash is called only for a non-empty hash that differs from Site.stateHash,
     * so a response repeating the current hash leaves Site alone. Nothing is cached when
     * fromHeaders returns null.
     */
    public static void cacheFromResponse(Response response, String pagePath){
        Map<String, List<String>> headers = response.headers().toMultimap();

        PageOptions options = fromHeaders(headers);
        if (options != null){
            optionsCache.put(pagePath, options);
            if (!TextUtils.isEmpty(options.stateHash) && !options.stateHash.equals(Site.stateHash)){
                Log.v(TAG, "new options loading statehash");
                Site.updateStateHash(options.stateHash);
            }
        }
    }

    /**
     * Only the first value of a repeated header is used. An absent key or an empty list gives
     * null.
     */
    private static String getHeaderValue(Map<String, List<String>> headers, String key){
        List<String> values = headers.get(key);
        return (values != null && values.size() > 0 ? values.get(0) : null);
    }

    private static boolean getHeaderFlag(Map<String, List<String>> headers, String key){
        List<String> values = headers.get(key);
        if (values != null && values.size() > 0){
            String value = values.get(0);
            return (value.equals("1") || value.equals("true"));
        }

        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.pageTitle);
        dest.writeString(this.stateHash);
        dest.writeString(this.navigationGroup);
        dest.writeByte(this.pullToRefresh ? (byte) 1 : (byte) 0);
        dest.writeByte(this.refreshOnReturn ? (byte) 1 : (byte) 0);
    }

    public PageOptions() {
    }

    protected PageOptions(Parcel in) {
        this.pageTitle = in.readString();
        this.stateHash = in.readString();
        this.navigationGroup = in.readString();
        this.pullToRefresh = in.readByte() != 0;
        this.refreshOnReturn = in.readByte() != 0;
    }

    /**
     * Required by Parcelable; Android uses it to rebuild instances through the protected Parcel
     * constructor.
     */
    public static final Parcelable.Creator<PageOptions> CREATOR = new Parcelable.Creator<PageOptions>() {
        public PageOptions createFromParcel(Parcel source) {
            return new PageOptions(source);
        }

        public PageOptions[] newArray(int size) {
            return new PageOptions[size];
        }
    };
}
