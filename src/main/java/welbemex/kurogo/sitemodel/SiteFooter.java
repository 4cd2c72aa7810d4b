/*
 * Reads a footer object (HTML, site text and its URL, height) from a Jackson parser. It uses the
 * same contract as SearchForm.parse: called while still on the field name, returning null when the
 * value is not an object or reading fails.
 */
package welbemex.kurogo.sitemodel;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public class SiteFooter {
    public String html;
    public String siteText;
    public String siteTextUrl;
    /**
     * 0 when absent. nextIntValue(0) also gives 0 for a non-integer value, so "height": "40" as a
     * string yields 0.
     */
    public int height;
    
    public static SiteFooter parse(JsonParser jp){
        SiteFooter footer = new SiteFooter();
        
        try{
            JsonToken token = jp.nextToken();
            if (token == JsonToken.START_OBJECT){
                
                while ((token = jp.nextToken()) != JsonToken.END_OBJECT){
                    String fieldname = jp.getCurrentName();
                    
                    switch (fieldname){
                        case "html":
                            footer.html = jp.nextTextValue();
                            break;
                        case "siteText":
                            footer.siteText = jp.nextTextValue();
                            break;
                        case "siteTextURL":
                            footer.siteTextUrl = jp.nextTextValue();
                            break;
                        case "height":
                            footer.height = jp.nextIntValue(0);
                            break;
                        // Unknown fields take two passes: first on the name, where skipChildren
                        // does nothing, then on the value, where a nested object or array is
                        // skipped whole.
                        default:
                            // unknown value
                            jp.skipChildren();
                    }
                    
                }
            } else {
                footer = null;
            }
            
        }catch(IOException ioe){
            footer = null;
        }
        
        return footer;
    }
}
