/*
 * Reads the site search form object (action URL, text input name, placeholder) from a Jackson
 * parser. Unlike MenuSection.parse, it takes the object's START_OBJECT itself, so it is called
 * while the parser is still on the field name. It returns null when the value is not an object or
 * reading fails.
 */
package welbemex.kurogo.sitemodel;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public class SearchForm {
    public String actionUrl;
    public String textInputName;
    /**
     * Stays "" when the field is absent, but an explicit non-string value makes nextTextValue
     * store null.
     */
    public String textInputPlaceholder = "";

    public static SearchForm parse(JsonParser jp){
        SearchForm form = new SearchForm();
        
        try{
            JsonToken token = jp.nextToken();
            if (token == JsonToken.START_OBJECT){
                
                while ((token = jp.nextToken()) != JsonToken.END_OBJECT){
                    String fieldname = jp.getCurrentName();
                    
                    switch (fieldname){
                        case "actionURL":
                            form.actionUrl = jp.nextTextValue();
                            break;
                        case "textInputName":
                            form.textInputName = jp.nextTextValue();
                            break;
                        case "textInputPlaceholder":
                            form.textInputPlaceholder = jp.nextTextValue();
                            break;
                        default:
                            // unknown value
                            jp.skipChildren();
                    }
                    
                }
            } else {
                // A value such as null or a string yields no form at all rather than an empty one.
                form = null;
            }
            
        }catch(IOException ioe){
            form = null;
        }
        
        return form;
    }
}
