/*
 * Decides how a chrome-less browser fragment's WebView treats each navigation, based on the URL's
 * scheme and the mode given at construction. Calendar links open a calendar file, contact schemes
 * go to outside apps, and kgobridge links are dropped. In the two internal modes, http, https and
 * kgo links go to the fragment or to the app's navigation. Every URL with a scheme is consumed, so
 * the WebView never loads it itself. The client also resets the fragment's loader when a page
 * finishes and answers HTTP auth challenges.
 */
package welbemex.kurogo.webview;

import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;

import java.lang.ref.WeakReference;

import welbemex.kurogo.AppResources;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.auth.CredentialAuthenticator;
import welbemex.kurogo.browser.BrowserFragment;
import welbemex.kurogo.dialog.FileDownloadTask;
import welbemex.kurogo.dialog.IntentLauncher;
import welbemex.kurogo.navigation.NavigationManager;
import welbemex.kurogo.url.KgoUrl;
import com.burgstaller.okhttp.digest.Credentials;

/**
 * Defines WebView client behavior for chrome-less browser.
 */
public class UrlWebViewClient extends WebViewClient {

    public static final String TAG = UrlWebViewClient.class.getSimpleName();

    /**
     * Weak, so a detached fragment can be collected; callbacks treat a cleared or unattached
     * fragment as absent.
     */
    private final WeakReference<BrowserFragment> fragmentRef;
    /**
     * Compared with "internal" and "internal_page"; with any other value, http links are consumed
     * without further action.
     */
    private final String mode;

    public UrlWebViewClient(BrowserFragment fragment, String mode) {
        this.fragmentRef = new WeakReference<BrowserFragment>(fragment);
        this.mode = mode;
    }
  
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        BrowserFragment fragment = this.fragmentRef.get();

        // Without an attached fragment, the load is blocked by returning true.
        if (fragment == null || !fragment.isAdded()) {
            return true;
        }

        String scheme = Uri.parse(url).getScheme();

        // A URL with no scheme, such as a relative path, is left to the WebView.
        if (scheme == null) {
            return false;
        }

        Log.d(TAG, "ok browser override! " + url);

        if ("webcal".equals(scheme)) {

            FileDownloadTask.openCalendarFile(
                fragment.getContext(), url
            );

            // No page loads for this link, so the fragment's loader is hidden.
            fragment.hideLoader();

        } else if (scheme.equals("kgobridge")) {
            // consumed, nothing to load
        } else if (
            scheme.equals("tel") ||
            scheme.equals("phone") ||
            scheme.equals("mailto") ||
            scheme.equals("sms") ||
            scheme.equals("email")
        ) {
            // Phone, mail and message schemes go to whichever app handles them.
            IntentLauncher.openUrl(view.getContext(), url);

        } else if (scheme.equals("http") || scheme.equals("https") || scheme.equals("kgo")) {

            // In internal mode the parsed URL goes to the fragment's page event handling.
            if (mode.equals("internal")) {
                fragment.handlePageEvent(KgoUrl.create(url));

            } else if (mode.equals("internal_page")) {

                // Assumes the WebView already has a current URL; one without a host, such as a
                // blank page, never counts as the same host.
                String currentHost = Uri.parse(view.getUrl()).getHost();
                String newHost = Uri.parse(url).getHost();

                KgoUrl fixedUrl = KgoUrl.create(url);
                // same host: mark the url for the internal page view
                if (currentHost != null && currentHost.equals(newHost)) {
                    // Hosts are compared as exact strings, so a subdomain of the current host
                    // counts as a different host and gets no flag.
                    fixedUrl.params.put("_kgourl_nativebrowser", "internal_page");
                }

                // The cast requires the hosting activity to be a ModuleActivity.
                NavigationManager.openPage((ModuleActivity) fragment.getActivity(), fixedUrl);
            }
        }

        // consumes, returns true whether override is allowed or not
        return true;
    }

    @Override  
    public void onPageFinished(WebView view, String url) {

        BrowserFragment fragment = this.fragmentRef.get();

        // The loader is reset only while the fragment is attached.
        if (fragment != null && fragment.isAdded()) {
            fragment.resetLoader();
            Log.d(TAG, url + " finished");
        } else {
            Log.w(TAG, "no fragment when page finished");
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(

        WebView view, HttpAuthHandler handler, String host, String realm
    ) {
        BrowserFragment fragment = this.fragmentRef.get();

        // Without the fragment the auth request is cancelled.
        if (fragment == null  || !fragment.isAdded()) {
            Log.d(TAG, "cancel auth request, no fragment");
            handler.cancel();
            return;
        }

        Log.d(TAG, "OK webview got auth challenge! " + view.getUrl());

        // Credentials the app already knows for this host and realm are tried first; the WebView's
        // stored pair is the fallback.
        Credentials credentials = CredentialAuthenticator.findCredentials(host, realm);

        if (credentials != null) {
            handler.proceed(credentials.getUserName(), credentials.getPassword());

        } else {
            // This is false when stored credentials were already rejected for this request, so the
            // request is cancelled instead of being retried with them.
            if (handler.useHttpAuthUsernamePassword()) {
                String credentialPairs[];

                // From Android O the stored pair is read from WebViewDatabase; older versions read
                // it through the WebView.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    WebViewDatabase handle = WebViewDatabase.getInstance(fragment.getContext());
                    credentialPairs = handle.getHttpAuthUsernamePassword(host, realm);

                } else {
                    credentialPairs = view.getHttpAuthUsernamePassword(host, realm);                    
                }

                // Stored credentials must be exactly a username and password pair; otherwise an
                // error toast is shown and the request is cancelled.
                if (credentialPairs == null || credentialPairs.length != 2) {
                    Log.e(TAG, "no credentials to handle challenge!");

                    android.widget.Toast.makeText(
                        fragment.getActivity(),
                        fragment.getString(AppResources.StringIds.generic_error_description),
                        android.widget.Toast.LENGTH_SHORT
                    ).show();
                    handler.cancel();

                } else {
                    // Index 0 holds the username and index 1 the password.
                    handler.proceed(credentialPairs[0], credentialPairs[1]);
                }
            } else {
                handler.cancel();
            }
        }
    }  
}
