/*
 * OkHttp interceptor that adds a Referer taken from the current page, retries null results,
 * handles gateway timeouts, and follows redirects by hand, stopping at login URLs. When a page
 * comes only from the cache, it returns that copy at once and starts a tagged, forced-network
 * revalidation. The reply to that revalidation reaches responseCallback, which either broadcasts
 * the fresh content or hands it to the active ModuleActivity's fragment. Tagged calls that reach
 * the network take the other branch of intercept: a success is cached through PageOptions, a 304
 * ends the call with an IOException, and a 401 ends it with UnauthorizedException. App state is
 * read through static members of NavigationManager, KurogoApplication and ConnectivityActivity.
 */
package welbemex.kurogo.auth;

import okhttp3.CacheControl;
import android.support.v4.content.LocalBroadcastManager;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;

import welbemex.kurogo.AppResources;
import welbemex.kurogo.activity.ConnectivityActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.application.LoginReturnUrl;
import welbemex.kurogo.browser.BaseWebFragment;
import welbemex.kurogo.browser.PageFragment;
import welbemex.kurogo.dialog.LoginUtils;
import welbemex.kurogo.navigation.NavigationManager;
import welbemex.kurogo.navigation.PageLoader;
import welbemex.kurogo.sitemodel.PageOptions;
import welbemex.kurogo.url.KgoUrl;
import welbemex.kurogo.views.SnackbarLoader;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

public class CacheInterceptor implements Interceptor {

        public static final String TAG = CacheInterceptor.class.getSimpleName();

