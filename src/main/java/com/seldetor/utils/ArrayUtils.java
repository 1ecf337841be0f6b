/*
 * Null-safe array helpers.
 */
package com.seldetor.utils;

public class ArrayUtils {

    /** True for a null or zero-length array. */
    public static <T> boolean isEmpty(T[] array) {
        return array == null || array.length == 0;
    }
}
