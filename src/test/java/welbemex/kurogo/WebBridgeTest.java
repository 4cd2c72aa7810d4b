/*
 * Opens the bridge page, then feeds kgobridge URLs to the page's WebViewClient the way the WebView
 * would. Each reply is read as the last script the app evaluated in the page. Replies have the
 * form kurogo.nativeAPICallback(id, error, data), where id is the URL's statusCallback.
 * openBridgePage must run first, because it sets the activity and webView fields that every other
 * helper reads. Calls that start another activity are answered with answer, which delivers a
 * result and then reads the new script. A test can detect "no reply" because the last script stays
 * unchanged.
 */
package welbemex.kurogo;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import com.welbemex.qrscanner.QRScannerActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.browser.ChoiceDialogFragment;
import welbemex.kurogo.browser.PageFragment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The bridge page's links, handed to the page's WebViewClient as the web engine would, and the
 * kurogo.nativeAPICallback scripts the app evaluates in the page.
 */
@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest extends AppHarness {
    private ModuleActivity activity;
    /**
     * This stays null until openBridgePage finishes, so load can also be used while the home page
     * is still showing.
     */
    private WebView webView;

    /** Launches the app and taps the home page's link to the bridge page. */
    private void openBridgePage() throws Exception {
        activity = launch();
        waitUntil("home page", () -> content(activity) instanceof PageFragment);
        // load is also how the test navigates to the bridge page itself. It hands the URL to the
        // client, which takes over the navigation.
        load(server.baseUrl() + "/bridge/");
        // String.valueOf turns a null tag into "null", so the check cannot throw while the content
        // frame is still changing.
        waitUntil("bridge page", () -> String.valueOf(content(activity).getTag()).contains("/bridge/"));
        webView = ((PageFragment) content(activity)).webView;
    }

    /** The page navigates to the URL; returns the last script the app evaluated in the page. */
    private String load(String url) {
        // Before webView is set, load uses the WebView of whatever PageFragment is in the content
        // frame.
        WebView view = webView != null ? webView : ((PageFragment) content(activity)).webView;
        // The client must claim every URL given here. A false return would mean the WebView loads
        // the URL itself and the app sends no reply.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
        // Replies are posted to the main looper, so idling runs them before the last script is
        // read.
        shadowOf(getMainLooper()).idle();
        return shadowOf(view).getLastEvaluatedJavascript();
    }

    private String script() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private IntentForResult started() {
        // This removes the next startActivityForResult intent, and returns null when nothing was
        // started.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private String answer(IntentForResult started, int resultCode, Intent data) {
        // receiveResult routes the result to onActivityResult with the request code recorded for
        // this intent.
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        shadowOf(getMainLooper()).idle();
        return script();
    }

    @Test
    public void calendarAddOpensInsertScreenAndAnswersAdded() throws Exception {
        openBridgePage();
        // start and end are in seconds, while the intent carries milliseconds. For example,
        // 1756717200 becomes 1756717200000. allday=1 becomes true.
        load("kgobridge://calendar/add?statusCallback=2&title=Welcome+Day&start=1756717200&end=1756728000"
                + "&allday=1&location=Main%20Hall&description=Bring%20ID&url=http%3A%2F%2Flocalhost%2Fevents%2F");
        IntentForResult started = started();
        Intent intent = started.intent;
        assertEquals(Intent.ACTION_INSERT, intent.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, intent.getData());
        assertEquals("Welcome Day", intent.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals(1756717200000L, intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(1756728000000L, intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertTrue(intent.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false));
        assertEquals("Main Hall", intent.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        // The url parameter is decoded and added to the description after a blank line, giving
        // "Bring ID", then "\n\n", then the URL.
        assertEquals("Bring ID\n\nhttp://localhost/events/", intent.getStringExtra(CalendarContract.Events.DESCRIPTION));
        assertEquals("kurogo.nativeAPICallback(2, null, {\"added\":true})", answer(started, Activity.RESULT_OK, new Intent()));
    }

    @Test
    public void peopleAddOpensContactScreenAndAnswersAddedOnlyWhenSaved() throws Exception {
        openBridgePage();
        // firstname and lastname are joined with a space into NAME, and %40 decodes to @.
        load("kgobridge://people/add?statusCallback=3&firstname=Alice&lastname=Archer&email=alice%40localhost"
                + "&phone=555-0100&title=Librarian");
        IntentForResult started = started();
        Intent intent = started.intent;
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_ITEM_TYPE, intent.getType());
        assertEquals("Alice Archer", intent.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("alice@localhost", intent.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
        assertEquals("555-0100", intent.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals("Librarian", intent.getStringExtra(ContactsContract.Intents.Insert.JOB_TITLE));
        String before = script();
        // A cancelled result evaluates no script, so the last script stays what it was before.
        assertEquals(before, answer(started, Activity.RESULT_CANCELED, null));

        // A single name parameter goes into NAME unchanged.
        load("kgobridge://people/add?statusCallback=4&name=Bob+Baker");
        started = started();
        assertEquals("Bob Baker", started.intent.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("kurogo.nativeAPICallback(4, null, {\"added\":true})", answer(started, Activity.RESULT_OK, new Intent()));
    }

    @Test
    public void dialogsShowButtonsAndAnswerThePressedOne() throws Exception {
        openBridgePage();
        load("kgobridge://dialog/alert?statusCallback=5&title=Hello&message=Are%20you%20there%3F"
                + "&cancelButtonTitle=No&destructiveButtonTitle=Delete&otherButtonTitles=Yes");
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Hello", text(alert, R.id.alertTitle));
        assertEquals("Are you there?", text(alert, android.R.id.message));
        // cancelButtonTitle goes on the negative button, destructiveButtonTitle on the positive
        // one and otherButtonTitles on the neutral one.
        assertEquals("No", alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Delete", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Yes", alert.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(getMainLooper()).idle();
        // The neutral button answers "0", the position of the first other button, as a string.
        assertEquals("kurogo.nativeAPICallback(5, null, {\"button\":\"0\"})", script());

        load("kgobridge://dialog/alert?statusCallback=6&message=Sure%3F");
        alert = (AlertDialog) ShadowDialog.getLatestDialog();
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // With no cancelButtonTitle the negative button still exists, and its reply is its default
        // label, Cancel.
        assertEquals("kurogo.nativeAPICallback(6, null, {\"button\":\"Cancel\"})", script());

        load("kgobridge://dialog/action?statusCallback=7&title=Pick&message=Which%3F&otherButtonTitles=Red,Blue");
        ChoiceDialogFragment choice = (ChoiceDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(ChoiceDialogFragment.TAG);
        ListView list = choice.getDialog().findViewById(R.id.dlg_choices);
        // An action dialog splits otherButtonTitles on commas and adds Cancel last. Red,Blue
        // therefore gives three rows: Red, Blue, Cancel.
        assertEquals(3, list.getCount());
        assertEquals("Cancel", list.getItemAtPosition(2));
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        shadowOf(getMainLooper()).idle();
        // Tapping position 1 (Blue) answers with the number 1, not the string used by the alert
        // dialog.
        assertEquals("kurogo.nativeAPICallback(7, null, {\"button\":1})", script());
    }

    @Test
    public void shareOpensChooserWithPageTitleAndUrl() throws Exception {
        openBridgePage();
        load("kgobridge://dialog/share?title=Share+page&_nativeAPI="
                + Uri.encode("{\"shareTitle\":\"Device features\",\"shareURL\":\"" + server.baseUrl() + "/bridge/\"}"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share page", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Device features", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(server.baseUrl() + "/bridge/", send.getStringExtra(Intent.EXTRA_TEXT));
        load("kgobridge://dialog/share?title=Share+page");
        // Without _nativeAPI there is nothing to share, so no chooser is started.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void geolocationAnswersFixOrTimeoutAndUnwatchAnswersEmpty() throws Exception {
        openBridgePage();
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        String before = load("kgobridge://geolocation/watch?statusCallback=8");
        // The first watch asks for fine location permission and gives no answer until the
        // permission is granted, so the script stays unchanged.
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, asked.requestedPermissions);
        assertEquals(before, script());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Once permission is granted, the watch answers from the last known fix, with its accuracy
        // of 20.
        assertEquals("kurogo.nativeAPICallback(8, null, {\"latitude\":51.5,\"longitude\":-0.12})", script());

        fix.setAccuracy(500);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // A high-accuracy watch still answers at once from the last known fix, even with an
        // accuracy of 500, under its own callback id of 9.
        assertEquals("kurogo.nativeAPICallback(8, null, {\"latitude\":51.5,\"longitude\":-0.12})",
                load("kgobridge://geolocation/watch?statusCallback=9&enableHighAccuracy=true"));
        Location next = new Location(LocationManager.GPS_PROVIDER);
        next.setLatitude(48.85);
        next.setLongitude(2.35);
        next.setAccuracy(500);
        next.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(next);
        // The simulated fix produces a second reply on the same watch id, 9.
        shadowOf(getMainLooper()).idle();
        assertEquals("kurogo.nativeAPICallback(9, null, {\"latitude\":48.85,\"longitude\":2.35})", script());

        load("kgobridge://geolocation/watch?statusCallback=10&enableHighAccuracy=true&timeout=3000");
        // Advancing the clock by the 3000 ms timeout with no new fix makes the watch answer with
        // error code 253. The assertion on the alert title below shows it also opens a dialog.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("kurogo.nativeAPICallback(10, {\"code\":253,\"title\":\"Location unavailable\",\"message\":"
                + "\"Your location could not be found in time.\"}, null)", script());
        assertEquals("Location unavailable", text(ShadowDialog.getLatestDialog(), R.id.alertTitle));

        // unwatch answers with both error and data null.
        assertEquals("kurogo.nativeAPICallback(11, null, null)", load("kgobridge://geolocation/unwatch?statusCallback=11"));
    }

    @Test
    public void pluginBridgeStartsPluginAndAnswersItsResult() throws Exception {
        openBridgePage();
        assertEquals("kurogo.nativeAPICallback(9, null, {})", load("kgobridge://plugin_exists/qrscanner?statusCallback=9"));
        // Without _kgourl_version, plugin_exists answers with an empty object. With version 2, the
        // same plugin is reported as not found.
        assertEquals("kurogo.nativeAPICallback(10, {\"code\":404,\"title\":\"Plugin not found\",\"message\":\"\"}, null)",
                load("kgobridge://plugin_exists/qrscanner?statusCallback=10&_kgourl_version=2"));

        load("kgobridge://plugin/qrscanner?statusCallback=11");
        IntentForResult started = started();
        assertEquals(QRScannerActivity.class.getName(), started.intent.getComponent().getClassName());
        // The plugin activity is started with did_invoke set to true.
        assertTrue(started.intent.getBooleanExtra("webbridge.plugin.did_invoke", false));
        Intent data = new Intent().putExtra("webbridge.plugin.result_data", "{\"data\":\"hello\"}");
        // The result_data string is parsed as JSON and passed as the data object.
        assertEquals("kurogo.nativeAPICallback(11, null, {\"data\":\"hello\"})", answer(started, Activity.RESULT_OK, data));

        load("kgobridge://plugin/qrscanner?statusCallback=12");
        assertEquals("kurogo.nativeAPICallback(12, null, null)", answer(started(), Activity.RESULT_CANCELED, null));
        load("kgobridge://plugin/qrscanner?statusCallback=13");
        assertEquals("kurogo.nativeAPICallback(13, {\"code\":500,\"title\":\"The request could not be completed.\",\"message\":\"\"}, null)",
                answer(started(), 500, new Intent()));
        load("kgobridge://plugin/qrscanner?statusCallback=20");
        assertEquals("kurogo.nativeAPICallback(20, {\"code\":-1,\"title\":\"The request could not be completed.\",\"message\":\"\"}, null)",
                answer(started(), Activity.RESULT_OK, new Intent().putExtra("data", "hello")));
        load("kgobridge://plugin/qrscanner?statusCallback=21");
        assertEquals("kurogo.nativeAPICallback(21, {\"code\":-1,\"title\":\"The request could not be completed.\",\"message\":\"\"}, null)",
                answer(started(), Activity.RESULT_OK, new Intent().putExtra("webbridge.plugin.result_data", "hello")));
        assertEquals("kurogo.nativeAPICallback(14, {\"code\":404,\"title\":\"The request could not be completed.\",\"message\":\"\"}, null)",
                load("kgobridge://plugin/qrscanner?statusCallback=14&_kgourl_version=2"));
        assertEquals(null, started());
    }

    @Test
    public void unsupportedAndBuiltInBridgeUrls() throws Exception {
        openBridgePage();
        String url = "kgobridge://weather/today?statusCallback=15";
        assertEquals("kurogo.nativeAPICallback(15, {\"code\":0,\"title\":\"Unsupported request\",\"message\":"
                + JSONObject.quote("The app cannot handle " + url) + "}, null)", load(url));
        url = "kgobridge://dialog/prompt?statusCallback=16";
        // A bridge URL fetched as a request gets an empty response, so the first read returns -1.
        // The reply is posted, so the looper must idle before it can be read.
        assertEquals(-1, shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, url).getData().read());
        shadowOf(getMainLooper()).idle();
        assertEquals("kurogo.nativeAPICallback(16, {\"code\":0,\"title\":\"Unsupported request\",\"message\":"
                + JSONObject.quote("The app cannot handle " + url) + "}, null)", script());

        load("kgobridge://console/log?message=page+says+hi");
        // console/log writes its message to the log under the BaseWebViewClient tag.
        assertTrue(ShadowLog.getLogsForTag("BaseWebViewClient").stream().anyMatch(l -> l.msg.equals("page says hi")));
        // page/ready evaluates no new script, so the last script is unchanged.
        assertEquals(script(), load("kgobridge://page/ready?statusCallback=17"));
        // Clearing the recorded requests first means the wait below can only be satisfied by a
        // navigation fetch caused by statechange.
        server.clearRequests();
        load("kgobridge://page/statechange?statehash=st-2");
        waitUntil("navigation reload", () -> server.requests().stream().anyMatch(r -> r.path.startsWith("/kurogo/navigation.json")));
        load("kgobridge://navigation/back");
        // navigation/back returns the content frame to the home page.
        waitUntil("home page again", () -> String.valueOf(content(activity).getTag()).contains("/home/"));
    }
}
