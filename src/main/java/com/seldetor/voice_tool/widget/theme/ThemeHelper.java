/*
 * The app's theme colours (R.color.colorPrimary for bars, R.color.colorPrimaryDark for the status
 * bar) and applying them to an activity's action bar, status bar and to text.
 */
package com.seldetor.voice_tool.widget.theme;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.seldetor.ContextProxy;
import com.seldetor.voice_tool.R;

public class ThemeHelper {

    private static ThemeHelper instance;

    public static ThemeHelper getInstance() {
        if (instance == null) {
            instance = new ThemeHelper();
        }
        return instance;
    }

    private ThemeHelper() {
    }

    public int getPrimaryColor() {
        return ContextCompat.getColor(ContextProxy.getApplicationContext(), R.color.colorPrimary);
    }

    private int getPrimaryDarkColor() {
        return ContextCompat.getColor(ContextProxy.getApplicationContext(), R.color.colorPrimaryDark);
    }

    /** Paints the action bar (when there is one) and the status bar in the theme colours. */
    public void notifyChange(Activity activity, ActionBar actionBar) {
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(getPrimaryColor()));
        }
        setStatusBarColor(activity);
    }

    public void setStatusBarColor(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(getPrimaryDarkColor());
        }
    }

    public void setPrimaryTextColor(TextView textView) {
        textView.setTextColor(getPrimaryColor());
    }
}
