/*
 * One shared wrapper that stores the context given to init and passes it to the event calls. init
 * must run before trackEvent or trackEventWithLabel, or those calls receive a null context.
 */
package com.seldetor.utils;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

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
        UMConfigure.init(context, 1, null);
        MobclickAgent.setScenarioType(context, MobclickAgent.EScenarioType.E_UM_NORMAL);
    }

    public void trackEvent(String key) {
        MobclickAgent.onEvent(context, key);
    }

    public void trackEventWithLabel(String key, String label) {
        MobclickAgent.onEvent(context, key, label);
    }

    /**
     * onResume and onPause use the context passed to them, not the one stored by init.
     */
    public void onResume(Context context) {
        MobclickAgent.onResume(context);
    }

    public void onPause(Context context) {
        MobclickAgent.onPause(context);
    }
}
