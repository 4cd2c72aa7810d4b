/*
 * Each test launches the app against the site server shared through AppHarness and edits that
 * server's settings with change, which lets restoreServer put every touched path back after the
 * test. The helpers stand in for what this JVM lacks. They search view trees for exact text, read
 * link addresses out of the HTML last loaded into a WebView, and hand URLs to the page's
 * WebViewClient as the engine would. They also run the main looper's queued work.
 */
package welbemex.kurogo;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import siteserver.SiteServer;
import welbemex.kurogo.activity.ConnectivityActivity;
import welbemex.kurogo.activity.ErrorActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.AppPrefs;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.browser.BaseWebFragment;
import welbemex.kurogo.browser.PageFragment;
import welbemex.kurogo.dialog.TextStreamUtils;
import welbemex.kurogo.theme.Site;
import welbemex.kurogo.url.KgoUrl;
import welbemex.kurogo.webview.JavascriptBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pull-to-refresh, offline pages, update notices, errors and form posts. */
@RunWith(RobolectricTestRunner.class)
public class PageStateTest extends AppHarness {
    /**
     * Maps each changed settings path to its value before this test first changed it; JUnit builds
     * a new instance for each test, so this holds only the current test's changes.
     */
    private final Map<String, Object> changed = new HashMap<>();

    @Before
    public void forgetRequests() {
        // Tests count server requests, such as hello calls and news fetches, from this log, so it
        // must start empty.
        server.clearRequests();
    }

    @After
    public void restoreServer() {
        // The server is shared by all tests, so changed values are put back here or they would
        // leak into the next test.
        changed.forEach(server::set);
    }

    @Test
    public void pullReloadsPageFromNetwork() throws Exception {
        ModuleActivity activity = home();
        PageFragment home = (PageFragment) content(activity);
        assertTrue(home.swipeRefreshLayout.isEnabled());

        // The reloaded answer both changes the content and turns pull-to-refresh off, so the
        // assertions below show the page settings are read again from the fresh load.
        change("pages.home.html", "<p>Refreshed home</p>");
        change("pages.home.pullToRefresh", false);
        pull(home);
        waitUntil("reloaded page", () -> html(home).contains("Refreshed home"));
        assertFalse(home.swipeRefreshLayout.isRefreshing());
        assertFalse(home.swipeRefreshLayout.isEnabled());
    }

    @Test
    public void offlineShowsBarAndCachedPagesAndReloadsOnReconnect() throws Exception {
        ModuleActivity activity = home();
        BaseWebFragment news = menu(activity, "News");
        // With the network gone, the bar at the bottom of the open page becomes visible at once.
        network(false);
        assertEquals(View.VISIBLE, news.bottomBarLoader.getVisibility());

        // An uncached page cannot be opened offline; the tap only yields the connection error
        // toast.
        item(activity, "Events").performClick();
        assertEquals(context().getString(R.string.error_connection_not_established_detail), ShadowToast.getTextOfLatestToast());
        PageFragment cached;
        // The server answers the revalidation after the cached page is shown, as over a slow network.
        synchronized (server) {
            cached = (PageFragment) menu(activity, "News");
        }
        // A new fragment, not the earlier one, shows the cached News content.
        assertTrue(cached != news && html(cached).contains("Library opens late"));
        waitUntil("offline bar on the cached page", () -> cached.bottomBarLoader.getVisibility() == View.VISIBLE);

        // A pull while offline ends straight away without keeping the spinner running.
        pull(cached);
        assertFalse(cached.swipeRefreshLayout.isRefreshing());
        // Kept by reference so that any new load after reconnecting counts below, even one with
        // the same HTML.
        Object shown = shadowOf(cached.webView).getLastLoadDataWithBaseURL();
        network(true);
        assertEquals(View.GONE, cached.bottomBarLoader.getVisibility());
        waitUntil("pending page", () -> shadowOf(cached.webView).getLastLoadDataWithBaseURL() != shown);
        // Conditional revalidations carry If-None-Match and are left out; exactly two
        // unconditional fetches of the news page are expected.
        assertEquals(2, server.requests().stream().filter(r -> r.path.startsWith("/news/") && r.header("If-None-Match") == null).count());
    }

