/*
 * Downloads a web resource through the system DownloadManager and opens the result once the
 * download completes. The task fetches the address on a background thread via CacheChecker, then
 * either sends a calendar file to openCalendarFile or builds a request in downloadResponse. That
 * request carries the original request's headers, the WebView cookies, the user agent and, when
 * credentials are found, a Basic Authorization header. Both paths end in enqueueDownload, which
 * records each download id in a static list shared with the static completion receiver. The
 * receiver opens only ids found in that list, moving file-scheme results into the app's shared
 * folder so they can be served through a FileProvider.
 */
package welbemex.kurogo.dialog;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import welbemex.kurogo.AppResources.StringIds;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.AppPrefs;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.auth.CacheChecker;
import welbemex.kurogo.auth.CacheInterceptor;
import welbemex.kurogo.auth.CredentialAuthenticator;
import welbemex.kurogo.navigation.PageLoader;

import okhttp3.Credentials;
import okhttp3.Response;

/**
 * Holds the activity only weakly, so a running download does not keep a finished activity alive;
 * every use of the activity checks it for null first.
 */
public class FileDownloadTask extends AsyncTask<Void, Integer, String> {
    public static final String LOG_TAG = FileDownloadTask.class.getSimpleName();
    final String pageAddress;
    final WeakReference<ModuleActivity> activityRef;
    /**
     * Shared by every task and by the static receiver: ids are added on enqueue and removed when
     * their completion broadcast arrives, so only downloads started here are opened. Tasks add ids
     * on their own threads, so the list is synchronized.
     */
    private static final List<Long> pendingDownloadIds = Collections.synchronizedList(new ArrayList<Long>());

    public FileDownloadTask(String _pageAddress, ModuleActivity _activity) {
        pageAddress = _pageAddress;
        activityRef = new WeakReference<>(_activity);
    }

    @Override
    protected String doInBackground(Void... params) {
        return download(params);
    }

