/*
 * Holds the application context bound by App at start, for code that has no context of its own.
 */
package com.seldetor;

import android.content.Context;

public class ContextProxy {

    private static Context context;

    public static void bind(Context context) {
        ContextProxy.context = context.getApplicationContext();
    }

    /** The bound application context; null before bind. */
    public static Context getApplicationContext() {
        return context;
    }
}
