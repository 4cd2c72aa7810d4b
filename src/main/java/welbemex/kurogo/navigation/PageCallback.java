/*
 * OkHttp callback for a page request that holds its activity only weakly, together with the URL
 * that was asked for. Failures and responses are sent to static handlers that PageLoader's login
 * path also calls directly. A response is dropped if the activity is gone. Successful, 999 and 403
 * responses become a page, either a PDF download or a web fragment built and committed through
 * PageLoader. Other codes either pop the back stack again while NavigationManager's
 * customParentActive flag is set, or show an error toast unless they are redirects. All UI work is
 * posted with runOnUiThread.
 */
package welbemex.kurogo.navigation;

import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;

import welbemex.kurogo.AppResources;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.auth.CacheInterceptor;
import welbemex.kurogo.browser.BaseWebFragment;
import welbemex.kurogo.dialog.FileDownloadTask;
import welbemex.kurogo.error.KurogoError;
import welbemex.kurogo.sitemodel.PageOptions;
import welbemex.kurogo.url.KgoUrl;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class PageCallback implements Callback {
    /**
     * Held weakly so that a pending request does not keep a closed activity in memory.
     */
    private final WeakReference<ModuleActivity> activityRef;
    private final KgoUrl pageUrl;
    public static final String logTag = PageCallback.class.getSimpleName();

    public PageCallback(ModuleActivity activity, KgoUrl url) {
        activityRef = new WeakReference<>(activity);
        pageUrl = url;
    }

    @Override
    public void onFailure(Call call, final IOException exception) {
        Log.w(logTag, "onFailure in Fragment Manager");
        // Failures that arrive while the app is in the background are only logged.
        if (KurogoApplication.isInForeground()) {
            handleFailure(exception, resolveActivity(activityRef));
        }
    }

    /**
     * A null or finishing activity gets a log line only. UnauthorizedException is logged without
     * any error UI, and every other exception, null included, goes to KurogoError.handleError.
     */
    public static void handleFailure(IOException exception, final ModuleActivity activity) {
        if (activity == null || activity.isFinishing()) {
            Log.e(logTag, "Fragment Manager activity is null");
        } else {
            Log.e(logTag, "callback failure " +
                    (exception != null && !TextUtils.isEmpty(exception.getMessage()) ? exception.getMessage() : "Callback Error, fragment manager"));
            if (exception instanceof CacheInterceptor.UnauthorizedException) {
                Log.w(logTag, "auth exception error message: " + exception.getMessage());
            } else {
                KurogoError.handleError(activity);
            }
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Foreground checking happens in resolveActivity; when it returns null, handleResponse
        // closes the response and stops.
        handleResponse(resolveActivity(activityRef), response, pageUrl);
    }

    public static void handleResponse(final ModuleActivity activity, Response response, final KgoUrl pageUrl) {
        if (activity == null || activity.isFinishing()) {
            Log.i(logTag, "null activity, cannot show page");
            // OkHttp responses hold a connection until closed, so a dropped response is closed
            // here.
            if (response != null) {
                response.close();
            }
            return;
        }
        if (CacheInterceptor.isEmptyResponse(response)) {
            Log.d(logTag, "Callback, bad response");
            // The error toast appears only when there is no response object at all.
            if (response == null) {
            showErrorMessage(activity, "");
            }
            return;
        }

        int code = response.code();
        Log.d(logTag, "Fragment Callback response code " + code);

        // Any 2xx status, or 999, is handed on to be rendered as a page.
        if (response.isSuccessful() || code == 999) {
            handleDocumentResponse(activity, response, pageUrl);
        } else if (code == 403) {
            Log.w(logTag, "403 error message: " + response.message());
            handleDocumentResponse(activity, response, pageUrl);
        } else if (NavigationManager.customParentActive) {
            // the 'current' parent url was invalid - pop the back stack again
            NavigationManager.customParentActive = false;
            // The flag was cleared just above, so if the next page also fails the code falls
            // through to the toast instead of popping once more.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Log.d(logTag, "popping backstack again due to invalid parent url");
                    NavigationManager.popBackStack(activity);
                }
            });
        } else {
            // Redirect status codes end silently; other failures show the HTTP status message.
            if (!response.isRedirect())
                showErrorMessage(activity, response.message());
        }
        // handleDocumentResponse reads the body before it returns, and its Runnable uses only the
        // request, so closing here does not lose the page data.
        response.close();
    }

    /**
     * Turns a response into a displayed page. data holds, in order, the request URL, the body
     * text, the MIME type and the charset, as built by PageLoader.extractResponseData.
     */
    static void handleDocumentResponse(final ModuleActivity activity, final Response response, final KgoUrl pageUrl) {
        // A page arrived, so a "current" parent that was being reloaded was valid.
        NavigationManager.customParentActive = false;
        final String[] data = PageLoader.extractResponseData(response);

        // A null data array (the body read failed) or an empty body both lead to the error toast.
        if (data != null && !TextUtils.isEmpty(data[1])) {
            final PageOptions pageOptions = PageOptions.fromHeaders(response.headers().toMultimap());

            // Parameters after ';' are split off in parseMediaType, so a PDF type with a charset
            // parameter still matches here. The file is downloaded again from the request URL and
            // the current fragment is refreshed.
            if ("application/pdf".equals(data[2])) {
                FileDownloadTask.downloadFromUrl(activity, data[0]);
                activity.refreshFragment(false);
                response.close();
            } else {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // The Referer header of the original request, set in PageLoader.navigate,
                        // is passed on to the new fragment.
                        String referer = response.request().header("Referer");
                        BaseWebFragment fragment = PageLoader.createFragment(activity, pageOptions, referer, pageUrl);

                        PageLoader.commitFragment(activity, pageUrl, fragment, data);
                    }
                });
            }
        } else {
            showErrorMessage(activity, response.message());
        }
    }

    public static ModuleActivity resolveActivity(WeakReference<ModuleActivity> activityRef) {
        ModuleActivity activity = activityRef.get();
        // Returns null when the activity has been collected or isInForeground reports false.
        if (activity == null || !KurogoApplication.isInForeground()) {
            Log.w(logTag, "dropping fragment transaction, callback returned to null activity");
            activity = null;
        }
        return activity;
    }

    /**
     * Needs a non-null activity. The text is the generic error string, followed by a newline and
     * the message when the message is not empty.
     */
    static void showErrorMessage(final ModuleActivity activity, final String message) {
        final String text = activity.getString(AppResources.StringIds.generic_error_description) +
                       (TextUtils.isEmpty(message) ? "" : "\n" + message);
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.refreshFragment(false);

                BaseWebFragment currentFragment = activity.getCurrentFragment();
                if (currentFragment != null && currentFragment.isVisible()) {
                    // The visible fragment's onResume is called directly so its resume logic runs
                    // again after the refresh.
                    currentFragment.onResume();
                }

                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
