/*
 * Asks the user whether to opt in to stored login for a server, and on yes starts an encryption
 * service with the server and the login token API. The arguments hold the server (under TAG), the
 * token API and the return URL. The callback is kept in a static weak reference, so the latest
 * newInstance call decides which callback every instance reports to. Whatever the answer, the
 * dialog's dismissal reports the return URL to that callback with true.
 */
package welbemex.kurogo.browser;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.util.Log;

import java.lang.ref.WeakReference;

import welbemex.kurogo.AppResources;
import welbemex.kurogo.auth.LoginRequest;
import welbemex.kurogo.login.EncryptService;
import welbemex.kurogo.login.EncryptServiceV23;
import welbemex.kurogo.theme.Site;

public class OptInDialogFragment extends AppCompatDialogFragment
        implements DialogInterface.OnClickListener {

    /**
     * Static and weak: shared by all instances, replaced by each newInstance call, and empty once
     * the callback object is collected.
     */
    private static WeakReference<LoginRequest.LoginCallback> callbackRef;
    public static final String TAG = OptInDialogFragment.class.getSimpleName();

    public static OptInDialogFragment newInstance(final String server,
                                                  final String loginTokenAPI,
                                                  final String returnURL,
                                                  LoginRequest.LoginCallback cb) {
        final OptInDialogFragment dialogFragment = new OptInDialogFragment();

        final Bundle args = new Bundle();
        args.putString(TAG, server);
        args.putString("loginTokenAPI", loginTokenAPI);
        args.putString("returnURL", returnURL);

        dialogFragment.setArguments(args);

        callbackRef = new WeakReference<>(cb);
        return dialogFragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so the arguments and instance survive rotation.
        setRetainInstance(true);

        // STYLE_NORMAL with the current theme keeps the dialog's styling consistent with the
        // current theme.
        setStyle(STYLE_NORMAL, getTheme());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        Log.d(TAG,"create dialog");

        int titleId = AppResources.StringIds.opt_title;
        int messageId = AppResources.StringIds.opt_body;
        // When fingerprint use is ready, fingerprint wording replaces the plain opt-in title and
        // body.
        if (FingerprintDialogFragment.isFingerprintReady(getContext())) {
            titleId = AppResources.StringIds.fingerprint_optin_title;
            messageId = AppResources.StringIds.fprint_optin_prompt;
        }

        // Both buttons and the dismiss listener are routed to this fragment.
        return new AlertDialog.Builder(getActivity())
                .setTitle(titleId)
                .setMessage(messageId)
                .setCancelable(true)
                .setNegativeButton(AppResources.StringIds.no, this)
                .setPositiveButton(AppResources.StringIds.yes, this)
                .setOnDismissListener(this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case Dialog.BUTTON_NEGATIVE:
                // declined, just close the dialog
                dismiss();
                break;
            case Dialog.BUTTON_POSITIVE:
                final Bundle args = getArguments();
                // The service is chosen by API level, matching the key prefixes that
                // LoginFragment.handleCallback removes on logout.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    getContext().startService(EncryptServiceV23.createIntent(getContext(),
                            args.getString(TAG),
                            args.getString("loginTokenAPI")));
                } else {
                    getContext().startService(EncryptService.createIntent(getContext(),
                            args.getString(TAG),
                            args.getString("loginTokenAPI")));
                }

                dismiss();
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // A dialog dismissed while the view is torn down, e.g. on rotation, is no answer; the
        // fragment shows a new one, which this dismissal must leave standing.
        if (dialog != getDialog()) {
            return;
        }
        super.onDismiss(dialog);
        Log.d(TAG,"dismiss listener");

        // Reached after yes, no and cancel alike, so the callback cannot tell from this call which
        // answer was given.
        if (callbackRef != null && callbackRef.get() != null) {
            callbackRef.get().onLoginResult(getArguments().getString("returnURL"), true);
        } else {
            Log.e(TAG,"calling object is null");
        }

    }

    /**
     * Appends the host of the site's home URL to the provided login server
     * prefix.
     */
    public static String appendServerHost(String providedLoginServer) {
        return  providedLoginServer + Uri.parse(Site.homeUrl).getHost();
    }

}
