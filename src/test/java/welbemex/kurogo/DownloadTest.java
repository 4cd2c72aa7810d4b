/*
 * Checks how page links reach Android's DownloadManager and how a finished download is opened.
 * Each test taps links on pages from the test server and waits for the n-th enqueued request
 * through download. It then plays the device side: it writes or fetches the file, points
 * DeviceDownloadManager.finished at it, and broadcasts ACTION_DOWNLOAD_COMPLETE for id 1. The app
 * is then expected to put a copy under files/shared and start an ACTION_VIEW intent on a
 * FileProvider content uri. FileProvider's static root cache is cleared before and after each
 * test, since every test gets a new application with its own folders.
 */
package welbemex.kurogo;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Pair;
import android.webkit.CookieManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.AppPrefs;
import welbemex.kurogo.browser.BaseWebFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The custom shadow replaces Robolectric's DownloadManager shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadTest.DeviceDownloadManager.class)
public class DownloadTest extends PageTestBase {

    /** FileProvider keeps the roots of the first app it served, but each test's app has its own folders. */
    @Before
    @After
    public void forgetFileProviderRoots() throws Exception {
        // The field is static, which is why it is read with a null target.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @Test
    public void pdfReplyIsDownloadedWithAppHeadersAndOpenedThroughFileProvider() throws Exception {
        ModuleActivity activity = home();
        BaseWebFragment home = current(activity);
        // The cookie set for the server must reappear as a Cookie header on the download request,
        // together with the app's user agent.
        CookieManager.getInstance().setCookie(server.baseUrl(), "visited=home");
        tap(home, href(home, "Campus guide (PDF)"));
        ShadowDownloadManager.ShadowRequest request = download(1, "/files/guide.pdf guide.pdf");
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "visited=home")));
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", AppPrefs.getUserAgent())));

        // The download manager fetches the request with its headers, then reports it finished.
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
        // Replays the request's own headers on a real connection, so the server answers as it
        // would answer the download manager.
        for (Pair<String, String> header : request.getRequestHeaders()) {
            connection.addRequestProperty(header.first, header.second);
        }
        // The file is written in the external cache, apart from files/shared, so the uri in the
        // view intent can only come from the copy.
        DeviceDownloadManager.finished = new File(context().getExternalCacheDir(), "guide.pdf");
        try (InputStream in = connection.getInputStream()) {
            Files.copy(in, DeviceDownloadManager.finished.toPath());
        }
        // Id 1 matches the first enqueued request, because DeviceDownloadManager numbers ids from
        // 1.
        context().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        waitUntil("viewer", () -> app.peekNextStartedActivity() != null);
        Intent view = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://welbemex.kurogo.FileAuthority/shared/guide.pdf", view.getDataString());
        assertEquals("application/pdf", view.getType());
        // The read grant lets the viewer open the content uri without any storage permission.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // ISO-8859-1 maps every byte to one char, so the check compares only the file's leading
        // bytes.
        assertTrue(new String(Files.readAllBytes(new File(context().getFilesDir(), "shared/guide.pdf").toPath()),
                "ISO-8859-1").startsWith("%PDF"));
    }

    @Test
    public void downloadParameterCalendarFileAndWebcalGoToDownloadManager() throws Exception {
        ModuleActivity activity = home();
        BaseWebFragment home = current(activity);
        // Three triggers are used in turn: the _kgourl_download=1 parameter, a calendar link to an
        // .ics file, and a webcal link from a browser page. Each adds one request, so the counts
        // run 1, 2, 3.
        tap(home, server.baseUrl() + "/files/guide.pdf?_kgourl_download=1");
        download(1, "/files/guide.pdf guide.pdf");
        tap(home, href(home, "Welcome Day (calendar)"));
        download(2, "/files/welcome.ics welcome.ics");
        tap(home, href(home, "Partner site"));
        BaseWebFragment browser = next(activity, home);
        tap(browser, server.baseUrl("external").replace("http:", "webcal:") + "/files/welcome.ics");
        // The webcal link is enqueued with an https uri.
        assertEquals("https", download(3, "/files/welcome.ics welcome.ics").getUri().getScheme());
    }

    @Test
    public void firstOfTwoPendingDownloadsOpensOnceWithoutError() throws Exception {
        ModuleActivity activity = home();
        BaseWebFragment home = current(activity);
        tap(home, href(home, "Campus guide (PDF)"));
        download(1, "/files/guide.pdf guide.pdf");
        tap(home, href(home, "Welcome Day (calendar)"));
        download(2, "/files/welcome.ics welcome.ics");
        // Only id 1 is reported finished; the query shadow returns a successful row for id 1
        // whatever is asked.
        DeviceDownloadManager.finished = new File(context().getExternalCacheDir(), "guide.pdf");
        Files.write(DeviceDownloadManager.finished.toPath(), "%PDF-1.4".getBytes("UTF-8"));
        context().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        settle();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertEquals("application/pdf", app.getNextStartedActivity().getType());
        // Exactly one viewer starts, and the latest toast is still the start message, so no error
        // toast followed.
        assertNull(app.getNextStartedActivity());
        assertEquals(context().getString(R.string.toast_starting_download), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadOnAnotherFilesystemIsCopiedForTheViewer() throws Exception {
        // External storage on its own filesystem: Linux's shared memory one.
        File external = new File("/dev/shm");
        ModuleActivity activity = home();
        tap(current(activity), href(current(activity), "Campus guide (PDF)"));
        download(1, "/files/guide.pdf guide.pdf");
        // The temp file lands on the other filesystem, and its random name must carry over to the
        // copy in files/shared.
        DeviceDownloadManager.finished = File.createTempFile("guide", ".pdf", external);
        Files.write(DeviceDownloadManager.finished.toPath(), "%PDF-1.4".getBytes("UTF-8"));
        context().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        settle();
        File shared = new File(context().getFilesDir(), "shared/" + DeviceDownloadManager.finished.getName());
        assertEquals("%PDF-1.4", new String(Files.readAllBytes(shared.toPath()), "UTF-8"));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString().endsWith(shared.getName()));
    }

    /** Waits for the n-th download request and checks its path and title. */
    private static ShadowDownloadManager.ShadowRequest download(int n, String pathAndTitle) {
        // Waits until exactly n requests exist, then checks the n-th one (index n - 1) as its uri
        // path, a space, then its title.
        ShadowDownloadManager downloads = shadowOf((DownloadManager) context().getSystemService(Context.DOWNLOAD_SERVICE));
        waitUntil("download " + n, () -> downloads.getRequestCount() == n);
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(n - 1));
        assertEquals(pathAndTitle, request.getUri().getPath() + " " + request.getTitle());
        return request;
    }

    /** DownloadManager as a device runs it: ids count from 1, and the finished download is a file. */
    @Implements(DownloadManager.class)
    public static class DeviceDownloadManager extends ShadowDownloadManager {
        /**
         * Set by each test before it broadcasts completion. It is static so tests can reach it
         * without the shadow instance, and it keeps its value until the next test overwrites it.
         */
        static File finished;

        @Override
        @Implementation
        protected long enqueue(DownloadManager.Request request) {
            // Adds one to the base shadow's id, so the first request, at getRequest index 0,
            // reports id 1.
            return super.enqueue(request) + 1;
        }

        @Override
        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            // Ignores the query: every query sees one successful row with id 1.
            MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS});
            cursor.addRow(new Object[]{1, DownloadManager.STATUS_SUCCESSFUL});
            return cursor;
        }

        @Implementation
        protected Uri getUriForDownloadedFile(long id) {
            return Uri.fromFile(finished);
        }
    }
}
