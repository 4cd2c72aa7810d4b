package welbemex.kurogo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import siteserver.SiteServer;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.AppPrefs;
import welbemex.kurogo.auth.CacheChecker;
import welbemex.kurogo.theme.Site;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the site server stand-in on free ports, points the app at it the way the app does (the saved
 * root server that overrides KurogoURL), and launches the launcher activity as a user does.
 */
public abstract class AppHarness {
    protected static SiteServer server;
    /** The app's static fields as a new process has them; each test starts from them again. */
    private static ProcessState processState;
    protected ActivityController<? extends Activity> controller;

    @BeforeClass
    public static void startServer() throws Exception {
        server = SiteServer.start(0, new File("stubs/site-server/data"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAppAtServer() throws Exception {
        if (Boolean.getBoolean("logcat")) {
            ShadowLog.stream = System.out;
        }
        if (processState == null) {
            processState = new ProcessState();
        }
        pointAppAt(server.baseUrl());
    }

    @After
    public void closeActivity() throws Exception {
        settle();
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        processState.restore();
    }

    /**
     * Lets the test's last HTTP calls and background tasks finish, so their results reach this
     * test's activity and not the next test's process.
     */
    protected static void settle() throws Exception {
        Field field = CacheChecker.class.getDeclaredField("client");
        field.setAccessible(true);
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitUntil("background work", () -> {
            OkHttpClient client;
            try {
                client = (OkHttpClient) field.get(null);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            return (client == null || client.dispatcher().runningCallsCount() + client.dispatcher().queuedCallsCount() == 0)
                    && tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty();
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What KurogoApplication.onCreate does with a saved root server. */
    protected static void pointAppAt(String rootUrl) throws Exception {
        AppPrefs.getPrefs().edit().putString("LastRootServer", rootUrl).commit();
        new Site(rootUrl);
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the activity that the package manager's launch intent names. */
    protected ModuleActivity launch() throws Exception {
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        return (ModuleActivity) start(intent);
    }

    @SuppressWarnings("unchecked")
    protected Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(cls, intent).setup();
        return controller.get();
    }

    /**
     * Runs the main looper until the condition holds, letting OkHttp's and AsyncTask's threads work
     * and the device's clock follow the time waited, as delayed messages (e.g. Picasso's) need.
     */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The network goes down or comes back, and the platform says so. */
    protected static void network(boolean up) {
        shadowOf(context().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(up
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, up));
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !up));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Fragment content(ModuleActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Puts the stand-in's data back as its data folder has it, after a test changed it. */
    @SuppressWarnings("unchecked")
    protected static void reloadServerData() throws Exception {
        for (File file : new File("stubs/site-server/data").listFiles((dir, name) -> name.endsWith(".json"))) {
            Object json = SiteServer.parseJson(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            if (file.getName().equals("site.json")) {
                server.data().putAll((Map<String, Object>) json);
            } else {
                server.set(file.getName().replace(".json", ""), json);
            }
        }
    }

    /**
     * Closes the activity and starts the app again as a new process does: its static fields as
     * before the application was created, its saved preferences and files kept.
     */
    protected void restartProcess() throws Exception {
        closeActivity();
        controller = null;
        RuntimeEnvironment.getApplication().onCreate();
    }
}
