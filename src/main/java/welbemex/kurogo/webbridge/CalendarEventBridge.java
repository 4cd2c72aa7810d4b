/*
 * Turns a calendar web-bridge request into the system's "new event" editor. execute copies the
 * start and end times, location, title, all-day flag, description and URL from the query into an
 * ACTION_INSERT intent and starts it through the activity with request code 88. When that screen
 * returns, onActivityResult sets the toolbar's refresh tag and, if result data came back, tells
 * the page with {"added": true}. Times arrive as seconds and are converted to the milliseconds the
 * calendar extras expect.
 */
package welbemex.kurogo.webbridge;

import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

import welbemex.kurogo.AppResources;
import welbemex.kurogo.activity.ModuleActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarEventBridge extends WebBridgeHandler {

    public static final String TAG = CalendarEventBridge.class.getSimpleName();

    protected CalendarEventBridge(Uri uri, ModuleActivity activity) {
        super(uri, activity);
    }

    /**
     * The refresh tag is set on the toolbar whatever the outcome. The page gets {"added": true}
     * whenever result data is present, without looking at the result code; with no data it gets no
     * callback.
     */
    @Override
    public void onActivityResult(int resultCode, Intent res) {
        ModuleActivity activity = activityRef.get();
        if(activity == null){
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }

        activity.mToolbar.setTag(AppResources.StringIds.refresh, true);
        
        if(res != null){
            JSONObject jobj = new JSONObject();
            try {
                jobj.put("added", true);
                activity.sendNativeApiCallback(statusCallback, jobj, null);
            } catch (JSONException e) {
            } 
        }
        
    }

    @Override
    public void execute() {
        ModuleActivity activity = activityRef.get();
        if(activity == null){
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }

        // ACTION_INSERT on the Events URI only opens the platform's event editor prefilled with
        // the extras below; this class writes nothing to the calendar itself.
        Intent calIntent = new Intent(Intent.ACTION_INSERT);
        calIntent.setData(CalendarContract.Events.CONTENT_URI);
            
        // CalendarContract takes milliseconds, API gives seconds
        if(getParam("start") != null) {
            // The multiply below turns seconds into milliseconds, e.g. 1700000000 becomes
            // 1700000000000.
            long startSeconds = parseSeconds(getParam("start"));
        
            // parseSeconds yields 0 for bad input, so a start of "abc", "0" or "-5" leaves
            // beginTime unset and the editor uses its own default.
            if (startSeconds > 0) {
                calIntent.putExtra("beginTime", startSeconds * 1000);
            }
        }
        
        if(getParam("end") != null) {
            long endSeconds = parseSeconds(getParam("end"));
            if (endSeconds > 0) {
                calIntent.putExtra("endTime", endSeconds * 1000);
            }
        }
        
        if(getParam("location") != null){
            calIntent.putExtra("eventLocation", getParam("location"));
        }
        
        if(getParam("title") != null){
            calIntent.putExtra("title", getParam("title"));
        }

        String allDay = getParam("allday");
        // Only the exact strings "true" and "1" turn on all-day; "TRUE" or "yes" leave the extra
        // unset.
        if (allDay != null && (allDay.equals("true") || allDay.equals("1"))) {
            calIntent.putExtra("allDay", true);
        }
        
        StringBuilder sb = new StringBuilder(0);
        
        if(getParam("description") != null){
            sb.append(getParam("description"));
        }
        
        // The URL is appended after a blank line only when a description is already there:
        // description "Talk" and url "u" give "Talk\n\nu", while a URL alone gives just "u".
        if(getParam("url") != null){
            if (sb.length() > 0) {
                sb.append("\n\n");
            }
            sb.append(getParam("url"));
        }
        
        if (sb.length() > 0) {
            calIntent.putExtra("description", sb.toString());
            sb.setLength(0);
        }
        
        // Request code 88 is how the activity routes the editor's result back to onActivityResult
        // here.
        activity.startHandlerActivity(calIntent, this, 88);
        
    }

    /**
     * Parses trimmed decimal seconds, so " 1700000000 " gives 1700000000. It returns 0 for text
     * that is not a long, and for values above Long.MAX_VALUE / 1000 (9223372036854775), because
     * multiplying those by 1000 in execute would overflow.
     */
    private static long parseSeconds(String value) {
        try {
            long seconds = Long.parseLong(value.trim());
            if (seconds > Long.MAX_VALUE / 1000) {
                return 0;
            }
            return seconds;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
    
}
