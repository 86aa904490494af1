/*
 * Finds a screen's title by index: the entry of activity_000_classes at that index, plus
 * "_activity_title", names a string resource. An index out of range, or a name with no such
 * string, gives the app's name instead.
 */
package com.belvidex.songs.lasthits;

import android.content.Context;

/**
 * Titles of the app's screens, in the order of activity_000_classes.
 */
public final class ActivityTitles {
    private ActivityTitles() {
    }

    public static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return context.getString(R.string.app_name);
        }
        int titleId = context.getResources().getIdentifier(classes[index] + "_activity_title", "string",
                context.getPackageName());
        return titleId != 0 ? context.getString(titleId) : context.getString(R.string.app_name);
    }
}
