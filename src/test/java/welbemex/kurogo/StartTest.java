/*
 * Checks the launch path against the site server from AppHarness and against servers that fail. It
 * covers four cases: the home page loading into a PageFragment, a launch intent that carries an
 * extra with a null value, a port with no listener, and a server answering 500 to every request.
 * The last test uses a shadow to record whether the app turns on WebView remote debugging when it
 * starts.
 */
package welbemex.kurogo;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.browser.PageFragment;
import welbemex.kurogo.browser.SplashFragment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppHarness {

    @Test
    public void launcherLoadsSiteHomeIntoPageFragment() throws Exception {
        ModuleActivity activity = launch();
        waitUntil("home page", () -> content(activity) instanceof PageFragment);
        assertEquals(server.baseUrl() + "/home/?_kgourl_type=web", content(activity).getTag());
        waitUntil("toolbar shown with the menu", () -> activity.findViewById(R.id.toolbar).getVisibility() == View.VISIBLE);
    }

    @Test
    public void launchWithExtraOfNoValueAndNoUrlLoadsSiteHome() throws Exception {
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        // The (String) cast picks the String overload of putExtra, so the intent really holds a
        // referrer key with a null value rather than no key.
        ModuleActivity activity = (ModuleActivity) start(intent.putExtra("referrer", (String) null));
        waitUntil("home page", () -> content(activity) instanceof PageFragment);
    }

    @Test
    public void launcherShowsSplashThenErrorWhenNoServerListens() throws Exception {
        int port;
        // Binding to port 0 gets a free port from the system. Closing the socket at once leaves
        // nothing listening there, so the app's connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        pointAppAt("http://localhost:" + port);
        ModuleActivity activity = launch();
        // Right after launch, before the failure is known, the content frame holds the
        // SplashFragment, recognised by its logTag.
        assertEquals(SplashFragment.logTag, content(activity).getTag());
        waitUntil("error dialog", () -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(context().getString(R.string.generic_error_description), message.getText().toString());
    }

    @Test
    public void launcherShowsErrorWhenServerFailsHello() throws Exception {
        // Port 0 again picks a free port. Every path answers 500, and a length of -1 means the
        // response has no body.
        HttpServer failing = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        failing.createContext("/", x -> {
            x.sendResponseHeaders(500, -1);
            x.close();
        });
        failing.start();
        try {
            pointAppAt("http://localhost:" + failing.getAddress().getPort());
            launch();
            waitUntil("error dialog", () -> ShadowDialog.getLatestDialog() != null);
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertEquals(context().getString(R.string.generic_error_description), message.getText().toString());
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges to finish.
            failing.stop(0);
        }
    }

    /** Records what the app asks of WebView's remote debugging. */
    @Implements(WebView.class)
    public static class DebuggingSwitch extends ShadowWebView {
        /**
         * The field stays null until the app calls the method, so asserting FALSE proves the call
         * happened and that it passed false.
         */
        static Boolean enabled;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean on) {
            enabled = on;
        }
    }

    @Test
    @Config(shadows = DebuggingSwitch.class)
    public void appStartKeepsWebViewDebuggingOffInBuildNotDebuggable() {
        assertEquals(Boolean.FALSE, DebuggingSwitch.enabled);
    }
}
