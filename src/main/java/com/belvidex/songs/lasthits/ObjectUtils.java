/*
 * Null-safe equality: two nulls are equal; otherwise first.equals(second) decides.
 */
package com.belvidex.songs.lasthits;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    public static boolean equal(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
