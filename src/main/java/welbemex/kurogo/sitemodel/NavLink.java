/*
 * Reads one link object (id, title, subtitle, url, image) from a Jackson parser, starting just
 * after its START_OBJECT and stopping at its END_OBJECT. An IOException returns null. The url and
 * image strings become KgoUrl instances. SiteConfig overwrites the id with a navigation group key
 * through setLinkId.
 */
package welbemex.kurogo.sitemodel;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

import welbemex.kurogo.url.KgoUrl;

public class NavLink {
    public String linkId;
    public String title;
    public String subtitle;
    public KgoUrl url;
    public KgoUrl image;
    
    public static NavLink parse(JsonParser jp){
        NavLink link = new NavLink();
        
        try{
            JsonToken token;
            while ((token = jp.nextToken()) != JsonToken.END_OBJECT){
                String fieldname = jp.getCurrentName();
                
                switch (fieldname){
                    case "id":
                        link.linkId = jp.nextTextValue();
                        break;
                    case "title":
                        link.title = jp.nextTextValue();
                        break;
                    case "subtitle":
                        link.subtitle = jp.nextTextValue();
                        break;
                    case "url":
                        // KgoUrl.create returns null for null or empty text, so an absent, empty
                        // or non-string "url" leaves this field null. The same holds for "image".
                        link.url = KgoUrl.create(jp.nextTextValue());
                        break;
                    case "image":
                        link.image = KgoUrl.create(jp.nextTextValue());
                        break;
                }
                
            }
        }catch(IOException ioe){
            link = null;
        }
        
        return link;
    }

    public String getTitle() {
        return title;
    }
    public String getSubtitle() {
        return subtitle;
    }
    public KgoUrl getUrl() {
        return url;
    }
    public KgoUrl getImage() {
        return image;
    }

    /**
     * Package-private; SiteConfig.parseNavigationGroupLinks uses it to make the id equal the map
     * key the link is stored under.
     */
    void setLinkId(String linkId){
        this.linkId = linkId;
    }
}
