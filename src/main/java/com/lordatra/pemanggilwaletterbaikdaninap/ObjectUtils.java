/*
 * Null-safe equality, which Playlist.isSame uses to compare ids and owners.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

/**
 * Small helpers for comparing objects that may be null.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * True when both are null, or a equals b.
     */
    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
