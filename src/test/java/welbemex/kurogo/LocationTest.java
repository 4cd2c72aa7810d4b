/*
 * Exercises the app's location handling against the test server's hello and locatesite endpoints,
 * with GPS fixes supplied through Robolectric's LocationManager shadow. Two server flags,
 * hello.requireLocation and hello.capabilities.continuous-geolocation, decide whether the startup
 * hello waits for a fix and whether fixes keep flowing afterwards. device() turns both off before
 * each test and enables the GPS provider. Permission prompts are answered through answer, and
 * outcomes are read from the server's recorded requests: query values on hello.json and counts of
 * locatesite.json calls. forgetSite removes the stored site setting and resets the server data and
 * requests after each test.
 */
package welbemex.kurogo;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;

import com.google.android.gms.common.ConnectionResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.concurrent.TimeUnit;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.AppPrefs;
import welbemex.kurogo.browser.PageFragment;
import welbemex.kurogo.theme.LocationProvider;
import welbemex.kurogo.theme.Site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationTest extends AppHarness {
    /**
     * The only permission these tests grant, deny or expect to be requested.
     */
    static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private ShadowLocationManager locationManager;
    /**
     * Counts fixes made in this test and sets each fix's elapsed time: the first is at 1 minute,
     * the second at 2, and so on.
     */
    private int fixes;
    /**
     * The last request handled by answer, null at the start. A later call waits until the
     * activity's last request is a different object, so it never answers the same request twice.
     */
    private ShadowActivity.PermissionsRequest answered;

    /** The next test starts without this one's requests and site setting (the app's onTerminate reads it). */
    @After
    public void forgetSite() throws Exception {
        // commit writes synchronously, so the removal is stored before the next test's application
        // starts.
        AppPrefs.getPrefs().edit().remove("AppRequiresGeolocation").commit();
        reloadServerData();
        server.clearRequests();
    }

    @Before
    public void device() {
        server.set("hello.requireLocation", false);
        server.set("hello.capabilities.continuous-geolocation", false);
        locationManager = shadowOf(context().getSystemService(LocationManager.class));
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** A new GPS fix, a minute after the one before. */
    private Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(TimeUnit.MINUTES.toNanos(++fixes));
        return location;
    }

    private static long requests(String site, String path) {
        // Paths include the query string, so a prefix ending in "?" counts only calls that carry
        // parameters.
        return server.requests().stream().filter(r -> r.site.equals(site) && r.path.startsWith(path)).count();
    }

    /** True when a hello carried these location values. */
    private static boolean helloWith(String latitude, String longitude) {
        // Checks the raw encoded query, so values are compared exactly as the app sent them.
        return server.requests().stream().anyMatch(r -> r.path.startsWith("/kurogo/hello.json")
                && r.path.contains("_kgourl_lat=" + latitude) && r.path.contains("_kgourl_lon=" + longitude));
    }

    /** The user answers the app's next permission request; "don't ask again" leaves no rationale to show. */
    private void answer(ModuleActivity activity, boolean grant, boolean askAgain) {
        waitUntil("location permission request", () -> shadowOf(activity).getLastRequestedPermission() != answered);
        answered = shadowOf(activity).getLastRequestedPermission();
        assertEquals(FINE, answered.requestedPermissions[0]);
        if (grant) {
            shadowOf((Application) context()).grantPermissions(FINE);
        }
        // Set after the choice and before the result, so a rationale check made while handling the
        // result sees askAgain; false after a denial means don't ask again.
        shadowOf(context().getPackageManager()).setShouldShowRequestPermissionRationale(FINE, askAgain);
        activity.onRequestPermissionsResult(answered.requestCode, answered.requestedPermissions,
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    private static AlertDialog dialog(String what) {
        // Requires the latest dialog to be showing, so a dialog already dismissed is not returned.
        waitUntil(what, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void helloNeedingLocationSendsDeviceFixOnceGranted() throws Exception {
        server.set("hello.requireLocation", true);
        ModuleActivity activity = launch();
        // The fix arrives before the permission is answered, yet the hello still carries its
        // coordinates.
        locationManager.simulateLocation(fix(42.3505, -70.9));
        answer(activity, true, false);
        waitUntil("home page", () -> content(activity) instanceof PageFragment);
        assertTrue(helloWith("42.3505", "-70.9"));
    }

    @Test
    public void deniedLocationOffersRetryThenSendsHelloWithoutIt() throws Exception {
        server.set("hello.requireLocation", true);
        ModuleActivity activity = launch();
        // The first denial still allows asking again, so the app explains itself with continue and
        // retry buttons.
        answer(activity, false, true);
        AlertDialog explain = dialog("explaining dialog");
        assertEquals(context().getString(R.string.btn_continue), explain.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        assertEquals(context().getString(R.string.common_retry), explain.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        explain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After retry, a second denial with no rationale ends the asking, and the hello goes out
        // with the values used when no fix is known.
        answer(activity, false, false);
        waitUntil("home page", () -> content(activity) instanceof PageFragment);
        assertTrue(helloWith("%40", "%40"));
    }

    @Test
    public void locationDeniedForGoodStartsWithoutAsking() throws Exception {
        server.set("hello.requireLocation", true);
        // What PermissionUtils keeps once it has asked; Robolectric gives no rationale to show.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean(FINE, true).commit();
        ModuleActivity activity = launch();
        waitUntil("home page", () -> content(activity) instanceof PageFragment);
        // Nothing was requested at all: the stored flag alone made the app skip asking.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(helloWith("%40", "%40"));
    }

    @Test
    public void laterLaunchSendsHelloWithoutEarlierHellosLocation() throws Exception {
        server.set("hello.requireLocation", true);
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean(FINE, true).commit();
        ModuleActivity activity = launch();
        waitUntil("home page", () -> content(activity) instanceof PageFragment);
        assertTrue(helloWith("%40", "%40"));

        // The second launch needs no location, and the cleared request log shows it sent exactly
        // one hello on main without the earlier placeholder values.
        server.set("hello.requireLocation", false);
        server.clearRequests();
        // Ends the first activity's lifecycle before launching a new one.
        controller.pause().stop().destroy();
        ModuleActivity again = launch();
        waitUntil("home page again", () -> content(again) instanceof PageFragment);
        assertEquals(1, requests("main", "/kurogo/hello.json"));
        assertFalse(helloWith("%40", "%40"));
    }

    @Test
    public void fixAwaitedByConnectingClientEndsItsUpdates() throws Exception {
        server.set("hello.requireLocation", true);
        ModuleActivity activity = launch();
        answer(activity, true, false);
        // The fix is simulated only once updates are registered, so it reaches the app's own
        // listener.
        waitUntil("location updates", () -> !locationManager.getLocationUpdateListeners().isEmpty());
        locationManager.simulateLocation(fix(42.3505, -70.9));
        waitUntil("home page", () -> content(activity) instanceof PageFragment);
        assertTrue(helloWith("42.3505", "-70.9"));
        // With continuous geolocation off, the listener is removed once the hello has its fix.
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void fixAwaitedByConnectedClientThenContinuousFixesLocateSite() throws Exception {
        server.set("hello.capabilities.continuous-geolocation", true);
        shadowOf((Application) context()).grantPermissions(FINE);
        launch();
        waitUntil("location updates", () -> !locationManager.getLocationUpdateListeners().isEmpty());
        // Lets the first launch finish before its activity is destroyed.
        settle();
        // Launched again while the process, with its connected location client, still runs.
        controller.pause().stop().destroy();
        server.set("hello.requireLocation", true);
        ModuleActivity activity = launch();
        waitUntil("location request", () -> !locationManager.getLocationUpdateListeners().isEmpty());
        // The first fix after relaunch goes to the hello, and the next one leads to exactly one
        // locatesite call, so updates continued after the hello.
        locationManager.simulateLocation(fix(42.3505, -70.9));
        waitUntil("home page", () -> content(activity) instanceof PageFragment);
        assertTrue(helloWith("42.3505", "-70.9"));
        locationManager.simulateLocation(fix(42.3601, -71.09));
        waitUntil("site located", () -> requests("main", "/kurogo/locatesite.json?") == 1);
    }

    @Test
    public void continuousGeolocationResumesOnSiteThatAsksForItAgain() throws Exception {
        server.set("hello.capabilities.continuous-geolocation", true);
        shadowOf((Application) context()).grantPermissions(FINE);
        ModuleActivity activity = launch();
        waitUntil("home page", () -> content(activity) instanceof PageFragment);
        waitUntil("location updates", () -> !locationManager.getLocationUpdateListeners().isEmpty());
        for (String site : new String[] {"east", "main"}) {
            // Continuous geolocation is off on east and on again on main, so a fix after returning
            // to main can only locate the site if updates resumed.
            server.set("hello.capabilities.continuous-geolocation", site.equals("main"));
            WebView view = ((PageFragment) content(activity)).webView;
            shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "kgo://site/?_kgourl_siteswitch=" + site);
            waitUntil(site + " home", () -> content(activity) instanceof PageFragment && content(activity).getTag().startsWith(server.baseUrl(site)));
            settle();
        }
        locationManager.simulateLocation(fix(42.3601, -71.09));
        waitUntil("site located", () -> requests("main", "/kurogo/locatesite.json?") == 1);
    }

    @Test
    public void continuousGeolocationLocatesSiteWhileInForeground() throws Exception {
        server.set("hello.capabilities.continuous-geolocation", true);
        server.set("hello.requireLocation", true);
        shadowOf((Application) context()).grantPermissions(FINE);
        ModuleActivity activity = launch();
        waitUntil("location request", () -> !locationManager.getLocationUpdateListeners().isEmpty());
        locationManager.simulateLocation(fix(42.3601, -71.0942));
        waitUntil("home page", () -> content(activity) instanceof PageFragment);
        waitUntil("location updates", () -> !locationManager.getLocationUpdateListeners().isEmpty());

        locationManager.simulateLocation(fix(42.3601, -71.09));
        waitUntil("site located", () -> requests("main", "/kurogo/locatesite.json?") == 1);

        controller.pause().stop();
        // Stopping removes the listener and resuming adds it back, so updates run only in the
        // foreground.
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty());
        controller.start().resume();
        assertTrue(!locationManager.getLocationUpdateListeners().isEmpty());

        // A far fix leads to a second locatesite call and a switch prompt; declining leaves
        // Site.baseUrl on main.
        locationManager.simulateLocation(fix(42.3505, -70.9));
        AlertDialog prompt = dialog("switch prompt");
        assertEquals(2, requests("main", "/kurogo/locatesite.json?"));
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(server.baseUrl(), Site.baseUrl);

        locationManager.simulateLocation(fix(42.3505, -70.95));
        // The next fix brings a new prompt object; accepting it switches to east, which loads its
        // home and sends exactly one hello there.
        waitUntil("second switch prompt", () -> ShadowDialog.getLatestDialog() != prompt && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String east = server.baseUrl("east");
        waitUntil("east page", () -> content(activity) instanceof PageFragment && content(activity).getTag().startsWith(east));
        assertEquals(east, Site.baseUrl);
        assertEquals(1, requests("east", "/kurogo/hello.json"));
    }

    @Test
    public void playServicesResolutionResultConnectsAgain() throws Exception {
        shadowOf((Application) context()).grantPermissions(FINE);
        ModuleActivity activity = launch();
        // Play services reports a failure that one of its screens can resolve.
        ConnectionResult failure = new ConnectionResult(ConnectionResult.API_UNAVAILABLE, PendingIntent.getActivity(context(), 0,
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE), "resolvable");
        // Feeds the provider a failure carrying a resolution intent; it starts that intent for a
        // result with request code 9.
        LocationProvider.getInstance().onConnectionFailed(failure);
        ShadowActivity.IntentForResult resolution = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9, resolution.requestCode);
        // A successful resolution makes the client connect again, which shows up as registered
        // location updates.
        shadowOf(activity).receiveResult(resolution.intent, Activity.RESULT_OK, null);
        waitUntil("location updates", () -> !locationManager.getLocationUpdateListeners().isEmpty());

        LocationProvider.getInstance().onConnectionFailed(failure);
        // A repeated failure is resolved again with the same request code.
        assertEquals(9, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }
}
