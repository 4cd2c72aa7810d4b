package welbemex.kurogo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import welbemex.kurogo.navigation.NavigationManager;

/** This class handles opening the correct URL when the user taps a notification. */
public class NotificationActivity extends AppCompatActivity {

    public static final String TAG = NotificationActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This throws if the launching intent carries no extras at all.
        String url = getIntent().getExtras().getString("url", "");
        // Open the url, or a new module activity
        if (!TextUtils.isEmpty(url)) {
            Log.d(TAG, "Opening URL for active app: " + url);
            // With a URL, the module activity opens it and this trampoline closes.
            NavigationManager.startModuleAndFinish(this, url);

        } else {
            // Without a URL, the module activity starts with no extras, so it falls back to its
            // default launch path.
            Intent homeIntent = new Intent(this, ModuleActivity.class);
            Log.w(TAG, "notification activity did not send url to open");

            startActivity(homeIntent);
            finish();
        }
    }
}
