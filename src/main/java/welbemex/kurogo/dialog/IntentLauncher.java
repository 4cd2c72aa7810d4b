/*
 * Starts other apps' activities for URLs, package names and URIs, and creates FileProvider URIs
 * for new files in the app's shared folder. openUrl and launchAppOrChooser both call
 * startResolvedIntent once a default handler resolves, which pins the intent to that activity.
 * When no default handler resolves, launchAppOrChooser builds a chooser instead or reports that
 * nothing handled the request. createCameraUri and createSharedFileUri write into the same
 * files/shared directory that FileDownloadTask.openFile moves downloads into.
 */
package welbemex.kurogo.dialog;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import welbemex.kurogo.AppResources.StringIds;
import welbemex.kurogo.application.AppPrefs;

public class IntentLauncher {
    public static final String LOG_TAG = IntentLauncher.class.getSimpleName();

    /*
     * opens the url in the activity that handles it, or shows an error toast if there is none
     */
    public static void openUrl(Context context, String url) {
        Log.d(LOG_TAG, "openURL " + url);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        PackageManager pm = context.getPackageManager();
        // Intent.resolveActivity looks for a default handler, which is the match
        // startResolvedIntent needs to be non-null.
        if (intent.resolveActivity(pm) != null) {
            startResolvedIntent(context, intent, pm);
        } else {
            Dialogs.showToast(context.getString(welbemex.kurogo.AppResources.StringIds.generic_error_description), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Shows the system chooser even when only one app can handle the URI.
     */
    public static void openWithChooser(Context context, Uri uri) {
        String prompt = context.getResources().getString(StringIds.dialog_choose_application);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        Intent chooser = Intent.createChooser(intent, prompt);
        Log.d(LOG_TAG, "starting new activity: " + uri.getPath());
        context.startActivity(chooser);
    }

    /**
     * Requires a default activity for the intent. The resolved package and activity name become
     * the explicit component, and setFlags replaces any flags already on the intent.
     */
    public static void startResolvedIntent(Context context, Intent intent, PackageManager pm) {
        ResolveInfo resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
        intent.setPackage(resolveInfo.resolvePackageName);
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        context.startActivity(intent);
    }

    /*
    * attempts to launch an application based on its package name. if that fails it tries to resolve a
    * suitable intent. if there are multiple apps it will disambiguate. if no app can handle it, it
    * returns false.
     */
    public static boolean launchAppOrChooser(Context context, String mPackageName) {
        boolean handled = true;
        PackageManager pm = context.getPackageManager();
        // A launch intent exists only for an installed package with a launcher entry; otherwise
        // the same string is tried as a VIEW URI.
        Intent packageIntent = pm.getLaunchIntentForPackage(mPackageName);
        if (packageIntent != null) {
            context.startActivity(packageIntent);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mPackageName));
            List<ResolveInfo> answers = pm.queryIntentActivities(intent, 0);
            if (answers.size() > 0) {
                // With a default handler the intent goes straight to it. Otherwise every matching
                // activity is offered in a chooser as an initial intent alongside the base intent.
                if (pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null
                        || intent.resolveActivity(pm) != null) {
                    startResolvedIntent(context, intent, pm);
                } else {
                    List<Intent> targetedShareIntents = new ArrayList<>();
                    for (ResolveInfo app : answers) {
                        String packageName = app.activityInfo.packageName;
                        Intent targetedShareIntent = new Intent(intent);
                        targetedShareIntent.setComponent(new ComponentName(app.activityInfo.packageName, app.activityInfo.name));
                        targetedShareIntent.setPackage(packageName);
                        targetedShareIntents.add(targetedShareIntent);
                    }
                    Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, intent);
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));
                    context.startActivity(chooserIntent);
                }
            } else {
                // No activity matches the URI, so the caller is told that nothing was started.
                handled = false;
            }
        }
        return handled;
    }

    //create a unique shared file uri for a camera picture.
    public static Uri createCameraUri(Context ctx) {
        // createTempFile inserts a generated part between the prefix and .jpg, so two calls in the
        // same millisecond still get distinct files.
        return createSharedFileUri(ctx, "camera_" + System.currentTimeMillis(), ".jpg");
    }

    /**
     * Returns null when the folder or file cannot be created, so callers must handle a null URI.
     */
    public static Uri createSharedFileUri(Context ctx, String prefix, String extension) {
        Uri uri = null;
        try {
            File appFileDir = new File(ctx.getFilesDir(), "shared");
            if (!appFileDir.exists()) {
                appFileDir.mkdirs();
            }
            File sharedFile = File.createTempFile(prefix, extension, appFileDir);
            Log.d(LOG_TAG, "new file ok " + sharedFile.getAbsolutePath());
            uri = FileProvider.getUriForFile(ctx, AppPrefs.getPackageName()+".FileAuthority", sharedFile);
        } catch (IOException ex) {
            ex.printStackTrace();
            Log.e(LOG_TAG, "file exception: " + ex.getMessage());
        }
        return uri;
    }
}
