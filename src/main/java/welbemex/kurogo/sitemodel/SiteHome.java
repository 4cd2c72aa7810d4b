/*
 * Parses one site home description: id, title, image, search form, footer, title open and close
 * text, and a list of menu sections. Nested values go to SearchForm, SiteFooter and MenuSection
 * parsers. SiteConfig.parseMenus calls parse after consuming the home's START_OBJECT, and parse
 * reads up to the matching END_OBJECT. An IOException at this level gives null, while a nested
 * parser returning null only leaves that field null or that section out.
 */
package welbemex.kurogo.sitemodel;

import android.util.Log;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import welbemex.kurogo.url.KgoUrl;

public class SiteHome {
    public static final String TAG = SiteHome.class.getSimpleName();

    protected String pageId;
    protected String title;
    protected KgoUrl image;
    protected SearchForm siteSearchForm;
    protected SiteFooter footer;
    protected List<MenuSection> sections;
    public String titleOpen;
    public String titleClose;

    /**
     * The siteSearchForm and footer cases hand over while still on the field name, because
     * SearchForm.parse and SiteFooter.parse take the value's START_OBJECT themselves.
     */
    public static SiteHome parse(JsonParser jp){
        SiteHome menu = new SiteHome();

        try{
            JsonToken token;
            while ((token = jp.nextToken()) != JsonToken.END_OBJECT){
                String fieldname = jp.getCurrentName();

                switch (fieldname){
                    case "id":
                        menu.pageId = jp.nextTextValue();
                        break;
                    case "title":
                        menu.title = jp.nextTextValue();
                        break;
                    case "image":
                        // A missing or empty string gives a null image through KgoUrl.create.
                        menu.image = KgoUrl.create(jp.nextTextValue());
                        break;
                    case "siteSearchForm":
                        menu.siteSearchForm = SearchForm.parse(jp);
                        break;
                    case "sections":
                        menu.sections = parseSections(jp);
                        break;
                    case "footer":
                        menu.footer = SiteFooter.parse(jp);
                        break;
                    case "titleOpen":
                        menu.titleOpen = jp.nextTextValue();
                        break;
                    case "titleClose":
                        menu.titleClose = jp.nextTextValue();
                        break;
                    default:
                        // unknown value
                        jp.skipChildren();
                }
            }
        }catch(IOException ioe){
            menu = null;
        }

        return menu;
    }

    /**
     * Unlike MenuSection.parseLinks, each element is checked first, so scalar elements such as a
     * stray string are passed over and only objects reach MenuSection.parse. An IOException
     * returns the sections read so far.
     */
    private static List<MenuSection> parseSections(JsonParser jp){
        ArrayList<MenuSection> sections = new ArrayList<>();

        try{
            JsonToken token = jp.nextToken();
            if (token == JsonToken.START_ARRAY){

                while ((token = jp.nextToken()) != JsonToken.END_ARRAY){
                    if (jp.getCurrentToken() == JsonToken.START_OBJECT){
                        MenuSection section = MenuSection.parse(jp);
                        if (section != null){
                            sections.add(section);
                        }
                    }
                }
            }
        }catch(IOException ioe){
            Log.e(TAG, "Unable to parse menu section data.");
        }

        return sections;
    }

    public String getPageId() {
        return pageId;
    }
    public String getTitle() {
        return title;
    }
    public KgoUrl getImage() {
        return image;
    }
    public SearchForm getSiteSearchForm() {
        return siteSearchForm;
    }
    public SiteFooter getFooter() {
        return footer;
    }
    /**
     * Null when the JSON had no "sections" field; an empty list when it was present but not an
     * array.
     */
    public List<MenuSection> getSections() {
        return sections;
    }
 }
