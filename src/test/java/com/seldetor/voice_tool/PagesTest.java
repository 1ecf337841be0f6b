/*
 * The pages the main screen opens: My exports (ChannelActivity) after an export from the list, the
 * settings screen (DispatcherActivity with SettingsFragment) whose switch changes what delete does,
 * and the help page in ChromeActivity. A file in My exports opens under its own name.
 */
package com.seldetor.voice_tool;

import static com.seldetor.voice_tool.MainScreen.confirm;
import static com.seldetor.voice_tool.MainScreen.dialog;
import static com.seldetor.voice_tool.MainScreen.voice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.seldetor.voice_tool.activity.ChromeActivity;
import com.seldetor.voice_tool.activity.DispatcherActivity;
import com.seldetor.voice_tool.channel.ChannelActivity;
import com.seldetor.voice_tool.config.FileConfig;
import com.seldetor.voice_tool.model.Item;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/**
 * Every test runs in a 360 by 640 dp xhdpi configuration; lookups of laid-out rows, such as
 * getChildAt(0) on a RecyclerView, rely on those rows being on screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PagesTest {

    /**
     * Sender id put into the name of every voice these tests create, so both voices in the export
     * test belong to one sender.
     */
    private static final String SENDER = "4a0a7e1ffc6102";

    /**
     * Host.forgetState runs both before and after each test, so whatever it resets cannot carry
     * from one test into the next, whatever order JUnit picks.
     */
    @Before
    @After
    public void forgetState() throws Exception {
        Host.forgetState();
    }

    /**
     * Clicks the menu item and takes the intent it started, which getNextStartedActivity also
     * removes from the queue. It checks that the intent names the expected activity class and
     * hands it to Host.open with the main screen's controller. If no activity was started, the
     * intent is null and the test fails with a NullPointerException rather than an assertion.
     */
    private static <T extends Activity> ActivityController<T> openFromMenu(MainScreen screen, int item, Class<T> type) {
        shadowOf(screen.activity).clickMenuItem(item);
        Intent intent = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Host.open(screen.controller, type, intent);
    }

    /**
     * File.list returns null when the directory does not exist, and that counts as 0, so the wait
     * below can start before the export directory is made.
     */
    private static int count(String dir) {
        String[] names = new File(dir).list();
        return names == null ? 0 : names.length;
    }

    /** The cells of the exported files, in My exports' list. */
    private static ViewGroup exportCells(ChannelActivity page) {
        RecyclerView blocks = page.findViewById(R.id.recycler_view);
        // Only the first block row's inner list is read, so the tests here rely on all exported
        // files landing in that one block.
        return blocks.getChildAt(0).findViewById(R.id.item_recycler_view);
    }

    @Test
    public void myExportsListsWhatWasExportedAndDeletesFromDiskAndPage() throws Exception {
        File a = voice("103517", SENDER);
        File b = voice("103600", SENDER);
        MainScreen screen = MainScreen.start();
        // Selects both voices, one with a press and one with a tap, before the export action and
        // its confirmation.
        screen.press(a);
        screen.tap(b);
        screen.action(R.id.action_export);
        confirm(dialog());
        // Waits until both exported files are on disk before opening My exports, so the page has
        // both to list.
        Host.until(() -> count(FileConfig.EXPORT_DIR) == 2);

        ActivityController<ChannelActivity> page = openFromMenu(screen, R.id.action_show_export, ChannelActivity.class);
        // Lets the page load and lay out its list before its cells are counted.
        Host.idle(1000);
        ViewGroup cells = exportCells(page.get());
        assertEquals(2, cells.getChildCount());
        File exported = new File(((Item) cells.getChildAt(0).getTag()).path);
        assertEquals(FileConfig.EXPORT_DIR, exported.getParent());
        // Cell order is not fixed, so the first cell may be either voice; its exported name begins
        // with the name of the voice it came from.
        assertTrue(exported.getName().startsWith(a.getName()) || exported.getName().startsWith(b.getName()));

        cells.getChildAt(0).performLongClick();
        Host.idle(100);
        // The toolbar's delete item is clicked as a view, not through the options menu, after the
        // long click has selected the cell.
        page.get().findViewById(R.id.toolbar).findViewById(R.id.action_delete).performClick();
        confirm(dialog());
        // Once the page shows one cell, the asserts check the disk too: the deleted file is gone
        // and one export remains.
        Host.until(() -> exportCells(page.get()).getChildCount() == 1);
        assertEquals(1, exportCells(page.get()).getChildCount());
        assertFalse(exported.exists());
        assertEquals(1, count(FileConfig.EXPORT_DIR));
    }

    @Test
    public void aFileInMyExportsShowsAndOpensUnderItsOwnName() throws Exception {
        // The file is placed straight into the export directory without any export, and it still
        // has to appear under its own name.
        File song = new File(FileConfig.EXPORT_DIR, "Bob_0703_music.mp3");
        song.getParentFile().mkdirs();
        // 64 zero bytes; only the file name is checked here.
        Files.write(song.toPath(), new byte[64]);
        MainScreen screen = MainScreen.start();

        ActivityController<ChannelActivity> page = openFromMenu(screen, R.id.action_show_export, ChannelActivity.class);
        Host.idle(1000);
        View cell = exportCells(page.get()).getChildAt(0);
        assertEquals(song.getName(), ((TextView) cell.findViewById(R.id.file_name)).getText().toString());
        // Clicking the cell starts an ACTION_VIEW intent; its data path must end with the file's
        // own name.
        cell.performClick();
        Intent open = shadowOf(page.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getData().getPath(), open.getData().getPath().endsWith("/" + song.getName()));
    }

    @Test
    public void warnBeforeDeleteSwitchedOffInSettingsDeletesWithoutAsking() throws Exception {
        File gone = voice("103517", SENDER);
        File kept = voice("103600", SENDER);
        MainScreen screen = MainScreen.start();

        ActivityController<DispatcherActivity> settings =
            openFromMenu(screen, R.id.action_settings, DispatcherActivity.class);
        // The settings screen holds a PreferenceFragmentCompat in R.id.container, and its rows are
        // found by their title text.
        Fragment fragment = settings.get().getSupportFragmentManager().findFragmentById(R.id.container);
        RecyclerView list = ((PreferenceFragmentCompat) fragment).getListView();
        String title = settings.get().getString(R.string.pref_warn_before_delete);
        View row = null;
        // The loop keeps the last row whose title matches; if none matches, row stays null and the
        // click below throws.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView titleView = list.getChildAt(i).findViewById(android.R.id.title);
            if (titleView != null && title.contentEquals(titleView.getText())) {
                row = list.getChildAt(i);
            }
        }
        // The click flips the warn-before-delete switch, and Host.back then returns to the main
        // screen with the new setting.
        row.performClick();
        Host.back(settings, screen.controller);

        // The latest dialog is recorded before the delete; if the same dialog is still the latest
        // afterwards, no confirmation was shown.
        Dialog before = ShadowDialog.getLatestDialog();
        screen.press(gone);
        screen.action(R.id.action_delete);
        assertSame(before, ShadowDialog.getLatestDialog());
        Host.until(() -> screen.cell(gone) == null);
        assertFalse(gone.exists());
        assertTrue(kept.exists());
        assertNull(screen.cell(gone));
    }

    @Test
    public void helpOpensTheHelpAddressInTheBrowserPage() {
        MainScreen screen = MainScreen.start();
        ActivityController<ChromeActivity> help = openFromMenu(screen, R.id.action_help, ChromeActivity.class);
        WebView web = help.get().findViewById(R.id.web_view);
        // The shadow WebView records the last URL passed to loadUrl, so the help page must load
        // its address when it is created.
        assertEquals("https://help.example/faq", shadowOf(web).getLastLoadedUrl());
    }
}
