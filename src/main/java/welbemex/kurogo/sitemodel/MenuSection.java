/*
 * Reads one menu section object (id, type, heading and a "links" array) from a streaming Jackson
 * parser into plain fields. It hands each array element to NavLink.parse and keeps the links that
 * come back non-null. The caller must already have consumed the section's START_OBJECT.
 */
package welbemex.kurogo.sitemodel;

import android.util.Log;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MenuSection {
    public static final String TAG = MenuSection.class.getSimpleName();
    
    protected String sectionId;
    protected String sectionType;
    protected String heading;
    protected List<NavLink> links;

    /**
     * Each loop pass lands on a FIELD_NAME, and the matching case consumes that field's value, so
     * the loop stops on this section's own END_OBJECT. Any IOException discards the whole section
     * and returns null.
     */
    public static MenuSection parse(JsonParser jp){
        MenuSection section = new MenuSection();

        try{
            JsonToken token;
            while ((token = jp.nextToken()) != JsonToken.END_OBJECT){
                String fieldname = jp.getCurrentName();
                
                switch (fieldname){
                    case "id":
                        section.sectionId = jp.nextTextValue();
                        break;
                    case "type":
                        section.sectionType = jp.nextTextValue();
                        break;
                    case "heading":
                        section.heading = jp.nextTextValue();
                        break;
                    case "links":
                        section.links = parseLinks(jp);
                        break;
                    // For an unknown field, the first pass sits on the FIELD_NAME, where
                    // skipChildren does nothing. The next pass lands on its value and
                    // getCurrentName still reports the same name, so this branch runs again and
                    // skipChildren then skips a nested object or array whole.
                    default:
                        // unknown value
                        jp.skipChildren();
                }
            }
        }catch(IOException ioe){
            section = null;
        }
        
        return section;
    }

    /**
     * Anything other than an array, such as a null value, yields an empty list rather than null.
     * An IOException mid-array logs and returns the links read so far.
     */
    private static List<NavLink> parseLinks(JsonParser jp){
        ArrayList<NavLink> links = new ArrayList<>();

        try{
            JsonToken token = jp.nextToken();
            if (token == JsonToken.START_ARRAY){

                while ((token = jp.nextToken()) != JsonToken.END_ARRAY){
                    // The loop's nextToken has just consumed the element's START_OBJECT, which is
                    // where NavLink.parse expects to start.
                    NavLink link = NavLink.parse(jp);
                    if (link != null){
                        links.add(link);
                    }
                }
            }
        }catch(IOException ioe){
            Log.e(TAG, "Unable to parse section navigation links.");
        }

        return links;
    }

    public String getHeading() {
        return heading;
    }
    public List<NavLink> getLinks() {
        return links;
    }
 }
