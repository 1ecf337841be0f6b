/*
 * Starts MainActivity with permissions granted and checks its two pager pages, the fragment behind
 * each and the options menu. A second test calls the default uncaught-exception handler directly
 * on the current thread. It then checks that a trace_crash_ file holding the exception's text
 * appears in the crash log directory.
 */
package com.seldetor.voice_tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;

import androidx.viewpager.widget.ViewPager;

import com.seldetor.voice_tool.config.FileConfig;
import com.seldetor.voice_tool.fragment.VoiceFragment;
import com.seldetor.voice_tool.recommend.RecommendFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsBothPagesAndTheMenu() {
        Host.grantPermissions();
        // setup() drives the activity through create, start and resume and makes it visible, so
        // the options menu exists for getOptionsMenu below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle(200);

        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Page 0 is the voice list and page 1 the recommendations; other tests rely on the same
        // indexes when they call getFragment.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(activity.getString(R.string.voice), pager.getAdapter().getPageTitle(0));
        assertEquals(activity.getString(R.string.rec), pager.getAdapter().getPageTitle(1));
        assertTrue(activity.getSupportFragmentManager().getFragments().stream()
            .anyMatch(f -> f instanceof VoiceFragment));
        assertTrue(activity.getSupportFragmentManager().getFragments().stream()
            .anyMatch(f -> f instanceof RecommendFragment));

        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.action_settings));
        assertNotNull(menu.findItem(R.id.action_about));
        // no remark yet: the contact filter stays hidden
        assertTrue(!menu.findItem(R.id.action_contact).isVisible());
    }

    @Test
    public void uncaughtExceptionWritesCrashLog() throws Exception {
        // No activity is built in this test; the CrashHandler is already the default handler when
        // the test starts.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashHandler);
        try {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } catch (RuntimeException ignored) {
            // the handler before it may rethrow
        }
        // listFiles returns null if the crash log directory was never made, and the next assert
        // reports that.
        File[] logs = new File(FileConfig.CRASH_LOG_DIR).listFiles();
        assertNotNull(logs);
        // each App of an earlier test chained its handler too: at least this one wrote
        assertTrue(logs.length >= 1);
        // Only the first file listed is checked, and listFiles order is not defined, so any crash
        // log there must carry the prefix and the message.
        assertTrue(logs[0].getName().startsWith("trace_crash_"));
        assertTrue(new String(java.nio.file.Files.readAllBytes(logs[0].toPath()))
            .contains("IllegalStateException: boom"));
    }
}
