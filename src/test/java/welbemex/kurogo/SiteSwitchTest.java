/*
 * Robolectric tests of site switching from in-page links: tap() hands a URL to the shown page's
 * WebViewClient, asserts that the client handled it, and then runs the main looper's queued work.
 * The tests check Site.baseUrl, the shown fragment, the saved LastRootServer preference, and
 * hello.json requests, which are counted per site from the server log or read from BaseRequest's
 * log.
 */
package welbemex.kurogo;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.AppPrefs;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.auth.BaseRequest;
import welbemex.kurogo.browser.PageFragment;
import welbemex.kurogo.browser.SplashFragment;
import welbemex.kurogo.theme.Site;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SiteSwitchTest extends AppHarness {

    /** Plays a link tap in the page shown: the web engine asks the page's WebViewClient. */
    static void tap(ModuleActivity activity, String url) {
        WebView webView = ((PageFragment) content(activity)).webView;
        // A true return means the app took over the URL instead of letting the WebView load it.
        // Idling the main looper then runs what the handler posted.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        shadowOf(getMainLooper()).idle();
    }

    static long hellos(String site) {
        // Only hello.json requests to the given site id are counted.
        return server.requests().stream().filter(r -> r.site.equals(site) && r.path.startsWith("/kurogo/hello.json")).count();
    }

    @Test
    public void siteSwitchLinkRunsHelloOnListedSiteAndShowsItsHome() throws Exception {
        ModuleActivity activity = launch();
        String home = server.baseUrl() + "/home/?_kgourl_type=web";
        waitUntil("home page", () -> home.equals(content(activity).getTag()));
        // This baseline lets the test show that the next two links caused no extra hello on main.
        long mainHellos = hellos("main");

        // Switching to the current site, or to an id not in the list, leaves the base URL, the
        // page and the hello count unchanged.
        tap(activity, "kgo://site/?_kgourl_siteswitch=main");
        tap(activity, server.baseUrl() + "/news/?_kgourl_siteswitch=nowhere");
        assertEquals(server.baseUrl(), Site.baseUrl);
        assertEquals(home, content(activity).getTag());
        assertEquals(mainHellos, hellos("main"));

        // Switching to east changes Site.baseUrl at once, runs one hello on east, loads its home
        // and saves its base URL as LastRootServer.
        tap(activity, "kgo://site/?_kgourl_siteswitch=east");
        String east = server.baseUrl("east");
        assertEquals(east, Site.baseUrl);
        waitUntil("east home page", () -> (east + "/home/?_kgourl_type=web").equals(content(activity).getTag()));
        assertEquals(1, hellos("east"));
        assertEquals(east, AppPrefs.getPrefs().getString("LastRootServer", null));
    }

    @Test
    public void resetServerClearsSavedServerAndReturnsToManifestSite() throws Exception {
        ModuleActivity activity = launch();
        waitUntil("home page", () -> content(activity) instanceof PageFragment);
        String oldSiteId = Site.siteId;

        tap(activity, "kgonative://resetserver");
        // The expected URL is the manifest URL with all trailing slashes stripped, so one ending
        // in "//" loses both.
        String manifest = KurogoApplication.getKurogoUrl().replaceAll("/+$", "");
        assertEquals(manifest, Site.baseUrl);
        // A default equal to the expected value lets both a removed key and a key reset to the
        // manifest URL pass.
        assertEquals(manifest, AppPrefs.getPrefs().getString("LastRootServer", manifest));
        // The previous site's saved SiteInfo must be gone, and the splash screen shows while hello
        // runs again.
        assertNull(AppPrefs.getSitePrefs(oldSiteId).getString("SiteInfo", null));
        assertTrue(content(activity) instanceof SplashFragment);
        waitUntil("hello to the manifest's server", () -> ShadowLog.getLogsForTag(BaseRequest.TAG).stream()
                .anyMatch(l -> l.msg.startsWith("new request: " + manifest + "/kurogo/hello.json")));
    }
}
