/*
 * Parses a JSON reply from the server into its payload, an optional error and two hash strings.
 * parseResponse walks the top-level object field by field: "response" goes to a caller-supplied
 * ResponseParser, "error" is read into a ServerError by parseError, and other fields are skipped.
 * Any IOException while reading becomes a NativeError, so success is reported as no error having
 * been set.
 */
package welbemex.kurogo.auth;

import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import welbemex.kurogo.dialog.JsonStringReader;
import welbemex.kurogo.error.KurogoError;
import welbemex.kurogo.error.NativeError;
import welbemex.kurogo.error.ServerError;

public class ApiResponse {

    public static final String TAG = ApiResponse.class.getSimpleName();

    private Object response;

    private KurogoError error;

    /**
     * These start as empty strings and are only replaced when the reply carries the field.
     */
    private String stateHash = "";

    private String deployHash = "";

    public Object getResponse() {
        return response;
    }

    public KurogoError getError() {
        return error;
    }

    public String getStateHash() {
        return stateHash;
    }

    public String getDeployHash() {
        return deployHash;
    }

    /**
     * Returns true when no error is held. Content that does not open with a JSON object leaves
     * every field as it was, so the result then depends only on an error kept from an earlier call
     * on the same instance.
     */
    public boolean parseResponse(String content, ResponseParser parser) {
        JsonFactory f = new JsonFactory();

        try {
            JsonParser jp = f.createParser(content);
            JsonToken current;

            current = jp.nextToken();
            if (current == JsonToken.START_OBJECT) {
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    String fieldName = jp.getCurrentName();
                    if (fieldName.equals("stateHash")) {
                        stateHash = JsonStringReader.readStringValue(jp);
                    } else if (fieldName.equals("deployHash")) {
                        deployHash = JsonStringReader.readStringValue(jp);
                    } else if (fieldName.equals("error")) {
                        error = parseError(jp);
                    } else if (fieldName.equals("response")) {
                        if (parser != null) {
                            try {
                                // The payload parser must consume exactly this field's value,
                                // because the loop's next nextToken call expects a field name or
                                // the closing brace.
                                response = parser.parse(jp);
                            } catch(IOException e) {
                                // A failure inside the payload parser is kept as the error, but
                                // the outer loop goes on reading the remaining fields.
                                error = NativeError.fromException(e);
                            }
                        } else {
                            Log.w(TAG, "no parser found for request " + toString());
                            jp.skipChildren();
                        }
                    } else {
                        jp.skipChildren();
                    }
                }

            }

        } catch (IOException e) {
            error = NativeError.fromException(e);
        }


        return error == null;
    }

    /**
     * An object value yields a ServerError built from code, title, message and, when present, a
     * string map from "data". Any other value returns null, so parseResponse reports the reply as
     * successful.
     */
    private KurogoError parseError(JsonParser jp) throws IOException {
        ServerError ret = null;

        JsonToken current = jp.nextToken();
        if (current == JsonToken.START_OBJECT) {
            // A missing code stays 0, and a missing title or message stays null.
            int code = 0;
            String title = null;
            String message = null;
            Object attachment = null;

            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();
                if (fieldName.equals("code")) {
                    // nextIntValue moves to the value and returns it, or returns the default
                    // passed in (the code so far) when the value is not an integer.
                    code = jp.nextIntValue(code);
                } else if (fieldName.equals("title")) {
                    title = JsonStringReader.readStringValue(jp);
                } else if (fieldName.equals("message")) {
                    message = JsonStringReader.readStringValue(jp);
                } else if (fieldName.equals("data")) {
                    current = jp.nextToken();
                    if (current == JsonToken.START_OBJECT) {
                        Map<String, String> data = new HashMap<String, String>();
                        attachment = data;
                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                            String key = jp.getCurrentName();
                            String value = JsonStringReader.readStringValue(jp);
                            // Entries whose value reads as null are left out, so the attachment
                            // can be an empty map.
                            if (value != null) {
                                data.put(key, value);
                            }
                        }
                    }
                } else {
                    jp.skipChildren();
                }
            }

            ret = new ServerError(code, title, message);
            if (attachment != null) {
                ret.setAttachment(attachment);
            }
        }

        return ret;
    }

    public static interface ResponseParser {
        public Object parse(JsonParser jp) throws IOException;
    }




    /**
     * Reads the payload's single token. Only a JSON true gives true, so false, null or any other
     * value all give false.
     */
    public static class BooleanParser implements ResponseParser {

        @Override
        public Object parse(JsonParser jp) throws IOException {
            return jp.nextToken() == JsonToken.VALUE_TRUE;
        }
    }

}
