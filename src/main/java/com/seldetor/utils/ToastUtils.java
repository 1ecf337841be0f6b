/*
 * The first call creates the Toast with its context and duration. Later calls only swap the text,
 * so a new message replaces the one on screen.
 */
package com.seldetor.utils;

import android.content.Context;
import android.widget.Toast;

/** Shared toast which reuses a single instance. */
public class ToastUtils {

    /**
     * Null until the first call; from then on it keeps the first caller's context.
     */
    private static Toast toast;

    public static void showToast(Context context, CharSequence msg) {
        if (toast == null) {
            toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        } else {
            toast.setText(msg);
        }
        toast.show();
    }

    public static void showToastRes(Context context, int resId) {
        if (toast == null) {
            toast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
        } else {
            toast.setText(resId);
        }
        toast.show();
    }

    public static void showLongToast(Context context, CharSequence msg) {
        if (toast == null) {
            toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        } else {
            // Reusing the toast keeps its original duration, so a long toast shown after a short
            // one stays short.
            toast.setText(msg);
        }
        toast.show();
    }
}
