/*
 * Holds the current site's theme as colour ints, pixel sizes and an icon style. Defaults come from
 * app resources and are overwritten from a JSON theme object. parse reads top-level scalar keys
 * into fields and takes body_background_color from a nested "styles" object. Unless told not to,
 * it also stores the scalar keys as JSON in the "SiteTheme" site preference. getCurrent returns
 * Site.activeTheme, or rebuilds it from that preference when unset. Listeners are held by weak
 * reference in a static list and are called back on the main thread through notifyListeners.
 */
package welbemex.kurogo.theme;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import welbemex.kurogo.AppResources;
import welbemex.kurogo.application.KurogoApplication;

public class Theme {
    public static final String LOG_TAG = Theme.class.getSimpleName();

    /**
     * Called on the main thread, through mainHandler, after notifyListeners.
     */
    public static interface ThemeListener {
        public void onSiteThemeUpdated();
    }

    /**
     * Weak references mean registering does not keep a listener alive; entries whose listener has
     * been collected are skipped when notifying.
     */
    private static final ArrayList<WeakReference<ThemeListener>> listeners = new ArrayList<WeakReference<ThemeListener>>();
    /**
     * Bound to the main looper so callbacks reach the UI thread whatever thread parsed the theme.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Only the following theme directives are recognized; other values are ignored.

    public String navbarIconStyle;

    public int navbarBackgroundColor;
    /**
     * The constructor gives no default to this field, navbarTextSize or navmenuFooterTextColor.
     * They stay 0 unless the theme supplies them, and 0 as a colour int is fully transparent.
     */
    public int navbarTextColor;
    public int navbarTextSize;

    public int navmenuBackgroundColor;
    public int navmenuBorderColor;
    public int navmenuFooterTextColor;
    public int navmenuLinkColor;
    public int navmenuLinkSelectedColor;
    public int navmenuListBackgroundColor;
    public int navmenuSecondaryTextColor;
    public int navmenuTextColor;

    public int fullscreenLoaderBackgroundColor;
    public int fullscreenLoaderForegroundColor;

    public int bodyBackgroundColor; // currently received as a "style" rather than a config directive
    /**
     * Default 16; it is also the base for em, rem and % sizes in resolveSize.
     */
    public int baseFontSize;
    public int standardPadding;

    /**
     * Returns null when no theme is active and the preference is missing or fails to parse. A
     * theme loaded from the preference becomes Site.activeTheme before listeners are notified.
     */
    public static Theme getCurrent() {
        if (Site.activeTheme != null) {
            return Site.activeTheme;

        } else {
            Log.w(LOG_TAG, "theme is not set on current site, checking preference");
            String themeString = Site.getPref("SiteTheme", null);
            if (themeString != null) {
                try {
                    Theme theme = new Theme();
                    JsonParser jp = new JsonFactory().createParser(themeString);
                    // The parser starts before the object, as parse expects, since parse reads the
                    // first token itself.
                    theme.parse(jp, true); // when taken from a preference, we wouldn't want to re-save it to the preference
                    Site.activeTheme = theme;
                    theme.notifyListeners();
                } catch (JsonProcessingException e) {
                    Log.e(LOG_TAG, "JSON error loading theme: " + e.getMessage());
                } catch (IOException e) {
                    Log.e(LOG_TAG, "I/O error loading theme: " + e.getMessage());
                }
            }

            return Site.activeTheme;
        }
    }

    public Theme() {
        // set up defaults

        Resources res = KurogoApplication.getInstance().getResources();

        navbarBackgroundColor = res.getColor(AppResources.ColorIds.defaultNavbarBackgroundColor);

        navmenuBackgroundColor = res.getColor(AppResources.ColorIds.defaultNavmenuBackgroundColor);
        navmenuBorderColor = res.getColor(AppResources.ColorIds.defaultNavmenuBorderColor);
        navmenuLinkColor = res.getColor(AppResources.ColorIds.defaultNavmenuLinkColor);
        navmenuLinkSelectedColor = res.getColor(AppResources.ColorIds.defaultNavmenuLinkSelectedColor);
        // The list background starts from the same resource default as the menu background.
        navmenuListBackgroundColor = res.getColor(AppResources.ColorIds.defaultNavmenuBackgroundColor);
        navmenuTextColor = res.getColor(AppResources.ColorIds.defaultNavmenuTextColor);
        navmenuSecondaryTextColor = res.getColor(AppResources.ColorIds.defaultNavmenuSecondaryTextColor);

        fullscreenLoaderBackgroundColor = res.getColor(AppResources.ColorIds.defaultFullScreenLoaderBackgroundColor);
        fullscreenLoaderForegroundColor = res.getColor(AppResources.ColorIds.boldBlack);

        bodyBackgroundColor = res.getColor(AppResources.ColorIds.bodyBackground);

        baseFontSize = 16;
        standardPadding = 12;
    }

