/*
 * Resolves theme attributes of a context into resource ids and colours, and wraps a context in
 * another theme. resolveColor does the colour work: getTextColor reads the primary text colour
 * through it, and getSecondaryColor uses it to fade a colour by the secondary text colour's alpha.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values from a context's theme. The colour lookups return -1 for an attribute that does not
 * resolve to a colour, the same "unresolved" value the screen uses.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * @return the resource id the theme attribute points at (a theme or style, for example), or 0
     * when the theme does not set it
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another attribute
        // resolves to its final value.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * A context whose theme is the given theme (or style) laid over the context's own.
     */
    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * @return the primary text colour of the context's theme, or -1
     */
    public static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The toned-down variant of a colour: the colour with its alpha scaled by the alpha of the
     * theme's secondary text colour. The colour comes back unchanged when that attribute does not
     * resolve.
     */
    public static int getSecondaryColor(Context context, int color) {
        int secondary = resolveColor(context, android.R.attr.textColorSecondary);
        if (secondary == -1) {
            return color;
        }
        // Multiplies the two alphas as fractions of 255; for example, alpha 128 and a secondary
        // alpha of 138 give 128*138/255 = 69.
        int alpha = Color.alpha(color) * Color.alpha(secondary) / 255;
        // Keeps the RGB bits and replaces the top byte with the new alpha.
        return (color & 0x00ffffff) | (alpha << 24);
    }

    /**
     * @return the colour the theme attribute resolves to (a plain colour, or the default colour
     * of a colour state list), or -1
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return -1;
        }
        // A literal colour arrives directly in data.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // Otherwise resourceId may point at a colour or a colour state list; getDefaultColor gives
        // its colour for the default state.
        if (value.resourceId != 0) {
            try {
                return ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor();
            } catch (RuntimeException e) {
                // Not a colour (a drawable, for example)
            }
        }
        return -1;
    }
}
