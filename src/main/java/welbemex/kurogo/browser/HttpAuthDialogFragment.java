package welbemex.kurogo.browser;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.auth.CredentialAuthenticator;
import welbemex.kurogo.dialog.Dialogs;

/**
 * Login form shown when a page asks for HTTP authentication.
 */
public class HttpAuthDialogFragment extends AppCompatDialogFragment {

    public static final String TAG = HttpAuthDialogFragment.class.getSimpleName();


    /**
     * Set through setAuthCallback after construction; it is not saved in the arguments, so it is
     * lost if the fragment is re-created.
     */
    CredentialAuthenticator.AuthContext authCallback;

    /**
     *
     * @param host host name shown in the dialog message
     * @param realm shown as the dialog title when not empty
     */
    public static HttpAuthDialogFragment newInstance(final String host, final String realm) {
        Bundle args = new Bundle();
        args.putString("host", host);
        if (!TextUtils.isEmpty(realm)) {
            args.putString("realm", realm);
        }
        final HttpAuthDialogFragment fragment = new HttpAuthDialogFragment();
        fragment.g(args);
        return fragment;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        d(true);
        a(0, c());
    }

    @Override
    public Dialog c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        Log.d(TAG, "create http auth dialog");

        final Bundle args = j();
        final String host = args.getString("host");
        String realm = null;
        if (args.containsKey("realm")) {
            realm = args.getString("realm");
        }

        String msg = "";
        // With no host the message is the plain credentials prompt; otherwise the host is appended
        // after a space.
        if (TextUtils.isEmpty(host)) {
            msg = a(R.string.credentials);
        } else {
            msg = a(R.string.append_credentials) + " " + host;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(l());
        if (!TextUtils.isEmpty(realm)) {
            builder.a(realm).b(msg);
        } else {
            builder.b(msg);
        }
        final View view = LayoutInflater.from(l()).inflate(R.layout.basic_auth_form, null);
        builder.b(view);

        final ModuleActivity activity = (ModuleActivity) m();
        builder.b(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d(TAG, "cancel basic");
                BaseWebFragment browser = (BaseWebFragment) activity.getSupportFragmentManager().a(R.id.content_frame);
                // A pending auth or login in the current browser is resumed before the empty
                // response is passed on.
                if (browser != null && (browser.isAuthPending() || browser.isLoginPending())){
                    if (browser.webView != null) {
                        browser.x();
                    }
                }
                // Null credentials and a null activity report the cancel back to the
                // authenticator.
                CredentialAuthenticator.handleDialogResponse(null, null, null, HttpAuthDialogFragment.this.authCallback);
                HttpAuthDialogFragment.this.a();
            }
        });

        builder.a(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String username = ((EditText) view.findViewById(R.id.basic_auth_username_text)).getText().toString().trim();
                String password = ((EditText) view.findViewById(R.id.basic_auth_password_text)).getText().toString().trim();
                // Both fields are trimmed and must be non-empty; if not, a toast is shown and the
                // dialog stays open.
                if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                    CredentialAuthenticator.handleDialogResponse(activity, username, password,
                            HttpAuthDialogFragment.this.authCallback);
                    HttpAuthDialogFragment.this.a();
                } else {
                    Dialogs.showToast(a(R.string.credentials), 0);
                }
            }
        });
        return builder.b();
    }

    public void setAuthCallback(CredentialAuthenticator.AuthContext authCallback) {
        this.authCallback = authCallback;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Log.d(TAG, "dismiss listener");

        ModuleActivity activity = (ModuleActivity) m();
        if (activity != null) {
            // Nothing is refreshed while the activity is finishing.
            if (activity.isFinishing()) return;
            activity.refreshFragment(false);
            BaseWebFragment browser = activity.getCurrentFragment();
            if (browser != null && browser.isLoginPending()) {
                browser.x();
            }
        }

    }
}
