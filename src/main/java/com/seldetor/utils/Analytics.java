/*
 * One shared wrapper that stores the context given to init and passes it to the event calls. init
 * must run before trackEvent or trackEventWithLabel, or those calls receive a null context.
 */
package com.seldetor.utils;

import android.content.Context;

public class Analytics {

    private static Analytics instance;
    private Context context;

    /**
     * The single instance is created on the first call.
     */
    public static Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    private Analytics() {

    }

    public void init(Context context) {
        this.context = context;
        com.e.b.a_2.a(context, 1, null);
        com.e.a.c_2.a(context, com.e.a.c_2.a_2.E_UM_NORMAL);
    }

    public void trackEvent(String key) {
        com.e.a.c_2.a(context, key);
    }

    public void trackEventWithLabel(String key, String label) {
        com.e.a.c_2.a(context, key, label);
    }

    /**
     * onResume and onPause use the context passed to them, not the one stored by init.
     */
    public void onResume(Context context) {
        com.e.a.c_2.b(context);
    }

    public void onPause(Context context) {
        com.e.a.c_2.a(context);
    }
}
