/*
 * Shows the about screen with an up arrow, a share menu item and a hidden gesture on one text
 * view. initViews turns on home-as-up and applies the current theme to the action bar before it
 * wires the gesture. Eight quick clicks in a row open a dialog. Its checkbox writes the "try_mode"
 * preference at once, and its OK button stores text under "splash_ad_pos". Up navigation finishes
 * the activity.
 */
package com.seldetor.voice_tool.activity;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.seldetor.BaseActivity;
import com.seldetor.utils.MediaScanner;
import com.seldetor.utils.ToastUtils;
import com.seldetor.voice_tool.R;
import com.seldetor.voice_tool.utils.Preferences;
import com.seldetor.voice_tool.widget.theme.ThemeHelper;

/**
 * 关于页面
 */
public class AboutActivity extends BaseActivity {

    /**
     * Time of the last counted click, or 0 when no streak is running. Together with clickCount,
     * this is the only state the hidden gesture keeps between clicks.
     */
    private long lastClickTime;
    private int clickCount;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_about;
    }

    @Override
    protected void initViews() {
        super.initViews();
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ThemeHelper.getInstance().notifyChange(this, getSupportActionBar());

        setupSecretClick();
    }

    /**
     * 隐藏的连续快速点击8次出现免费模式选择框
     */
    private void setupSecretClick() {
        findViewById(R.id.miss_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long current = System.currentTimeMillis();
                // A click counts when it starts a streak or comes less than 400 ms after the last
                // one. For example, clicks at 0, 300 and 600 ms give a count of 3. A click 500 ms
                // later resets both fields and is not counted itself, so the next click starts a
                // new streak.
                if (lastClickTime == 0 || current - lastClickTime < 400) {
                    lastClickTime = current;
                    clickCount++;
                } else {
                    lastClickTime = 0;
                    clickCount = 0;
                }
                if (clickCount >= 8) {
                    // The count is reset before the dialog is built, so a ninth quick click does
                    // not open a second dialog; eight more clicks are needed.
                    clickCount = 0;
                    final Context context = AboutActivity.this;
                    // The checkbox starts from the stored flag and saves each toggle immediately,
                    // so pressing Cancel afterwards does not undo it.
                    new MaterialDialog.Builder(context)
                            .checkBoxPrompt("开启免费试用模式",
                                    Preferences.instance().getBoolean("try_mode", false),
                                    new CompoundButton.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                            Preferences.instance().putBoolean("try_mode", isChecked);
                                            ToastUtils.showToast(context, (isChecked ? "开启" : "关闭") + "免费试用模式");
                                        }
                                    })
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    // Only the positive button writes this key, using whatever
                                    // text the dialog's content view holds when OK is pressed.
                                    Preferences.instance().putString("splash_ad_pos", dialog.getContentView().getText().toString());
                                }
                            })
                            .cancelable(false)
                            .positiveText(R.string.ok)
                            .negativeText(R.string.cancel)
                            .show();
                }
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Finishing here makes the up arrow act like back, returning to whichever screen opened
        // this one.
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_about, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Other items fall through to the base handling unchanged.
        if (item.getItemId() == R.id.action_share) {
            shareApp();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends a fixed promotional text with a download link through the share helper.
     */
    private void shareApp() {
        MediaScanner.shareText(this, "Hi, 我是留声，能为您扫描出微信、QQ和Tim中的语音，并辅助您完成分享，删除，导出，合成，备注等操作。\n若有幸帮到您，可在浏览器中打开链接来下载：https://www.coolapk.com/apk/com.seldetor.voice_tool");
    }
}
