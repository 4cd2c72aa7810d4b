/*
 * Tests the fragments that show pages from other hosts, and how link parameters choose between
 * them. An external link opens a BrowserFragment whose toolbar buttons go back, go forward,
 * refresh from the server and hand the address to another app. _kgourl_nativebrowser picks a
 * NoNavBrowserFragment or a PageFragment, and a tap in a NoNav page on about:blank opens a full
 * browser. The remaining tests cover HTTP auth challenges that have no saved credentials, and a
 * reload on reconnect of a page that has since come to require basic auth. The shadow WebView
 * never renders pages, so shown stands in for the engine by adding the history entry and then
 * finishing the load.
 */
package welbemex.kurogo;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.browser.BaseWebFragment;
import welbemex.kurogo.browser.BrowserFragment;
import welbemex.kurogo.browser.NoNavBrowserFragment;
import welbemex.kurogo.browser.PageFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest extends PageTestBase {

    @Test
    public void externalLinkOpensBrowserWithWorkingButtons() throws Exception {
        ModuleActivity activity = home();
        BaseWebFragment home = current(activity);
        String partner = href(home, "Partner site");
        // The partner link must point at the server's external address, so that tapping it counts
        // as leaving the site.
        assertTrue(partner.startsWith(server.baseUrl("external")));
        tap(home, partner);
        BaseWebFragment browser = next(activity, home);
        assertEquals(BrowserFragment.class, browser.getClass());
        shown(browser);
        View back = browser.getView().findViewById(R.id.urla_action_back);
        View forward = browser.getView().findViewById(R.id.urla_action_forward);
        // A single history entry leaves nothing to go back to, so the back button starts out
        // disabled.
        assertFalse(back.isEnabled());

        String news = href(browser, "News");
        // The news link is handled inside this browser: the wait checks that this same WebView
        // received the news URL as its base URL.
        assertTrue(tap(browser, news));
        waitUntil("news in browser", () -> news.equals(shadowOf(browser.webView).getLastLoadDataWithBaseURL().baseUrl));
        shown(browser);
        // shown has just pushed a second history entry, so back becomes enabled.
        assertTrue(back.isEnabled());
        back.performClick();
        // The shadow only counts goBack calls; the test asserts the call was made and that forward
        // is then enabled.
        assertEquals(1, shadowOf(browser.webView).getGoBackInvocations());
        assertTrue(forward.isEnabled());
        forward.performClick();
        assertEquals(1, shadowOf(browser.webView).getGoForwardInvocations());

        // Earlier requests are cleared so that the refresh's request is the only one left, and its
        // path proves it fetched /news/ from the server.
        server.clearRequests();
        browser.getView().findViewById(R.id.urla_action_refresh).performClick();
        waitUntil("reload", () -> server.requests().size() == 1);
        assertEquals("/news/", server.requests().get(0).path);

        browser.getView().findViewById(R.id.urla_action_external).performClick();
        // The external button starts an ACTION_VIEW intent for the page now shown, which the
        // shadow activity records.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(news, view.getDataString());
    }

    @Test
    public void nativeBrowserParameterPicksNoNavBrowserOrPageForSameHost() throws Exception {
        ModuleActivity activity = home();
        BaseWebFragment home = current(activity);
        // internal_page on the external host gives a NoNavBrowserFragment; internal on the same
        // address below gives a PageFragment.
        tap(home, server.baseUrl("external") + "/news/?_kgourl_nativebrowser=internal_page");
        BaseWebFragment noNav = next(activity, home);
        assertEquals(NoNavBrowserFragment.class, noNav.getClass());
        activity.onBackPressed();
        // Home must be the content again before the second tap, or next would compare against the
        // NoNav page.
        waitUntil("home again", () -> content(activity) == home);
        tap(home, server.baseUrl("external") + "/news/?_kgourl_nativebrowser=internal");
        assertEquals(PageFragment.class, next(activity, home).getClass());
    }

    @Test
    public void noNavBrowserOnBlankPageOpensTappedLinkInBrowser() throws Exception {
        ModuleActivity activity = home();
        BaseWebFragment home = current(activity);
        tap(home, server.baseUrl("external") + "/news/?_kgourl_nativebrowser=internal_page");
        BaseWebFragment noNav = next(activity, home);
        // With the NoNav page on about:blank, a tapped link is taken by the fragment and opens a
        // full BrowserFragment on top of it.
        noNav.webView.loadUrl("about:blank");
        assertTrue(tap(noNav, server.baseUrl("external") + "/news/"));
        assertEquals(BrowserFragment.class, next(activity, noNav).getClass());
    }

    @Test
    public void authChallengeWithoutCredentialsIsCancelledInPageAndBrowser() throws Exception {
        ModuleActivity activity = home();
        BaseWebFragment home = current(activity);
        List<String> answers = new ArrayList<>();
        String host = Uri.parse(server.baseUrl()).getHost();
        // The first challenge goes to the home page's client, with a handler that offers no stored
        // credentials.
        shadowOf(home.webView).getWebViewClient().onReceivedHttpAuthRequest(home.webView, auth(answers, false), host, "Staff");
        tap(home, href(home, "Partner site"));
        BaseWebFragment browser = next(activity, home);
        shown(browser);
        // The browser is challenged twice, once with stored credentials offered and once without;
        // neither leads to a proceed, giving three cancels in all.
        for (boolean useStored : new boolean[]{true, false}) {
            shadowOf(browser.webView).getWebViewClient().onReceivedHttpAuthRequest(browser.webView, auth(answers, useStored), host, "Staff");
        }
        assertEquals("[cancel, cancel, cancel]", answers.toString());
    }

    /** The web engine's pending auth request: records the user the app proceeds with, or its cancel. */
    private static HttpAuthHandler auth(List<String> answers, boolean useStored) {
        // Each answer is recorded in order, so the list's text shows every proceed and cancel the
        // app gave.
        return new HttpAuthHandler() {
            @Override
            public boolean useHttpAuthUsernamePassword() {
                return useStored;
            }

            @Override
            public void proceed(String user, String password) {
                answers.add(user);
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
    }

    @Test
    public void reloadOnReconnectOfPageNowBehindAuthLoadsItForTheWebViewsPrompt() throws Exception {
        ModuleActivity activity = home();
        BaseWebFragment home = current(activity);
        tap(home, href(home, "Partner site"));
        BaseWebFragment browser = next(activity, home);
        shown(browser);
        tap(browser, server.baseUrl("external") + "/broken/");
        // settle lets the failed load finish before the server's data is changed.
        settle();
        // The home page now requires basic auth; the finally block restores the data folder's
        // contents for the following tests.
        server.set("pages.home.auth", "basic");
        try {
            // Dropping and restoring the network triggers the reconnect reload, which loads the
            // home URL with loadUrl, as the assertion checks.
            network(false);
            network(true);
            waitUntil("page loaded for the auth prompt", () -> shadowOf(browser.webView).getLastLoadedUrl() != null);
            assertEquals(server.baseUrl("external") + "/home/", shadowOf(browser.webView).getLastLoadedUrl());
            // The latest dialog is the app's basic auth prompt; filling both fields and pressing
            // the positive button signs in.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.basic_auth_username_text)).setText("bob");
            ((EditText) dialog.findViewById(R.id.basic_auth_password_text)).setText("hunter2");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Success means another fragment replaced the browser as content and the browser's
            // bottom loader is hidden.
            waitUntil("signed-in page", () -> content(activity) != browser && !browser.isBottomLoaderShowing());
        } finally {
            reloadServerData();
        }
    }

    /** The browser's web engine shows the loaded page: it enters its history and finishes. */
    private static void shown(BaseWebFragment browser) {
        // The historyUrl of the last loadDataWithBaseURL call becomes the new history entry, as it
        // would after a real load.
        shadowOf(browser.webView).pushEntryToHistory(shadowOf(browser.webView).getLastLoadDataWithBaseURL().historyUrl);
        finish(browser);
    }
}
