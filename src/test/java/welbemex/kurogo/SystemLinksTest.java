/*
 * Checks how taps on mailto, tel, sms and native-app links on the home page turn into activity
 * starts. installApp registers pretend apps with the shadow package manager, each with a VIEW
 * filter for one scheme. The test then pops each started intent in tap order. The mail, dialer and
 * messages apps are registered as defaults. The two geo apps are not, which is what sends the
 * native-app link through a chooser.
 */
package welbemex.kurogo;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.browser.BaseWebFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SystemLinksTest extends PageTestBase {

    @Test
    public void mailPhoneSmsAndAppLinksStartTheirApps() throws Exception {
        ModuleActivity activity = home();
        BaseWebFragment home = current(activity);
        installApp("mail", "mailto", true);
        installApp("dialer", "tel", true);
        installApp("messages", "sms", true);
        installApp("maps", "geo", false);
        installApp("maps2", "geo", false);
        // The mail link's href is read from the page by its link text. The tel and sms links are
        // given as literal URLs.
        String[][] links = {{href(home, "Email the help desk"), "mail"}, {"tel:5550100", "dialer"},
                {"sms:5550100", "messages"}};
        for (String[] link : links) {
            assertTrue(tap(home, link[0]));
            // getNextStartedActivity removes the intent it returns, so each loop pass sees only
            // the start caused by its own tap.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(link[0], started.getDataString());
            // The class name matches the name passed to installApp, because the component is built
            // as ComponentName(package, name).
            assertEquals(link[1], started.getComponent().getClassName());
        }
        // A native app link with no default app offers the apps that view it.
        assertTrue(tap(home, "geo://place/main-hall?_kgourl_type=native_app"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("geo://place/main-hall", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        Parcelable[] apps = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // Both geo apps are offered, and the first is "maps", the first one installed.
        assertEquals(2, apps.length);
        assertEquals("geo://place/main-hall", ((Intent) apps[0]).getDataString());
        assertEquals("maps", ((Intent) apps[0]).getComponent().getClassName());
        // A null here shows the taps started nothing beyond the intents already checked.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** An app that views the scheme; with asDefault it takes such links without a chooser. */
    private static void installApp(String name, String scheme, boolean asDefault) {
        // Each app gets its own package, "example." followed by its name, and uses the name as its
        // class name.
        ComponentName component = new ComponentName("example." + name, name);
        ShadowPackageManager pm = shadowOf(context().getPackageManager());
        // The "if not present" form means installing under the same name again does not add a
        // second activity.
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme(scheme);
        if (asDefault) {
            // An implicit VIEW intent passed straight to startActivity only resolves to filters
            // that carry CATEGORY_DEFAULT. The geo apps lack it, and the chooser assertions above
            // depend on that.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
        }
        pm.addIntentFilterForActivity(component, filter);
    }
}
