/*
 * Opens a login URL in a Custom Tab over a loader screen, then closes itself on the next resume.
 * createIntent builds the URL and stores it under LoginActivity.TAG; the first onResume opens the
 * tab and sets loginStarted, and any later resume finishes with RESULT_CANCELED and the current
 * intent. LoginHelper is registered between onStart and onStop. LoginHelper.launch is given a
 * SystemBrowserFallback, whose onFallback opens the same URL through IntentLauncher.
 */
package welbemex.kurogo.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import welbemex.kurogo.R;
import welbemex.kurogo.dialog.IntentLauncher;
import welbemex.kurogo.dialog.LoginUtils;
import welbemex.kurogo.login.LoginHelper;
import welbemex.kurogo.theme.Theme;
import welbemex.kurogo.url.KgoUrl;

public class TabLoginActivity extends AppCompatActivity {
    public static final String TAG = TabLoginActivity.class.getSimpleName();

    public static int loginRequestCode = 30;

    private LoginHelper loginHelper;

    /**
     * Set after the tab opens so later resumes cancel instead of reopening; it is not saved in
     * instance state, so a recreated activity starts at false.
     */
    private boolean loginStarted = false;

    public static Intent createIntent(ModuleActivity from, KgoUrl url) {
        Intent intent = new Intent(from, TabLoginActivity.class);
        String loginUrl = LoginUtils.buildLoginUrl(from, url);
        intent.putExtra(LoginActivity.TAG, loginUrl);
        return intent;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Merges the new extras into the original intent so onResume and the cancelled result see
        // them.
        getIntent().putExtras(intent.getExtras());
        Log.d(TAG, "new tab activity intent");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        loginHelper = new LoginHelper();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (findViewById(R.id.loginLoader) != null) {
            findViewById(R.id.loginLoader).setVisibility(View.VISIBLE);
        }

        Bundle extras = getIntent().getExtras();
        // The cancel branch also covers an intent without the URL extra.
        if (extras.containsKey(LoginActivity.TAG) && !loginStarted) {
            openTab(extras.getString(LoginActivity.TAG));
            loginStarted = true;
        } else {
            setResult(Activity.RESULT_CANCELED, getIntent());
            finish();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        loginHelper.register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        loginHelper.unregister(this);
    }

    public void openTab(String url) {
        KgoUrl kgoUrl = KgoUrl.create(url);
        String requestUrl = kgoUrl.getFullUrl();

        Theme theme = Theme.getCurrent();
        // The toolbar colour comes from the current theme, or from the default navbar colour
        // resource when there is no theme.
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                .setToolbarColor(theme != null ? theme.navbarBackgroundColor
                        : getResources().getColor(R.color.defaultNavbarBackgroundColor))
                .setShowTitle(true)
                .build();

        Log.d(TAG, "open tab");
        // FLAG_ACTIVITY_NO_HISTORY keeps the tab out of the back stack once the user leaves it.
        customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        LoginHelper.launch(this, customTabsIntent, Uri.parse(requestUrl), new SystemBrowserFallback(requestUrl));
    }

    @Override
    public void finish() {
        super.finish();
        // The fade is applied after finishing, so it replaces the default close animation.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Holds the request URL so the fallback opens the same page that the tab would have.
     */
    public static class SystemBrowserFallback implements LoginHelper.LoginCallback {
        final String url;

        public SystemBrowserFallback(String url) {
            this.url = url;
        }

        @Override
        public void onFallback(AppCompatActivity activity, Uri uri) {
            IntentLauncher.openUrl(activity, url);
            Log.d(TAG, "fallback to system browser for login!");
        }
    }
}
