/*
 * Shows long-duration snackbars anchored to a view, optionally with one action button whose clicks
 * go to the given listener.
 */
package com.seldetor.utils;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

public class SnackbarUtils {

    public static void showSnackbar(View view, String msg) {
        Snackbar.make(view, msg, Snackbar.LENGTH_LONG).show();
    }

    public static void showSnackbarWithAction(View view, String msg, String actionText,
        View.OnClickListener listener) {
        Snackbar snackbar = Snackbar.make(view, msg, Snackbar.LENGTH_LONG);
        snackbar.setAction(actionText, listener);
        snackbar.show();
    }
}
