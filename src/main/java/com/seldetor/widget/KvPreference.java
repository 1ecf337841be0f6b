/*
 * A preference row that shows a value (a version, a folder, ...) under its title; a click goes
 * to the preference's click listener.
 */
package com.seldetor.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class KvPreference extends Preference {

    public KvPreference(Context context) {
        super(context);
    }

    public KvPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KvPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setValue(CharSequence value) {
        setSummary(value);
    }
}
