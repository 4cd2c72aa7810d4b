/*
 * Registers or unregisters this device for push messages with the server's messaging module, whose
 * id comes from the MessagingModule preference and becomes the path, as in module/register.json.
 * register and unregister check stored preferences and construct a request, which builds its query
 * from the GCM token, package name and any stored device id and pass key, then sends it at once.
 * The static isRegister flag selects both the parameters built and how parse reads the reply. The
 * static registering flag blocks another request until a response or failure arrives. A successful
 * registration stores the device id and pass key that later requests send back.
 */
package welbemex.kurogo.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.dialog.JsonStringReader;
import welbemex.kurogo.notifications.RegistrationIntentService;

import okhttp3.Call;
import okhttp3.Response;

public class PushRegistration extends BaseRequest implements ApiResponse.ResponseParser {

    public static final String TAG = PushRegistration.class.getSimpleName();
    /**
     * Shared by all instances and read again by parse when the reply arrives, so it reflects
     * whichever action was set last.
     */
    public static boolean isRegister = true;
    private static boolean registering;

    public PushRegistration (Context context, String action) {
        super(PreferenceManager.getDefaultSharedPreferences(KurogoApplication.getInstance()).getString("MessagingModule", null), action);

        // While a request is pending the constructor stops right after super, leaving no
        // parameters set and sending nothing.
        if (registering) {
            return;
        }

        if (action.equals("register")) {
            isRegister = true;
        }

         if (action.equals("unregister")) {
            isRegister = false;
        }

         params = buildParams(context);
        setParams(params);
        registering = true;
        load(context);

    }

    @Override
    public void load(Context context) {
        // Sends through CacheChecker.enqueue rather than the enqueueCached used by the base load.
        contextRef = new WeakReference<Context>(context);
        CacheChecker.enqueue(context, buildUrl(), this);
    }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // The base handler parses the body with this object's parse, as no listener is set,
            // and keeps the result in responseParser, which the checks below read.
            super.onResponse(call, response);

            // Cleared after the base handler so an empty or failed reply still allows the next
            // request.
            registering = false;
            if (CacheInterceptor.isEmptyResponse(response)) {
                return;
            }

            if (!response.isSuccessful()) {
                response.close();
                return;
            }

