/*
 * Collects a username and password for a host that asked for HTTP authentication. It passes them,
 * or a cancellation, to CredentialAuthenticator.loginFromDialog together with the AuthContext
 * given through setAuthCallback. The host and the optional realm come from the arguments and form
 * the dialog's message and title. On cancel, the fragment in content_frame is resumed if it was
 * waiting on auth or login. On any dismissal the activity refreshes its fragment and resumes the
 * current one if a login is still pending.
 */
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
import android.widget.Toast;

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
     * Supplied by the caller through setAuthCallback rather than the arguments, and null until
     * that call. setRetainInstance keeps it across configuration changes.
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
        // The realm key is written only when non-empty, so onCreateDialog checks containsKey
        // before reading it.
        if (!TextUtils.isEmpty(realm)) {
            args.putString("realm", realm);
        }
        final HttpAuthDialogFragment fragment = new HttpAuthDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setStyle(STYLE_NORMAL, getTheme());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        Log.d(TAG, "create http auth dialog");

        final Bundle args = getArguments();
        final String host = args.getString("host");
        String realm = null;
        if (args.containsKey("realm")) {
            realm = args.getString("realm");
        }

        String msg = "";
        // For example, host "example.org" gives the append_credentials text, a space, then the
        // host; an empty host uses the credentials text alone.
        if (TextUtils.isEmpty(host)) {
            msg = getString(R.string.credentials);
        } else {
            msg = getString(R.string.append_credentials) + " " + host;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        if (!TextUtils.isEmpty(realm)) {
            builder.setTitle(realm).setMessage(msg);
        } else {
            builder.setMessage(msg);
        }
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.basic_auth_form, null);
        builder.setView(view);

        final ModuleActivity activity = (ModuleActivity) getActivity();
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d(TAG, "cancel basic");
                // Looks up the fragment shown in content_frame and calls its onResume directly if
                // it was waiting on HTTP auth or login.
                BaseWebFragment browser = (BaseWebFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
                if (browser != null && (browser.isAuthPending() || browser.isLoginPending())){
                    if (browser.webView != null) {
                        browser.onResume();
                    }
                }
                // loginFromDialog is called even on cancel, with null activity, username and
                // password alongside the callback.
                CredentialAuthenticator.loginFromDialog(null, null, null, HttpAuthDialogFragment.this.authCallback);
                HttpAuthDialogFragment.this.dismiss();
            }
        });

        final DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both fields are trimmed, so input of only spaces counts as empty and keeps the
                // dialog open with a toast.
                String username = ((EditText) view.findViewById(R.id.basic_auth_username_text)).getText().toString().trim();
                String password = ((EditText) view.findViewById(R.id.basic_auth_password_text)).getText().toString().trim();
                if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                    CredentialAuthenticator.loginFromDialog(activity, username, password,
                            HttpAuthDialogFragment.this.authCallback);
                    HttpAuthDialogFragment.this.dismiss();
                } else {
                    Dialogs.showToast(getString(R.string.credentials), Toast.LENGTH_SHORT);
                }
            }
        };
        builder.setPositiveButton(android.R.string.ok, positive);
        final AlertDialog dialog = builder.create();
        // The OK button is handled without the dialog's own dismissal, so it stays open while a
        // field is empty.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        positive.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                });
            }
        });
        return dialog;
    }

    /**
     * Must be called before the user presses a button; otherwise loginFromDialog receives a null
     * callback.
     */
    public void setAuthCallback(CredentialAuthenticator.AuthContext authCallback) {
        this.authCallback = authCallback;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Log.d(TAG, "dismiss listener");

        // Runs after either button, since both call dismiss(). A finishing activity skips the
        // refresh. The pending-login check happens after refreshFragment, on whichever fragment is
        // current by then.
        ModuleActivity activity = (ModuleActivity) getActivity();
        if (activity != null) {
            if (activity.isFinishing()) return;
            activity.refreshFragment(false);
            BaseWebFragment browser = activity.getCurrentFragment();
            if (browser != null && browser.isLoginPending()) {
                browser.onResume();
            }
        }

    }
}
