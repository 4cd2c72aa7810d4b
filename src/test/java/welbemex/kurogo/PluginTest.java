/*
 * The tests cover the app's plug-ins. Menu links carrying _kgourl_nativeplugin start the QR
 * scanner activity, whose own drawer hands a chosen address back to the module activity as a
 * result. A service plug-in is bound and told of the activity and page shown, and the scanner
 * handles ZXing results. Robolectric only records started activities, so the tests take the
 * recorded intent and build or answer its target themselves; answerScan plays ZXing's capture
 * screen this way. Two plug-in links are put into the shared server's menu once for the whole
 * class.
 */
package welbemex.kurogo;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.welbemex.qrscanner.QRScannerActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import siteserver.SiteServer;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.PluginManager;
import welbemex.kurogo.browser.PageFragment;
import welbemex.kurogo.plugin.PluginCallback;
import welbemex.kurogo.plugin.ServiceBinder;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PluginTest extends AppHarness {

    /** A service plug-in: it records each activity and page URL it is told. */
    public static class PageWatcher extends Service implements PluginCallback {
        /**
         * Static so the test can read what the bound instance recorded; it keeps entries across
         * tests unless cleared.
         */
        static final List<String> told = new ArrayList<>();

        @Override
        public IBinder onBind(Intent intent) {
            return new ServiceBinder(this);
        }

        @Override
        public void handle(Activity activity, String url) {
            // Entries read like "ModuleActivity " followed by the URL, which may be null.
            told.add(activity.getClass().getSimpleName() + " " + url);
        }
    }

    /** The site's menu links to the QR scanner plug-in with two parameters, and with one. */
    @BeforeClass
    @SuppressWarnings("unchecked")
    public static void addPluginLink() {
        // Edits the server's live settings in place, so every test in this class sees the two
        // links at the top of the first menu section.
        Map<String, Object> nav = (Map<String, Object>) ((List<Object>) server.get("navigation.menus")).get(0);
        Map<String, Object> main = (Map<String, Object>) ((List<Object>) nav.get("sections")).get(0);
        ((List<Object>) main.get("links")).add(0, SiteServer.parseJson("{\"id\": \"scan\", \"title\": \"Scan a code\","
                + " \"url\": \"/home/?_kgourl_nativeplugin=qrscanner%3Ffrom%3Dmenu%26mode%3Dqr\"}"));
        ((List<Object>) main.get("links")).add(1, SiteServer.parseJson("{\"id\": \"scanonce\", \"title\": \"Scan once\","
                + " \"url\": \"/home/?_kgourl_nativeplugin=qrscanner%3Ffrom%3Dlink\"}"));
    }

    @Test
    public void pluginLinkWithOneParameterHandsItOver() throws Exception {
        ModuleActivity activity = launch();
        waitUntil("menu", () -> menuRow(activity, "Scan once") != null);
        menuRow(activity, "Scan once").performClick();
        // The single parameter from=link reaches the scanner as an extra.
        assertEquals("link", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("from"));
    }

    @Test
    public void menuLinkOpensPluginWhoseDrawerHandsUrlsBack() throws Exception {
        ModuleActivity activity = launch();
        waitUntil("menu", () -> menuRow(activity, "Scan a code") != null);
        menuRow(activity, "Scan a code").performClick();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The scanner is started for a result with request code 111, and the same 111 comes back
        // as its result code.
        assertEquals(111, started.requestCode);
        assertEquals(QRScannerActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("menu", started.intent.getStringExtra("from"));
        assertEquals("qr", started.intent.getStringExtra("mode"));

        Activity plugin = Robolectric.buildActivity(QRScannerActivity.class, started.intent).setup().get();
        // Tapping the row that opened the plug-in leaves it open, while tapping another page
        // finishes it with that page's address.
        menuRow(plugin, "Scan a code").performClick();
        assertFalse(plugin.isFinishing());
        menuRow(plugin, "News").performClick();
        assertTrue(plugin.isFinishing());
        assertEquals(111, shadowOf(plugin).getResultCode());
        // Delivering the plug-in's result to the module activity opens the News page there.
        shadowOf(activity).receiveResult(started.intent, 111, shadowOf(plugin).getResultIntent());
        waitUntil("news page", () -> content(activity) instanceof PageFragment
                && content(activity).getTag().startsWith(server.baseUrl() + "/news/"));

        plugin = Robolectric.buildActivity(QRScannerActivity.class, started.intent).setup().get();
        ((SearchView) ((ListView) plugin.findViewById(R.id.left_drawer_list)).getChildAt(0)).setQuery("exams", true);
        assertEquals(111, shadowOf(plugin).getResultCode());
        assertEquals(server.baseUrl() + "/search/?filter=exams&_kgourl_type=web", shadowOf(plugin).getResultIntent().getStringExtra("url"));
    }

    @Test
    public void servicePluginIsToldShownActivityAndPageUrl() throws Exception {
        // The meta-data gives the plug-in a name and version, which the plug-in manager reads when
        // loading plug-ins.
        ServiceInfo info = new ServiceInfo();
        info.name = PageWatcher.class.getName();
        info.packageName = context().getPackageName();
        info.metaData = new Bundle();
        info.metaData.putString("com.welbemex.PluginName", "pagewatcher");
        info.metaData.putString("com.welbemex.PluginVersion", "1");
        shadowOf(context().getPackageManager()).addOrUpdateService(info);
        Intent bind = new Intent(context(), PageWatcher.class);
        // Binding to this intent yields the binder of a service Robolectric creates, as the system
        // would on bindService.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                bind.getComponent(), Robolectric.setupService(PageWatcher.class).onBind(bind));
        PageWatcher.told.clear();
        PluginManager.loadPlugins();
        // Runs the queued binding callbacks so the plug-in is connected before launch.
        shadowOf(getMainLooper()).idle();

        ModuleActivity activity = launch();
        waitUntil("home page", () -> content(activity) instanceof PageFragment);
        controller.pause().stop().restart().resume();
        // The launch and the later resume each tell the service once: first with a null address,
        // then with the home address.
        assertEquals("[ModuleActivity null, ModuleActivity " + server.baseUrl() + "/home/?_kgourl_type=web]",
                PageWatcher.told.toString());
    }

    @Test
    public void bridgeScanStartsZxingWithHelpTextAndReturnsJson() throws Exception {
        // The bridge flag makes the scanner prompt with the help text and return the scan as JSON
        // under the result_data extra.
        Activity scanner = start(new Intent(context(), QRScannerActivity.class).putExtra("webbridge.plugin.did_invoke", true));
        assertEquals(context().getString(R.string.help_text),
                answerScan(scanner, Activity.RESULT_OK, "room 101").getStringExtra(Intents.Scan.PROMPT_MESSAGE));
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("{\"data\":\"room 101\"}", shadowOf(scanner).getResultIntent().getStringExtra("webbridge.plugin.result_data"));
    }

    @Test
    public void menuScanShowsTextOpensUrisOrOffersRetryAndCancels() throws Exception {
        // Makes starting an activity fail when nothing handles the intent; with no browser
        // registered yet, the web address below is shown in a dialog like plain text.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Activity scanner = start(new Intent(context(), QRScannerActivity.class));
        answerScan(scanner, Activity.RESULT_OK, "room 101");
        assertEquals("room 101", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        answerScan(scanner, Activity.RESULT_OK, "https://example.org/room101");
        assertEquals("https://example.org/room101", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        answerScan(scanner, Activity.RESULT_OK, "kgo://web/news/");
        assertTrue(scanner.isFinishing());
        assertEquals(111, shadowOf(scanner).getResultCode());
        assertEquals(server.baseUrl() + "/news/?_kgourl_type=web", shadowOf(scanner).getResultIntent().getStringExtra("url"));
        scanner = Robolectric.buildActivity(QRScannerActivity.class).setup().get();
        // Existing parameters and the fragment are kept, with _kgourl_type=web placed before them.
        answerScan(scanner, Activity.RESULT_OK, "kgo://web/news/?_kgourl_navigationparent=site#latest");
        assertEquals(server.baseUrl() + "/news/?_kgourl_type=web&_kgourl_navigationparent=site#latest",
                shadowOf(scanner).getResultIntent().getStringExtra("url"));

        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(browser);
        // Once a browser handles https views, a scanned web address is opened in it straight away.
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(browser, filter);
        scanner = Robolectric.buildActivity(QRScannerActivity.class).setup().get();
        answerScan(scanner, Activity.RESULT_OK, "https://example.org/room101");
        assertEquals("https://example.org/room101", shadowOf(scanner).getNextStartedActivity().getDataString());
        assertTrue(scanner.isFinishing());

        scanner = Robolectric.buildActivity(QRScannerActivity.class).setup().get();
        // A cancelled scan shows the cancel text as a toast and finishes with RESULT_CANCELED.
        answerScan(scanner, Activity.RESULT_CANCELED, null);
        assertEquals(context().getString(android.R.string.cancel), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        assertTrue(scanner.isFinishing());
    }

    /** Plays ZXing's CaptureActivity: answers the scan the activity started; returns that request. */
    static Intent answerScan(Activity scanner, int resultCode, String text) {
        // The scanner starts the capture screen through the main looper, so queued work runs
        // before the request is read.
        shadowOf(getMainLooper()).idle();
        IntentForResult scan = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(scanner).receiveResult(scan.intent, resultCode, new Intent().putExtra(Intents.Scan.RESULT, text));
        // Returned so callers can check the request's extras, such as the prompt message.
        return scan.intent;
    }

    static String dialogMessage() {
        // The message view of the latest dialog, whatever its type.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The drawer row showing the title, once the drawer list has laid it out. */
    static View menuRow(Activity activity, String title) {
        ListView list = activity.findViewById(R.id.left_drawer_list);
        // Only rows the list has laid out are children, so callers wait until this stops returning
        // null.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.navmenuItemTitle);
            if (text != null && title.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
