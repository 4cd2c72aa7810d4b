/*
 * Launches the app the way a device launcher would, lets it run until something settles, and then
 * reports what is on screen as text and as a PNG. The start method first makes sure a site server
 * answers on the port from the manifest's KurogoURL, clears one stored preference, and builds the
 * launcher activity. It waits on the main looper for the home page or an error, prints the result,
 * and saves a picture. The page and error helpers are shared by the wait condition and by print,
 * so both judge the screen the same way.
 */
package welbemex.kurogo;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import siteserver.SiteServer;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.AppPrefs;
import welbemex.kurogo.browser.PageFragment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: {@code mvn -B -ntp test -Dtest=Start}. Starts the site server stand-in on the
 * manifest's KurogoURL port unless something listens there, launches the activity the launch intent
 * names, runs the main looper until the home page shows (or an error does), prints what the screen
 * shows and saves a picture of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        // Running with -Dlogcat=true copies the app's Robolectric log output to stdout. Without
        // it, the app's log lines stay hidden.
        if (Boolean.getBoolean("logcat")) {
            ShadowLog.stream = System.out;
        }
        Context context = RuntimeEnvironment.getApplication();
        String kurogoUrl = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("KurogoURL");
        int port = Uri.parse(kurogoUrl).getPort();
        SiteServer server = null;
        // This is a probe with a one-second connect timeout. If the connection succeeds, some
        // process already serves the port, so server stays null and nothing is started or stopped.
        // A refused or timed-out connection lands in the catch block and starts the server from
        // the data directory.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("localhost", port), 1000);
            System.out.println("Site server: something already listens on port " + port);
        } catch (java.io.IOException e) {
            server = SiteServer.start(port, new File("stubs/site-server/data"));
            System.out.println("Site server: started the stand-in at " + server.baseUrl() + "/");
        }
        // Removing LastRootServer means the launch cannot pick up a value saved by an earlier run.
        // commit writes it synchronously, before the activity is built.
        AppPrefs.getPrefs().edit().remove("LastRootServer").commit();
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // The launch intent names the activity class, and asSubclass throws ClassCastException
            // if that class is not a ModuleActivity. setup drives the activity through create,
            // start, resume and visible.
            ModuleActivity activity = (ModuleActivity) Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(ModuleActivity.class), intent)
                    .setup().get();
            ListView drawer = activity.findViewById(R.id.left_drawer_list);
            String outcome = "home page";
            try {
                // Because && binds tighter than ||, the wait ends on any error, or on a
                // PageFragment that also has a drawer adapter. When waitUntil gives up it throws
                // AssertionError, whose message becomes the outcome, so print and save still run
                // after a timeout.
                AppHarness.waitUntil("the home page", () -> error() != null
                        || page(activity) instanceof PageFragment && drawer.getAdapter() != null);
            } catch (AssertionError e) {
                outcome = e.getMessage();
            }
            System.out.println("App: " + kurogoUrl + " (KurogoURL), " + outcome);
            print(activity, drawer);
            save(activity.getWindow().getDecorView(), new File("target/start.png"));
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }

    private static Fragment page(ModuleActivity activity) {
        // Whatever fragment fills content_frame counts as the page. It is null before any fragment
        // is added.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The dialog or toast on screen, if any. */
    private static Object error() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog wins over a toast. Otherwise the latest toast is returned, so the
        // result is a Dialog, a Toast or null.
        return dialog != null && dialog.isShowing() ? dialog : ShadowToast.getLatestToast();
    }

    private static void print(ModuleActivity activity, ListView drawer) {
        boolean toolbar = activity.mToolbar.getVisibility() == View.VISIBLE;
        System.out.println("Toolbar: " + (toolbar ? "\"" + activity.mToolbar.getTitle() + "\"" : "hidden"));
        StringBuilder entries = new StringBuilder();
        ListAdapter adapter = drawer.getAdapter();
        // With a null adapter the loop never runs, and the drawer prints as "Drawer: empty".
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Passing a null convertView makes the adapter build a fresh row for each position, so
            // rows are read without laying out the ListView.
            View row = adapter.getView(i, null, drawer);
            TextView title = row.findViewById(R.id.navmenuItemTitle);
            TextView subtitle = row.findViewById(R.id.navmenuItemSubtitle);
            TextView search = row.findViewById(android.support.v7.appcompat.R.id.search_src_text);
            // Each row is read in a fixed order. A row with a title shows it, with a non-empty
            // subtitle appended: title "News" with subtitle "Campus" prints "News (Campus)". A
            // search row prints its hint, a plain TextView prints its text, and any other row
            // prints its class name in brackets.
            String entry = title != null ? title.getText() + (subtitle.getText().length() > 0 ? " (" + subtitle.getText() + ")" : "")
                    : search != null ? "[search: " + search.getHint() + "]"
                    : row instanceof TextView ? "" + ((TextView) row).getText() : "[" + row.getClass().getSimpleName() + "]";
            // An empty entry prints as "-" so that every row still shows up as a visible line.
            entries.append("\n  ").append(entry.isEmpty() ? "-" : entry);
        }
        System.out.println("Drawer:" + (entries.length() > 0 ? entries : " empty"));
        Fragment page = page(activity);
        if (page instanceof PageFragment) {
            PageFragment fragment = (PageFragment) page;
            // For a PageFragment the tag is printed as the page. The title is null when
            // pageOptions has not been set.
            System.out.println("Page: " + fragment.getTag() + "\n  title: "
                    + (fragment.pageOptions != null ? fragment.pageOptions.pageTitle : null));
        } else {
            System.out.println("Content: " + (page != null ? page.getClass().getSimpleName() : "empty"));
        }
        Object error = error();
        if (error instanceof Dialog) {
            Dialog dialog = (Dialog) error;
            // Either view may be absent from a dialog, so each one falls back to an empty string
            // instead of failing.
            TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("Dialog: " + (title != null ? title.getText() : "") + "\n  " + (message != null ? message.getText() : ""));
        } else if (error instanceof Toast) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void save(View screen, File file) throws Exception {
        // The bitmap takes the decor view's current size, so save must run after setup has laid
        // the window out. GraphicsMode NATIVE on the class is what lets draw produce real pixels.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Bitmap.compress ignores the quality argument of 100.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file + " (" + picture.getWidth() + "x" + picture.getHeight() + ")");
    }
}
