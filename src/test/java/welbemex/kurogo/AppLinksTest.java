package welbemex.kurogo;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.browser.BaseWebFragment;
import welbemex.kurogo.browser.PageFragment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppLinksTest extends PageTestBase {

    @Test
    public void siteLinkOpensItsPageOnStartAndInTheRunningActivity() throws Exception {
        ModuleActivity activity = (ModuleActivity) start(link("/news/"));
        waitUntil("news page", () -> content(activity) instanceof PageFragment);
        BaseWebFragment news = current(activity);
        assertEquals(server.baseUrl() + "/news/?_kgourl_type=internal", news.getTag());
        assertEquals("News", activity.getSupportActionBar().getTitle());
        finish(news);

        // The system pauses the activity in front, hands it the intent, and resumes it.
        controller.pause().newIntent(link("/events/")).resume();
        BaseWebFragment events = next(activity, news);
        assertEquals(server.baseUrl() + "/events/?_kgourl_type=internal", events.getTag());
    }

    /** A VIEW intent for a site address, tapped in another app, sent to the activity the system resolves it to. */
    private static Intent link(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(server.baseUrl() + path)).addCategory(Intent.CATEGORY_BROWSABLE);
        ActivityInfo info = context().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
        return intent.setClassName(info.packageName, info.name);
    }
}
