/*
 * Robolectric tests of ModuleActivity's navigation drawer, drawer search, drawer footer, toolbar
 * user menu and site theme, run against the harness server, whose data each test edits before
 * launching. Most tests start through home(), then click views that row() or footer() find, and
 * wait until the shown content fragment's tag (the URL it loaded) changes. The other checks are
 * server request counts by path, ShadowLog messages and the toolbar's options menu. Tests edit the
 * server data in place, so putDataBack reloads it after each one to keep those edits out of the
 * next test.
 */
package welbemex.kurogo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.common.util.concurrent.MoreExecutors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import okhttp3.Dispatcher;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.auth.CacheChecker;
import welbemex.kurogo.browser.LoginFragment;
import welbemex.kurogo.browser.PageFragment;
import welbemex.kurogo.notifications.RegistrationIntentService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SiteMenuTest extends AppHarness {

    @After
    public void putDataBack() throws Exception {
        reloadServerData();
    }

    @Test
    public void siteHomeAtServerRootOpensMenuPages() throws Exception {
        // A home URL of "/" checks that a site whose home is the server root still lets drawer
        // items open their own pages.
        server.set("hello.homeURL", "/");
        ModuleActivity activity = home();
        row(activity.findViewById(R.id.left_drawer_list), "News").performClick();
        // The fragment tag holds the loaded page URL, and contains() is enough because only the
        // path matters here.
        waitUntil("news page", () -> content(activity).getTag().contains("/news/"));
    }

    @Test
    public void siteHomeWithoutNavigationBarHidesToolbar() throws Exception {
        server.set("navigation.siteHomeHasNavigationBar", false);
        ModuleActivity activity = home();
        // The toolbar must be GONE, not just invisible, so it takes no space.
        assertEquals(View.GONE, activity.mToolbar.getVisibility());
    }

    @Test
    public void drawerShowsNavigationMenuAndTappedItemLoadsItsPage() throws Exception {
        ModuleActivity activity = home();
        ListView list = activity.findViewById(R.id.left_drawer_list);
        // The empty-menu placeholder stays hidden once the menu has rows.
        assertEquals(View.GONE, activity.findViewById(R.id.left_drawer_empty).getVisibility());
        View home = row(list, "Home"), news = row(list, "News");
        // A row with no subtitle hides the subtitle view, while News shows its subtitle text.
        assertEquals(View.GONE, home.findViewById(R.id.navmenuItemSubtitle).getVisibility());
        assertEquals("Latest from campus", ((TextView) news.findViewById(R.id.navmenuItemSubtitle)).getText().toString());
        // Child index 4 is a plain TextView heading, not an item row, so this cast depends on the
        // list's order.
        assertEquals("More", ((TextView) list.getChildAt(4)).getText().toString());
        // An item with no icon hides the icon view, and News's icon is waited for because it
        // arrives after the row is drawn.
        assertEquals(View.GONE, row(list, "Device features").findViewById(R.id.navmenuItemIcon).getVisibility());
        waitUntil("menu icon", () -> ((ImageView) news.findViewById(R.id.navmenuItemIcon)).getDrawable() != null);

        Fragment page = content(activity);
        // Clearing requests here means the /home/ count at the end covers only what the clicks
        // cause.
        server.clearRequests();
        home.performClick();
        // Waiting on a condition that is already true lets the click settle before checking that
        // tapping Home, the page already shown, kept the same fragment.
        waitUntil("idle", () -> true);
        assertSame(page, content(activity));

        news.performClick();
        // The exact URL includes the _kgourl_type=web query. Zero /home/ requests shows that
        // reselecting Home did not reload it.
        waitUntil("news page", () -> (server.baseUrl() + "/news/?_kgourl_type=web").equals(content(activity).getTag()));
        assertEquals(0, requests("/home/"));
    }

    @Test
    public void drawerSearchLoadsResultsPageAndIgnoresEmptyQuery() throws Exception {
        ModuleActivity activity = home();
        EditText box = activity.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        assertEquals("Search Main Campus", box.getHint().toString());
        // The first search runs on an empty box and must send nothing, so only the "library"
        // search counts and the total is exactly 1.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        box.setText("library");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The query is sent as the filter parameter.
        String results = server.baseUrl() + "/search/?filter=library&_kgourl_type=web";
        waitUntil("results page", () -> results.equals(content(activity).getTag()));
        assertEquals(1, requests("/search/"));
        // The HTML handed to the results page's WebView must hold the News link as an absolute URL
        // on the server's base.
        String html = shadowOf(((PageFragment) content(activity)).webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<li><a href=\"" + server.baseUrl() + "/news/\">News</a></li>"));
    }

    @Test
    public void drawerFooterSiteTextLinksToItsUrlWithoutUserMenu() throws Exception {
        ((List<?>) server.get("navigation.menus")).remove(1);
        // With the second menu removed (the one other tests use as the user menu through menu(1)),
        // the drawer's last adapter item is the site-text footer.
        ModuleActivity activity = home();
        ListView list = activity.findViewById(R.id.left_drawer_list);
        // footer() builds the adapter's last view directly, so it works even when that row is not
        // laid out on screen.
        TextView footer = (TextView) footer(list);
        assertEquals("Main Campus mobile", footer.getText().toString());
        // The footer text uses the same colour value that the theme test expects on the toolbar
        // and on the News title.
        assertEquals(0xff003366, footer.getCurrentTextColor());
        row(list, "News").performClick();
        waitUntil("news page", () -> content(activity).getTag().contains("/news/"));
        // The footer is clicked only after moving to News, so returning to the home URL is an
        // observable change.
        footer.performClick();
        waitUntil("home page", () -> (server.baseUrl() + "/home/?_kgourl_type=web").equals(content(activity).getTag()));
    }

    @Test
    public void drawerFooterHtmlShowsInWebView() throws Exception {
        // Replacing siteText with html in the first menu's footer map makes the footer a WebView
        // instead of a TextView.
        Map<String, Object> footer = menu(0, "footer");
        footer.remove("siteText");
        footer.put("html", "<p>Open <a href=\"https://example.org/\">all day</a></p>");
        ModuleActivity activity = home();
        WebView view = (WebView) footer((ListView) activity.findViewById(R.id.left_drawer_list));
        // The base URL is localhost plus the port, with no trailing slash, so relative links in
        // the HTML resolve against the server.
        assertEquals("http://localhost:" + server.port(), shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals(footer.get("html"), shadowOf(view).getLastLoadDataWithBaseURL().data);
        // The height is 40 dp converted with the display density and rounded: at density 1.0 it is
        // 40 px, at 2.0 it is 80 px.
        assertEquals(Math.round(40 * activity.getResources().getDisplayMetrics().density), view.getLayoutParams().height);
    }

    @Test
    public void userMenuItemOpensPopupWhoseLinkOpens() throws Exception {
        ModuleActivity activity = home();
        // The user icon arrives later as a bitmap, and its pixel at (1, 1) must equal a fixed
        // colour, so no other drawable in that slot passes.
        waitUntil("user icon", () -> profile(activity).getIcon() instanceof BitmapDrawable
                && ((BitmapDrawable) profile(activity).getIcon()).getBitmap().getPixel(1, 1) == 0xff0066cc);
        assertEquals("Guest", profile(activity).getTitle().toString());

        // Clicking the profile view shows a popup, taken as Robolectric's latest popup window,
        // whose rows fill in asynchronously.
        activity.findViewById(R.id.menu_profile).performClick();
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        waitUntil("user menu", () -> popup.isShowing() && ((ListView) popup.getContentView()).getChildCount() > 0);
        row((ListView) popup.getContentView(), "Sign in").performClick();
        // Choosing a row dismisses the popup before the LoginFragment replaces the content.
        assertFalse(popup.isShowing());
        waitUntil("sign-in page", () -> content(activity) instanceof LoginFragment);
    }

    @Test
    public void siteThemeColoursTheAppAndIsReusedOnNextStart() throws Exception {
        // The dark icon style and a .gif user-menu image set up the later check that the profile
        // icon equals the packaged menu_user_dark drawable.
        server.set("theme.navbar_icon_style", "dark");
        menu(1).put("image", "/img/user.gif");
        ModuleActivity first = home();
        ListView list = first.findViewById(R.id.left_drawer_list);
        assertEquals(0xff003366, ((ColorDrawable) first.mToolbar.getBackground()).getColor());
        assertEquals(0xff003366, ((TextView) row(list, "News").findViewById(R.id.navmenuItemTitle)).getCurrentTextColor());
        // The "More" heading gets a text colour different from the item titles.
        assertEquals(0xff333333, ((TextView) list.getChildAt(4)).getCurrentTextColor());

        // After a simulated restart with requests cleared, the theme must come from what the first
        // run saved, shown by the toolbar colour together with zero siteconfig.json requests.
        restartProcess();
        server.clearRequests();
        ModuleActivity activity = launch();
        assertEquals(0xff003366, ((ColorDrawable) activity.mToolbar.getBackground()).getColor());
        waitUntil("home page", () -> content(activity) instanceof PageFragment);
        assertEquals(0, requests("/kurogo/siteconfig.json"));
        Bitmap dark = ((BitmapDrawable) activity.getDrawable(R.drawable.menu_user_dark)).getBitmap();
        waitUntil("dark user icon", () -> ((BitmapDrawable) profile(activity).getIcon()).getBitmap().sameAs(dark));
        // With the dark style, the drawer toggle arrow is drawn black.
        assertEquals(Color.BLACK, ((DrawerArrowDrawable) activity.mToolbar.getNavigationIcon()).getColor());
    }

    @Test
    public void newStateHashRefetchesMenuAndNewDeployHashRunsHelloAgain() throws Exception {
        ModuleActivity activity = home();
        // The registration intent queued at start is run by hand, and its success is seen only in
        // the log.
        Intent registration = shadowOf(activity.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().handleIntent();
        waitUntil("push registration", () -> logged("PushRegistration", "Successfully registered device with Kurogo."));

        // A new stateHash should make the app fetch the menu again, which shows the new title in
        // the search hint. A new deployHash should run hello again, with one sites.json request,
        // and clear the WebView cache.
        server.set("stateHash", "state-2");
        server.set("deployHash", "deploy-2");
        server.set("sites.main.title", "North Campus");
        server.clearRequests();
        // Clearing the logs means the cache message can only come after the hashes changed.
        ShadowLog.clear();
        row((ListView) activity.findViewById(R.id.left_drawer_list), "News").performClick();
        EditText box = activity.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        waitUntil("menu of the new state", () -> "Search North Campus".equals(box.getHint().toString()));
        // Exactly one request of each kind shows the change is handled once.
        waitUntil("hello again", () -> requests("/kurogo/hello.json") == 1 && requests("/kurogo/sites.json") == 1);
        assertTrue(logged("KurogoApplication", "Clearing WebView cache"));
    }

    @Test
    public void menuIsFetchedAgainAfterAReplyThatCameBeforeItsRequestReturned() throws Exception {
        ModuleActivity activity = home();
        settle();
        WebView webView = ((PageFragment) content(activity)).webView;
        // The shared OkHttp client's Dispatcher runs enqueued calls on its private executorService
        // field. Swapping that field through reflection for one step forces the race that the test
        // name describes.
        Dispatcher calls = CacheChecker.getClient().dispatcher();
        Field pool = Dispatcher.class.getDeclaredField("executorService");
        pool.setAccessible(true);
        // the call runs on the thread that queues it, so its reply comes before the request's constructor returns
        pool.set(calls, MoreExecutors.newDirectExecutorService());
        // This statechange bridge URL with a new statehash starts a menu fetch, which completes
        // during the request's construction.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "kgobridge://page/statechange?statehash=state-2");
        // A null field makes OkHttp's Dispatcher create its default executor again on next use.
        pool.set(calls, null);
        settle();
        // The user menu title then changes, and a second state change must still fetch the menu
        // and show "Carol", showing the early reply did not stop later fetches.
        menu(1).put("title", "Carol");
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "kgobridge://page/statechange?statehash=state-3");
        waitUntil("user menu of the new state", () -> "Carol".equals(profile(activity).getTitle().toString()));
    }

    private ModuleActivity home() throws Exception {
        ModuleActivity activity = launch();
        ListView list = activity.findViewById(R.id.left_drawer_list);
        // The adapter and rows appear only after the menu arrives, so the wait needs an adapter
        // and more than one child as well as a PageFragment.
        waitUntil("home page and drawer menu", () -> content(activity) instanceof PageFragment
                && list.getAdapter() != null && list.getChildCount() > 1);
        return activity;
    }

    /** The row of the list showing the title. */
    private static View row(ListView list, String title) {
        // getChildAt covers only laid-out rows. Children without a navmenuItemTitle, such as
        // headings and the footer, are skipped, the first match wins when titles repeat, and no
        // match fails the test.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.navmenuItemTitle);
            if (text != null && title.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static long requests(String path) {
        // Matching by path prefix makes query strings irrelevant: "/news/" also matches
        // "/news/?_kgourl_type=web".
        return server.requests().stream().filter(r -> r.path.startsWith(path)).count();
    }

    /** The profile item of the options menu, which each rebuild of the menu makes anew. */
    private static MenuItem profile(ModuleActivity activity) {
        return activity.mToolbar.getMenu().findItem(R.id.menu_profile);
    }

    private static boolean logged(String tag, String message) {
        // The message must match exactly under the given tag.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(message));
    }

    private static View footer(ListView list) {
        // A null convertView makes the adapter inflate a fresh view for the last position.
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    /** A menu of the stand-in's navigation data, or a map inside it. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> menu(int index, String... keys) {
        // The returned map is the live server data, so edits reach the server until putDataBack
        // reloads it. A bad index or key fails with an exception.
        Map<String, Object> map = (Map<String, Object>) ((List<?>) server.get("navigation.menus")).get(index);
        for (String key : keys) {
            map = (Map<String, Object>) map.get(key);
        }
        return map;
    }
}
