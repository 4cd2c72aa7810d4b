/*
 * Drives sign-in flows against the test server while the test plays the web view and the browser.
 * In-app login posts the login page's form with post(), which does not follow redirects, and feeds
 * the result back into the web view client. Custom Tab login registers an outside browser, fetches
 * and posts the staff login there, and parses the server's Location header as an intent back into
 * LoginActivity. Stored-token login is driven through ShadowFingerprintManager with a software
 * AndroidKeyStore provider, and HTTP auth is driven through the app's auth dialog. page, tap and
 * started read shadow state: the web view's last loadDataWithBaseURL, its client's
 * shouldOverrideUrlLoading and the queues of started intents.
 */
package welbemex.kurogo;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.security.Security;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.function.Supplier;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import welbemex.kurogo.activity.LoginActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.activity.TabLoginActivity;
import welbemex.kurogo.application.LoginReturnUrl;
import welbemex.kurogo.browser.BaseWebFragment;
import welbemex.kurogo.browser.FingerprintDialogFragment;
import welbemex.kurogo.browser.HttpAuthDialogFragment;
import welbemex.kurogo.browser.LoginFragment;
import welbemex.kurogo.browser.OptInDialogFragment;
import welbemex.kurogo.browser.PageFragment;
import welbemex.kurogo.login.EncryptServiceV23;
import welbemex.kurogo.navigation.NavigationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-in through the stand-in with its users: the tests play the web view's and the browser's
 * part (link taps, the login form's post, the redirect back to the app).
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppHarness {

    @Test
    public void inAppLoginShowsAccountWithSession() throws Exception {
        // Each test starts from launch(), which the harness provides.
        ModuleActivity activity = launch();
        signIn(activity, "alice", "secret");
        waitUntil("account page", () -> page(activity, "/account/") != null);
        // The account page must show the signed-in user's full name and user name.
        assertTrue(page(activity, "/account/").data.contains("Account of Alice Archer (alice)"));
    }

    @Test
    public void inAppLogoutSignsOutAndCancelGoesToFailureUrl() throws Exception {
        ModuleActivity activity = launch();
        signIn(activity, "alice", "secret");
        waitUntil("account page", () -> page(activity, "/account/") != null);
        // Follows the logout link on the account page.
        tap(activity, "_kgologin_action=logout");
        waitUntil("home page signed out", () -> page(activity, "/home/") != null);
        assertTrue(page(activity, "/home/").data.contains("signed in as Guest"));

        tap(activity, "/account/");
        waitUntil("login page", () -> page(activity, "/login/") != null);
        // The flag stays set while the login page is shown, until the login is cancelled or
        // completed.
        assertTrue(NavigationManager.loginInProgress);
        tap(activity, "_kgologin_action=cancel");
        // A cancelled login must swap the LoginFragment back to a PageFragment on the home page.
        waitUntil("failure page", () -> content(activity) instanceof PageFragment && page(activity, "/home/") != null);
    }

    @Test
    public void cancelledLoginGoesToFailureUrlWithItsQuery() throws Exception {
        ModuleActivity activity = launch();
        waitUntil("home page", () -> page(activity, "/home/") != null);
        tap(activity, "/account/");
        waitUntil("login page", () -> page(activity, "/login/") != null);
        // The login page's cancel link, back to a search.
        tap(activity, LoginReturnUrl.loginReturnUrl + "?_kgologin_action=cancel&_kgologin_status=0&_kgologin_failure_url="
                + URLEncoder.encode(server.baseUrl() + "/search/?filter=library", "UTF-8"));
        // The failure URL is URL-encoded inside the return URL. Reaching /search/ with
        // value="library" shows it was decoded and its own query kept.
        waitUntil("search results", () -> page(activity, "/search/") != null);
        assertTrue(page(activity, "/search/").data.contains("value=\"library\""));
    }

    @Test
    public void customTabLoginFallsBackToBrowserAndReturnsThroughLoginActivity() throws Exception {
        // tabLoginReturn has already done the browser round trip; this LoginActivity receives the
        // redirect the server sent back.
        Activity login = Robolectric.buildActivity(LoginActivity.class, tabLoginReturn()).setup().get();
        Intent[] handOff = new Intent[1];
        // The lambda stores into an array because captured locals must be effectively final;
        // started skips any intents queued for other classes.
        waitUntil("hand-off", () -> (handOff[0] = started(shadowOf(login)::getNextStartedActivity, ModuleActivity.class.getName())) != null);
        // The hand-off carries the page to open under the TAG extra.
        assertTrue(handOff[0].hasExtra(LoginActivity.TAG));
        // Tears down the ModuleActivity that tabLoginReturn launched, so the hand-off starts a new
        // one.
        controller.pause().stop().destroy();
        ModuleActivity signedIn = (ModuleActivity) start(handOff[0]);
        waitUntil("home page signed in", () -> page(signedIn, "/home/") != null);
        // The session from the browser's sign-in must now be visible to the app.
        assertTrue(page(signedIn, "/home/").data.contains("signed in as Bob Baker"));
    }

    @Test
    public void tabLoginReturnIsHandledOnceAndItsOptInDialogOutlivesRotationAndProcessDeath() throws Exception {
        // With a secure device and an enrolled finger, the return shows the opt-in dialog.
        secureDeviceWithFingerprint();
        Intent back = tabLoginReturn();
        server.clearRequests();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, back).setup();
        LoginActivity first = login.get();
        waitUntil("opt-in dialog", () -> first.getSupportFragmentManager().findFragmentByTag(OptInDialogFragment.TAG) != null);
        // Pausing, resuming and rotating must not process the same return a second time.
        login.pause().resume();
        Configuration landscape = new Configuration(first.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        login.configurationChange(landscape);
        settle();
        // Exactly one login.json call proves the return was handled once across the pause, resume
        // and rotation.
        assertEquals(1, server.requests().stream().filter(r -> r.path.startsWith("/kurogo/login.json")).count());
        // While the opt-in dialog is up, no ModuleActivity is started.
        assertEquals(null, started(shadowOf(first)::getNextStartedActivity, ModuleActivity.class.getName()));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The process is killed in the background and the system brings the screen back.
        Bundle state = new Bundle();
        // Saving state after stop plays what the system does before it kills a background process.
        login.pause().stop().saveInstanceState(state);
        // restartProcess and pointAppAt come from the harness; the server base must be set again
        // after the restart.
        restartProcess();
        pointAppAt(server.baseUrl());
        // setup(state) rebuilds the screen from the saved bundle, and the opt-in dialog must come
        // back with it.
        Robolectric.buildActivity(LoginActivity.class, back).setup(state);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Answering No on the restored dialog must then run through the main looper without error.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tabLoginReturnWhileTokenLoginRunsIsHandledAsCallback() throws Exception {
        secureDeviceWithFingerprint();
        Intent back = tabLoginReturn();
        // Uses the ModuleActivity that tabLoginReturn launched, leaving a stored token in place.
        signInAndStoreToken((ModuleActivity) controller.get());
        server.clearRequests();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class,
                LoginActivity.createIntent(context(), server.baseUrl() + "/login/?_kgologin_authority=local")).setup();
        // newIntent between pause and resume is how the system delivers a second intent to a
        // running activity.
        login.pause().newIntent(back).resume();
        settle();
        // A login.json call with code= shows the return was treated as the tab's callback.
        assertTrue(server.requests().stream().anyMatch(r -> r.path.startsWith("/kurogo/login.json?code=")));
    }

    @Test
    public void cancelledTabReturnsToAuthFailedUrl() throws Exception {
        ModuleActivity activity = launch();
        waitUntil("home page", () -> page(activity, "/home/") != null);
        Fragment home = content(activity);
        // The staff authority opens a Custom Tab through startActivityForResult.
        tap(activity, "_kgologin_authority=staff");
        ShadowActivity.IntentForResult tab = shadowOf(activity).getNextStartedActivityForResult();
        ActivityController<TabLoginActivity> tabController = Robolectric.buildActivity(TabLoginActivity.class, tab.intent).setup();
        // A pause and resume with no redirect plays the user closing the tab, after which
        // TabLoginActivity finishes.
        tabController.pause().resume();
        ShadowActivity tabActivity = shadowOf(tabController.get());
        assertTrue(tabController.get().isFinishing());
        // Hands the tab's result back to the activity that started it.
        shadowOf(activity).receiveResult(tab.intent, tabActivity.getResultCode(), tabActivity.getResultIntent());
        // The content must be replaced by a new fragment on the home page, the auth-failed URL
        // here, and the login flag cleared.
        waitUntil("auth-failed page", () -> content(activity) != home && page(activity, "/home/") != null);
        assertFalse(NavigationManager.loginInProgress);
    }

    @Test
    public void storedTokenSignsInBehindFingerprint() throws Exception {
        ShadowFingerprintManager finger = secureDeviceWithFingerprint();
        ModuleActivity activity = launch();
        signInAndStoreToken(activity);
        server.clearRequests();
        // Emptying the server's sessions makes the account page ask for login again.
        server.set("runtime.sessions", new LinkedHashMap<String, Object>());
        tap(activity, server.baseUrl() + "/account/");
        fingerprintDialog(activity);
        finger.authenticationSucceeds();
        // Advances the main looper clock by a second so any delayed work after authentication
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitUntil("page after token login", () -> page(activity, "/home/") != null);
        assertTrue(page(activity, "/home/").data.contains("signed in as Alice Archer"));
        // No POST means the password form was never used; the next line shows the stored token
        // signed in.
        assertFalse(server.requests().stream().anyMatch(r -> r.method.equals("POST")));
        assertTrue(server.requests().stream().anyMatch(r -> r.path.startsWith("/kurogo/login.json?token=")));
    }

    @Test
    public void storedTokenLoginReturnsToFromUrlWithItsWholeQuery() throws Exception {
        ShadowFingerprintManager finger = secureDeviceWithFingerprint();
        ModuleActivity activity = launch();
        signInAndStoreToken(activity);
        // A from URL with two query parameters, to check that the whole query comes back.
        String from = server.baseUrl() + "/search/?x=1&filter=exams";
        tap(activity, server.baseUrl() + "/login/?_kgologin_action=login&_kgologin_authority=local"
                + "&_kgologin_native_browser_context=internal&_kgologin_from_url=" + URLEncoder.encode(from, "UTF-8"));
        fingerprintDialog(activity);
        finger.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitUntil("search page", () -> page(activity, "/search/") != null);
        // filter=exams is the second parameter, so its presence shows that more than the first
        // parameter was kept.
        assertTrue(page(activity, "/search/").baseUrl, page(activity, "/search/").baseUrl.contains("filter=exams"));
    }

    @Test
    public void loginApiReplyWithoutActionOrSuccessStillReturnsToItsUrl() throws Exception {
        // The device is secure but no fingerprint is set up here.
        shadowOf(context().getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        ModuleActivity activity = launch();
        waitUntil("home page", () -> page(activity, "/home/") != null);
        String home = server.baseUrl() + "/home/";
        String[] reply = new String[1];
        // A local HTTP server on a free port answers every request with reply[0]. An array is used
        // so the handler sees each new reply.
        HttpServer api = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        api.createContext("/", x -> {
            byte[] body = reply[0].getBytes("UTF-8");
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        api.start();
        try {
            // a token with neither action nor success, then a login action without success
            for (String response : new String[] {"\"token\":\"t1\"", "\"action\":\"login\",\"token\":\"t2\""}) {
                reply[0] = "{\"error\":null,\"response\":{" + response + ",\"returnUrl\":\"" + home + "\"}}";
                // Plays the return with the action and a return API that points at the local
                // server.
                Intent back = new Intent(context(), LoginActivity.class).putExtra("_kgologin_action", "login")
                        .putExtra("_kgologin_return_api", "http://localhost:" + api.getAddress().getPort() + "/kurogo/login.json");
                Activity login = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
                waitUntil("return from login", login::isFinishing);
                // Both replies must still lead to a ModuleActivity whose TAG extra is the reply's
                // returnUrl.
                assertEquals(home, started(shadowOf(login)::getNextStartedActivity, ModuleActivity.class.getName()).getStringExtra(LoginActivity.TAG));
            }
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            api.stop(0);
        }
    }

    @Test
    public void fingerprintFailureShowsTextPasswordShowsFormAndRejectedTokenIsCleared() throws Exception {
        ShadowFingerprintManager finger = secureDeviceWithFingerprint();
        ModuleActivity activity = launch();
        signInAndStoreToken(activity);
        server.set("runtime.sessions", new LinkedHashMap<String, Object>());
        tap(activity, server.baseUrl() + "/account/");
        AlertDialog dialog = fingerprintDialog(activity);
        // A failed match keeps the dialog open and shows the retry text in its status view.
        finger.authenticationFails();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Authentication failed. Try again.",
                ((TextView) dialog.findViewById(R.id.fin_textViewStatus)).getText().toString());
        // The negative button leads to the password form instead.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil("login form", () -> content(activity) instanceof LoginFragment && page(activity, "/login/") != null);

        tap(activity, "_kgologin_action=cancel");
        waitUntil("home page", () -> content(activity) instanceof PageFragment && page(activity, "/home/") != null);
        // Emptying the server's tokens makes it reject the stored token on the next try.
        server.set("runtime.tokens", new LinkedHashMap<String, Object>());
        tap(activity, "/account/");
        fingerprintDialog(activity);
        finger.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The preference key for the stored token is the authority name combined with the server
        // host by appendServerHost.
        String stored = OptInDialogFragment.appendServerHost("local");
        // After the server rejects the token, the app must remove it from preferences.
        waitUntil("token cleared", () -> !PreferenceManager.getDefaultSharedPreferences(context()).contains(stored));
    }

    @Test
    public void httpAuthDialogKeepsEmptyFieldsThenSignsInToBasicPageAndServesDigestPage() throws Exception {
        ModuleActivity activity = launch();
        waitUntil("home page", () -> page(activity, "/home/") != null);
        tap(activity, "/staff/");
        AlertDialog dialog = authDialog(activity);
        // Confirming with empty fields shows the credentials toast and keeps the dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context().getString(R.string.credentials), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // Cancelling closes the dialog and leaves the home page shown.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(page(activity, "/home/") != null);

        tap(activity, "/staff/");
        dialog = authDialog(activity);
        // The dialog's title is the realm of the server's challenge.
        assertEquals("Main Campus Staff", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        ((EditText) dialog.findViewById(R.id.basic_auth_username_text)).setText("bob");
        ((EditText) dialog.findViewById(R.id.basic_auth_password_text)).setText("hunter2");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("staff page", () -> page(activity, "/staff/") != null);
        assertTrue(page(activity, "/staff/").data.contains("you are Bob Baker (bob)"));
        // The payroll page is opened right after; its content shows the same user, and no dialog
        // is answered for it.
        tap(activity, server.baseUrl() + "/payroll/");
        waitUntil("payroll page", () -> page(activity, "/payroll/") != null);
        assertTrue(page(activity, "/payroll/").data.contains("you are Bob Baker (bob)"));
    }

    /** Bob signs in to the staff authority in the browser that the Custom Tab falls back to; returns the intent back to the app. */
    private Intent tabLoginReturn() throws Exception {
        // A browser outside the app that can view http links.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        // The priority puts this browser ahead of the app's own site links when the view intent is
        // resolved.
        web.setPriority(1); // the user's default browser, ahead of the app's own site links
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(browser, web);
        ModuleActivity activity = launch();
        waitUntil("home page", () -> page(activity, "/home/") != null);
        tap(activity, "_kgologin_authority=staff");
        ShadowActivity.IntentForResult tab = shadowOf(activity).getNextStartedActivityForResult();
        // The tab is started for a result with TabLoginActivity's request code.
        assertEquals(TabLoginActivity.loginRequestCode, tab.requestCode);
        Activity tabActivity = Robolectric.buildActivity(TabLoginActivity.class, tab.intent).setup().get();
        // The view intent to the registered browser carries the login URL, which the test then
        // loads itself.
        Intent view = started(shadowOf(tabActivity)::getNextStartedActivity, browser.getClassName());
        // Fetches the login page, posts Bob's credentials, and takes the redirect's Location.
        String location = post(get(view.getDataString()), "bob", "hunter2");
        // The Location is an intent URI that points back into the app.
        Intent back = Intent.parseUri(location, Intent.URI_INTENT_SCHEME);
        // Resolving it against the package manager names the activity it reaches, which is then
        // set as an explicit component.
        ResolveInfo target = context().getPackageManager().resolveActivity(back, 0);
        return back.setClassName(target.activityInfo.packageName, target.activityInfo.name);
    }

    @Test
    public void httpAuthPageWhoseBodyBreaksOffShowsError() throws Exception {
        // Port 0 picks a free port; the thread answers two connections in turn, first a Basic
        // challenge, then a 200 reply.
        try (ServerSocket socket = new ServerSocket(0)) {
            new Thread(() -> {
                // The second reply declares a body of 500 bytes but sends only "<p>Files" before
                // closing, so the body ends early.
                for (String reply : new String[]{"401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"Files\"\r\nContent-Length: 0\r\n",
                        "200 OK\r\nContent-Type: text/html\r\nContent-Length: 500\r\n"}) {
                    try (Socket client = socket.accept()) {
                        Scanner request = new Scanner(client.getInputStream(), "UTF-8");
                        // Reads header lines until the blank line that ends the request's head;
                        // any request body is ignored.
                        while (!request.nextLine().isEmpty()) {
                            // the request's head
                        }
                        // The page's body breaks off after its first words.
                        client.getOutputStream().write(("HTTP/1.1 " + reply + "Connection: close\r\n\r\n<p>Files").getBytes("UTF-8"));
                    } catch (Exception e) {
                        // Any socket error ends the thread, including the server socket closing
                        // when the test leaves the try block.
                        return;
                    }
                }
            }).start();
            ModuleActivity activity = launch();
            waitUntil("home page", () -> page(activity, "/home/") != null);
            tap(activity, "http://localhost:" + socket.getLocalPort() + "/files/");
            AlertDialog dialog = authDialog(activity);
            ((EditText) dialog.findViewById(R.id.basic_auth_username_text)).setText("bob");
            ((EditText) dialog.findViewById(R.id.basic_auth_password_text)).setText("hunter2");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The broken body must end in a toast that starts with the generic error text.
            waitUntil("error toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast())
                    .startsWith(context().getString(R.string.generic_error_description)));
        }
    }

    /** Signs in on the login page that the account page leads to, playing the web view's form post. */
    private static void signIn(ModuleActivity activity, String user, String password) throws Exception {
        // Starts from the home page and follows its account link, which leads to the login form.
        waitUntil("home page", () -> page(activity, "/home/") != null);
        tap(activity, "/account/");
        waitUntil("login page", () -> content(activity) instanceof LoginFragment && page(activity, "/login/") != null);
        // post returns the server's redirect target, which tap then passes to the web view client
        // as a URL.
        tap(activity, post(page(activity, "/login/").data, user, password));
    }

    /** Signs alice in through the form, says Yes to remembering it and runs the service that stores it. */
    private static void signInAndStoreToken(ModuleActivity activity) throws Exception {
        signIn(activity, "alice", "secret");
        // After the form login, the opt-in dialog asks whether to remember the sign-in.
        waitUntil("opt-in dialog", () -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Saying Yes queues EncryptServiceV23, which the test must run itself.
        Intent store = started(shadowOf(RuntimeEnvironment.getApplication())::getNextStartedService, EncryptServiceV23.class.getName());
        // handleIntent runs the service's work on this thread, so the token is stored before the
        // wait below.
        Robolectric.buildIntentService(EncryptServiceV23.class, store).create().handleIntent();
        waitUntil("account page", () -> page(activity, "/account/") != null);
    }

    /** A device with a lock screen and an enrolled finger, and the keystore's software stand-in. */
    private static ShadowFingerprintManager secureDeviceWithFingerprint() {
        // Security providers last for the whole JVM, so the software keystore is added under the
        // AndroidKeyStore name only once.
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new SoftKeyStore());
        }
        shadowOf(context().getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        // Shadow.extract returns the shadow of the app's FingerprintManager, so the test can make
        // authentication succeed or fail.
        ShadowFingerprintManager finger = Shadow.extract(context().getSystemService(FingerprintManager.class));
        finger.setIsHardwareDetected(true);
        // One enrolled fingerprint, together with detected hardware, the system feature and a
        // secure keyguard.
        finger.setDefaultFingerprints(1);
        return finger;
    }

    private static AlertDialog fingerprintDialog(ModuleActivity activity) {
        // Waits for the fragment and returns its dialog, which is cast to AlertDialog.
        waitUntil("fingerprint dialog", () -> activity.getSupportFragmentManager().findFragmentByTag(FingerprintDialogFragment.TAG) != null);
        return (AlertDialog) ((FingerprintDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(FingerprintDialogFragment.TAG)).getDialog();
    }

    /** The HTTP auth dialog, once it shows. */
    private static AlertDialog authDialog(ModuleActivity activity) {
        // Both the fragment and a showing dialog are required, since the fragment may be added
        // before its dialog shows.
        waitUntil("auth dialog", () -> activity.getSupportFragmentManager().findFragmentByTag(HttpAuthDialogFragment.TAG) != null
                && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** What the content frame's web view last loaded, when its base URL has the path. */
    private static ShadowWebView.LoadDataWithBaseURL page(ModuleActivity activity, String path) {
        Fragment f = content(activity);
        // Returns null when the content is not a web fragment, nothing was loaded yet, or the base
        // URL lacks the path.
        WebView view = f instanceof BaseWebFragment ? ((BaseWebFragment) f).webView : null;
        ShadowWebView.LoadDataWithBaseURL data = view == null ? null : shadowOf(view).getLastLoadDataWithBaseURL();
        return data != null && data.baseUrl.contains(path) ? data : null;
    }

    /** Follows the shown page's link that contains the text, or goes to the URL, as the web view does. */
    private static void tap(ModuleActivity activity, String text) {
        // Throws ClassCastException if the content fragment is not a BaseWebFragment.
        WebView view = ((BaseWebFragment) content(activity)).webView;
        // The first href containing the text is used, with &amp; unescaped. If none matches, the
        // text itself is loaded as the URL.
        Matcher link = Pattern.compile("href=\"([^\"]*" + Pattern.quote(text) + "[^\"]*)\"").matcher(
                shadowOf(view).getLastLoadDataWithBaseURL().data.replace("&amp;", "&"));
        // The web view client's decision is what the app uses to navigate, so the shadow never
        // loads the link.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link.find() ? link.group(1) : text);
    }

    /** The next started intent for that class, skipping others; null when none. */
    private static Intent started(Supplier<Intent> queue, String className) {
        Intent intent;
        do {
            // Each get removes an intent from the queue, so skipped intents for other classes are
            // lost.
            intent = queue.get();
        } while (intent != null && !className.equals(intent.getComponent().getClassName()));
        return intent;
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes next() return the whole body, and an empty body throws
            // NoSuchElementException.
            return s.useDelimiter("\\A").next();
        }
    }

    /** Posts the page's form as a browser does and returns where the server redirects. */
    private static String post(String html, String user, String password) throws Exception {
        // The user name and password are sent as given, while hidden field values are unescaped
        // and URL-encoded.
        StringBuilder body = new StringBuilder("username=" + user + "&password=" + password);
        Matcher m = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(html);
        while (m.find()) {
            body.append('&').append(m.group(1)).append('=').append(URLEncoder.encode(m.group(2).replace("&amp;", "&"), "UTF-8"));
        }
        Matcher action = Pattern.compile("action=\"([^\"]*)\"").matcher(html);
        // The first action attribute is the form's target; if none is found, group throws
        // IllegalStateException.
        action.find();
        HttpURLConnection c = (HttpURLConnection) new URL(action.group(1)).openConnection();
        // Not following redirects keeps the 3xx reply, so its Location header can be returned.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // getResponseCode sends the request and reads the reply before the header is read.
        c.getResponseCode();
        return c.getHeaderField("Location");
    }
}
