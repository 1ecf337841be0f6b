/*
 * Stand-in for UMeng's UMConfigure (a tracking service, not served): init only logs.
 */
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public final class UMConfigure {

    private UMConfigure() {
    }

    public static void init(Context context, int deviceType, String pushSecret) {
        Log.i("UMeng", "init, device type " + deviceType);
    }
}
