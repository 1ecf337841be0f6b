/*
 * Base of the main screens: when one of them comes to the front while the app lock is on and the
 * safe time since the last unlock has passed (LockManager.needUnlock), it shows LockActivity to
 * ask for the code first.
 */
package com.seldetor.voice_tool.activity;

import android.content.Intent;

import com.seldetor.BaseActivity;
import com.seldetor.voice_tool.manager.LockManager;

public class LockSecretaryActivity extends BaseActivity {

    @Override
    protected void onResume() {
        super.onResume();
        LockManager lockManager = LockManager.getInstance();
        if (lockManager.needUnlock() && !lockManager.isLockShowing()) {
            startActivity(new Intent(this, LockActivity.class));
        }
    }
}
