/*
 * Drives the app's WebChromeClient under Robolectric the way the web engine would, and checks four
 * behaviours. The first is the file chooser, which can offer camera capture once camera permission
 * has been explained and granted. The second is a permission answer that is dropped once the
 * page's activity is gone. The third is full-screen custom views that hide the page and action
 * bar, and the fourth is page geolocation prompts that are answered once the app holds fine
 * location. Each test first calls homePage, which stores the activity and its WebView in fields
 * that the rest of the test reads.
 */
package welbemex.kurogo;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.browser.BaseWebFragment;
import welbemex.kurogo.browser.PageFragment;
import welbemex.kurogo.webview.BrowserChromeClient;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Plays the web engine through the page's WebChromeClient: file input, full-screen video, location. */
@RunWith(RobolectricTestRunner.class)
public class ChromeClientTest extends AppHarness {

    /**
     * Set by homePage; null until a test calls it.
     */
    private ModuleActivity activity;
    private WebView webView;

    /**
     * Waits until the home PageFragment is showing with its action bar, so the returned client is
     * the one registered on that page's WebView.
     */
    private WebChromeClient homePage() throws Exception {
        activity = launch();
        waitUntil("home page with its menu", () -> content(activity) instanceof PageFragment
                && activity.getSupportActionBar().isShowing());
        webView = ((BaseWebFragment) content(activity)).webView;
        return shadowOf(webView).getWebChromeClient();
    }

    @Test
    public void fileInputOpensChooserWithCameraAfterExplainedPermission() throws Exception {
        // Reports a camera and registers a fake activity answering ACTION_IMAGE_CAPTURE in the
        // DEFAULT category, so the client's capture intent resolves and can appear in the chooser.
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ComponentName camera = new ComponentName("org.example.camera", "org.example.camera.Capture");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(camera, filter);
        WebChromeClient client = homePage();
        List<Uri[]> handedBack = new ArrayList<>();

        // True means the client has kept the callback. With no params and no camera permission
        // yet, the first call shows the explaining dialog instead of a chooser.
        assertTrue(client.onShowFileChooser(webView, handedBack::add, null));
        AlertDialog intro = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context().getString(R.string.camera_intro),
                ((TextView) intro.findViewById(android.R.id.message)).getText().toString());
        // The neutral button leads on to the permission request; idling the main looper lets
        // anything the click posted run before the request is checked.
        intro.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(99, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The grant is recorded before the result is delivered, so a permission check made while
        // handling the result sees CAMERA as held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(99, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The chooser wraps the get-content intent in EXTRA_INTENT and lists capture intents in
        // EXTRA_INITIAL_INTENTS, the first one aimed at the registered camera.
        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(512, chooser.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Parcelable[] cameras = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(camera, ((Intent) cameras[0]).getComponent());
        // Cancelling hands the callback null; each call adds one entry, so index 0 belongs to the
        // first chooser.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertNull(handedBack.get(0));

        // Permission is now held, so no dialog shows and the chooser starts at once.
        client.onShowFileChooser(webView, handedBack::add, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // A result whose data is a picked uri comes back as a one-element array holding that uri.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, handedBack.get(1));

        client.onShowFileChooser(webView, handedBack::add, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        // Read from this third chooser, because each chooser's capture intent carries its own
        // EXTRA_OUTPUT uri.
        cameras = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // OK with no data is treated as a camera capture, so the callback gets the output uri
        // under the app's FileAuthority provider.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        Uri photo = ((Intent) cameras[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("welbemex.kurogo.FileAuthority", photo.getAuthority());
        assertArrayEquals(new Uri[]{photo}, handedBack.get(2));

        client.onShowFileChooser(webView, handedBack::add, null);
        // Even after a camera chooser, cancelling hands back null, not the prepared photo uri.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(handedBack.get(3));
    }

    @Test
    public void cameraRefusedAfterPageActivityIsGoneIsDropped() throws Exception {
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        WebChromeClient client = homePage();
        // The callback ignores its result; only what the client starts afterwards matters.
        client.onShowFileChooser(webView, uris -> { }, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(getMainLooper()).idle();
        int request = shadowOf(activity).getNextStartedActivityForResult().requestCode; // the system prompt
        // The page's activity is gone while the prompt shows: the client's weak reference is cleared.
        Field page = BrowserChromeClient.class.getDeclaredField("activityRef");
        // Reflection reaches the private field; clearing the reference acts as if the page's
        // activity had been collected.
        page.setAccessible(true);
        ((WeakReference<?>) page.get(client)).clear();
        activity.onRequestPermissionsResult(request, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        // With the reference cleared, a denial starts nothing: no chooser and no further request.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void fullScreenVideoHidesPageUntilBackOrPageExit() throws Exception {
        WebChromeClient client = homePage();
        FrameLayout container = activity.findViewById(R.id.customViewContainer);
        View page = activity.findViewById(R.id.content_frame);
        List<String> hidden = new ArrayList<>();
        // Pass 0 leaves full screen with the back key, pass 1 through onHideCustomView. Both use
        // the same container, so each exit must empty it for the next video to become child 0.
        for (int exit = 0; exit < 2; exit++) {
            FrameLayout video = new FrameLayout(activity);
            client.onShowCustomView(video, () -> hidden.add("hidden"));
            assertSame(video, container.getChildAt(0));
            assertEquals(View.VISIBLE, container.getVisibility());
            assertEquals(View.GONE, page.getVisibility());
            assertFalse(activity.getSupportActionBar().isShowing());
            if (exit == 0) {
                activity.onBackPressed();
            } else {
                client.onHideCustomView();
            }
            // One more entry per pass shows that the engine's hide callback runs exactly once for
            // each exit.
            assertEquals(exit + 1, hidden.size());
            assertEquals(0, container.getChildCount());
            assertEquals(View.GONE, container.getVisibility());
            assertEquals(View.VISIBLE, page.getVisibility());
            assertTrue(activity.getSupportActionBar().isShowing());
        }
    }

    @Test
    public void pageLocationIsGrantedOnceAppHoldsPermission() throws Exception {
        WebChromeClient client = homePage();
        List<String> answers = new ArrayList<>();
        // No answer yet: the app does not hold fine location, so it asks with request code 77 and
        // keeps the origin pending.
        client.onGeolocationPermissionsShowPrompt("http://page", (origin, allow, retain) -> answers.add(origin + " " + allow));
        assertEquals(0, answers.size());
        assertEquals(77, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(77, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Once the app holds the permission, a new prompt is answered straight away; the order
        // shows that the pending origin was answered first.
        client.onGeolocationPermissionsShowPrompt("http://other", (origin, allow, retain) -> answers.add(origin + " " + allow));
        assertEquals("[http://page true, http://other true]", answers.toString());
    }
}
