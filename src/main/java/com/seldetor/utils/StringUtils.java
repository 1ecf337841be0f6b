/*
 * Small checks for empty and whitespace-only strings.
 */
package com.seldetor.utils;

public class StringUtils {

    public static boolean isBlank(String str) {
        if (str == null || str.length() == 0) {
            return true;
        }
        return str.trim().length() == 0;
    }

    /**
     * True only for null or "": a string of spaces gives false.
     */
    public static boolean isEmptyOrNull(String str) {
        return str == null || str.length() == 0;
    }
}
