/*
 * Gives web-page fragments a shared base that wires a WebView into the activity: it installs the
 * chrome client, applies the current theme background and connects the bottom bar loader's refresh
 * button. The fragment lifecycle is forwarded to the WebView, which is paused and resumed with it
 * and receives "pagehide" and "pageshow" events as JavaScript. A snackbar progress loader is shown
 * and hidden through one static field, so every instance of this class works on the same loader.
 * Subclasses supply handlePageEvent and must assign webView before onViewCreated runs.
 */
package welbemex.kurogo.browser;

import android.animation.ObjectAnimator;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.FrameLayout;

import welbemex.kurogo.AppResources;
import welbemex.kurogo.activity.ConnectivityActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.auth.CredentialAuthenticator;
import welbemex.kurogo.navigation.NavigationManager;
import welbemex.kurogo.theme.Theme;
import welbemex.kurogo.url.KgoUrl;
import welbemex.kurogo.views.BottomBarLoader;
import welbemex.kurogo.views.SnackbarLoader;
import welbemex.kurogo.webview.JavascriptBridge;
import welbemex.kurogo.webview.KgouiChromeClient;

public abstract class BaseWebFragment extends android.support.v4.app.Fragment {

    /**
     * Assigned outside this class; onViewCreated dereferences it without a null check, while the
     * lifecycle methods and fireJsEvent tolerate null.
     */
    public WebView webView;
    public SwipeRefreshLayout swipeRefreshLayout;
    public BottomBarLoader bottomBarLoader;
    public KgouiChromeClient chromeClient;
    /**
     * Platform short animation duration in milliseconds, read in onViewCreated and used for the
     * offline refresh-button spin.
     */
    int shortAnimTime;
    boolean pendingRefresh = false;
    boolean pendingPage = false;
    public String referer = null;

    public static final String logTag = BaseWebFragment.class.getSimpleName();

    // Bottom progress snackbar
    static SnackbarLoader bottomLoader;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // webView has to be non-null by this point, because setWebChromeClient below is called on
        // it unguarded.
        super.onViewCreated(view, savedInstanceState);

        // create the WebViewChromeClient
        chromeClient = new KgouiChromeClient((ModuleActivity) getActivity());
        webView.setWebChromeClient(chromeClient);

        // Read here rather than in the click listener so that each offline tap reuses the same
        // duration.
        shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // With no current theme the WebView keeps its default background.
        Theme theme = Theme.getCurrent();
        if (theme != null) {
            webView.setBackgroundColor(theme.bodyBackgroundColor);
        }

        ((ModuleActivity) getActivity()).mToolbar.setTag(AppResources.StringIds.refresh, null);

