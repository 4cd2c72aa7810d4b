/*
 * Reads the next JSON token as a string; for any other token it skips an object or array value and
 * returns null, also returning null when the parser throws.
 */
package welbemex.kurogo.dialog;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public class JsonStringReader {
    public static String readStringValue(JsonParser jp) {
        String value = null;
        try {
            JsonToken jsonToken = jp.nextToken();
            if (jsonToken == JsonToken.VALUE_STRING) {
                value = jp.getText();
            } else {
                jp.skipChildren();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return value;
    }
}