        /**
         * Receives the reply to the revalidation enqueued in intercept. It runs on an OkHttp
         * dispatcher thread, so UI work is passed on through broadcasts or runOnUiThread.
         */
        private final okhttp3.Callback responseCallback = new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                if (e.getMessage() != null) {
                    Log.d(TAG, "OKGOInterceptor::onFailure threw IOException with message: " + e.getMessage());
                } else {
                    Log.d(TAG, "OKGOInterceptor::onFailure called");
                }
                // A failure is surfaced only when the device is offline; otherwise it is just
                // logged.
                if (!KurogoApplication.isNetworkConnected(KurogoApplication.getInstance())) {
                    Intent intent = new Intent("OK_Call_No_Connection");
                    LocalBroadcastManager.getInstance(KurogoApplication.getInstance()).sendBroadcast(intent);
                    Log.d(TAG, "no network, broadcast sent");
                }
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) {
                // Null and 504 replies are dropped; isEmptyResponse has already closed the 504
                // one.
                if (isEmptyResponse(response)) {
                    return;
                }
                if (!response.isSuccessful()) {
                    Log.i(TAG, "Force network response!! " + response.message() + " code: " + response.code());
                    response.close();
                    return;
                }
                Log.d(TAG, "Interceptor got response");
                PageOptions options = PageOptions.fromHeaders(response.headers().toMultimap());
                Log.d(TAG, "X-Kurogo-Page-RefreshOnReturn: " + options.refreshOnReturn);
                Log.d(TAG, "X-Kurogo-Page-PullToRefresh: " + options.pullToRefresh);
                // While a navigation is in progress, fresh content for a page that does not ask to
                // refresh on return is discarded, and the navigating flag is cleared.
                if (!options.refreshOnReturn && NavigationManager.isNavigating()) {
                    NavigationManager.setNavigating(false);
                    response.close();
                    return;
                }

                String autoRefreshStale = response.header("X-Kurogo-Page-AutoRefreshStale");
                if (autoRefreshStale == null) {
                    Log.d(TAG, "X-Kurogo-Page-AutoRefreshStale missing from response from URL: " + response.request().url().toString());
                } else {
                    Log.d(TAG, "X-Kurogo-Page-AutoRefreshStale: " + response.header("X-Kurogo-Page-AutoRefreshStale"));
                    // Example: a header value of "0" broadcasts the content, while "1" or an empty
                    // value sends it straight to the current fragment.
                    boolean broadcast = !TextUtils.isEmpty(autoRefreshStale) && !autoRefreshStale.equals("1");
                    String[] responseData = PageLoader.extractResponseData(response);
                    if (broadcast) {
                        // broadcast the updated content
                        Intent intent = new Intent(SnackbarLoader.TAG);
                        intent.putExtra("PageOptions", options);
                        intent.putExtra("PageContent", responseData);
                        if (KurogoApplication.isInForeground()) {
                            // The broadcast is sent only while the app is in the foreground; in
                            // the background the fresh content is discarded.
                            KurogoApplication.getInstance().sendBroadcast(intent);
                        } else {
                            Log.w(TAG, "no app, no broadcast of updated content");
                        }
                    } else {
                        // send content to currently active fragment
                        if (KurogoApplication.isInForeground() &&
                                ConnectivityActivity.sCurrentActivity instanceof ModuleActivity) {
                            ModuleActivity activity = (ModuleActivity) ConnectivityActivity.sCurrentActivity;
                            deliverToActivity(activity, responseData, options);
                        } else {
                            Log.e(TAG, "cannot update page with new content - is app active? " +
                                    KurogoApplication.isInForeground());
                        }
                    }
                }

                // The earlier returns close the response themselves; this closes it after the
                // header handling on the remaining paths.
                response.close();
            }
        };

        /**
         * The steps run in a fixed order: add the Referer, proceed, retry on null, handle a 504,
         * follow redirects, then decide on caching. The cache decision must come after the
         * redirect step, because that step replaces response with the final hop.
         */
        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            final Request current = chain.request();
            Request.Builder builder = current.newBuilder();

            String referer = null;
            if (ModuleActivity.sCurrentActivity instanceof ModuleActivity) {
                ModuleActivity activity = (ModuleActivity) ModuleActivity.sCurrentActivity;
                BaseWebFragment currentFragment = activity.getCurrentFragment();
                if (currentFragment instanceof PageFragment) {
                    KgoUrl originalRef;
                    // The Referer is the current page's original URL when it differs from the last
                    // navigation entry. Otherwise it is the last URL accessed by the fragment one
                    // step back, and no Referer is set when that fragment or its URL is missing.
                    if (!NavigationManager.isOriginalMatchingLast(currentFragment)) {
                        originalRef = KgoUrl.create(((PageFragment) currentFragment).getOriginalUrl());
                    } else {
                        PageFragment previousFragment = (PageFragment) NavigationManager.getFragmentAt(activity, 1);
                        originalRef = previousFragment != null ? KgoUrl.create(previousFragment.getLastAccessedUrl()) : null;
                    }
                    if (originalRef != null) {
                        referer = originalRef.getFullUrl();
                        if (referer != null) {
                            builder.header("Referer", referer);
                        }
                    }
                }
            }

            Request new_request = builder.build();
            String request_url = new_request.url().toString();
            Response response = chain.proceed(new_request);

            // Retry null responses before throwing IOException
            if (response == null) {
                Log.d(TAG, "null response retry");
                // Makes up to four further attempts (i from 0 to 3), each with the original
                // request, so the added Referer is not sent on retries.
                for (int i = 0; response == null && i <= 3; i++) {
                    response = chain.proceed(current.newBuilder().build());
                }
                if (response == null) {
                    Log.e(TAG, "Hit max retries");
                    throw new IOException("Hit max retries");
                }
            }

            Log.d(TAG, "response code " + response.code());

            // Runs before the redirect step, so a 504 is either replaced by a forced-network retry
            // or ends the call with an IOException.
            response = handleGatewayTimeout(response, chain, current);

            // Follow redirects manually and stop at login urls
            int max_redirect_count = 10;
            if (response.isRedirect()) {
                int redirect_count = 0;
                String location = null;
                // The loop runs while the count is at most 10, so up to 11 hops are followed. If
                // the response after the 11th hop still redirects, the check below throws.
                while (response.isRedirect() && redirect_count <= max_redirect_count) {
                    // Follow redirects
                    location = response.header("Location");
                    if (!TextUtils.isEmpty(location)) {
                        // A relative Location is resolved against the URL of the response that
                        // sent it; one that cannot be resolved is kept as written.
                        if (response.request().url().resolve(location) != null) {
                            location = response.request().url().resolve(location).toString();
                        }
                    } else {
                        location = null;
                    }
                    Log.d(TAG, "location: " + location);
                    if (TextUtils.isEmpty(location)) {
                        Log.d(TAG, "empty location or invalid url");
                        break;
                    }
                    redirect_count++;
                    // A login URL ends the chain: the redirect response itself is returned
                    // unfollowed. Navigation to the login page starts only for login requests or
                    // the app's login return URL.
                    if (LoginUtils.isLoginUrl(location)) {
                        KgoUrl loginUrl = KgoUrl.create(location);
                        if (LoginUtils.isLoginRequest(loginUrl) || location.startsWith(LoginReturnUrl.loginReturnUrl)) {
                            NavigationManager.redirectToLogin(loginUrl);
                        }
                        Log.d(TAG, "login api, interceptor redirect to login " + location);
                        return response;
                    }
                    // Each hop is rebuilt from the original request with only the URL changed and
                    // the cache bypassed, so the Referer is dropped. The previous response is
                    // closed before the next proceed.
                    Request req = current.newBuilder().url(location).cacheControl(CacheControl.FORCE_NETWORK).build();
                    response.close();
                    response = chain.proceed(req);
                }
                Log.d(TAG, redirect_count + " response code after redirect " + response.code());
                if (response.isRedirect() && redirect_count > max_redirect_count) {
                    Log.e(TAG, "hit max redirects here");
                    response.close();
                    throw new IOException("Hit max redirects");
                }
            }

            // Tagged requests that reached the network, like the revalidation built below with
            // tag(true), take this branch; untagged or purely cached responses take the else
            // branch.
            if (response.networkResponse() != null && current.tag() != null) {
                if (response.isSuccessful()) {
                    Log.d(TAG, "tagged call returns network response");
                    PageOptions.cacheFromResponse(response, request_url);
                } else if (response.code() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    response.close();
                    throw new IOException("Cache is up to date");
                } else {
                    Log.w(TAG, "force network call is not successful " + response.code() + ": " + response.message());
                    // Other failures are passed through unchanged, except a 401, which becomes
                    // UnauthorizedException.
                    if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        response.close();
                        throw new UnauthorizedException(request_url + "responded with a 401 status code");
                    }
                }
            } else {
                if (response.isSuccessful()) {
                    // The page was served from the cache alone: the caller gets the cached copy
                    // now, and the request below checks it against the server.
                    if (response.cacheResponse() != null && response.networkResponse() == null) {
                        // Force a call to the server on success for cached content
                        // to check if cache is up to date
                        Log.i(TAG, "cached response success");
                        OkHttpClient client = CacheChecker.getClient();
                        String etag = response.header("ETag");

                        Request.Builder revalidation =
                                current.newBuilder()
                                        .cacheControl(CacheControl.FORCE_NETWORK)
                                        .tag(true);
                        if (referer != null) {
                            revalidation.header("Referer", referer);
                        }
                        // With an ETag, the revalidation becomes a conditional request, so an
                        // unchanged page can answer 304.
                        if (!TextUtils.isEmpty(etag)) {
                            revalidation.header("If-None-Match", response.header("ETag"));
                        }

                        if (KgoUrl.create(request_url).isType("api") ||
                                (TextUtils.isEmpty(etag) && KgoUrl.create(request_url).isType("external"))) {
                            client.newCall(revalidation.build());
                        } else {
                            // Enqueued in the background; its result goes to responseCallback
                            // while this method returns the cached response without waiting.
                            client.newCall(revalidation.build()).enqueue(responseCallback);
                        }
                    } else {
                        Log.d(TAG, "successful response is from the network");
                    }
                } else {
                    Log.w(TAG, "response is not successful " + response.code() + ": " + response.message());
                }

                Log.i(TAG, "Interceptor end, return response");
            }

            return response;
        }

        /**
         * Any code other than 504 is returned unchanged. For a 504 in the foreground with a
         * network connection, the request is sent once more with the cache bypassed, and that
         * result is returned without its code being checked again. When offline, an
         * OK_Call_No_Connection broadcast precedes the IOException.
         */
        Response handleGatewayTimeout(Response response, Interceptor.Chain chain, Request current) throws IOException {
            if (response.code() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) { // Handle timeout errors
                // While the app is not in the foreground, a 504 ends the call.
                if (!KurogoApplication.isInForeground()) {
                    response.close();
                    throw new IOException("App is not active");
                }
                if (!KurogoApplication.isNetworkConnected(KurogoApplication.getInstance())) {
                    Log.e(TAG, "network problem, show error loading page");
                    Intent intent = new Intent("OK_Call_No_Connection");
                    LocalBroadcastManager.getInstance(KurogoApplication.getInstance()).sendBroadcast(intent);
                    response.close();
                    throw new IOException("Network problem, show error loading page");
                } else {
                    response = chain.proceed(current.newBuilder().cacheControl(CacheControl.FORCE_NETWORK).build());
                    if (response == null) {
                        Log.e(TAG, "no cache response, no response force network " + current.url().toString());
                        throw new IOException("no cache response, no response on force network");
                    }
                }
            }
            return response;
        }

        /**
         * The fragment is read on the calling thread, before the UI-thread task runs. With no
         * fragment, a short error toast is shown instead, and page options are applied only to a
         * PageFragment.
         */
        public static void deliverToActivity(final ModuleActivity activity, final String[] content, final PageOptions options) {
            final BaseWebFragment fragment = activity.getCurrentFragment();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (fragment != null) {
                        Log.d(TAG, "activity loading response into fragment");
                        PageLoader.loadDataIntoFragment(fragment, content);
                        if (fragment instanceof PageFragment && options != null) {
                            ((PageFragment)fragment).applyPageOptions(options);
                        }
                    } else {
                        Log.w(TAG, "no fragment for network response");
                        Toast.makeText(activity, AppResources.StringIds.generic_error_description, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        /**
         * Null and 504 both mean there is nothing to deliver. Only the 504 is closed here, so
         * callers must not use it afterwards.
         */
        public static boolean isEmptyResponse(Response response) {
            if (response == null) {
                Log.d(TAG, "skip null response");
                return true;
            } else if (response.code() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                Log.d(TAG, "skip empty response");
                response.close();
                return true;
            }
            return false;
        }

        /**
         * Extends IOException so it travels OkHttp's normal failure path while letting callers
         * tell a 401 apart from other failures.
         */
        public static class UnauthorizedException extends IOException {
            public UnauthorizedException(String message) {
                super(message);
            }
        }
    }