    @Test
    public void revalidatedPageOffersReloadOrUpdatesAtOnce() throws Exception {
        ModuleActivity activity = home();
        menu(activity, "Events");
        // After Events has been cached, its content changes, so the reopened page is shown stale
        // and a Reload notice is expected rather than a silent swap.
        change("pages.events.html", "<p>Concert moved to Sunday</p>");
        BaseWebFragment events = menu(activity, "Events");
        waitUntil("update notice", () -> find(activity, context().getString(R.string.reload)) != null);
        assertFalse(html(events).contains("Concert moved"));
        find(activity, context().getString(R.string.reload)).performClick();
        waitUntil("new content", () -> html(events).contains("Concert moved to Sunday"));

        menu(activity, "News");
        // Here only the news headline changes, and the new text is expected in the same fragment
        // without any tap.
        change("pages.news.headline", "Library closed on Friday");
        BaseWebFragment news;
        // The server answers the revalidation after the cached page is shown, as over a slow network.
        synchronized (server) {
            news = menu(activity, "News");
        }
        waitUntil("page updated in place", () -> html(news).contains("Library closed on Friday"));
    }

    @Test
    public void helloErrorRetriesOrResetsAndUnrecoverableErrorOpensErrorScreen() throws Exception {
        // A hello error makes the launch show a dialog with the error title and message.
        change("hello.error", SiteServer.parseJson("{\"code\": 5, \"title\": \"Site closed\", \"message\": \"Back at noon.\"}"));
        ModuleActivity activity = launch();
        AlertDialog dialog = dialog("Site closed");
        assertEquals("Back at noon.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The retry button sends a second hello and shows a new dialog instance, which is why the
        // dialog is compared by reference.
        waitUntil("second hello", () -> hellos() == 2 && dialog("Site closed") != dialog);
        // The negative button resets the app: the saved root server is no longer the test server
        // and Site.baseUrl falls back to the app's configured URL without a trailing slash.
        dialog("Site closed").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNotEquals(server.baseUrl(), AppPrefs.getPrefs().getString("LastRootServer", null));
        assertEquals(TextStreamUtils.trimTrailingCharacters(KurogoApplication.getKurogoUrl(), "/"), Site.baseUrl);

        // Setting this path directly is enough, since change already recorded its original value
        // above.
        server.set("hello.error", SiteServer.parseJson("{\"code\": 410, \"title\": \"Site gone\", \"message\": \"Moved.\"}"));
        restartProcess();
        // The reset moved the app away from the test server, so the new process is pointed back at
        // it.
        pointAppAt(server.baseUrl());
        ModuleActivity gone = launch();
        // A one-slot array lets the waiting lambda keep the intent it finds.
        Intent[] intent = new Intent[1];
        waitUntil("error screen", () -> (intent[0] = shadowOf(gone).getNextStartedActivity()) != null);
        // Robolectric only records started activities, so the error screen is built here from the
        // recorded intent.
        ActivityController<ErrorActivity> screen = Robolectric.buildActivity(ErrorActivity.class, intent[0]).setup();
        Activity error = screen.get();
        assertEquals("Site gone", ((TextView) error.findViewById(R.id.errorActivityTitleText)).getText().toString());
        WebView page = error.findViewById(R.id.errorActivityDescriptionWebView);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("href=\"kgonative://resetserver\""));
        // Passing the reset link to the page's client resets the server just as the dialog's
        // negative button did.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "kgonative://resetserver");
        assertNotEquals(server.baseUrl(), AppPrefs.getPrefs().getString("LastRootServer", null));
        assertEquals(TextStreamUtils.trimTrailingCharacters(KurogoApplication.getKurogoUrl(), "/"), Site.baseUrl);
        screen.pause().stop().destroy();
    }

