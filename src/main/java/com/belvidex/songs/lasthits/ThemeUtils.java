/*
 * Resolves attributes of a context's theme: a colour followed through references, a raw resource
 * id, a themed wrapper context, the primary text colour, and a colour faded by the theme's
 * disabled alpha.
 */
package com.belvidex.songs.lasthits;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    public static int getThemeColor(Context context, int attrId) {
        TypedValue value = new TypedValue();
        // Resolving references makes data the final colour; the -1 for a missing attribute equals
        // opaque white, so callers cannot tell them apart.
        if (context.getTheme().resolveAttribute(attrId, value, true)) {
            return value.data;
        }
        return -1;
    }

    public static int getThemeResourceId(Context context, int attrId) {
        TypedValue value = new TypedValue();
        // Not resolving references leaves data as the referenced resource id; 0 means the
        // attribute was not found.
        if (context.getTheme().resolveAttribute(attrId, value, false)) {
            return value.data;
        }
        return 0;
    }

    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour.
     */
    public static int getTextColor(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, value, true);
        // The attribute refers to a colour state list, so its resource id is loaded and the list's
        // default colour returned.
        return context.getResources().getColorStateList(value.resourceId, context.getTheme()).getDefaultColor();
    }

    /**
     * The colour at the theme's disabled alpha.
     */
    public static int getDimmedColor(Context context, int color) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true);
        // Alpha 255 with a disabledAlpha of 0.5 gives round(127.5) = 128, which replaces the top
        // byte while the RGB bits stay.
        int alpha = Math.round(Color.alpha(color) * value.getFloat());
        return (color & 0x00FFFFFF) | (alpha << 24);
    }
}
