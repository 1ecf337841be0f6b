/*
 * Runs a four-digit PIN pad whose mode comes from the intent action: set a new PIN, change it,
 * turn it off, or plain unlock. Each digit press is added to inputDigits, the four dots are
 * redrawn, and checkPassword is called; it acts only once four digits exist. checkPassword returns
 * a LockResult, and handleResult turns that into screen changes and stored state. The PIN is kept
 * in Preferences as the md5String of its digits. Five wrong entries start a five-minute lockout,
 * which onResume reads back. A fingerprint scan started in setupViews can unlock only outside set
 * and modify modes and outside the lockout.
 */
package com.seldetor.voice_tool.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;
import androidx.fragment.app.FragmentActivity;

import com.seldetor.utils.MD5Utils;
import com.seldetor.utils.ToastUtils;
import com.seldetor.utils.ViewUtils;
import com.seldetor.voice_tool.R;
import com.seldetor.voice_tool.manager.LockManager;
import com.seldetor.voice_tool.utils.Preferences;

import java.util.ArrayList;
import java.util.List;

/**
 * 密码输入页面
 */
public class LockActivity extends FragmentActivity {

    private List<String> inputDigits;
    private List<ImageView> pointViews;
    private TextView passwordTitle;
    private TextView subTitle;
    private Animation shakeAnimation;

    /**
     * "VT_PASSWORD_SET" and "VT_PASSWORD_MODIFY" set the two flags below, and "VT_PASSWORD_CLOSE"
     * is checked only on success. Any other action means plain unlock.
     */
    private String action;
    /**
     * Also switched on partway through modify mode once the old PIN is verified, so the rest of
     * that flow runs as a set.
     */
    private boolean settingPassword;
    private boolean modifyingPassword;
    private boolean firstInputDone;// 新建密码第一次输入完成
    /**
     * Holds the first entry while a PIN is being set, for comparison with the second entry.
     */
    private String firstPassword;
    private String successAction;// 非空时，设置密码成功后启动应用主入口

    /**
     * Counts wrong entries; it is reset only in onResume, once the lockout has passed.
     */
    private int attemptCount;
    /**
     * False during the lockout. It gates both the keypad and fingerprint unlock.
     */
    private boolean inputAllowed;