    @Test
    public void pageErrorShowsToastAndOfflineLaunchWaitsForNetwork() throws Exception {
        ModuleActivity activity = home();
        BaseWebFragment events = menu(activity, "Events");
        // The "Past events" link is expected to fail on the server side.
        tap(events, link(events, "Past events"));
        waitUntil("error toast", () -> ShadowToast.getTextOfLatestToast() != null);
        // The toast joins the generic error text and the server's text with a newline, and the
        // events page stays in the content frame.
        assertEquals(context().getString(R.string.generic_error_description) + "\nGone", ShadowToast.getTextOfLatestToast());
        assertSame(events, content(activity));

        controller.pause().stop().destroy();
        // The next process starts without network: KurogoApplication.onCreate leaves the flag unset.
        ConnectivityActivity.sIsConnected = false;
        network(false);
        ModuleActivity offline = launch();
        // The offline launch waits behind a not-connected dialog; reconnecting closes it and goes
        // on to the home page without a new launch.
        AlertDialog dialog = dialog(context().getString(R.string.error_not_connected));
        network(true);
        assertFalse(dialog.isShowing());
        waitUntil("home page", () -> content(offline) instanceof PageFragment);
        // Page fragments are tagged with the full URL they show.
        assertEquals(KgoUrl.create(Site.homeUrl).getFullUrl(), content(offline).getTag());
    }

