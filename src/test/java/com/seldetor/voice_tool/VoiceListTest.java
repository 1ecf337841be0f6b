/*
 * The voice list: VoiceScanTask finds WeChat (voice2 and favourites of every account), QQ and
 * TIM voices where FileHelper says they are, and VoiceFragment's BlockAdapter groups them in
 * day blocks per kind; selection mode and its exit by back; the empty view.
 */
package com.seldetor.voice_tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.seldetor.voice_tool.config.FileHelper;
import com.seldetor.voice_tool.fragment.BlockAdapter;
import com.seldetor.voice_tool.fragment.VoiceFragment;
import com.seldetor.voice_tool.model.Block;
import com.seldetor.voice_tool.model.Item;
import com.seldetor.voice_tool.model.Voice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds MainActivity after files are placed under the emulated external storage's tencent
 * directory, then reads VoiceFragment's BlockAdapter directly.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceListTest {

    /**
     * Two WeChat account directory names under MicroMsg; the scan must find voices in both.
     */
    private static final String ACCOUNT_A = "0123456789abcdef0123456789abcdef";
    private static final String ACCOUNT_B = "fedcba9876543210fedcba9876543210";
    /**
     * Three days in milliseconds: 3 × 24 × 3600 × 1000 = 259,200,000.
     */
    private static final long THREE_DAYS = 3L * 24 * 3600 * 1000;

    private final File tencent = new File(Environment.getExternalStorageDirectory(), "tencent");

    /**
     * Writes content under tencent/ and sets the modification time back by ageMs; a voice's day
     * block comes from this time, e.g. THREE_DAYS gives beforeDays 3 in the scan test.
     */
    private File put(String relative, byte[] content, long ageMs) throws Exception {
        File file = new File(tencent, relative);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        file.setLastModified(System.currentTimeMillis() - ageMs);
        return file;
    }

    private static byte[] silk() throws Exception {
        try (InputStream in = VoiceListTest.class.getResourceAsStream("/fixtures/voice.silk")) {
            return in.readAllBytes();
        }
    }

    /**
     * Grants permissions, builds the activity and idles 3 s so the scan can finish and fill the
     * adapter before the test reads it.
     */
    private MainActivity start() {
        Host.grantPermissions();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle(3000);
        return activity;
    }

    private static VoiceFragment voiceFragment(MainActivity activity) {
        return (VoiceFragment) activity.getFragment(0);
    }

    private static BlockAdapter adapter(MainActivity activity) {
        // The cast assumes the voice page's list uses a BlockAdapter, and getView must already
        // exist.
        RecyclerView list = voiceFragment(activity).getView().findViewById(R.id.recycler_view);
        return (BlockAdapter) list.getAdapter();
    }

    private static View statusView(MainActivity activity) {
        return voiceFragment(activity).getView().findViewById(R.id.status_view);
    }

    /**
     * Writes seven files and returns the paths of the six that must be listed; the non-voice file
     * is left out of the returned list.
     */
    private List<String> placeVoices() throws Exception {
        List<String> paths = new ArrayList<>();
        // WeChat, account A: two voices and a favourite today, a non-voice file that must be skipped
        paths.add(put("MicroMsg/" + ACCOUNT_A + "/voice2/1a/2b/msg_1035170703184a0a7e1ffc6102.amr", silk(), 0).getPath());
        paths.add(put("MicroMsg/" + ACCOUNT_A + "/voice2/3c/4d/msg_1100000703184a0a7e1ffc6102.amr", Host.amr(50), 60_000).getPath());
        paths.add(put("MicroMsg/" + ACCOUNT_A + "/favorite/5e/fav1", Host.amr(10), 0).getPath());
        // The .amr name alone does not make it a voice; its content is checked, so it must be
        // skipped.
        put("MicroMsg/" + ACCOUNT_A + "/voice2/1a/2b/not_a_voice.amr", "hello".getBytes(), 0);
        // WeChat, account B: a voice three days ago
        paths.add(put("MicroMsg/" + ACCOUNT_B + "/voice2/6f/70/msg_0900000401185b5b5b5b.amr", Host.amr(20), THREE_DAYS).getPath());
        // QQ and TIM on the same day: two blocks, one per app
        paths.add(put("MobileQQ/12345/ptt/2024/q1.amr", Host.amr(30), 0).getPath());
        // The TIM voice uses the .slk extension with SILK content.
        paths.add(put("Tim/67890/ptt/t1.slk", silk(), 0).getPath());
        return paths;
    }

    @Test
    public void scanGroupsVoicesByDayAndKind() throws Exception {
        List<String> paths = placeVoices();
        MainActivity activity = start();

        BlockAdapter adapter = adapter(activity);
        Set<String> blocks = new HashSet<>();
        // Each block becomes beforeDays/type/category=count. Account A's two voice2 files today
        // give 0/113/100=2, the favourite 0/115/100=1, QQ and TIM the two 0/211 blocks, and
        // account B's voice 3/113/100=1.
        for (Block block : adapter.getBlocks().blocks) {
            blocks.add(block.beforeDays + "/" + block.type + "/" + block.category + "=" + block.items.size());
        }
        assertEquals(new HashSet<>(Arrays.asList(
                "0/113/100=2", "0/115/100=1", "0/211/200=1", "0/211/300=1", "3/113/100=1")), blocks);
        // The adapter has one row per block, not per item, so five blocks give five rows.
        assertEquals(blocks.size(), adapter.getItemCount());

        Set<String> found = new HashSet<>();
        for (Item item : adapter.getBlocks().items) {
            found.add(item.path);
        }
        // Every voice of both accounts and both apps is found, and the non-voice file is not among
        // the items.
        assertEquals(new HashSet<>(paths), found);
        assertEquals(View.GONE, statusView(activity).getVisibility());
    }

    @Test
    public void selectionModeSelectAllAndBack() throws Exception {
        List<String> paths = placeVoices();
        MainActivity activity = start();
        BlockAdapter adapter = adapter(activity);
        assertFalse(adapter.isSelecting());

        // long press on an item: it is marked, selected and selection mode starts
        Item first = adapter.getBlocks().blocks.get(0).items.get(0);
        // The flag, selectItem and onDataChanged are applied by hand in this order, and
        // isSelecting is checked only after all three.
        first.selected = true;
        adapter.selectItem(first);
        adapter.onDataChanged();
        assertTrue(adapter.isSelecting());
        assertEquals(Arrays.asList(first.path), adapter.getSelectedPaths());

        adapter.selectAll();
        assertEquals(new HashSet<>(paths), new HashSet<>(adapter.getSelectedPaths()));
        // A size equal to the path count also shows that no item was selected twice.
        assertEquals(paths.size(), adapter.getSelectedPaths().size());

        // the first back leaves selection mode and keeps the activity
        activity.onBackPressed();
        assertFalse(adapter.isSelecting());
        assertTrue(adapter.getSelectedPaths().isEmpty());
        // Back must clear each item's own selected flag, not only the list of selected paths.
        for (Item item : adapter.getBlocks().items) {
            assertFalse(item.selected);
        }
        assertFalse(activity.isFinishing());
    }

    @Test
    public void noVoicesShowsEmptyView() {
        // No files are placed in this test, so the scan finds nothing: the adapter has no rows and
        // the status view is visible.
        MainActivity activity = start();
        assertEquals(0, adapter(activity).getItemCount());
        assertEquals(View.VISIBLE, statusView(activity).getVisibility());
    }

    @Test
    public void fileRules() throws Exception {
        // As these asserts show, the name carries the time digits 103517, then 070318, then the
        // sender id, read as 10:35:17, 18-03-07 and 4a0a7e1ffc6102.
        Voice voice = FileHelper.voice("/x/voice2/ab/cd/msg_1035170703184a0a7e1ffc6102.amr");
        assertEquals("4a0a7e1ffc6102", voice.senderId);
        assertEquals("10:35:17", voice.sendTime);
        assertEquals("18-03-07", voice.sendDate);
        assertEquals("4a0a7e1ffc6102", FileHelper.getVoiceSenderId("msg_1035170703184a0a7e1ffc6102.amr"));
        // names of QQ, TIM and favourites carry no sender
        assertNull(FileHelper.voice("/x/ptt/q1.amr"));
        // A msg_ name too short to hold the time, date and sender gives no sender id.
        assertNull(FileHelper.getVoiceSenderId("msg_10351707031.amr"));

        assertTrue(FileHelper.isVoiceFile(put("r/a.silk", silk(), 0)));
        assertTrue(FileHelper.isVoiceFile(put("r/b.amr", Host.amr(1), 0)));
        // The content starts with the SILK header text yet is rejected, so isVoiceFile checks more
        // than that text and the .amr extension.
        assertFalse(FileHelper.isVoiceFile(put("r/c.amr", "#!SILK_V3 without 0x02".getBytes(), 0)));
        // A missing file is reported as not a voice rather than throwing.
        assertFalse(FileHelper.isVoiceFile(new File(tencent, "r/missing")));
    }
}
