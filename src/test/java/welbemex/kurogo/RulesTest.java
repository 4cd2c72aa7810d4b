/*
 * Checks parsing rules directly, without launching any screen. KgoUrl is tested for how it types
 * links and builds page URLs, with relative links resolved to server.baseUrl(). ApiResponse is
 * tested for how it reads the reply envelope, errors and non-JSON bodies. Theme and SiteConfig
 * read from Jackson parsers, some of them positioned partway into a reply. Those tests also check
 * that a parser stops at the end of its own object, so the calling reply parser can go on with the
 * following keys.
 */
package welbemex.kurogo;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import welbemex.kurogo.auth.ApiResponse;
import welbemex.kurogo.error.KurogoError;
import welbemex.kurogo.error.NativeError;
import welbemex.kurogo.error.ServerError;
import welbemex.kurogo.sitemodel.SiteConfig;
import welbemex.kurogo.theme.Site;
import welbemex.kurogo.theme.Theme;
import welbemex.kurogo.url.KgoUrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on: how links are typed, how API replies and the site's theme and navigation are read. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppHarness {

    @Test
    public void kgoUrlTypesLinksAndBuildsTheUrlsTheyLoad() throws Exception {
        String base = server.baseUrl();
        KgoUrl home = KgoUrl.create(base + "/home/");
        assertEquals("web", home.getType());
        assertEquals(base + "/home/", home.getPageUrl());
        // getPageUrl is the bare page, while getUrlWithParams appends _kgourl_type=web.
        assertEquals(base + "/home/?_kgourl_type=web", home.getUrlWithParams());
        // A relative link resolves against the server base; the type is appended after the link's
        // own query with "&".
        assertEquals(base + "/news/?id=3&_kgourl_type=web", KgoUrl.create("/news/?id=3").getFullUrl());
        KgoUrl outside = KgoUrl.create("https://www.example.org/x?y=1");
        // A link to another host is typed external, and its full URL is left unchanged, without a
        // type parameter.
        assertEquals("external", outside.getType());
        assertEquals("https://www.example.org/x?y=1", outside.getFullUrl());
        // An explicit _kgourl_type in the query overrides the type the host would give.
        assertEquals("external", KgoUrl.create(base + "/news/?_kgourl_type=external").getType());

        KgoUrl siteSwitch = KgoUrl.create("kgo://site/?_kgourl_siteswitch=east");
        assertTrue(siteSwitch.isSiteSwitch());
        assertEquals(base + "/?_kgourl_type=site&_kgourl_siteswitch=east", siteSwitch.getUrlWithParams());
        KgoUrl phone = KgoUrl.create("tel:5551234");
        // A tel: link counts as a contact and is passed on unchanged.
        assertTrue(phone.isContact());
        assertEquals("tel:5551234", phone.getFullUrl());

        KgoUrl detail = KgoUrl.create(base + "/news/detail?id=1&_kgourl_navigationparent=current");
        assertEquals("current", detail.getNavigationParent());
        // sameTarget treats the two as the same target even though only one carries
        // _kgourl_navigationparent.
        assertTrue(KgoUrl.sameTarget(detail, KgoUrl.create(base + "/news/detail?id=1")));
        // The percent-encoded _kgourl_url value is decoded and used as the link's full URL.
        assertEquals("https://www.example.org/a?b=1",
                KgoUrl.create(base + "/go?_kgourl_url=https%3A%2F%2Fwww.example.org%2Fa%3Fb%3D1").getFullUrl());
    }

    @Test
    public void apiResponseReadsEnvelopeErrorAndBadJson() {
        ApiResponse ok = new ApiResponse();
        // parseResponse returns true for a reply without an error, and BooleanParser reads
        // "response": true.
        assertTrue(ok.parseResponse("{\"stateHash\":\"s-2\",\"deployHash\":\"d-2\",\"error\":null,\"response\":true}",
                new ApiResponse.BooleanParser()));
        assertEquals(Boolean.TRUE, ok.getResponse());
        assertEquals("s-2", ok.getStateHash());
        assertEquals("d-2", ok.getDeployHash());

        ApiResponse failed = new ApiResponse();
        // The numeric stateHash 7 yields null, as the next asserts show, and the error's data
        // object with unknown keys is read past.
        assertFalse(failed.parseResponse("{\"stateHash\":7,\"error\":{\"code\":9,\"data\":{\"lat\":\"x\",\"n\":1},"
                + "\"title\":\"Location needed\",\"message\":\"Send it\"},\"response\":null}", new ApiResponse.BooleanParser()));
        KurogoError error = failed.getError();
        assertTrue(error instanceof ServerError);
        // The error object becomes a ServerError: its "title" is the message and its "message" is
        // the detail.
        assertEquals(9, error.getCode());
        assertEquals("Location needed", error.getMessage());
        assertEquals("Send it", error.getDetail());
        assertNull(failed.getStateHash());

        ApiResponse broken = new ApiResponse();
        // A body that is not JSON fails without an exception and records a NativeError with
        // ERROR_NATIVE_NOT_JSON.
        assertFalse(broken.parseResponse("<html>Server error</html>", new ApiResponse.BooleanParser()));
        assertTrue(broken.getError() instanceof NativeError);
        assertEquals(KurogoError.ERROR_NATIVE_NOT_JSON, broken.getError().getCode());
    }

    @Test
    public void themeReadsColoursSizesAndStylesAndIsKept() throws Exception {
        Theme theme = new Theme();
        // The default is recorded first because the value "blue" must leave it unchanged.
        int navmenuBackground = theme.navmenuBackgroundColor;
        // "theme" is the last key of siteconfig's response, and "styles" the last key of "theme"
        theme.parse(parserAtValue("{\"theme\":{\"navbar_background_color\":\"#036\",\"navbar_text_color\":\"#8f00\","
                + "\"navmenu_link_color\":\"0066cc\",\"navmenu_text_color\":\"#80ff0000\",\"navmenu_background_color\":\"blue\","
                + "\"base_font_size\":\"20px\",\"standard_padding\":\"1.5em\",\"navbar_text_size\":\"75%\","
                + "\"styles\":{\"font\":\"serif\",\"body_background_color\":\"#ffffff\",\"color\":\"#000\"}}}"), false);
        // Three hex digits expand to six ("#036" to 0xff003366), four digits carry an alpha
        // ("#8f00" to 0x88ff0000), a value without "#" is accepted, and eight digits keep their
        // alpha.
        assertEquals(0xff003366, theme.navbarBackgroundColor);
        assertEquals(0x88ff0000, theme.navbarTextColor);
        assertEquals(0xff0066cc, theme.navmenuLinkColor);
        assertEquals(0x80ff0000, theme.navmenuTextColor);
        assertEquals(navmenuBackground, theme.navmenuBackgroundColor);
        // Sizes come out as whole numbers: "20px" gives 20, "1.5em" gives 30 (1.5 × 20) and "75%"
        // gives 15 (0.75 × 20).
        assertEquals(20, theme.baseFontSize);
        assertEquals(30, theme.standardPadding);
        assertEquals(15, theme.navbarTextSize);
        // body_background_color is read from the nested "styles" object.
        assertEquals(0xffffffff, theme.bodyBackgroundColor);

        // With no active site theme, Theme.getCurrent() still returns the colours parsed above, so
        // parsing keeps the theme it read.
        Site.activeTheme = null;
        assertEquals(0xff003366, Theme.getCurrent().navbarBackgroundColor);
        Theme bare = new Theme();
        bare.parse(parserAtValue("{\"theme\":{\"standard_padding\":\"8\"}}"), true);
        // With true as the second argument, the unitless "8" comes out as 12.
        assertEquals(12, bare.standardPadding);
    }

    @Test
    public void themeReadsKeysAroundStylesAndEndsWithItsObject() throws Exception {
        Theme theme = new Theme();
        JsonParser jp = parserAtValue("{\"theme\":{\"styles\":{\"body_background_color\":\"#eeeeee\",\"color\":\"#000\"},"
                + "\"navbar_background_color\":\"#036\"},\"more\":1}");
        theme.parse(jp, true);
        // A "styles" object placed before the other keys must not end the theme early: keys after
        // it are still read.
        assertEquals(0xffeeeeee, theme.bodyBackgroundColor);
        assertEquals(0xff003366, theme.navbarBackgroundColor);
        // After parse, the next field is "more", so the parser stops at the theme object's end and
        // does not consume the caller's keys.
        assertEquals("more", jp.nextFieldName());
        Theme plain = new Theme();
        jp = parserAtValue("{\"theme\":{\"navbar_background_color\":\"#036\",\"styles\":{\"color\":\"#000\"}},\"more\":1}");
        plain.parse(jp, true);
        assertEquals(0xff003366, plain.navbarBackgroundColor);
        assertEquals("more", jp.nextFieldName());
    }

    @Test
    public void siteConfigSkipsUnknownObjectsAndArrays() throws Exception {
        // An unknown object nested two deep, an array and an unknown object inside a section are
        // all skipped without losing the keys after them.
        SiteConfig config = SiteConfig.parse(new JsonFactory().createParser("{\"extra\":{\"a\":{\"b\":1}},\"tags\":[\"x\"],"
                + "\"siteHomeHasNavigationBar\":true,\"navigationGroupLinks\":{\"news\":{\"title\":\"News\"}},"
                + "\"menus\":[{\"id\":\"navigation\",\"sections\":[{\"extra\":{\"a\":1},\"heading\":\"Read\"}]}]}"));
        assertTrue(config.getSiteHomeHasNavigationBar());
        assertEquals("News", config.navigationGroupLinks.get("news").getTitle());
        assertEquals("Read", config.getMenus().get(0).getSections().get(0).getHeading());
    }

    @Test
    public void siteConfigReadsMenusAndGroupLinks() throws Exception {
        SiteConfig config = SiteConfig.parse(new JsonFactory().createParser("{\"siteHomeHasNavigationBar\":false,"
                + "\"navigationGroupLinks\":{\"news\":{\"id\":\"x\",\"title\":\"News\",\"url\":\"/news/\"}},"
                + "\"menus\":[{\"id\":\"navigation\",\"image\":\"/img/menu.png\",\"sections\":[{\"heading\":\"Read\","
                + "\"links\":[{\"title\":\"Home\",\"url\":\"/home/\"}]}]}]}"));
        assertFalse(config.getSiteHomeHasNavigationBar());
        // linkId is the group link's map key "news", not the "id" value "x" inside it.
        assertEquals("news", config.navigationGroupLinks.get("news").linkId);
        // The group link's relative URL "/news/" resolves against the server base.
        assertEquals(server.baseUrl() + "/news/", config.navigationGroupLinks.get("news").getUrl().getPageUrl());
        assertEquals("navigation", config.getMenus().get(0).getPageId());
        assertEquals("Read", config.getMenus().get(0).getSections().get(0).getHeading());
        assertEquals("Home", config.getMenus().get(0).getSections().get(0).getLinks().get(0).getTitle());
    }

    /** A parser placed before the value of the object's first key, as the reply parsers hand it on. */
    private static JsonParser parserAtValue(String json) throws Exception {
        // The first nextToken reads the opening brace and the second reads the first key, so the
        // next token the parser gives is that key's value.
        JsonParser jp = new JsonFactory().createParser(json);
        jp.nextToken();
        jp.nextToken();
        return jp;
    }
}
