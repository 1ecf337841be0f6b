/*
 * The first call creates the Toast with its context. Later calls swap the text and the duration,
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
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    public static void showToastRes(Context context, int resId) {
        if (toast == null) {
            toast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
        } else {
            toast.setText(resId);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    public static void showLongToast(Context context, CharSequence msg) {
        if (toast == null) {
            toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        } else {
            toast.setText(msg);
            toast.setDuration(Toast.LENGTH_LONG);
        }
        toast.show();
    }
}
