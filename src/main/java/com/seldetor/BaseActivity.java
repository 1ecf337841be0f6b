/*
 * Base of the app's activities: onCreate sets the layout that getLayoutResId names (when it is
 * non-zero) and then lets the subclass find its views in initViews.
 */
package com.seldetor;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layoutResId = getLayoutResId();
        if (layoutResId != 0) {
            setContentView(layoutResId);
            initViews();
        }
    }

    /** Layout of this activity; 0 when the subclass sets its content itself. */
    protected int getLayoutResId() {
        return 0;
    }

    protected void initViews() {
    }
}