        if (bottomBarLoader != null) {
            // Publishes this fragment's bar through a static field on ConnectivityActivity, so the
            // most recently created fragment's bar replaces any earlier one there.
            ConnectivityActivity.mBottomLoader = bottomBarLoader;
            bottomBarLoader.setVisibility(View.GONE);
            bottomBarLoader.setIndicatorMode(BottomBarLoader.IndicatorMode.Offline);
            bottomBarLoader.setRefreshButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With a network the page is reloaded. Without one the only feedback is a
                    // single 0 to 360 degree rotation of the refresh button lasting shortAnimTime.
                    if (BottomBarLoader.isNetworkAvailable(view.getContext())) {
                        webView.reload();
                    } else {
                        // still offline: spin the refresh button once
                        ObjectAnimator.ofFloat(bottomBarLoader.findViewById(AppResources.Id.bottomBarRefreshButton),
                                "rotation", new float[]{0.0F, 360.0F})
                                .setDuration(shortAnimTime)
                                .start();
                    }
                }
            });

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it the webView and loader fields, across configuration
        // changes instead of recreating it.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resuming the WebView and its timers undoes the pause applied in onPause.
        if (this.webView != null) {
            webView.onResume();
            webView.resumeTimers();
            // JavaScript only runs for a visible fragment; fireJsEvent repeats this visibility
            // check.
            if (isVisible()) {
                fireJsEvent("pageshow");
                // Only PageFragment instances get the intercept header script evaluated again on
                // each visible resume.
                if (this instanceof PageFragment) {
                    webView.evaluateJavascript(JavascriptBridge.getInterceptHeader(), null);
                }
            }

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // pauseTimers acts on all WebViews in the process, not only this one, and the pagehide
        // event is dropped when the fragment is no longer visible.
        if (this.webView != null) {
            webView.onPause();
            webView.pauseTimers();
            fireJsEvent("pagehide");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.webView != null) {
            // Stops any load still running so it does not continue after the fragment is
            // destroyed.
            this.webView.stopLoading();
        }
    }

    public void fireJsEvent(String event) {
        // Returns silently when the fragment is hidden or has no WebView, so callers need no
        // checks of their own.
        if (!isVisible() || webView == null) {
            return;
        }
        // Builds a script that creates a plain Event named by the argument, not bubbling and not
        // cancelable, and dispatches it on window; for example "pageshow" yields
        // initEvent('pageshow', false, false).
        webView.evaluateJavascript(
                "var evt = document.createEvent('Event');\n" +
                        "evt.initEvent('" + event + "', false, false);\n" +
                        "window.dispatchEvent(evt);", null);
    }

    /**
     * Check if progress snack bar is visible
     * @return boolean isShowing
     */
    public boolean isBottomLoaderShowing() {
        return bottomLoader != null && bottomLoader.isShown();
    }

    /**
     * Show bottom loader with the default value
     */
    public void showDefaultLoader() {
        // The default value LENGTH_INDEFINITE is passed straight to the loader.
        showLoader(BaseTransientBottomBar.LENGTH_INDEFINITE);
    }

    /**
     * Hide progress bottom loader
     */
    public void hideLoader() {
        final ModuleActivity activity = (ModuleActivity) getActivity();
        // A missing or finishing activity ends the call before any state changes, and the menu is
        // then not updated either.
        if (activity == null || activity.isFinishing()) {
            Log.d(logTag, "skip hide loader");
            return;
        }

        // The menu state is refreshed even when there is no loader to dismiss.
        if (isVisible()) {
            activity.updateMenuState(this);
        }

        // Dismisses only a loader that is on screen; a null or already hidden loader is just
        // logged.
        if (bottomLoader == null) {
            Log.d(logTag, "skip hide loader");
        } else if (bottomLoader.isShown()) {
            Log.d(logTag, "hide bottom loader");
            bottomLoader.dismiss();
        } else {
            Log.d(logTag, "skip hide loader");
        }
    }

    /**
     * Show bottom loader unless it is already showing
     * @param duration value passed on to the loader
     */
    public void showLoader(int duration) {
        final ModuleActivity activity = (ModuleActivity) getActivity();
        // A loader is never shown twice: while one is showing, the call returns and the duration
        // is ignored.
        if (activity == null || activity.isFinishing()
                || (bottomLoader != null && bottomLoader.isShown())) {
            Log.d(logTag, "skip show loader");
            return;
        }
        // bottomLoader is static, so this replaces the loader for every instance of this class and
        // all of them show and hide the same snackbar. It is attached to the activity's
        // content_frame.
        bottomLoader = SnackbarLoader.create(
                (FrameLayout) activity.findViewById(AppResources.Id.content_frame), duration);
        // Padding is cleared so the loader sits flush with the frame's edges.
        bottomLoader.getView().setPadding(0, 0, 0, 0);
        bottomLoader.show();
    }

    // Set web auth username and password for the given host and realm
    public void setHttpAuth(String host, String realm) {
        // From Android O onward the credentials go into the app-wide WebViewDatabase. On older
        // releases they are stored through the WebView, so nothing is stored when webView is null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WebViewDatabase.getInstance(getContext())
                    .setHttpAuthUsernamePassword(host, realm,
                            CredentialAuthenticator.defaultCredentials.getUserName(),
                            CredentialAuthenticator.defaultCredentials.getPassword());
        } else if(webView != null) {
            // In both branches the stored values come from
            // CredentialAuthenticator.defaultCredentials and not from parameters.
            webView.setHttpAuthUsernamePassword(host, realm,
                    CredentialAuthenticator.defaultCredentials.getUserName(),
                    CredentialAuthenticator.defaultCredentials.getPassword());
        }
    }

    /**
     * Receives the page to handle; hasPendingPage documents that a null argument stands for
     * loading this fragment's own failed page again.
     */
    public abstract void handlePageEvent(KgoUrl kgoUrl);

    /**
     * True when the last load of this fragment's page failed, so handlePageEvent(null) is still
     * to load it.
     */
    public boolean hasPendingPage() {
        return pendingPage;
    }

    /**
     * Called before another page is requested from this fragment; its failed page is no longer
     * wanted.
     */
    public void onNewPageRequested() {
        pendingPage = false;
    }

    /**
     * True while this fragment's page load is still under way.
     */
    public boolean isAuthPending() {
        return pendingRefresh;
    }

    /**
     * True while a login flow is under way.
     */
    public boolean isLoginPending() {
        return NavigationManager.loginInProgress;
    }

    public String getReferer() {
        return this.referer;
    }
    /**
     * Logs every change, null included, before storing the value returned by getReferer.
     */
    public void setReferer(String referer) {
        Log.d(logTag, "Set referer to: " + referer);
        this.referer = referer;
    }

}
