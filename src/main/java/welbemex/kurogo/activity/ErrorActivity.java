package welbemex.kurogo.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.HashMap;

import welbemex.kurogo.AppResources;
import welbemex.kurogo.dialog.TextStreamUtils;
import welbemex.kurogo.error.KurogoError;
import welbemex.kurogo.error.NativeError;
import welbemex.kurogo.error.ServerError;
import welbemex.kurogo.theme.Site;
import welbemex.kurogo.url.KgoUrl;

public class ErrorActivity extends MenuActivity {

    public static final Intent createIntent(Context context, KurogoError error) {
        Intent intent = new Intent(context, ErrorActivity.class);

        // The layout is chosen per intent through this extra rather than fixed in onCreate.
        intent.putExtra("LayoutResource",
                AppResources.LayoutIds.activity_error);

        // Without a message no error_title extra is set, so onCreate leaves the title view's text
        // as the layout defines it.
        if (error.getMessage() != null) {
            intent.putExtra("error_title", error.getMessage());
        }
        // A ServerError with code 410 swaps the error's HTML for the server_gone page, rendered
        // with an empty replacement map.
        if (error instanceof ServerError &&
                (error.getCode() == 410) ) {

            HashMap<String,String> replacements = new HashMap<String,String>();
            intent.putExtra("error_html", TextStreamUtils.renderRawResource(context, AppResources.RawIds.server_gone, replacements));
        } else {
            intent.putExtra("error_html", error.toHtml());
        }

        return intent;
    }

    /**
     * True only for a ServerError with code 410 or a NativeError with code 114; every other code
     * or error type is treated as recoverable.
     */
    public static boolean isUnrecoverable(KurogoError error) {
        // The 410 half matches the case that createIntent swaps for the server_gone page.
        return ((error instanceof ServerError) &&
                ((error.getCode() == 410))) ||
                ((error instanceof NativeError) &&
                        (error.getCode() == KurogoError.ERROR_KUROGO_SERVER_NOT_CONFIGURED)
                );
    }

    /**
     * Replaces the action bar title with the HTML document's title; an empty or null title leaves
     * the current action bar title in place.
     */
    private class TitleChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            if (title != null && title.length() > 0) {
                ErrorActivity.this.getSupportActionBar().setTitle(title);
            }
        }
    }

    @Override
    public void menuClick(View target) {
        // The parent handles the menu action first, and only then is this screen closed.
        super.menuClick(target);
        finish(); // don't stay on the current screen if the user is clicking on another
    }

    @Override
    public void runSearch(KgoUrl url) {
        super.runSearch(url);
        finish(); // don't stay on the current screen if the user is doing a search
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        TextView title = (TextView)findViewById(AppResources.Id.errorActivityTitleText);
        Intent intent = getIntent();
        if (extras.containsKey("error_title")) {
            title.setText(extras.getString("error_title"));
        }

        TextView description = (TextView)findViewById(AppResources.Id.errorActivityDescriptionText);
        // createIntent never puts error_message, so screens opened through it always hide the
        // description view.
        if (extras.containsKey("error_message")) {
            description.setText(extras.getString("error_message"));
        } else {
            description.setVisibility(View.GONE);
        }

        String html = intent.getStringExtra("error_html");
        // The WebView is made visible only when there is HTML to show, so without error_html the
        // layout's own visibility for it stands.
        if (html != null) {
            WebView webView = (WebView)findViewById(AppResources.Id.errorActivityDescriptionWebView);
            webView.setWebViewClient(new ResetWebViewClient());
            webView.setWebChromeClient(new TitleChromeClient());
            webView.setVisibility(View.VISIBLE);
            // With a null base URL the HTML is loaded as inline data, decoded as UTF-8.
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        }
    }

    private class ResetWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if (scheme != null && scheme.equals("kgonative")) {
                String host = uri.getHost();
                if (host.equals("resetserver")) {
                    Site.resetToDefault();
                }
            }
            return true;
        }
    }
}
