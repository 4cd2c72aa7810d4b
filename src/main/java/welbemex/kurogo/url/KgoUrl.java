/*
 * Wraps a link string and classifies it by type: web, external, phone, email, sms, the host of a
 * kgo: URL, or a value given in a _kgourl_type query param. It also separates app-control query
 * params from page params. The constructor does all the work once. It resolves site-relative paths
 * against Site.appUrl, moves _kgourl_ and _kgologin_ pairs into params, and builds two strings.
 * pageUrl has no _kgourl_ params or fragment and is what sameTarget compares; fullUrl adds custom
 * type params and the fragment. The site base url is shared statically and read lazily from
 * Site.baseUrl.
 */
package welbemex.kurogo.url;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import welbemex.kurogo.application.PluginManager;
import welbemex.kurogo.dialog.TextStreamUtils;
import welbemex.kurogo.dialog.UrlUtils;
import welbemex.kurogo.plugin.Plugin;
import welbemex.kurogo.plugin.PluginUrl;
import welbemex.kurogo.theme.Site;

public class KgoUrl {
    public static final String TAG = KgoUrl.class.getSimpleName();

    public static String intentReturnUrlParam = null;
    public static String internalReturnUrlParam = null;

    // types that are never added to the url as a _kgourl_type param
    public static final Set<String> urlTypes = new HashSet<String>();
    static {
        urlTypes.add("external");
        urlTypes.add("native_app");
        urlTypes.add("native_plugin");
        urlTypes.add("share");
        urlTypes.add("email");
        urlTypes.add("phone");
        urlTypes.add("sms");
    }

    // Base url of the site; urls starting with it are treated as internal
    private static String urlBase = null;

    private final String originalUrl;
    private final String fullUrl;
    private final String pageUrl;
    public final String type;
    /**
     * Holds each _kgourl_ and _kgologin_ pair with its value still encoded, except _kgourl_url,
     * which is stored decoded. _kgourl_lat and _kgourl_lon are excluded. The map is public and
     * mutable, and getUrlWithParams removes _kgourl_type from it.
     */
    public final HashMap<String, String> params = new HashMap<String, String>();
    private String encodedPath;

