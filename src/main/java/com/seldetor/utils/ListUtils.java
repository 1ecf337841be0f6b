/*
 * Null-safe list helpers.
 */
package com.seldetor.utils;

import java.util.List;

public class ListUtils {

    /** Size of the list, 0 for null. */
    public static int size(List<?> list) {
        return list == null ? 0 : list.size();
    }
}