    private FingerprintManagerCompat fingerprintManager;
    /**
     * Cancelled in onDestroy to stop the fingerprint scan along with the screen.
     */
    private CancellationSignal fingerprintCancel = new CancellationSignal();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock);
        setupViews();
    }

    private void setupViews() {
        // 用list存储输入数字
        inputDigits = new ArrayList<>();

        // 记录下4个密码输入point的控件
        pointViews = new ArrayList<>(4);
        // The dots are in the same order as the digits: dot i is lit when at least i+1 digits have
        // been entered.
        pointViews.add(findViewById(R.id.num_point_1));
        pointViews.add(findViewById(R.id.num_point_2));
        pointViews.add(findViewById(R.id.num_point_3));
        pointViews.add(findViewById(R.id.num_point_4));
        for (ImageView point : pointViews) {
            point.setImageResource(R.drawable.lock_num_point);
        }

        passwordTitle = findViewById(R.id.password_title);
        subTitle = findViewById(R.id.sub_title);

        action = getIntent().getAction();
        successAction = getIntent().getStringExtra("success_action");
        modifyingPassword = "android.intent.action.VT_PASSWORD_MODIFY".equals(action);
        settingPassword = "android.intent.action.VT_PASSWORD_SET".equals(action);
        if (settingPassword) {
            passwordTitle.setText(R.string.password_set_hint);
        } else {
            passwordTitle.setText(R.string.password_hint);
        }

        LockManager.getInstance().attachActivity(this);
        LockManager.getInstance().attachContentView(findViewById(R.id.content));
        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);

        fingerprintManager = FingerprintManagerCompat.from(this);
        // Any exception while starting the scan is only printed, which leaves the keypad as the
        // only way in.
        try {
            fingerprintManager.authenticate(
                    null,
                    0,
                    fingerprintCancel,
                    new FingerprintCallback(),
                    null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        fingerprintCancel.cancel();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The lockout lasts five minutes from lock_start_time. For example, 2 minutes in, cost is
        // 120000 ms, so input stays blocked and the label shows (300000-120000)/1000 = 180
        // seconds. This countdown is computed only here and does not tick while the screen stays
        // in front.
        long startTime = Preferences.instance().getLockStartTime();
        long cost = System.currentTimeMillis() - startTime;
        inputAllowed = cost > 5 * 60 * 1000;
        ViewUtils.setVisible(subTitle, !inputAllowed);
        if (inputAllowed) {
            attemptCount = 0;
        } else {
            int leftSeconds = (int) ((5 * 60 * 1000 - cost) / 1000);
            subTitle.setText(String.format(getResources().getString(R.string.password_error_wait_s),
                    leftSeconds));
        }
    }

    public void onNumClick(View v) {
        // During the lockout, both digit and delete presses are ignored.
        if (!inputAllowed) {
            return;
        }
        switch (v.getId()) {
            case R.id.number_0:
            case R.id.number_1:
            case R.id.number_2:
            case R.id.number_3:
            case R.id.number_4:
            case R.id.number_5:
            case R.id.number_6:
            case R.id.number_7:
            case R.id.number_8:
            case R.id.number_9:
                onDigitPressed((Button) v);
                break;
            case R.id.number_del:
                deleteLastDigit();
                break;
        }
    }

    private void onDigitPressed(Button button) {
        // checkPassword clears the list as soon as it reaches four, so the list never holds more
        // than four digits.
        if (inputDigits.size() < 4) {
            inputDigits.add(button.getText().toString());
        }
        // The dots are redrawn before checkPassword clears the list, so a complete entry lights
        // all four. Only the handleResult cases that redraw afterwards empty them again.
        updatePointViews();
        // The digits are joined in order into the string that is checked; for example, presses 1,
        // 9, 0, 7 give "1907".
        StringBuffer buffer = new StringBuffer();
        for (String digit : inputDigits) {
            buffer.append(digit);
        }
        handleResult(checkPassword(buffer.toString()));
    }

    private void updatePointViews() {
        int count = 0;
        for (ImageView point : pointViews) {
            if (count++ < inputDigits.size()) {
                point.setImageResource(R.drawable.lock_num_point_check);
            } else {
                point.setImageResource(R.drawable.lock_num_point);
            }
        }
    }

    /**
     * 处理验证输入密码的方法返回值
     */
    private void handleResult(LockResult result) {
        switch (result) {
            case CONFIRM:
                // The first entry of a new PIN has been saved in firstPassword; the pad is cleared
                // and asks for a repeat.
                inputDigits.clear();
                updatePointViews();
                passwordTitle.setText(R.string.input_again_hint);
                firstInputDone = true;
                break;
            case SUCCESS:
                onUnlockSuccess();
                break;
            case MODIFY:
                // The old PIN was verified. Turning settingPassword on sends the next two entries
                // through the set path in checkPassword.
                passwordTitle.setText(R.string.password_set_new_hint);
                inputDigits.clear();
                updatePointViews();
                subTitle.setText("");
                settingPassword = true;
                break;
            case ERROR:
                // A mismatched second entry while setting restarts the pair from the first entry
                // and does not count toward the lockout.
                if (settingPassword && firstInputDone) {
                    passwordTitle.setText(R.string.twice_input_not_equal);
                    inputDigits.clear();
                    updatePointViews();
                    firstInputDone = false;
                } else {
                    subTitle.setText(R.string.password_error);
                    subTitle.setTextColor(getResources().getColor(R.color.tomato));
                    ViewUtils.setVisible(subTitle, true);
                    subTitle.startAnimation(shakeAnimation);
                    // The fifth wrong entry stores the current time as the lockout start, and the
                    // message shows the full 300 seconds. onResume then keeps input blocked until
                    // 300000 ms have passed.
                    if (++attemptCount >= 5) {// 连续输错5次，5分钟内不能再输入
                        Preferences.instance().putLong("lock_start_time", System.currentTimeMillis());
                        inputAllowed = false;
                        subTitle.setText(String.format(getResources().getString(R.string.password_error_wait_s),
                                5 * 60));
                    }
                }
                break;
            default:
                break;
        }
    }

    private void onUnlockSuccess() {
        // Turning the PIN off requires entering it, or a fingerprint match, first; clearPassword
        // then removes it.
        if ("android.intent.action.VT_PASSWORD_CLOSE".equals(action)) {// 关闭密码
            Preferences.instance().clearPassword();
            finish();
        } else {// 解锁
            // A plain unlock, and also a completed PIN set, records the time under
            // "safe_time_start" before closing.
            Preferences.instance().putLong("safe_time_start", System.currentTimeMillis());
            finish();
        }
    }

    /**
     * Returns CONTINUE until four digits exist. At four it clears the list and decides by mode. In
     * set mode, the first entry gives CONFIRM and the second gives SUCCESS only if it equals the
     * first. Modify and unlock compare the entry against the stored PIN.
     */
    private LockResult checkPassword(String password) {
        LockResult result;
        if (inputDigits.size() == 4) {
            inputDigits.clear();
            Context context = getApplicationContext();
            if (settingPassword) {
                if (firstInputDone) {
                    if (password.equals(firstPassword)) {
                        result = LockResult.SUCCESS;
                        // The new PIN is saved and "use_lock" is turned on before the result
                        // reaches handleResult.
                        String passwordHash = MD5Utils.md5String(password);
                        Preferences.instance().setNumPassword(passwordHash);
                        Preferences.instance().putBoolean("use_lock", true);
                        // A non-empty success_action extra also launches an ACTION_MAIN intent
                        // limited to this package; SUCCESS then finishes this screen.
                        if (!TextUtils.isEmpty(successAction)) {
                            Intent startAction = new Intent(Intent.ACTION_MAIN);
                            startAction.setPackage(context.getPackageName());
                            startActivity(startAction);
                        }
                    } else {
                        result = LockResult.ERROR;
                    }
                } else {
                    firstPassword = password;
                    result = LockResult.CONFIRM;
                }
            } else if (modifyingPassword) {
                result = isPasswordMatch(context, password) ? LockResult.MODIFY : LockResult.ERROR;
            } else {
                result = isPasswordMatch(context, password) ? LockResult.SUCCESS : LockResult.ERROR;
            }
        } else {
            result = LockResult.CONTINUE;
        }
        return result;
    }

    private boolean isPasswordMatch(Context context, String password) {
        // The entry's md5String is compared with the stored value, so the stored value must be in
        // the same form that setNumPassword received.
        return MD5Utils.md5String(password).equals(Preferences.instance().getNumPassword());
    }

    private void deleteLastDigit() {
        if (inputDigits.size() == 0) {
            return;
        }
        // The dot for the last digit is cleared before the digit is removed, so dot index size-1
        // matches the digit being deleted.
        pointViews.get(inputDigits.size() - 1).setImageResource(R.drawable.lock_num_point);
        inputDigits.remove(inputDigits.size() - 1);
    }

    @Override
    public void onBackPressed() {
        // In set and modify flows, back just closes the screen. In other modes, the whole task
        // goes to the background instead of finishing, so this lock screen is still on top when
        // the task returns.
        if (settingPassword || modifyingPassword) {
            super.onBackPressed();
        } else {
            moveTaskToBack(true);
        }
    }

    // 密码输入结果
    enum LockResult {
        SUCCESS,
        ERROR,
        CONTINUE,
        CONFIRM,
        MODIFY
    }

    /**
     * Errors, failed matches and help messages are only logged and shown as toasts; only a
     * successful match changes state.
     */
    public class FingerprintCallback extends FingerprintManagerCompat.AuthenticationCallback {
        @Override
        public void onAuthenticationError(int errMsgId,
                                    CharSequence errString) {
            Log.d("FPAuthCallBack", "onAuthenticationError: " + errString);
            ToastUtils.showToast(LockActivity.this, errString);
        }

        @Override
        public void onAuthenticationFailed() {
            Log.d("FPAuthCallBack", "onAuthenticationFailed: 验证失败");
            ToastUtils.showToast(LockActivity.this, "验证失败");
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId,
                                  CharSequence helpString) {
            Log.d("FPAuthCallBack", "onAuthenticationHelp: " + helpString);
            ToastUtils.showToast(LockActivity.this, helpString);
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            Log.d("FPAuthCallBack", "onAuthenticationSucceeded: 验证成功");
            // 设置、修改密码时和输错等待期间，指纹不能解锁
            if (inputAllowed && !settingPassword && !modifyingPassword) {
                onUnlockSuccess();
            }
        }
    }
}
