/*
 * Text helpers: reading an InputStream whole or line by line through an optional LineFilter,
 * filling "___name___" placeholders in raw resources, trimming sets of characters with regular
 * expressions and comparing dotted version strings. renderRawResource builds a LineFilter and
 * hands it to readFilteredLines, which applies it to each line. Version comparison parses both
 * strings into four numeric parts and orders the higher version first.
 */
package welbemex.kurogo.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextStreamUtils
{
    public static final String logTag = TextStreamUtils.class.getSimpleName();

    /**
     * A raw Comparator exposed as Comparator<String>; both arguments are cast to String.
     */
    public static final Comparator<String> VERSION_COMPARATOR = new Comparator() {

        @Override
        public int compare(Object o1, Object o2) {
            return compareStrings((String)o1,(String)o2);
        }

        /**
         * Strips any non-numeric prefix, parses the version parts and compares them;
         * the higher version sorts first.
         */
        public int compareStrings(String lhs, String rhs) {
            // A leading prefix such as "v" is dropped, so "v2.10" becomes "2.10".
            lhs = lhs.replaceFirst("^[^0-9]+","");
            rhs = rhs.replaceFirst("^[^0-9]+","");

            int[] lhsParts = parseVersionParts(lhs);
            int[] rhsParts = parseVersionParts(rhs);

            // Both arrays always have four parts, so all four are compared. Example: "2.10" gives
            // {2,10,0,0} and "2.9" gives {2,9,0,0}; at index 1, 10 > 9 returns -1, so "2.10" sorts
            // first. "1.2" and "1.2.0" compare equal.
            int length = Math.min(lhsParts.length, rhsParts.length);

            for (int i = 0; i < length; i++) {
                if (lhsParts[i] > rhsParts[i]) {
                    return -1;
                }
                if (lhsParts[i] < rhsParts[i]) {
                    return 1;
                }
            }

            return 0;
        }
    };


    /**
     * Returns the comparator's order, or 0 with an error log when either side is null.
     */
    public static int compareVersions(String lhs, String rhs) {
        int value = 0;
        if (lhs != null && rhs != null)
            value = VERSION_COMPARATOR.compare(lhs,rhs);
        else
            Log.e(logTag, "problem with version compare? LHS: " + (lhs == null) + " rhs " + (rhs == null));
        return value;
    }

    /**
     * Reads up to four dot-separated numbers and stops at the first other character; missing parts
     * stay 0, so "3.1-beta" gives {3,1,0,0}, and a fifth part is never read.
     */
    private static int[] parseVersionParts(String v) {
        int[] parts = { 0, 0, 0, 0 };
        int partndx = 0;

        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);

            if ((c >= '0') && (c <= '9')) {
                parts[partndx] = ((parts[partndx] * 10) + Character.getNumericValue(c));
            } else if (c == '.') {
                partndx++;

                if (partndx >= parts.length) {
                    break;
                }
            } else {
                break;
            }
        }

        return parts;

    }

    public interface LineFilter {
        String filterLine(String line);
    }



    public static String readStreamWithCharset(InputStream stream, String charSet) {
        String content;
        // The "\A" delimiter makes the scanner return the whole stream as one token. It reads
        // with the given charset, or with the platform default when the charset is empty or its
        // name contains "utf".
        java.util.Scanner scanner = (TextUtils.isEmpty(charSet) || charSet.toLowerCase().contains("utf")
                ? new Scanner(stream) : new Scanner(stream, charSet)).useDelimiter("\\A");
        // An empty stream yields no token and so gives "".
        if (scanner.hasNext()) {
            content = scanner.next();
        } else {
            content = "";
        }
        // The stream is closed here, so the caller must not read from it again.
        try {
            stream.close();
        } catch (IOException e) {
            Log.e(logTag, "issue converting web stream");
        }
        return content;
    }

    /**
     * Each line, after filtering, is followed by "\n", so "a\r\nb" becomes "a\nb\n". A read error
     * stops reading and returns what was gathered; a null filter leaves lines unchanged.
     */
    public static String readFilteredLines(InputStream stream, LineFilter filter) {
        String line;
        InputStreamReader isr = new InputStreamReader(stream);
        BufferedReader bufferedReader = new BufferedReader(isr);
        StringBuilder sb = new StringBuilder();
        try {
            while ((line = bufferedReader.readLine()) != null) {
                if (filter != null) {
                    line = filter.filterLine(line);
                }
                sb.append(line);
                sb.append("\n");
            }
        } catch (IOException e) {
            //do nothing
        } finally {
            try {
                isr.close();
                bufferedReader.close();
            } catch (IOException e) {}
        }
        return sb.toString();
    }

    public static String renderRawResource(Context context, int resourceId, final HashMap<String, String> replacements) {
        // Non-greedy, so "___a___ ___b___" yields the names "a" and "b" rather than one long
        // match.
        final Pattern pattern = Pattern.compile("___(.+?)___");
        TextStreamUtils.LineFilter filter = new TextStreamUtils.LineFilter() {
            @Override
            public String filterLine(String line) {
                // The indexOf check skips the regex on lines with no placeholder. Names absent
                // from replacements stay in the text; "Hi ___user___" with user mapped to "Ann"
                // becomes "Hi Ann".
                if (line.indexOf("___") != -1) {
                    Matcher matcher = pattern.matcher(line);
                    while (matcher.find()) {
                        String replacement = replacements.get(matcher.group(1));
                        if (replacement != null) {
                            line = line.replace(matcher.group(0),replacement);
                        }
                    }
                }
                return line;
            }
        };
        return readFilteredLines(context.getResources().openRawResource(resourceId),
                filter);
    }

    /**
     * chars is placed inside a regex character class as given, so characters such as ']' or '\'
     * must be escaped by the caller. Example: trimCharacters("//a/b//", "/") gives "a/b".
     */
    public static String trimCharacters(String input, String chars) {
        String regex = "^[" + chars + "]+";
        String itemsEndingWithString = "[" + chars + "]+$";
        return input.replaceFirst(regex,"").replaceFirst(itemsEndingWithString,"");
    }

    public static String trimLeadingCharacters(String input, String chars) {
        String regex = "^[" + chars + "]+";
        return input.replaceFirst(regex,"");
    }

    public static String trimTrailingCharacters(String input, String chars) {
        String regex = "[" + chars + "]+$";
        return input.replaceFirst(regex,"");
    }


    /**
     * A tag on the view, which must be a String, overrides the page title; a null or empty result
     * becomes "".
     */
    public static String getPageTitle(WebView view) {
        String title = view.getTitle();
        if (view.getTag() != null) {
            title = (String) view.getTag();
        }
        if (TextUtils.isEmpty(title)) {
            title = "";
        }
        return title;
    }

}
