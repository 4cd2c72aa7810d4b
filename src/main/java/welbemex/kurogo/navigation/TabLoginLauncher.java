/*
 * Opens a URL in a Custom Tab whose toolbar uses the theme's nav bar colour, or a default colour
 * resource when no theme is set. Before launching, it registers a LoginHelper with the activity.
 * An app-wide lifecycle listener unregisters that helper and removes itself on the first
 * onActivityStopped of any activity. LoginHelper.launch also receives a
 * TabLoginActivity.SystemBrowserFallback for the same URL. All of the work happens in the
 * constructor.
 */
package welbemex.kurogo.navigation;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.util.Log;

import welbemex.kurogo.AppResources;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.activity.TabLoginActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.login.LoginHelper;
import welbemex.kurogo.theme.Theme;

public class TabLoginLauncher {

    public static final String logTag = TabLoginLauncher.class.getSimpleName();

    public TabLoginLauncher(final ModuleActivity moduleActivity, String url) {
        Log.d(logTag, "new tab: " + url);
        final LoginHelper loginHelper = new LoginHelper();
        loginHelper.register(moduleActivity);

        // This listener reacts to any activity in the app stopping, not only moduleActivity, and
        // it removes itself after the first stop so it runs only once.
        KurogoApplication.getInstance().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle bundle) {}
            public void onActivityStarted(Activity activity) {}
            public void onActivityResumed(Activity activity) {}
            public void onActivityPaused(Activity activity) {}
            public void onActivityStopped(Activity activity) {
                if (moduleActivity != null) {
                    loginHelper.unregister(moduleActivity);
                }
                KurogoApplication.getInstance().unregisterActivityLifecycleCallbacks(this);
            }
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
            public void onActivityDestroyed(Activity activity) {}
        });

        Theme theme = Theme.getCurrent();
        // Without a current theme, moduleActivity's resources are used, so moduleActivity must not
        // be null at this point.
        int navbar = theme != null
                ? theme.navbarBackgroundColor
                : moduleActivity.getResources().getColor(AppResources.ColorIds.defaultNavbarBackgroundColor);

        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                .setToolbarColor(navbar)
                .setShowTitle(true)
                .build();

        Log.d(logTag, "open tab");
        // the tab is not kept in the activity history
        customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        LoginHelper.launch(moduleActivity, customTabsIntent, Uri.parse(url), new TabLoginActivity.SystemBrowserFallback(url));
    }

}
