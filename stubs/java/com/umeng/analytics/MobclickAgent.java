/*
 * Stand-in for UMeng's MobclickAgent (a tracking service, not served): each call is logged.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Each call here only writes a log line, whereas UMeng's real agent records analytics and sends
 * them to its servers.
 */
public final class MobclickAgent {

    private static final String TAG = "UMeng";

    public enum EScenarioType {
        E_UM_NORMAL
    }

    private MobclickAgent() {
    }

    public static void setScenarioType(Context context, EScenarioType type) {
        Log.i(TAG, "scenario " + type);
    }

    public static void onEvent(Context context, String key) {
        Log.i(TAG, "event " + key);
    }

    public static void onEvent(Context context, String key, String label) {
        Log.i(TAG, "event " + key + ", " + label);
    }

    public static void onResume(Context context) {
        Log.i(TAG, "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.i(TAG, "pause " + context.getClass().getSimpleName());
    }
}