            if (isRegister) {
                Object result = responseParser.getResponse();
                // Registration counts as successful only when parse returned Boolean true, meaning
                // both keys were stored.
                if (result instanceof Boolean && (boolean)result) {
                    Log.d(TAG, "Successfully registered device with Kurogo.");

                } else if (responseParser.getError() != null) {
                        Log.w(TAG, responseParser.getError().toString());
                }
            } else {
                Log.d(TAG, "unregister onCompletion ");
                Object result = responseParser.getResponse();
                if (!(result instanceof Boolean) || !(boolean)result) {
                    Log.w(TAG, "Unexpected response when unregistering push notifications");
                }
            }
            response.close();
        }

    @Override
    public void onFailure(Call call, IOException e) {
        super.onFailure(call, e);
        registering = false;
    }

     @Override
     public Object parse(JsonParser jp) throws IOException {

        // For registration, reads device_id and pass_key from the top-level object, skipping every
        // other field and any non-object reply; both are saved only when both are present, and the
        // Boolean returned says whether they were.
        if (isRegister) {

            String deviceId = null;
            String passKey = null;
            boolean success = false;

            if (jp.nextToken() == JsonToken.START_OBJECT) {
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    String name = jp.getCurrentName();
                    Log.d(TAG, "parse name? " + name);
                    if (name.equals("device_id")) {
                        deviceId = JsonStringReader.readStringValue(jp);
                    } else if (name.equals("pass_key")) {
                        passKey= JsonStringReader.readStringValue(jp);
                    } else {
                        jp.skipChildren();
                    }

                }
            } else {
                jp.skipChildren();
            }

            if (deviceId != null && passKey != null) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(KurogoApplication.getInstance())
                        .edit();
                editor.putString("notifications.device_id", deviceId);
                editor.putString("notifications.pass_key", passKey);
                editor.apply();
                success = true;
                Log.d(TAG, "device id? " + deviceId);

            } else {
                Log.e(TAG, "Error with device id " + (deviceId==null) + " or pass key " + (passKey==null));
            }

            return success;
        } else {
            Log.d(TAG, "unregister response parsing");
            // Unregistration replies are read as a plain boolean.
            return new ApiResponse.BooleanParser().parse(jp);
        }
    }

    /**
     * Builds the query for the current isRegister value: platform=android on every call,
     * device_token and app_id only when registering, and device_id and pass_key whenever non-empty
     * ones are stored. For example a register call with a stored id yields five keys, platform,
     * device_token, app_id, device_id and pass_key, each with one value.
     */
    static HashMap<String, List<String>> buildParams(Context context) {

        HashMap<String, List<String>> params = new HashMap<>();

        // add information about platform
        ArrayList<String> values = new ArrayList<>();
        values.add("android");
        params.put("platform", values);

        if (isRegister) {
            // add a GCM device token

            ArrayList<String> dtValues = new ArrayList<>();

            // A missing token would be added as a null value; register checks for the token before
            // a request is built.
            dtValues.add(PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                            .getString("notifications.gcm.token", null));
            params.put("device_token", dtValues);

            ArrayList<String> appValues = new ArrayList<>();
            appValues.add(context.getPackageName());
            params.put("app_id", appValues);
        }
            String deviceId = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                    .getString("notifications.device_id", null);
            if (!TextUtils.isEmpty(deviceId)) {
                ArrayList<String> deviceIdValues = new ArrayList<>();
                deviceIdValues.add(deviceId);
                params.put("device_id", deviceIdValues);
            }
            String passKey = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                    .getString("notifications.pass_key", null);
            if (!TextUtils.isEmpty(passKey)) {
                ArrayList<String> pkValues = new ArrayList<>();
                pkValues.add(passKey);
                params.put("pass_key", pkValues);
            }

        return params;
    }

    public static void startRegistrationService() {
        Context c = KurogoApplication.getInstance();

        // get the module ID to see if we are even going to be messaging on the platform
        String messagingModuleID = PreferenceManager.getDefaultSharedPreferences(c)
                    .getString("MessagingModule", null);

        // Without a messaging module no service is started.
        if (messagingModuleID != null) {
            Intent intent = new Intent(c, RegistrationIntentService.class);
            c.startService(intent);
            Log.d(TAG, "intent service to register GCM");
        }
    }

    /**
     * Sends a registration only when both a GCM token and a messaging module are stored; otherwise
     * the request is dropped with a warning.
     */
    public static void register(Context context) {
        // if the token is not stored, or if platform has not set up messaging, don't register
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        if (preferences.getString("notifications.gcm.token", null) != null
                && preferences.getString("MessagingModule", null) != null) {
            new PushRegistration(context, "register");
            Log.d(TAG, "starting registration request");
            isRegister = true;
        } else {
            Log.w(TAG, "dropping register request");
        }
    }

    public static void unregister(Context context) {
        // only unregister when messaging is set up, a device id and pass key are stored and no
        // request is pending, since a pending one stops the unregister request being sent
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        if (preferences.getString("MessagingModule", null) != null
                && preferences.getString("notifications.device_id", null) != null
                && preferences.getString("notifications.pass_key", null) != null && !registering) {

            isRegister = false;
            Log.d(TAG, "unregistering device");
            // The request is built before the stored id and pass key are removed below, since
            // buildParams reads them from preferences during construction.
            new PushRegistration(context, "unregister");

            // The module is cleared and the keys are removed right away, whatever the server later
            // replies.
            RegistrationIntentService.setMessagingModule(null);

            // clear the stored device id and pass key
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(KurogoApplication.getInstance())
                    .edit();
            editor.remove("notifications.device_id");
            editor.remove("notifications.pass_key");
            editor.apply();
        } else {
            Log.w(TAG, "dropping unregister request");
        }
    }

}
