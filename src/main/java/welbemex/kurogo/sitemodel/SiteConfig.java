/*
 * Parses the top-level site configuration: a home link, a navigation bar flag, a list of site
 * homes under "menus", and navigation group links keyed by group id. parse reads the opening brace
 * itself and delegates nested objects to NavLink.parse and SiteHome.parse. Nested entries that
 * come back null are dropped, while an IOException at this level makes the whole config null.
 */
package welbemex.kurogo.sitemodel;

import android.util.Log;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SiteConfig {
    public static final String TAG = SiteConfig.class.getSimpleName();
    
    NavLink siteHomeLink;
    boolean siteHomeHasNavigationBar;
    List<SiteHome> menus;
    
    public Map<String, NavLink> navigationGroupLinks;

    /**
     * If the first token is not START_OBJECT, the result is a config with every field unset rather
     * than null.
     */
    public static SiteConfig parse(JsonParser jp){
        SiteConfig config = new SiteConfig();

        try{
            JsonToken token;
            if ((token = jp.nextToken()) == JsonToken.START_OBJECT){

                while ((token = jp.nextToken()) != JsonToken.END_OBJECT){
                    String fieldname = jp.getCurrentName();

                    switch (fieldname){
                        case "siteHomeLink":
                            // The parser is still on the field name here. NavLink.parse's first
                            // step lands on the START_OBJECT, whose reported name "siteHomeLink"
                            // matches none of its cases, so reading still begins with the object's
                            // fields.
                            config.siteHomeLink = NavLink.parse(jp);
                            break;
                        case "siteHomeHasNavigationBar":
                            config.siteHomeHasNavigationBar = jp.nextBooleanValue();
                            break;
                        case "menus":
                            config.menus = parseMenus(jp);
                            break;
                        case "navigationGroupLinks":
                            config.navigationGroupLinks = parseNavigationGroupLinks(jp);
                            break;
                        default:
                            // unknown value
                            jp.skipChildren();
                    }
                }
            }
        }catch(IOException ioe){
            Log.d(TAG, ioe.getMessage());
            config = null;
        }

        return config;
    }

    /**
     * The loop's nextToken consumes each element's START_OBJECT, and SiteHome.parse reads from
     * there to the matching END_OBJECT. A non-array value gives an empty list, and an IOException
     * returns the homes read so far.
     */
    private static List<SiteHome> parseMenus(JsonParser jp){
        ArrayList<SiteHome> menus = new ArrayList<>();

        try{
            JsonToken token = jp.nextToken();
            if (token == JsonToken.START_ARRAY){

                while ((token = jp.nextToken()) != JsonToken.END_ARRAY){
                    SiteHome menu = SiteHome.parse(jp);
                    if (menu != null){
                        menus.add(menu);
                    }
                }
            }
        }catch(IOException ioe){
            Log.e(TAG, "Unable to parse menu data.");
        }

        return menus;
    }

    /**
     * Each key is a group id, and NavLink.parse reads the object after it, starting from the field
     * name as in parse. For {"news": {"title": "News"}}, the map gets "news" mapped to a link
     * whose linkId is "news", overriding any "id" inside. A repeated key replaces the earlier
     * link.
     */
    private static Map<String, NavLink> parseNavigationGroupLinks(JsonParser jp){
        Map<String, NavLink> navigationGroupLinks = new HashMap<>();

        try{
            JsonToken token = jp.nextToken();
            if (token == JsonToken.START_OBJECT){

                while ((token = jp.nextToken()) != JsonToken.END_OBJECT){
                    String navigationGroupId = jp.getCurrentName();
                    NavLink link = NavLink.parse(jp);
                    if (link != null){
                        link.setLinkId(navigationGroupId);
                        navigationGroupLinks.put(navigationGroupId, link);
                    }
                }
            }
        }catch(IOException ioe){
            Log.e(TAG, "Unable to parse navigation group links.");
        }

        return navigationGroupLinks;
    }

    public boolean getSiteHomeHasNavigationBar() {
        return siteHomeHasNavigationBar;
    }

    /**
     * Null when the JSON had no "menus" field; an empty list when it was present but not an array.
     */
    public List<SiteHome> getMenus() {
        return menus;
    }
}
