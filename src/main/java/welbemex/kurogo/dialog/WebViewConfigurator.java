package welbemex.kurogo.dialog;

import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import welbemex.kurogo.application.AppPrefs;

public class WebViewConfigurator {

    public static void configure(WebView webView) {
        // Rendering and settings are fixed before the client is attached, and caching is off so
        // each load is fetched fresh.
        webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setUserAgentString(AppPrefs.getUserAgent());
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        //every link on the page is handed to another app instead of this webview.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //returning TRUE means the host application handles the url.
                //false means the current WebView handles the url
                IntentLauncher.openUrl(view.getContext(), url);
                // The WebView never navigates away from its first page.
                return true;
            }
        });
    }
}
