/*
 * Tests ModuleActivity's back handling against the site server, through the page helpers of
 * PageTestBase. Back is checked in three situations: while a page is still loading, on pages
 * opened with a navigationparent of site, of a named module or of current, and on a current parent
 * that fails when it is loaded again. The last test changes the server's data and puts it back in
 * a finally block, because the server is static and shared by every test in the class.
 */
package welbemex.kurogo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.browser.BaseWebFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackTest extends PageTestBase {

    @Test
    public void backPopsToPreviousPageIsIgnoredWhileLoadingAndFinishesOnHome() throws Exception {
        ModuleActivity activity = home();
        BaseWebFragment home = current(activity);
        tap(home, href(home, "News"));
        BaseWebFragment news = next(activity, home);
        finish(news);
        // The loader is shown on purpose, so that the back press below arrives while the page
        // counts as loading and must leave news as the current page.
        news.showDefaultLoader();
        activity.onBackPressed();
        assertSame(news, current(activity));
        news.hideLoader();
        // The second back press counts only once the bottom loader reports hidden, so the test
        // waits for that before pressing.
        waitUntil("loader hidden", () -> !news.isBottomLoaderShowing());
        activity.onBackPressed();
        shownAgain(activity, home, "Main Campus");
        assertFalse(activity.isFinishing());
        // With home as the only page left there is nothing to pop, so back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backGoesToSiteGroupOrCurrentParent() throws Exception {
        ModuleActivity activity = home();
        BaseWebFragment home = current(activity);
        tap(home, href(home, "News"));
        BaseWebFragment news = next(activity, home);
        finish(news);
        // navigationparent=site sends back from events straight to home, past the news page it was
        // tapped on.
        tap(news, server.baseUrl() + "/events/?_kgourl_navigationparent=site");
        BaseWebFragment events = next(activity, news);
        finish(events);
        activity.onBackPressed();
        shownAgain(activity, home, "Main Campus");

        // navigationparent=news makes back open the news page as a new fragment instead of popping
        // to home; its tag carries _kgourl_type=web.
        tap(home, server.baseUrl() + "/search/?_kgourl_navigationparent=news");
        BaseWebFragment search = next(activity, home);
        finish(search);
        activity.onBackPressed();
        BaseWebFragment group = next(activity, search);
        assertEquals(server.baseUrl() + "/news/?_kgourl_type=web", group.getTag());
        finish(group);

        // "current" replaced the page it was tapped on; back brings that page back in its place.
        int entries = activity.getSupportFragmentManager().getBackStackEntryCount();
        tap(group, server.baseUrl() + "/events/?_kgourl_navigationparent=current");
        BaseWebFragment replaced = next(activity, group);
        finish(replaced);
        activity.onBackPressed();
        BaseWebFragment original = next(activity, replaced);
        assertEquals(group.getTag(), original.getTag());
        assertEquals(entries, activity.getSupportFragmentManager().getBackStackEntryCount());
        finish(original);
        // Later failed loads show the error, and back from the page that was brought back pops.
        int toasts = ShadowToast.shownToastCount();
        tap(original, server.baseUrl() + "/broken/");
        waitUntil("error toast", () -> ShadowToast.shownToastCount() > toasts);
        assertSame(original, current(activity));
        activity.onBackPressed();
        assertSame(home, current(activity));
    }

    @Test
    public void backToCurrentParentThatFailsPopsTheBackStack() throws Exception {
        ModuleActivity activity = home();
        BaseWebFragment home = current(activity);
        tap(home, href(home, "Device features"));
        BaseWebFragment bridge = next(activity, home);
        finish(bridge);
        tap(bridge, server.baseUrl() + "/events/?_kgourl_navigationparent=current");
        BaseWebFragment replaced = next(activity, bridge);
        finish(replaced);
        // The bridge page now answers 500, so bringing it back as the current parent fails and
        // back has to pop to home instead; the finally block clears the status for the class's
        // later tests.
        server.set("pages.bridge.status", 500L);
        try {
            activity.onBackPressed();
            waitUntil("home again", () -> content(activity) == home);
        } finally {
            server.set("pages.bridge.status", null);
        }
    }

    /** The page a pop brought back is loaded into its new WebView, and the toolbar shows its title. */
    private static void shownAgain(ModuleActivity activity, BaseWebFragment page, String title) {
        assertSame(page, current(activity));
        // A non-null last loadDataWithBaseURL call shows that the fragment put the page into its
        // new WebView.
        waitUntil("page shown again", () -> shadowOf(page.webView).getLastLoadDataWithBaseURL() != null);
        assertEquals(title, activity.getSupportActionBar().getTitle());
    }
}
