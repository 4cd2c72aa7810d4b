package welbemex.kurogo;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.browser.BaseWebFragment;
import welbemex.kurogo.browser.PageFragment;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Plays the web engine for the pages the app shows: link taps and pages finishing. */
public abstract class PageTestBase extends AppHarness {

    /** Launches the app and waits for the site home. */
    protected ModuleActivity home() throws Exception {
        ModuleActivity activity = launch();
        waitUntil("home page", () -> content(activity) instanceof PageFragment);
        finish(current(activity));
        return activity;
    }

    protected static BaseWebFragment current(ModuleActivity activity) {
        return (BaseWebFragment) content(activity);
    }

    /** The address of the link with this text in the page the fragment shows. */
    protected static String href(BaseWebFragment fragment, String text) {
        Matcher m = Pattern.compile("<a [^>]*href=\"([^\"]*)\"[^>]*>" + Pattern.quote(text) + "</a>")
                .matcher(shadowOf(fragment.webView).getLastLoadDataWithBaseURL().data);
        assertNotNull("link " + text, m.find() ? m : null);
        return m.group(1).replace("&amp;", "&");
    }

    /** A tap on a link: the web engine asks the page's client before it loads the address. */
    protected static boolean tap(BaseWebFragment fragment, String url) {
        return shadowOf(fragment.webView).getWebViewClient().shouldOverrideUrlLoading(fragment.webView, url);
    }

    /** The page finished loading; the engine answers the app's window.location.href with its address. */
    @SuppressWarnings("unchecked")
    protected static void finish(BaseWebFragment fragment) {
        WebView webView = fragment.webView;
        String url = shadowOf(webView).getLastLoadDataWithBaseURL().historyUrl;
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        if ("window.location.href".equals(shadowOf(webView).getLastEvaluatedJavascript())) {
            ((ValueCallback<String>) shadowOf(webView).getLastEvaluatedJavascriptCallback()).onReceiveValue("\"" + url + "\"");
        }
    }

    /** Waits until another fragment than this one is in the content frame and returns it. */
    protected static BaseWebFragment next(ModuleActivity activity, BaseWebFragment before) {
        waitUntil("next page", () -> content(activity) != before && content(activity) instanceof BaseWebFragment
                && shadowOf(current(activity).webView).getLastLoadDataWithBaseURL() != null);
        return current(activity);
    }
}
