/*
 * True for null, a zero-length CharSequence or an empty Collection; any other object, including an
 * empty array or map, counts as not empty.
 */
package com.alvoza.tv.example.utils;

import java.util.Collection;

public class EmptyUtils {

    /**
     * null, an empty string or an empty collection
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        return false;
    }
}