    @Override
    protected void onPostExecute(String result) {
        onDownloadFinished(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Cancelling here means onPostExecute, and so onDownloadFinished, is not reached for an
        // empty address.
        if (TextUtils.isEmpty(pageAddress)) {
            Log.e(LOG_TAG, "Download task without mPageAddress parameter");
            cancel(true);
        } else {
            ModuleActivity activity = activityRef.get();
            // Calendar files requested while the app is in the foreground refresh the fragment first.
            if(KurogoApplication.isInForeground() && activity != null && UrlUtils.isCalendarFile(pageAddress)){
                activity.refreshFragment(true);
            }
        }
    }

    /**
     * Returns a file name only on the generic download path. A calendar response, a cleared
     * activity or an empty response all give null, so onDownloadFinished shows no toast for them.
     */
    protected String download(Void... v) {
        ModuleActivity activity = activityRef.get();
        if (activity != null) {
            Response response = CacheChecker.fetchResponse(activity, pageAddress);
            if (CacheInterceptor.isEmptyResponse(response)) {
                Log.e(LOG_TAG, "bad response: "+pageAddress);
                return null;
            }
            String[] headerItems = PageLoader.extractResponseData(response);
            // Index 2 of the extracted data is compared with MIME types, and index 0 is checked
            // for an .ics suffix and passed on as the calendar URL. A null index 2 sends even an
            // .ics name to the generic path.
            if ((headerItems[2] != null) && (headerItems[2].equals("text/calendar") || headerItems[0].endsWith(".ics"))) {
                Log.d(LOG_TAG, "ICS file Downloading " + headerItems[0]);
                openCalendarFile(activity, headerItems[0]);
                // The calendar is fetched again by URL through DownloadManager, so the fetched
                // response is only closed here; downloadResponse closes it on the other path.
                response.close();
            } else {
                Log.d(LOG_TAG, "file download");
                return downloadResponse(activity, response, headerItems[2]);
            }
        }
        return null;
    }

    protected void onDownloadFinished(String result) {
        super.onPostExecute(result);
        final ModuleActivity activity = activityRef.get();
        // The toast and fragment refresh need a task that was not cancelled, a live activity that
        // is not finishing and a non-empty file name.
        if (!isCancelled() && activity != null && !activity.isFinishing() && !TextUtils.isEmpty(result)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, activity.getResources().getString(StringIds.toast_starting_download), Toast.LENGTH_SHORT).show();
                    activity.refreshFragment(false);
                }
            });
        }
    }

    //downloads a pdf or a calendar file and returns its file name
    public static String downloadFromUrl(Context context, String url) {
        String filename = null;
        Response response = CacheChecker.fetchResponse(context, url);
        if (CacheInterceptor.isEmptyResponse(response)) {
            Log.e(LOG_TAG, "bad response: "+url);
        } else {
            String[] headerItems = PageLoader.extractResponseData(response);
            if (headerItems[2] != null) {
                if (headerItems[2].equals("application/pdf")){
                    filename = downloadResponse(context, response, headerItems[2]);
                    Log.d(LOG_TAG, "filename from downLoadUrl " + filename);
                } else if (headerItems[2].equals("text/calendar") || headerItems[0].endsWith(".ics")) {
                    openCalendarFile(context, url);
                    filename = Uri.parse(url).getLastPathSegment();
                }
            }
        }
        return filename;
    }

    /**
     * The request appears in the notification and the downloads UI, and sends the app user agent
     * plus the cookies the WebView holds for that URL.
     */
    public static DownloadManager.Request buildRequest(String _url) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(_url));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setVisibleInDownloadsUi(true);
        request.addRequestHeader("User-Agent", AppPrefs.getUserAgent());
        String cookie = CookieManager.getInstance().getCookie(_url);
        request.addRequestHeader("Cookie", cookie);
        return request;
    }

    /**
     * Requests the already fetched URL again through DownloadManager instead of reading the okhttp
     * body. It returns the chosen file name and closes the response.
     */
    public static String downloadResponse(Context context, Response response, String mimeType) {
        String url = response.request().url().toString();
        Map<String, List<String>> mHeaderFields = response.request().headers().toMultimap();
        Log.d(LOG_TAG, "Downloading " + url);
        Uri Download_Uri = Uri.parse(url);
        DownloadManager.Request request = buildRequest(url);
        //adding headers
        if(mHeaderFields != null && !mHeaderFields.isEmpty()){
            for(String key : mHeaderFields.keySet()){
                // Only headers with exactly one value are copied; keys that have several values or
                // an empty name are skipped.
                if(!TextUtils.isEmpty(key) && mHeaderFields.get(key).size() == 1){
                    request.addRequestHeader(key, mHeaderFields.get(key).get(0));
                    Log.d(LOG_TAG,"adding header to request " + key);
                }
            }
            mHeaderFields.clear();
        }
        String header = null;
        // For attachment; filename="report.pdf" the split on filename= leaves "report.pdf", and
        // stripping the quotes gives report.pdf. The extended filename*= form falls back to the
        // URL's last path segment.
        if (!TextUtils.isEmpty(response.header("Content-Disposition"))) {
            header = response.header("Content-Disposition");
            if (header.contains("filename")) {
                if (header.contains("*=")) {
                    header = Download_Uri.getLastPathSegment();
                } else {
                    String[] parts = header.split("filename=");
                    if ( parts.length > 1 ) {
                        header = parts[1].replace("filename", "").replace("\"", "").trim();
                    }  else {
                        // Reached when nothing follows filename=. The text after the last = is
                        // used, or else the text after the last space; an empty result falls back
                        // to the URL below.
                        int pos = header.lastIndexOf("=");
                        if ( pos >= 0) {
                            header = header.substring(pos+1).replace("\"", "").trim();
                        } else {
                            pos = header.lastIndexOf(" ");
                            if (pos >= 0){
                                header = header.substring(pos+1).replace("\"", "").trim();
                            }
                        }
                    }
                }
                Log.d(LOG_TAG, "disposition filename " + header);

            }
        }
        String filename = null;
        if (TextUtils.isEmpty(header)) {
            filename = Download_Uri.getLastPathSegment();
        } else filename = header;
        //pdf downloads get a .pdf extension
        if ( !TextUtils.isEmpty(mimeType) && mimeType.equals("application/pdf")){
            if (!filename.endsWith(".pdf")) {
                filename += ".pdf";
            }
        }
        // When credentials are returned for this URL, every header of the original request is
        // added again, including each value of multi-valued headers, with Authorization set to a
        // Basic value built from them.
        com.burgstaller.okhttp.digest.Credentials cred = CredentialAuthenticator.findCredentials(url, "");
        if (cred != null) {
            Map<String, List<String>> mDownloadHeaders = response.request().headers().newBuilder().set("Authorization", Credentials.basic(cred.getUserName(), cred.getPassword())).build().toMultimap();
            //adding headers
            if (mDownloadHeaders != null) {
                for (String key : mDownloadHeaders.keySet()) {
                    for (String value : mDownloadHeaders.get(key)) {
                        request.addRequestHeader(key, value);
                    }
                }
                mDownloadHeaders.clear();
            }
        }
        enqueueDownload(context, filename, request);
        response.close();
        return filename;
    }

    public static void openCalendarFile(Context context, String fileUrl){
        //webcal links are fetched over https
        Uri uri = Uri.parse(fileUrl);
        // DownloadManager requests accept only http and https URIs, so a webcal URL has to be
        // rewritten before buildRequest.
        if (uri != null && "webcal".equals(uri.getScheme())) {
            fileUrl = fileUrl.replace("webcal", "https");
        }
        enqueueDownload(context, uri.getLastPathSegment(), buildRequest(fileUrl));
    }

    public static void enqueueDownload(Context context, String filename, DownloadManager.Request request){
        request.setTitle(filename);
        // The MIME type is guessed from the file name's extension, so a name without a known
        // extension gets a null type.
        request.setMimeType(getMimeType(filename));
        request.setDescription(context.getString(StringIds.toast_starting_download)+" "+filename);
        Log.d(LOG_TAG, "downloading " + filename);
        // Registered while downloads started here are pending, so each broadcast arrives once.
        if (pendingDownloadIds.isEmpty()) {
            context.registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
        // The list is empty exactly when the receiver is not registered by this class: it is
        // registered before the first id is added and unregistered after the last one is removed.
        // Storing the enqueue id lets the receiver ignore other apps' downloads that also match
        // the filter.
        pendingDownloadIds.add(((DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request));
        Dialogs.showToast(context.getString(welbemex.kurogo.AppResources.StringIds.toast_starting_download), Toast.LENGTH_SHORT);
    }
    /*
     * opens files whose download was enqueued by this class once they complete
     */
    public static final BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // A missing extra gives -1, which fails the positive-id check and takes the error
                // branch.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (pendingDownloadIds.contains(downloadId) && downloadId > 0 ) {
                    // The id is removed before the query, so it is dropped even when the download
                    // failed or its row cannot be read.
                    pendingDownloadIds.remove(Long.valueOf(downloadId));
                    Log.d(LOG_TAG, "file download completed");
                    Uri uri = null;
                    DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
                    Cursor c = downloadManager.query(query);

                    if (c.moveToFirst()) {
                        // The first column of the row must equal the id. Only a successful status
                        // opens the file; other statuses end here without a message.
                        if (downloadId == c.getInt(0)) {
                            // Download completed.
                            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));

                            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                // create uri of output file.
                                DownloadManager downloadManager2 = (DownloadManager) context.getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
                                // openFile turns a file-scheme URI into a FileProvider URI and
                                // passes any other scheme on unchanged.
                                uri = downloadManager2.getUriForDownloadedFile(downloadId);
                                Log.d(LOG_TAG, uri.getPath());
                                openFile(context.getApplicationContext(), uri, getMimeType(uri.getPath()));
                            }
                        }
                    }
                } else {
                    Log.e(LOG_TAG, "File download broadcast, ID_KEY mismatch");
                    Dialogs.showToast(context.getString(welbemex.kurogo.AppResources.StringIds.generic_error_description), Toast.LENGTH_SHORT);
                }
                // Unregistered once no download started here is pending.
                if (pendingDownloadIds.isEmpty()) {
                    context.unregisterReceiver(this);
                }
            } else {
                Log.e(LOG_TAG, "File download broadcast, unexpected action: " + action);
            }
        }
    };

    /**
     * Hands a URI to a viewer app with read permission granted, and does nothing for a null URI. A
     * file-scheme URI is first moved into files/shared, the folder
     * IntentLauncher.createSharedFileUri also uses, and replaced by a FileProvider URI whose
     * authority is the package name plus .FileAuthority.
     */
    static void openFile(Context context, Uri uri, String mimeType) {
        if (uri != null) {
            if ("file".equals(uri.getScheme())) {
                File file = new File(uri.getPath());
                File appFileDir = new File(context.getFilesDir(), "shared");
                if (!appFileDir.exists()) {
                    appFileDir.mkdirs();
                }
                File new_file = new File(appFileDir, file.getName());
                // A file on another filesystem, such as external storage, cannot be renamed into
                // the app's folder, so it is copied there and removed.
                if (!file.renameTo(new_file)) {
                    try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(new_file)) {
                        byte[] buffer = new byte[8192];
                        // Copies in 8192-byte chunks until read returns no bytes. The source is
                        // deleted only after a copy that raised no exception; on failure the
                        // method returns without opening anything.
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "unable to move file " + e.getMessage());
                        Dialogs.showToast(context.getString(welbemex.kurogo.AppResources.StringIds.generic_error_description), Toast.LENGTH_SHORT);
                        return;
                    }
                    file.delete();
                }
                Log.d(LOG_TAG, "new file ok "+new_file.getAbsolutePath());
                uri = FileProvider.getUriForFile(context, AppPrefs.getPackageName()+".FileAuthority", new_file);
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType);
            // NEW_TASK is required because the receiver passes the application context, not an
            // activity.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(LOG_TAG, "unable_to_open_file");
                Dialogs.showToast(context.getString(welbemex.kurogo.AppResources.StringIds.generic_error_description), Toast.LENGTH_SHORT);
            }
        }
    }

    //looks up the MIME type from the file extension of the url
    public static String getMimeType(String url) {
        String result = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            result = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return result;
    }
}
