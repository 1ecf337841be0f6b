/*
 * The app lock: LockActivity driven through its number pad with the actions the settings screen
 * sends, and LockManager's state read back.
 */
package com.seldetor.voice_tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.seldetor.voice_tool.activity.LockActivity;
import com.seldetor.voice_tool.manager.LockManager;
import com.seldetor.voice_tool.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LockTest {

    /**
     * Indexed by digit value; type() maps each character c to DIGITS[c - '0'], so codes must
     * contain only the characters 0 to 9.
     */
    private static final int[] DIGITS = {R.id.number_0, R.id.number_1, R.id.number_2, R.id.number_3,
        R.id.number_4, R.id.number_5, R.id.number_6, R.id.number_7, R.id.number_8, R.id.number_9};

    @Before
    public void freshPreferences() throws Exception {
        Host.forgetState();
    }

    /**
     * A null action opens the plain unlock screen; the VT_PASSWORD_SET and VT_PASSWORD_CLOSE
     * actions open the set and close modes.
     */
    private static LockActivity open(String action) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LockActivity.class);
        if (action != null) {
            intent.setAction(action);
        }
        return Robolectric.buildActivity(LockActivity.class, intent).setup().get();
    }

    /**
     * Host.idle(0) still runs the main looper at least twice with a 50 ms sleep between, so work
     * the activity posts after the last digit is done before any assertion.
     */
    private static void type(LockActivity activity, String code) {
        for (char c : code.toCharArray()) {
            activity.findViewById(DIGITS[c - '0']).performClick();
        }
        Host.idle(0);
    }

    private static String title(LockActivity activity) {
        return ((TextView) activity.findViewById(R.id.password_title)).getText().toString();
    }

    private static String subTitle(LockActivity activity) {
        return ((TextView) activity.findViewById(R.id.sub_title)).getText().toString();
    }

    /**
     * A code is set by entering it twice in set mode; the finishing check confirms it took before
     * the test goes on.
     */
    private static void setCode(String code) {
        LockActivity set = open("android.intent.action.VT_PASSWORD_SET");
        type(set, code);
        type(set, code);
        assertTrue(set.isFinishing());
    }

    @Test
    public void settingTheSameCodeTwiceTurnsTheLockOn() {
        LockActivity activity = open("android.intent.action.VT_PASSWORD_SET");
        assertEquals(activity.getString(R.string.password_set_hint), title(activity));
        type(activity, "1234");
        // The first entry only moves to the confirm step; nothing is stored yet, so the lock stays
        // off.
        assertEquals(activity.getString(R.string.input_again_hint), title(activity));
        assertFalse(LockManager.getInstance().isLockOn());
        type(activity, "1234");
        assertTrue(Preferences.instance().getBoolean("use_lock", false));
        assertTrue(LockManager.getInstance().isLockOn());
        assertFalse(Preferences.instance().getNumPassword().isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDifferentSecondEntryShowsTheMismatchAndLeavesTheLockOff() {
        LockActivity activity = open("android.intent.action.VT_PASSWORD_SET");
        type(activity, "1234");
        type(activity, "4321");
        assertEquals(activity.getString(R.string.twice_input_not_equal), title(activity));
        assertFalse(LockManager.getInstance().isLockOn());
        // After a mismatch the stored code is the empty string and the activity stays open for
        // another try.
        assertEquals("", Preferences.instance().getNumPassword());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void unlockShowsTheErrorForAWrongCodeAndOpensWithTheRightOne() {
        setCode("1234");
        // A safe-time start of 0 lies far more than SAFE_TIME in the past, so an unlock is needed
        // at once.
        Preferences.instance().putLong("safe_time_start", 0L);
        assertTrue(LockManager.getInstance().needUnlock());

        LockActivity activity = open(null);
        assertTrue(LockManager.getInstance().isLockShowing());
        type(activity, "9999");
        assertEquals(activity.getString(R.string.password_error), subTitle(activity));
        assertFalse(activity.isFinishing());
        assertTrue(LockManager.getInstance().needUnlock());

        type(activity, "1234");
        assertTrue(activity.isFinishing());
        assertFalse(LockManager.getInstance().isLockShowing());
        // A right code records the unlock time as now, which ends the need to unlock.
        assertTrue(System.currentTimeMillis() - LockManager.getInstance().getLastUnlockTime() < 10000);
        assertFalse(LockManager.getInstance().needUnlock());
        assertTrue(LockManager.getInstance().isLockOn());
    }

    @Test
    public void fiveWrongCodesBlockTheNumberPadForFiveMinutes() {
        setCode("1234");
        Preferences.instance().putLong("safe_time_start", 0L);
        LockActivity activity = open(null);
        for (int i = 0; i < 5; i++) {
            type(activity, "9999");
        }
        // After the fifth wrong code the sub-title shows a wait of 300 seconds, and the right code
        // typed during the wait does not finish the activity.
        assertEquals(String.format(activity.getString(R.string.password_error_wait_s), 300), subTitle(activity));
        type(activity, "1234");
        assertFalse(activity.isFinishing());

        // the wait holds for a new lock screen too, and ends after five minutes
        LockActivity again = open(null);
        // A fresh lock screen reads the same stored wait, so it also refuses the right code.
        type(again, "1234");
        assertFalse(again.isFinishing());
        // Moves the wait's start 5 min + 1 s back, 301,000 ms before now, past the 300,000 ms
        // block, so the next screen accepts the code.
        Preferences.instance().putLong("lock_start_time", System.currentTimeMillis() - 5 * 60 * 1000 - 1000);
        LockActivity later = open(null);
        type(later, "1234");
        assertTrue(later.isFinishing());
    }

    @Test
    public void closingWithTheCodeTurnsTheLockOff() {
        setCode("1234");
        // In close mode the right code turns the lock off and clears the stored code, as the
        // assertions below check.
        LockActivity activity = open("android.intent.action.VT_PASSWORD_CLOSE");
        type(activity, "1234");
        assertTrue(activity.isFinishing());
        assertFalse(Preferences.instance().getBoolean("use_lock", true));
        assertFalse(LockManager.getInstance().isLockOn());
        assertEquals("", Preferences.instance().getNumPassword());
        assertFalse(LockManager.getInstance().needUnlock());
    }

    @Test
    public void unlockIsNeededOnlyOnceTheSafeTimeHasPassed() {
        setCode("1234");
        long now = System.currentTimeMillis();
        // A start of now − SAFE_TIME + 60,000 leaves one minute of safe time, so no unlock is
        // needed. A start of now − SAFE_TIME − 1,000 ended it a second ago, so one is needed.
        Preferences.instance().putLong("safe_time_start", now - LockManager.SAFE_TIME + 60000);
        assertFalse(LockManager.getInstance().needUnlock());
        Preferences.instance().putLong("safe_time_start", now - LockManager.SAFE_TIME - 1000);
        assertTrue(LockManager.getInstance().needUnlock());
    }

}