    /**
     * Returns null unless the intent has an action and a non-empty data URI. A URI without
     * _kgourl_type gets "_kgourl_type=internal" appended, so "/p" becomes
     * "/p?_kgourl_type=internal" and "/p?a=1" becomes "/p?a=1&_kgourl_type=internal". Because
     * "internal" is not in urlTypes, it stays in fullUrl but not in pageUrl.
     */
    public static KgoUrl fromIntent(Intent intent) {
        KgoUrl url = null;
        String action = intent.getAction();
        if (action != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                String str = uri.toString();
                if (!TextUtils.isEmpty(str)) {
                    if (str.contains("_kgourl_type")) {
                        // str is non-empty here, so create cannot return null and url is
                        // dereferenced safely below.
                        url = KgoUrl.create(str);
                    } else if (str.contains("?")) {//add type=internal when missing
                        url = KgoUrl.create(str + "&" + "_kgourl_type" + "=internal");
                    } else {
                        url = KgoUrl.create(str + "?" + "_kgourl_type" + "=internal");
                    }

                    //app links without a parent, or with the current one, open in the site navigation
                    if (TextUtils.isEmpty(url.getNavigationParent()) || url.getNavigationParent().equals("current")) {
                        url.params.put("_kgourl_navigationparent", "site");
                        Log.d(TAG, "set site parent");
                    }
                    Log.d(TAG, "opening App Link");
                }
            }
        }
        return url;
    }

    /**
     * Whitespace-only strings are not treated as empty and reach the constructor.
     */
    public static KgoUrl create(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        } else {
            return new KgoUrl(url);
        }
    }

    /**
     * The _kgourl_siteswitch param counts whenever it is present, whatever its value, including
     * "0".
     */
    public boolean isSiteSwitch() {
        return (params.containsKey("_kgourl_siteswitch") || isType("app")
                || isType("site"));
    }

    public boolean isContact() {
        return (type.equals("phone") || type.equals("email") || type.equals("sms"));
    }

    /**
     * Compares pageUrl, so links differing only in fragment or _kgourl_ params match. For example,
     * "/news?id=3#top" and "/news?id=3&_kgourl_navigationparent=site" both yield a pageUrl ending
     * in "/news?id=3". Returns false if either argument is null.
     */
    public static boolean sameTarget(KgoUrl url1, KgoUrl url2) {
        return (url1 != null && url2 != null && url1.getPageUrl().equals(url2.getPageUrl()));
    }

    protected KgoUrl(String url) {
        originalUrl = url;
        String type = "external";
        String fullUrl = url;
        // A leading "/" marks a site-relative path: it is joined to Site.appUrl and typed web.
        if(url.startsWith("/")) {//site relative path; prepend app url
            fullUrl = TextStreamUtils.trimTrailingCharacters(Site.appUrl, "/") + url;
            type = "web";     // site relative path treated as internal url
        } else if(getUrlBase() != null && url.startsWith(getUrlBase())) {
            type = "web";     //site base url treated as internal url
        }

        String fragmentUrl = null;
        Uri baseUrl = Uri.parse(fullUrl);
        ArrayList<String> extraParams = new ArrayList<String>();
        ArrayList<String> extraFragmentParams = new ArrayList<String>();
        boolean foundType = false;

        // Pairs are split on '&' with their values still percent-encoded.
        if(baseUrl.getEncodedQuery() != null) {
            String[] pieces = baseUrl.getEncodedQuery().split("&");
            for(String pair : pieces) {
                // _kgologin_ pairs go into both params and the page url. One without '=' is
                // dropped from both, because putParam returns null.
                if (pair.startsWith("_kgologin_")){
                    //login params are kept in the page url
                    if (!TextUtils.isEmpty(putParam(pair))){
                        extraParams.add(pair);
                    }
                } else if(pair.startsWith("_kgourl_")
                        && !pair.startsWith("_kgourl_lat")
                        && !pair.startsWith("_kgourl_lon")
                        ) {
                    // Other _kgourl_ pairs live only in params and are left out of both rebuilt
                    // urls unless handled below. _kgourl_lat and _kgourl_lon fall to the else
                    // branch, so they stay in the query as ordinary page params and never enter
                    // params.
                    String key = putParam(pair); // Don't let them set the lat/lon
                    if(!TextUtils.isEmpty(key)) {
                        if(key.equals("_kgourl_type")) {
                            // An explicit type replaces the one from the path or base url, though
                            // a kgo scheme or a tel, mailto or sms scheme overrides it again
                            // below. "_kgourl_type=foo" stays in fullUrl only, while
                            // "_kgourl_type=external" is in urlTypes and is not re-added.
                            type = params.get(key);
                            if(!urlTypes.contains(params.get(key))) {
                                // custom types are kept out of the page url
                                extraFragmentParams.add(pair);
                            }

                            // Keeps the default type param from being appended a second time when
                            // the list is finished.
                            foundType = true;

                        } else if(key.equals("_kgourl_url")) {
                            try {
                                // Decoded once, so "%2Fnews%3Fid%3D3" becomes "/news?id=3" (and
                                // '+' becomes a space). This decoded value later becomes both
                                // fullUrl and pageUrl.
                                fragmentUrl = URLDecoder.decode(params.get(key), "utf-8");
                                params.put(key, fragmentUrl);
                            } catch (UnsupportedEncodingException e) {
                                Log.e("UrlUtils", "Invalid encoding!");
                            }
                        }
                    }

                } else {
                    extraParams.add(pair);
                }
            }
        }

        String scheme = baseUrl.getScheme();
        // A string with neither scheme nor leading "/", such as "news", is kept as given for both
        // urls. Its type is "unknown" even if the query named one.
        if(scheme == null) {
            Log.w(TAG, "Scheme not found on URL " + fullUrl);
            this.fullUrl = fullUrl;
            this.pageUrl = fullUrl;
            this.type = "unknown";

        } else {
            if(scheme.equals("kgo")) {
                type = baseUrl.getHost();
            } else if(!baseUrl.isHierarchical()) {
                // special schemes, e.g. mailto:, tel:, sms:
                // other schemes keep the type found above
                if(scheme.equals("tel") || scheme.equals("phone")) {
                    type = "phone";
                } else if(scheme.equals("email") || scheme.equals("mailto")) {
                    type = "email";
                } else if(scheme.equals("sms")) {
                    type = "sms";
                } else if(scheme.equals("webcal")) {
                    type = "webcal";
                }

                // Opaque urls are not rebuilt: the whole string, query included, becomes both
                // fullUrl and pageUrl, replacing any _kgourl_url value.
                fragmentUrl = fullUrl;
            }

            // add the type to urls whose type is not a known one

            if(!foundType && !urlTypes.contains(type)) {
                // "/news" is typed web, which is not in urlTypes, so fullUrl gains
                // "_kgourl_type=web". A plain external link gets nothing.
                extraFragmentParams.add("_kgourl_type=" + type);
            }
            this.type = type;

            // In this branch, extraParams, extraFragmentParams and the original fragment are all
            // discarded.
            if(fragmentUrl != null) {
                this.fullUrl = fragmentUrl;
                this.pageUrl = fragmentUrl;

            } else {
                StringBuilder fullUrlString = new StringBuilder();
                if(scheme.equals("kgo")) {
                    fullUrlString.append(getUrlBase());

                } else {
                    // Only scheme, host and an explicit port are copied; getPort returns -1 when
                    // none was given.
                    fullUrlString.append(scheme).append("://").append(baseUrl.getHost());
                    if(baseUrl.getPort() != -1) {
                        fullUrlString.append(':').append(baseUrl.getPort());
                    }
                }

                if(baseUrl.getEncodedPath() != null) {
                    fullUrlString.append(baseUrl.getEncodedPath());
                }


                int i = 0;
                for(String pair : extraParams) {
                    // i carries over into the next loop, so the first pair of either list gets '?'
                    // and all later ones '&'. '%' is among the allowed characters, so existing
                    // escapes are kept while a raw space becomes %20.
                    fullUrlString.append(i == 0 ? '?' : '&').append(Uri.encode(pair, "!$&'()*+,;=-._~:@/%?"));
                    i++;
                }
                // pageUrl is fixed here, before custom type params and the fragment are appended.
                this.pageUrl = fullUrlString.toString();

                for(String pair : extraFragmentParams) {
                    // These pairs are appended without encoding.
                    fullUrlString.append(i == 0 ? '?' : '&').append(pair);
                    i++;
                }
                if(baseUrl.getFragment() != null) {
                    fullUrlString.append('#').append(baseUrl.getFragment());
                }

                this.fullUrl = fullUrlString.toString();
            }
        }
    }

    /**
     * Splits at the first '=', so "a=b=c" stores key "a" with value "b=c". A pair without '='
     * stores nothing and returns null, and a repeated key overwrites the earlier value.
     */
    protected String putParam(String pair) {
        String key = null;
        int i = pair.indexOf('=');
        if(i != -1) {
            key = pair.substring(0, i);
            params.put(key, pair.substring(i + 1));
        }
        return key;
    }

    /**
     * Copies Site.baseUrl on first use. If that is still null, it is read again on the next call.
     */
    private static String getUrlBase() {
        if (urlBase == null) {
            setUrlBase(Site.baseUrl);
        }
        return urlBase;
    }

    /**
     * Only KgoUrls constructed afterwards see the new base, since type and urls are computed once
     * in the constructor.
     */
    public static void setUrlBase(String urlBase){
        KgoUrl.urlBase = urlBase;
        Log.d(TAG, "set url base in KGOURL: " + urlBase);
    }

    /**
     * All of params are added as a query string before any fragment. With a query string Q,
     * "P?a=1#f" becomes "P?a=1&Q#f" and "P" becomes "P?Q". _kgourl_type is removed from this
     * instance's own map when fullUrl already carries it, so the removal persists.
     */
    public String getUrlWithParams() {
        String url = getFullUrl();
        Map map = params;
        if(url.contains("_kgourl_type")) {
            map.remove("_kgourl_type");
        }
        String qString = UrlUtils.buildQueryString(map);

        if(!TextUtils.isEmpty(qString)) {
            // the params go before the fragment, so they are sent as query params
            int hash = url.indexOf('#');
            String fragment = hash == -1 ? "" : url.substring(hash);
            url = url.substring(0, url.length() - fragment.length());
            url += url.contains("?") ? "&" + qString : "?" + qString;
            url += fragment;
        }

        return url;
    }

    public String getFullUrl() {
        return fullUrl;
    }

    // url without the fragment and the custom kgourl params
    public String getPageUrl() {
        return pageUrl;
    }

    public String getType() {
        return type;
    }

    /**
     * Parsed from fullUrl rather than pageUrl on first call, then cached.
     */
    public String getEncodedPath() {
        if(encodedPath == null) {
            encodedPath = Uri.parse(getFullUrl()).getEncodedPath();
        }
        return encodedPath;
    }

    public String getNavigationParent() {
        return params.get("_kgourl_navigationparent");
    }


    /**
     * Only web and external links can name a native plugin. The percent-decoded value is looked up
     * through PluginManager, and any other case returns null.
     */
    public Plugin getNativePlugin() {
        if (type.equals("web") || type.equals("external")){
            String pluginStr = params.get("_kgourl_nativeplugin");
            if (pluginStr != null){
                return PluginManager.getPluginForUrl(new PluginUrl(Uri.decode(pluginStr)));
            }
        }
        Log.d(TAG, "null from KGOURL");
        return null;
    }

    /**
     * The argument must be non-null because equals is called on it; a null this.type simply gives
     * false.
     */
    public boolean isType(String type) {
        return type.equals(this.type);
    }

    /**
     * True when both parents are null, or when they are equal strings.
     */
    public boolean matchesNavigationParent(String parent) {
        String myParent = getNavigationParent();
        return((parent == null && myParent == null) || (parent != null && parent.equals(myParent)));
    }

    @Override
    public String toString() {
        return "KGOURL: " + getFullUrl();
    }
}