    /**
     * Register the specified listener to receive callback when the current
     * site's theme changes.
     */
    public static void addListener(final ThemeListener listener) {
        // Duplicates are detected by identity, so adding the same listener twice keeps a single
        // entry.
        for (Iterator<WeakReference<ThemeListener>> it = listeners.iterator(); it.hasNext();) {
            if (it.next().get() == listener)
                return;
        }
        listeners.add(new WeakReference<ThemeListener>(listener));
    }

    public static void removeListener(final ThemeListener listener) {
        // Removes every entry whose referent is this exact listener.
        for (Iterator<WeakReference<ThemeListener>> it = listeners.iterator(); it.hasNext();) {
            if (it.next().get() == listener)
                it.remove();
        }
    }

    /**
     * The parser must sit just before the theme object. If the first token is not START_OBJECT,
     * that value is skipped and no field changes. Recognised keys must match exactly. Every scalar
     * key, recognised or not, is copied as raw text into the saved config.
     */
    public void parse(JsonParser jp, boolean dontSavePref) throws IOException {
        // A null configNode is how dontSavePref turns saving off, both per key and at the end.
        ObjectNode configNode = dontSavePref ?
                null : new ObjectMapper(new JsonFactory()).createObjectNode();
        if (jp.nextToken() != JsonToken.START_OBJECT) {
            jp.skipChildren();
        } else {
            try {
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    String key = jp.getCurrentName();
                    JsonToken token = jp.nextToken();
                    // parseStyles returns on the styles object's END_OBJECT, where skipChildren
                    // does nothing. For any other object or array value, skipChildren skips it
                    // whole.
                    if (!token.isScalarValue()) {
                        if (key.equalsIgnoreCase("styles")) {
                            parseStyles(jp);
                        }
                        jp.skipChildren();
                        continue;
                    }

                    // getText gives the raw token text, so a JSON number such as 12 arrives as
                    // "12", with no unit.
                    String value = jp.getText();

                    // Colors arrive as hex strings, sizes as CSS lengths.

                    if (key.equals("navbar_background_color")) {
                        navbarBackgroundColor = resolveColor(value, navbarBackgroundColor);

                    } else if (key.equals("navbar_text_color")) {
                        navbarTextColor = resolveColor(value, navbarTextColor);

                    } else if (key.equals("navbar_icon_style")) {
                        // getValueAsString falls back to "light" when the value has no string
                        // form, such as a JSON null.
                        navbarIconStyle = jp.getValueAsString("light");

                    } else if (key.equals("navmenu_background_color")) {
                        navmenuBackgroundColor = resolveColor(value, navmenuBackgroundColor);

                    } else if (key.equals("navmenu_border_color")) {
                        navmenuBorderColor = resolveColor(value, navmenuBorderColor);

                    } else if (key.equals("navmenu_footer_text_color")) {
                        navmenuFooterTextColor = resolveColor(value, navmenuFooterTextColor);

                    } else if (key.equals("navmenu_link_color")) {
                        navmenuLinkColor = resolveColor(value, navmenuLinkColor);

                    } else if (key.equals("navmenu_link_selected_color")) {
                        navmenuLinkSelectedColor = resolveColor(value, navmenuLinkSelectedColor);

                    } else if (key.equals("navmenu_list_background_color")) {
                        navmenuListBackgroundColor = resolveColor(value, navmenuListBackgroundColor);

                    } else if (key.equals("navmenu_text_color")) {
                        navmenuTextColor = resolveColor(value, navmenuTextColor);

                    } else if (key.equals("navmenu_secondary_text_color")) {
                        navmenuSecondaryTextColor = resolveColor(value, navmenuSecondaryTextColor);

                    } else if (key.equals("fullscreen_loader_background_color")) {
                        fullscreenLoaderBackgroundColor = resolveColor(value, fullscreenLoaderBackgroundColor);

                    } else if (key.equals("fullscreen_loader_foreground_color")) {
                        fullscreenLoaderForegroundColor = resolveColor(value, fullscreenLoaderForegroundColor);

                    } else if (key.equals("base_font_size")) {
                        // Relative sizes use baseFontSize as it stands when their key is read. If
                        // standard_padding comes before base_font_size in the JSON, it resolves
                        // against the old base. Example: "1.5em" with base 16 gives 24.
                        baseFontSize = resolveSize(value, baseFontSize, baseFontSize);

                    } else if (key.equals("standard_padding")) {
                        standardPadding = resolveSize(value, standardPadding, baseFontSize);

                    } else if (key.equals("navbar_text_size")) {
                        navbarTextSize = resolveSize(value, navbarTextSize, baseFontSize);
                    }

                    if (configNode != null) {
                        // The raw text is stored, not the resolved int, so reloading from the
                        // preference resolves each value again.
                        configNode.put(key, value);
                    }
                }

                if (configNode != null) {
                    // Save the theme config in a preference; getCurrent() reads it back when no theme is set.
                    Site.setPref("SiteTheme", configNode.toString());
                }

            } catch (IOException e) { }

            Log.i(LOG_TAG, "set theme");
        }
    }

    /**
     * Called with the parser on the START_OBJECT of the styles value. Only body_background_color
     * is read; an empty value leaves the current colour.
     */
    private void parseStyles(final JsonParser jp) throws IOException {
        Log.d(LOG_TAG, "parse styles");

        String name;

        // Scans keys until body_background_color is found or the styles object ends.
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            name = jp.getCurrentName();
            if (name.equalsIgnoreCase("body_background_color")) {
                jp.nextToken(); // advance to value

                String colorString = jp.getValueAsString();
                if (!TextUtils.isEmpty(colorString)) {
                    bodyBackgroundColor = resolveColor(jp.getValueAsString(), bodyBackgroundColor);
                    Log.d(LOG_TAG, "body background set ");
                }
                break;
            }
        }

        // Skips the rest of the styles object once the body color has been found, ending on its
        // END_OBJECT as the caller's loop expects.
        while (jp.getCurrentToken() != JsonToken.END_OBJECT) {
            jp.nextToken();
        }
    }

    /**
     * Posts one runnable that calls every listener still alive when it runs. Nothing is posted if
     * the list is empty at call time.
     */
    public void notifyListeners() {
        if (listeners.size() > 0) {
            mainHandler.post(new Runnable() {
                @Override
                public void run(){
                    for (Iterator<WeakReference<ThemeListener>> it = listeners.iterator(); it.hasNext();) {
                        WeakReference<ThemeListener> ref = it.next();
                        ThemeListener l = ref.get();
                        if (l != null) l.onSiteThemeUpdated();
                    }
                }
            });
        }
    }

    /**
     * Resolve a CSS size, possibly with units, to an absolute pixel width. Supports
     * px, pt, rem, em, and %; relative units are taken against the base size.
     */
    private static int resolveSize(String sizeSpec, int current, int base) {
        if (sizeSpec.length() > 0) {
            // A bare number such as "16" only matches by splitting into "1" and "6", so its "unit"
            // is a digit and current is kept.
            Pattern pattern = Pattern.compile("([\\d\\.\\-]+)(\\w+|%)");
            Matcher matcher = pattern.matcher(sizeSpec);
            if (matcher.find()) {
                float number = Float.valueOf(matcher.group(1));
                if (number > 0) {
                    String type = matcher.group(2);
                    if (type.equals("px") || type.equals("pt")) {
                        return (int) number;
                    } else if (type.equals("em") || type.equals("rem")) {
                        return (int)(base * number);
                    } else if (type.equals("%")) {
                        return (int)((base * number) / 100);
                    }
                }
            }
        }

        return current;
    }

    /**
     * Resolve a CSS color, possibly just a hex string, to an ARGB int.
     */
    private static int resolveColor(final String color, int current) {
        // An empty string keeps current without running the regex.
        return color.length() > 0 ? parseHexColor(color, current) : current;
    }

    // Parses "#rgb", "#argb", "#rrggbb" or "#aarrggbb"; forms without alpha are opaque.
    private static int parseHexColor(String color, int current) {
        // The whole string must be 3 to 8 hex digits, with an optional leading '#'.
        Pattern pattern = Pattern.compile("#?[[A-F][a-f][0-9]]{3,8}");
        if (color.matches(pattern.pattern())) {
            if (color.charAt(0) == '#') {
                color = color.substring(1);
            }
            int offset = 1;
            int alpha = 15;
            // Short forms use one digit per channel and long forms two. Short forms default alpha
            // to 15, which doubles to 255, and long forms default it to 255.
            if (color.length() >= 6) {
                offset = 2;
                alpha = 255;
            }
            // Four- and eight-digit forms carry alpha first. For example, "80ff0000" gives alpha
            // 0x80 and leaves "ff0000" for the colour channels.
            if (color.length() == 4 || color.length() == 8) {
                alpha = Integer.parseInt(color.substring(0, offset), 16);
                color = color.substring(offset);
            }
            int red = Integer.parseInt(color.substring(0, offset), 16);
            int green = Integer.parseInt(color.substring(offset, offset * 2), 16);
            int blue = Integer.parseInt(color.substring(offset * 2, offset * 3), 16);
            // Each short digit is doubled, e.g. "#f80" becomes ff, 88 and 00 with alpha ff, giving
            // 0xFFFF8800.
            if (offset == 1) {
                red = red << 4 | red;
                green = green << 4 | green;
                blue = blue << 4 | blue;
                alpha = alpha << 4 | alpha;
            }
            // Packs the channels as ARGB, one byte each, from alpha in the top byte to blue in the
            // lowest.
            return (((((alpha << 8) | red) << 8) | green) << 8) | blue;
        }
        return current;
    }
}
