/*
 * Tests push registration and message handling. The app is launched against the test server, the
 * registration service it queues is run by hand, and the test checks the stored ids and the
 * server's register.json requests and device records. Messages and token refreshes are delivered
 * by resolving the app's manifest service for the intent's action and building that service
 * directly. The shadow NotificationManager's tray and a local broadcast receiver then show where
 * each message went. A tap is played by sending a notification's saved content intent through
 * NotificationActivity to the ModuleActivity it starts.
 */
package welbemex.kurogo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import siteserver.SiteServer;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.activity.NotificationActivity;
import welbemex.kurogo.application.AppPrefs;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.auth.CacheChecker;
import welbemex.kurogo.browser.PageFragment;
import welbemex.kurogo.notifications.RegistrationIntentService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs under Robolectric, so services, notifications and preferences are framework shadows.
 * server, controller, launch, start, content and waitUntil are inherited from AppHarness.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppHarness {

    /**
     * Default shared preferences hold every key these tests read: MessagingModule,
     * notifications.gcm.token, notifications.device_id and notifications.pass_key.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    /** Runs the next service the app started, with the intent it was started with. */
    private static void runStartedService(Class<? extends Service> cls) {
        // getNextStartedService takes the oldest queued start, so services must be run in the
        // order the app started them. If nothing was started, the intent is null and getComponent
        // throws.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // create followed by startCommand with flags 0 and start id 1 plays a single system start,
        // and onStartCommand runs on this thread.
        Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }

    /** Runs the app's service that the manifest names for the intent's action, as Google Play services starts it. */
    private static void deliver(Intent intent) {
        // Setting the package limits resolveService to this app's manifest, so the name found is
        // the app's own service for the action.
        intent.setPackage(context().getPackageName());
        // If no service of the app declares the action, resolveService returns null and this line
        // throws a NullPointerException.
        String name = context().getPackageManager().resolveService(intent, 0).serviceInfo.name;
        try {
            // asSubclass throws ClassCastException if the manifest's class is not a Service.
            Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A push message as GCM hands it over: the RECEIVE intent with "from" and the data extras. */
    private static Intent message(String from, String title, String body, String url) {
        // The "from" extra decides between notifying and rebroadcasting; the title, body and url
        // travel as plain string extras.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", from)
                .putExtra("title", title).putExtra("body", body);
        // Without a URL the extra is left out entirely, as for the "Hello" message that is
        // expected to open the home page.
        return url == null ? intent : intent.putExtra("url", url);
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The notification in the tray that shows the text. */
    private static Notification notification(String text) {
        // Matches on EXTRA_TEXT, which holds the message's title (for example "Late opening").
        // get() throws NoSuchElementException when no notification matches.
        return notifications().stream().filter(n -> text.equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())).findFirst().get();
    }

    /** The register.json requests the stand-in has seen so far. */
    private static List<SiteServer.Req> registrations() {
        List<SiteServer.Req> found = new ArrayList<>();
        for (SiteServer.Req req : server.requests()) {
            // The prefix includes the "?", so only register calls that carry a query are counted,
            // in the order the server saw them.
            if (req.path.startsWith("/notify/register.json?")) {
                found.add(req);
            }
        }
        return found;
    }

    /** Launches the app and runs the registration hello starts, until the stand-in's ids are stored. */
    private ModuleActivity launchAndRegister() throws Exception {
        // Clearing first makes registrations().get(0) the request of this launch.
        server.clearRequests();
        ModuleActivity activity = launch();
        waitUntil("home page", () -> content(activity) instanceof PageFragment);
        // Push registration is started only when the site names "notify" as its messaging module.
        assertEquals("notify", prefs().getString("MessagingModule", null));
        // The app only queues the service; nothing runs it under Robolectric until the test does.
        runStartedService(RegistrationIntentService.class);
        // The pass key alone is not enough: the client's dispatcher must also report no running
        // calls.
        waitUntil("registration", PushTest::registered);
        // Clearing the queue leaves later runStartedService calls to see only services started
        // after registration.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        return activity;
    }

    /** The stand-in's ids are stored and no call is running any more. */
    private static boolean registered() {
        // Both conditions are needed because the pass key may be stored while another call is
        // still in flight.
        return prefs().contains("notifications.pass_key") && CacheChecker.getClient().dispatcher().runningCallsCount() == 0;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> device(String id) {
        // Reads the server's record for the device under runtime.devices. The cast is unchecked,
        // and an unknown id gives null, which makes the callers' get throw.
        return (Map<String, Object>) server.get("runtime.devices." + id);
    }

    @Test
    public void registersTokenStoresIdsAndRegistersAgainOnNewStateHash() throws Exception {
        ModuleActivity activity = launchAndRegister();
        String token = prefs().getString("notifications.gcm.token", null);
        String id = prefs().getString("notifications.device_id", null);
        String path = registrations().get(0).path;
        // The first registration must name the platform and this app's package.
        assertTrue(path, path.contains("platform=android") && path.contains("app_id=" + context().getPackageName()));
        assertEquals(token, device(id).get("device_token"));
        // The pass key the server issued for the device must be the one the app stored.
        assertEquals(device(id).get("pass_key"), prefs().getString("notifications.pass_key", null));

        // The server's state hash is changed before the page reports it.
        server.set("stateHash", "state-2");
        // the page reports its new state through the bridge
        WebView webView = ((PageFragment) content(activity)).webView;
        // Drives the web view client as the page would through the bridge URL. A new state hash
        // must lead to a second registration.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "kgobridge://page/statechange?statehash=state-2");
        waitUntil("second registration", () -> registrations().size() == 2);
        path = registrations().get(1).path;
        // The second registration identifies the already known device by its stored id and pass
        // key.
        assertTrue(path, path.contains("device_id=" + id) && path.contains("pass_key=" + device(id).get("pass_key")));
    }

    @Test
    public void tokenRefreshRegistersTheNewToken() throws Exception {
        launchAndRegister();
        String id = prefs().getString("notifications.device_id", null);
        String oldToken = prefs().getString("notifications.gcm.token", null);
        // The InstanceID action resolves to the app's token refresh service, which queues a new
        // registration.
        deliver(new Intent("com.google.android.gms.iid.InstanceID"));
        runStartedService(RegistrationIntentService.class);
        // Waits until the server holds a token other than the old one and no call is still
        // running.
        waitUntil("new token registered", () -> !oldToken.equals(device(id).get("device_token")) && registered());
        assertEquals(prefs().getString("notifications.gcm.token", null), device(id).get("device_token"));
        // A token refresh keeps the device id.
        assertEquals(id, prefs().getString("notifications.device_id", null));
    }

    @Test
    public void messageFromSenderIsNotifiedOtherSendersAreRebroadcast() throws Exception {
        launchAndRegister();
        // A message from the app's own sender id is turned into a tray notification.
        deliver(message(KurogoApplication.getGcmSenderId(), "Late opening", "The library opens late.", server.baseUrl() + "/news/"));
        Notification n = notifications().get(0);
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel(n.getChannelId()));
        // The notification channel's id is the Kurogo URL, and the channel must exist before the
        // notification uses it.
        assertEquals(KurogoApplication.getKurogoUrl(), n.getChannelId());
        assertEquals(context().getString(R.string.new_message_from, AppPrefs.getAppName()), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Late opening", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.notification_icon, n.getSmallIcon().getResId());
        // FLAG_AUTO_CANCEL removes the notification from the tray when it is tapped.
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        List<Intent> received = new ArrayList<>();
        // The filter's action is the other sender's id, so a rebroadcast is expected to use the
        // sender as its action.
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("plugin-sender"));
        deliver(message("plugin-sender", "Scan done", "1 code", null));
        // Local broadcasts are delivered through the main looper, so it must be idled before
        // received is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Scan done", received.get(0).getStringExtra("title"));
        // A message from any other sender adds no notification; the tray still holds only the
        // first one.
        assertEquals(1, notifications().size());
    }

    @Test
    public void tappingNotificationOpensItsPageOrHome() throws Exception {
        // The app is not launched first: messages must produce notifications while no activity
        // runs.
        deliver(message(KurogoApplication.getGcmSenderId(), "News", "Read the news.", server.baseUrl() + "/news/"));
        deliver(message(KurogoApplication.getGcmSenderId(), "Hello", "No link.", null));
        ModuleActivity activity = tap(notification("News"));
        waitUntil("news page", () -> content(activity) instanceof PageFragment);
        // The content fragment's tag is the page URL with _kgourl_type=web appended.
        assertEquals(server.baseUrl() + "/news/?_kgourl_type=web", content(activity).getTag());
        // Destroys the first activity so the second tap starts a fresh one.
        controller.pause().stop().destroy();

        ModuleActivity home = tap(notification("Hello"));
        waitUntil("home page", () -> content(home) instanceof PageFragment);
        // A message without a URL opens the home page instead.
        assertEquals(server.baseUrl() + "/home/?_kgourl_type=web", content(home).getTag());
    }

    /** Sends the notification's content intent: NotificationActivity hands over to the ModuleActivity it starts. */
    private ModuleActivity tap(Notification n) throws Exception {
        // The PendingIntent's shadow gives back the intent the app wrapped in it.
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        NotificationActivity trampoline = Robolectric.buildActivity(NotificationActivity.class, intent).create().get();
        // The trampoline only forwards: it must finish itself in onCreate.
        assertTrue(trampoline.isFinishing());
        return (ModuleActivity) start(shadowOf(trampoline).getNextStartedActivity());
    }
}
