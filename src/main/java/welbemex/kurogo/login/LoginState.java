package welbemex.kurogo.login;

import android.util.Log;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

import welbemex.kurogo.auth.ApiResponse;
import welbemex.kurogo.dialog.JsonStringReader;
import welbemex.kurogo.theme.Site;

/**
 * The reply of the login API: the API envelope whose "response" object holds "success",
 * "action", "authority", "token" (the login-token API URL) and "returnUrl". Fields the reply lacks,
 * or that a bad reply leaves unread, stay null.
 */
public class LoginState implements ApiResponse.ResponseParser {

    public static final String TAG = LoginState.class.getSimpleName();

    public Boolean success;
    public String action;
    public String authority;
    public String token;
    public String returnUrl;

    public LoginState(String json) {
        ApiResponse apiResponse = new ApiResponse();
        if (apiResponse.parseResponse(json, this)) {
            // A login reply saves a new deploy hash without reloading the site.
            Site.updateDeployHash(apiResponse.getDeployHash(), this);
        } else {
            Log.w(TAG, "login reply not parsed: " + apiResponse.getError());
        }
    }

    @Override
    public Object parse(JsonParser jp) throws IOException {
        if (jp.nextToken() != JsonToken.START_OBJECT) {
            jp.skipChildren();
            return this;
        }
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String key = jp.getCurrentName();
            if (key.equals("success")) {
                JsonToken value = jp.nextToken();
                success = value == JsonToken.VALUE_TRUE ? Boolean.TRUE
                        : value == JsonToken.VALUE_FALSE ? Boolean.FALSE : null;
                jp.skipChildren();
            } else if (key.equals("action")) {
                action = JsonStringReader.readStringValue(jp);
            } else if (key.equals("authority")) {
                authority = JsonStringReader.readStringValue(jp);
            } else if (key.equals("token")) {
                token = JsonStringReader.readStringValue(jp);
            } else if (key.equals("returnUrl")) {
                returnUrl = JsonStringReader.readStringValue(jp);
            } else {
                jp.nextToken();
                jp.skipChildren();
            }
        }
        return this;
    }
}