    @Test
    public void formGetLoadsAsLinkAndPostStaysInPage() throws Exception {
        ModuleActivity activity = home();
        BaseWebFragment home = (BaseWebFragment) content(activity);
        BaseWebFragment search = open(activity, home, link(home, "Search for \"library\""));
        String action = server.baseUrl() + "/search/";
        // A GET submitted through the bridge is turned into a link: the JSON fields become the
        // query string of the results page.
        bridge(search).customSubmit(action, "{\"filter\":\"feedback\"}", "GET", "application/x-www-form-urlencoded");
        BaseWebFragment results = open(activity, search, action + "?filter=feedback");
        BaseWebFragment feedback = open(activity, results, link(results, "Feedback"));

        action = server.baseUrl() + "/feedback/";
        bridge(feedback).customSubmit(action, "{\"_kgourl_navigationparent\":\"site\",\"comment\":\"Great app\"}",
                "POST", "application/x-www-form-urlencoded");
        idle();
        WebView webView = feedback.webView;
        // The POST is not intercepted, so the web engine would send it itself; the test sends the
        // same form with OkHttp and loads the reply as the engine would.
        assertNull(shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, action));
        String reply = new OkHttpClient().newCall(new Request.Builder().url(action).post(new FormBody.Builder()
                .add("_kgourl_navigationparent", "site").add("comment", "Great app").build()).build()).execute().body().string();
        webView.loadDataWithBaseURL(action, reply, "text/html", "utf-8", action);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, action);
        idle();
        // After the posted page finishes, the same fragment stays in place, remembers the
        // navigation parent and address, and hides its bottom loader.
        assertSame(feedback, content(activity));
        assertTrue(html(feedback).contains("comment: Great app"));
        assertEquals("site", ((PageFragment) feedback).getLastNavigationParent());
        assertEquals(action, ((PageFragment) feedback).getLastAccessedUrl());
        assertFalse(feedback.isBottomLoaderShowing());
    }

    private void change(String path, Object value) {
        // putIfAbsent keeps the first recorded value, so a path changed twice still goes back to
        // its value from before the test.
        changed.putIfAbsent(path, server.get(path));
        server.set(path, value);
    }

    private ModuleActivity home() throws Exception {
        ModuleActivity activity = launch();
        waitUntil("home page", () -> content(activity) instanceof PageFragment);
        return activity;
    }

    private static void idle() {
        // Runs every task now queued on the main looper, such as posted UI updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String html(BaseWebFragment fragment) {
        // The HTML last given to loadDataWithBaseURL, which is how the app puts page content into
        // the WebView.
        return shadowOf(fragment.webView).getLastLoadDataWithBaseURL().data;
    }

    private static int hellos() {
        // Counted since the request log was last cleared; startsWith also matches hello calls with
        // a query string.
        return (int) server.requests().stream().filter(r -> r.path.startsWith("/kurogo/hello.json")).count();
    }

    private static AlertDialog dialog(String title) {
        // The title may sit anywhere in the dialog's view tree, so the whole decor view is
        // searched; only a showing AlertDialog counts.
        waitUntil("dialog " + title, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), title) != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The drawer item with this title. */
    private static View item(ModuleActivity activity, String title) {
        ListView list = activity.findViewById(R.id.left_drawer_list);
        waitUntil("menu item " + title, () -> find(list, title) != null);
        View item = find(list, title);
        // The text view itself is not clickable; the loop climbs to the nearest clickable
        // ancestor, the row that reacts to taps.
        while (!item.isClickable()) {
            item = (View) item.getParent();
        }
        return item;
    }

    /** A tap on the drawer item with this title; returns its page once it is shown. */
    private static BaseWebFragment menu(ModuleActivity activity, String title) {
        // Kept so the wait below needs a different fragment, even when the same page is opened
        // again from the cache.
        Object before = content(activity);
        View item = item(activity, title);
        // The row's tag, stored under the list's id, holds the address the item opens.
        String url = ((KgoUrl) item.getTag(R.id.left_drawer_list)).getFullUrl();
        item.performClick();
        // Waits until the new fragment carries that address as its tag and has HTML loaded.
        waitUntil("page " + url, () -> content(activity) != before && url.equals(content(activity).getTag())
                && shadowOf(((BaseWebFragment) content(activity)).webView).getLastLoadDataWithBaseURL() != null);
        return (BaseWebFragment) content(activity);
    }

    /** The view showing exactly this text. */
    private static View find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        // Only a whole-text match counts; the search is depth-first and returns the first hit in
        // child order.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The address of the link with this text in the page. */
    private static String link(BaseWebFragment page, String text) {
        String html = html(page);
        // The end of the opening tag sits right before the link text; its index bounds the
        // address.
        int end = html.indexOf("\">" + text + "</a>");
        // Searching back from there finds the nearest href=", and 6 skips its six characters; for
        // <a href="/x?a=1&amp;b=2">Go</a> this gives /x?a=1&b=2.
        return html.substring(html.lastIndexOf("href=\"", end) + 6, end).replace("&amp;", "&");
    }

    /** The web engine asks the page's client before it follows a tapped link. */
    private static void tap(BaseWebFragment page, String url) {
        // True means the app's client took the link over instead of leaving it to the engine.
        assertTrue(shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, url));
    }

    private static BaseWebFragment open(ModuleActivity activity, BaseWebFragment page, String url) {
        tap(page, url);
        // Waits for a page fragment other than the one tapped.
        waitUntil("page " + url, () -> content(activity) != page && content(activity) instanceof PageFragment);
        return (BaseWebFragment) content(activity);
    }

    private static JavascriptBridge bridge(BaseWebFragment page) {
        // The object the page exposes to JavaScript under the name "interception".
        return (JavascriptBridge) shadowOf(page.webView).getJavascriptInterface("interception");
    }

    /**
     * A finger drags the page down and lets go. The layout starts its spinner; the settle animation
     * that then calls its listener needs drawing, which this JVM does not do, so the listener is
     * called as the layout would.
     */
    private static void pull(PageFragment page) {
        long t = SystemClock.uptimeMillis();
        float x = page.swipeRefreshLayout.getWidth() / 2f;
        page.swipeRefreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        // After the touch at y 10, fifteen moves go from 40 to 600 in steps of 40, then the finger
        // lifts at 600; the 590-pixel drag must start the spinner, which the assertion checks.
        for (int y = 40; y <= 600; y += 40) {
            page.swipeRefreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        page.swipeRefreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 600, 0));
        assertTrue(page.swipeRefreshLayout.isRefreshing());
        page.onRefresh();
    }
}
