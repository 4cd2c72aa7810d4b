/*
 * Checks how the app routes taps on site links under Robolectric. From the site home, a tap on the
 * News link is taken over by the page client and pushed as a new page fragment on the back stack,
 * titled in the action bar. A later link with the navigation parent "current" then replaces that
 * page instead of adding an entry.
 */
package welbemex.kurogo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.browser.BaseWebFragment;
import welbemex.kurogo.browser.PageFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PageLinksTest extends PageTestBase {

    @Test
    public void siteLinkOpensNewPageOnBackStackAndCurrentParentReplacesIt() throws Exception {
        ModuleActivity activity = home();
        BaseWebFragment home = current(activity);
        int entries = activity.getSupportFragmentManager().getBackStackEntryCount();
        assertTrue(tap(home, href(home, "News")));
        BaseWebFragment news = next(activity, home);
        assertTrue(news instanceof PageFragment);
        assertEquals(entries + 1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("News", activity.getSupportActionBar().getTitle());
        // The News page must finish loading and report its address before the next tap is routed
        // from it.
        finish(news);
        assertTrue(tap(news, server.baseUrl() + "/events/?_kgourl_navigationparent=current"));
        BaseWebFragment events = next(activity, news);
        assertEquals(entries + 1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("Events", activity.getSupportActionBar().getTitle());
    }
}
