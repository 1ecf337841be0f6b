/*
 * The app lock's state. The code itself (MD5 of the 4 digits) and the flags live in Preferences:
 * "use_lock" (lock on, set when LockActivity stores a code, cleared with the code), and
 * "safe_time_start" (last unlock, written by LockActivity). Within SAFE_TIME after the last unlock
 * the main screens (LockSecretaryActivity) do not ask again. The lock screen attaches itself while
 * it shows, so a second one is not started on top of it.
 */
package com.seldetor.voice_tool.manager;

import android.app.Activity;
import android.view.View;

import com.seldetor.voice_tool.utils.Preferences;

import java.lang.ref.WeakReference;

public class LockManager {

    /** Time after an unlock in which the lock is not shown again: 5 minutes. */
    public static final long SAFE_TIME = 5 * 60 * 1000;

    private static LockManager instance;

    private WeakReference<Activity> lockActivity;
    private WeakReference<View> contentView;

    public static LockManager getInstance() {
        if (instance == null) {
            instance = new LockManager();
        }
        return instance;
    }

    private LockManager() {
    }

    /** The lock screen that is showing now. */
    public void attachActivity(Activity activity) {
        lockActivity = new WeakReference<>(activity);
    }

    /** The content view of the lock screen that is showing now. */
    public void attachContentView(View view) {
        contentView = new WeakReference<>(view);
    }

    /** Whether an attached lock screen is still showing (not finishing or destroyed). */
    public boolean isLockShowing() {
        Activity activity = lockActivity != null ? lockActivity.get() : null;
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /** Whether the app lock is on (a code is set). */
    public boolean isLockOn() {
        return Preferences.instance().getBoolean("use_lock", false);
    }

    /** Time of the last unlock, 0 when never. */
    public long getLastUnlockTime() {
        return Preferences.instance().getLong("safe_time_start", 0L);
    }

    /** Whether the lock screen must be shown: the lock is on and SAFE_TIME since the last unlock has passed. */
    public boolean needUnlock() {
        return isLockOn() && System.currentTimeMillis() - getLastUnlockTime() > SAFE_TIME;
    }
}
