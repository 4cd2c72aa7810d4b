/*
 * Asks the user for a fingerprint before opening a login URL passed in the arguments. Each
 * onResume starts a scan through FingerprintManagerCompat with a fresh CancellationSignal, and
 * onPause cancels it; FingerprintCallback reports each outcome to showError or showSuccess. On
 * success a short animation plays, and when it ends the URL is loaded in the ModuleActivity and
 * the dialog is dismissed. The password button hands off to a login fragment or TabLoginActivity,
 * and cancelling leads to cancelSignIn, which resumes a pending login or navigates back.
 */
package welbemex.kurogo.browser;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.activity.TabLoginActivity;
import welbemex.kurogo.dialog.LoginUtils;
import welbemex.kurogo.navigation.NavigationManager;
import welbemex.kurogo.url.KgoUrl;

/**
 * Limited to Android M and later; showError and showSuccess use the two-argument
 * Resources.getColor, which only exists from that API level.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintDialogFragment extends AppCompatDialogFragment implements DialogInterface.OnClickListener {

    public static final String TAG = FingerprintDialogFragment.class.getSimpleName();

    protected TextView statusText;
    protected ImageView fingerprintIcon;

    /**
     * Replaced in each onResume, because a cancelled signal stays cancelled and could not be
     * reused for the next scan.
     */
    private CancellationSignal cancelSignal;

    /**
     * The login URL is stored under "url" and read back on success, on the password button and on
     * cancel.
     */
    public static FingerprintDialogFragment newInstance(String loginUrl) {
        final FingerprintDialogFragment fragment = new FingerprintDialogFragment();
        Bundle args = new Bundle();
        args.putString("url", loginUrl);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needs both sensor hardware and at least one enrolled fingerprint; a device with a sensor but
     * no enrolled prints gives false.
     */
    public static boolean isFingerprintReady(Context context) {
        FingerprintManagerCompat mgr = FingerprintManagerCompat.from(context);
        return mgr.isHardwareDetected()
                && mgr.hasEnrolledFingerprints();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields across configuration changes, while onPause and
        // onResume still run, so the scan is stopped and restarted around them.
        setRetainInstance(true);
        setStyle(STYLE_NORMAL, getTheme());
    }

    @Override
    public void onResume() {
        super.onResume();
        FingerprintCallback cb = new FingerprintCallback();
        cancelSignal = new CancellationSignal();

        FingerprintManagerCompat mgr = FingerprintManagerCompat.from(getContext());
        // Scanning starts on every resume and the matching cancel is in onPause(), so the sensor is not
        // held while the fragment is paused.
        mgr.authenticate(null, 0, cancelSignal, cb, null);

        // cancelling the dialog backs out of the sign-in
        getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelSignIn();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the scan begun in onResume(); onResume() must have run first, otherwise cancelSignal would
        // still be null here.
        cancelSignal.cancel();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // Inflated with no parent, since AlertDialog places the view in its own container through
        // setView.
        final View view = LayoutInflater.from(getContext()).inflate(
                R.layout.fragment_fingerprint, null,  false);
        statusText = (TextView) view.findViewById(R.id.fin_textViewStatus);
        fingerprintIcon = (ImageView) view.findViewById(R.id.fin_imageViewFingerprint);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.fingerprint_optin_title)
                .setView(view)
                .setCancelable(false);

        // the password button arrives in onClick as BUTTON_NEGATIVE, cancel as BUTTON_POSITIVE
        builder.setNegativeButton(R.string.pwd, this)
                .setPositiveButton(android.R.string.cancel, this);

        return builder.create();
    }

    private void showError(CharSequence error) {
        // Callbacks can come in after the fragment has detached; getActivity() being null means there are no
        // resources or views left to update.
        if (getActivity() != null) {
            fingerprintIcon.setImageResource(R.drawable.ic_fingerprint_error);
            statusText.setText(error);
            statusText.setTextColor(getResources().getColor(R.color.warning_color, getActivity().getTheme()));
            // Each error turns the icon a further 90 degrees from its current angle, with a slight
            // overshoot, so repeated errors keep turning it.
            fingerprintIcon.animate()
                    .rotationBy(90)
                    .setInterpolator(new OvershootInterpolator(1.4f))
                    .setDuration(500);

        }
    }

    private void showSuccess() {
        if (getActivity() != null) {
            fingerprintIcon.setImageResource(R.drawable.ic_fingerprint_success);
            statusText.setText(getString(R.string.fingerprint_auth_success));
            statusText.setTextColor(getResources().getColor(R.color.success_color, getActivity().getTheme()));

            // The icon starts tilted at 60 degrees and eases back to 0 over 500 ms. The listener
            // waits for that animation to end before loading the URL.
            fingerprintIcon.setRotation(60.f);
            fingerprintIcon.animate()
                    .rotation(0.f)
                    .setInterpolator(new DecelerateInterpolator(1.4f))
                    .setDuration(500)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The URL is loaded only while the fragment is still attached, but the
                            // dialog is dismissed either way.
                            if (getActivity() != null) {
                                ((ModuleActivity) getActivity()).loadUrl(getArguments().getString("url"));
                            }
                            FingerprintDialogFragment.this.dismiss();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });

        }


    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                KgoUrl url = KgoUrl.create(getArguments().getString("url"));
                ModuleActivity activity = (ModuleActivity) getActivity();
                // isNativeBrowserContext chooses between the in-app login fragment and
                // TabLoginActivity, which is started for a result with loginRequestCode.
                if (LoginUtils.isNativeBrowserContext(url)) {
                    dialog.dismiss();
                    NavigationManager.showLoginFragment(activity, url);
                } else {
                    NavigationManager.startIntent(activity, TabLoginActivity.createIntent(activity, url),
                            TabLoginActivity.loginRequestCode);
                    dialog.dismiss();
                }
                break;
            case DialogInterface.BUTTON_POSITIVE:
                // cancel() fires the OnCancelListener set in onResume, which leads to
                // cancelSignIn.
                dialog.cancel();
                break;
        }
    }

    /**
     * A loginLoader tag on the toolbar marks a login waiting to resume, and if resumePendingLogin
     * takes it the method stops. Otherwise loginInProgress is cleared and the user goes to the
     * navigation parent of the login URL. When KgoUrl.create gives null the back stack is popped,
     * and a URL with no parent leads nowhere.
     */
    void cancelSignIn() {
        Log.i(TAG, "cancel sign-in button");

        ModuleActivity activity = (ModuleActivity) getActivity();

        if (activity.mToolbar.getTag(R.id.loginLoader) != null) {
            if (NavigationManager.resumePendingLogin(activity)) {
                Log.i(TAG, "going to auth url");

                return;
            }
        }

        KgoUrl url = KgoUrl.create(getArguments().getString("url"));

        NavigationManager.loginInProgress = false;
        if (url != null) {
            KgoUrl backUrl = NavigationManager.findNavigationParent(url);
            if (backUrl != null) {
                Log.d(TAG, "found back url " + backUrl.getUrlWithParams());
                NavigationManager.openUrl(activity, backUrl);
            }
        } else {
            NavigationManager.popBackStack(activity);
            Log.e(TAG, "no login refer params, no site backup url");
        }
    }

    /**
     * An error ends the scan until the next onResume, while failures and help messages leave it
     * running. All three are shown the same way through showError.
     */
    class FingerprintCallback extends FingerprintManagerCompat.AuthenticationCallback {

        @Override
        public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
            showError(FingerprintDialogFragment.this.getString(R.string.fingerprint_auth_failed));
        }

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            super.onAuthenticationError(errMsgId, errString);
            showError(errString);
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            super.onAuthenticationHelp(helpMsgId, helpString);
            showError(helpString);
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            showSuccess();
        }
    }

}
