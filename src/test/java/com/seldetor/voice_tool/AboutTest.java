/*
 * The about page: the update check through ApiClient against the server stand-in (also when the
 * page is left before the answer), the contact mail, the hidden 8-tap dialog, and Membership's
 * reading of the benefits file.
 */
package com.seldetor.voice_tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.preference.Preference;

import com.seldetor.voice_tool.action.Membership;
import com.seldetor.voice_tool.activity.AboutActivity;
import com.seldetor.voice_tool.activity.ChromeActivity;
import com.seldetor.voice_tool.config.FileConfig;
import com.seldetor.voice_tool.fragment.AboutFragment;
import com.seldetor.voice_tool.utils.Preferences;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * One ServerStandIn serves every test in the class. Each test rebuilds its own activity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AboutTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once before any test, so every update check in this class reaches the same server.
        ServerStandIn.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        ServerStandIn.stop();
    }

    @Before
    public void setUp() {
        // Resets the shared state that tests change: the paid flag goes back to false and any
        // benefits file is removed, so each membership test starts from no benefits.
        Host.grantPermissions();
        Preferences.instance().putBoolean("paid", false);
        new File(FileConfig.APP_DIR, ".benefits").delete();
    }

    private static AboutFragment fragment(AboutActivity activity) {
        // The fragment is looked up by its container id in the activity's layout.
        return (AboutFragment) activity.getSupportFragmentManager().findFragmentById(R.id.about_fragment);
    }

    @Test
    public void updateCheckWithANewerServerVersionToastsAndOpensTheDownloadPage() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        AboutFragment fragment = fragment(activity);
        Preference check = fragment.findPreference("key_check_update");
        // Calls the click handler directly rather than performing a click on the preference row.
        fragment.onPreferenceClick(check);

        Intent started = null;
        // The server answers asynchronously. The loop idles 100 ms at a time until an activity is
        // started or 20 s have passed.
        long end = System.currentTimeMillis() + 20000;
        while (started == null && System.currentTimeMillis() < end) {
            Host.idle(100);
            started = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull("no page started after the update check", started);
        assertEquals(ChromeActivity.class.getName(), started.getComponent().getClassName());
        // upgrade.json: version 2.0.0 (200) above the manifest's 120, url on the server
        assertEquals("http://127.0.0.1:8765/download/voice_tool.apk", started.getStringExtra("url"));
        // The toast is the string resource followed directly by the server's version name.
        assertEquals(activity.getString(R.string.has_newer_version) + "2.0.0", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateCheckAnsweredAfterLeavingTheAboutPageOnlyToasts() {
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
        AboutFragment fragment = fragment(about.get());
        fragment.onPreferenceClick(fragment.findPreference("key_check_update"));
        // Destroys the page before the answer arrives. The test then expects the toast still to
        // appear, but no page to be started from the destroyed activity.
        about.pause().stop().destroy();

        String newer = about.get().getString(R.string.has_newer_version) + "2.0.0";
        Host.until(() -> newer.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(newer, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(about.get()).getNextStartedActivity());
    }

    @Test
    public void contactUsOpensAMailToTheContactAddress() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        AboutFragment fragment = fragment(activity);
        fragment.findPreference("key_contact_us").performClick();
        // The mail intent reaches the test wrapped in EXTRA_INTENT of the started intent.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + activity.getString(R.string.contact_us_email), mail.getDataString());
    }

    @Test
    public void eightQuickTapsOnTheHiddenTextOpenTheTrialDialog() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        View miss = activity.findViewById(R.id.miss_tv);
        // Seven taps must not open the dialog. The latest dialog may be null or an earlier one
        // that is not showing.
        for (int i = 0; i < 7; i++) {
            miss.performClick();
        }
        Dialog before = ShadowDialog.getLatestDialog();
        assertTrue(before == null || !before.isShowing());
        miss.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
    }

    private static void writeBenefits(String json) throws Exception {
        // Produces the format AES.decrypt reads: an MD5 key of the key string,
        // AES/ECB/PKCS5Padding, and Base64 text. The basic java.util encoder's output decodes with
        // android Base64.DEFAULT.
        byte[] key = MessageDigest.getInstance("MD5").digest("YOUR_BENEFITS_KEY".getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        String data = Base64.getEncoder().encodeToString(cipher.doFinal(json.getBytes("UTF-8")));
        File file = new File(FileConfig.APP_DIR, ".benefits");
        // The app folder may not exist yet under Robolectric's storage.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data.getBytes("UTF-8"));
        }
    }

    @Test
    public void membershipIsUnpaidWithoutBenefitsAndWithAnExpiredTrial() throws Exception {
        assertEquals(0, Membership.getInstance().isPaid());

        // Times are in seconds. The trial was activated a day before it expired, one hour ago, so
        // it counts as unpaid and the paid flag stays false.
        long past = System.currentTimeMillis() / 1000 - 3600;
        writeBenefits("{\"type\":1,\"status\":1,\"activate_time\":" + (past - 86400) + ",\"expire_time\":" + past + "}");
        assertEquals(0, Membership.getInstance().isPaid());
        assertEquals(false, Preferences.instance().getBoolean("paid", false));
    }

    @Test
    public void membershipIsPaidWithALifetimeBenefitsFile() throws Exception {
        // The test expects a type 0 file with expire_time 0 to count as paid, and to store true
        // under "paid".
        writeBenefits("{\"type\":0,\"status\":1,\"activate_time\":1500000000,\"expire_time\":0}");
        assertEquals(1, Membership.getInstance().isPaid());
        assertEquals(true, Preferences.instance().getBoolean("paid", false));
    }
}
