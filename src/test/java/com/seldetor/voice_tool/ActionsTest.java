/*
 * Share, export, merge and delete of selected voices (ListActions and the task classes), run on
 * the app started under Robolectric with voices made in WeChat's folder of the emulated storage.
 */
package com.seldetor.voice_tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.seldetor.voice_tool.action.ListActions;
import com.seldetor.voice_tool.config.FileConfig;
import com.seldetor.voice_tool.fragment.BlockAdapter;
import com.seldetor.voice_tool.model.Blocks;
import com.seldetor.voice_tool.model.Exported;
import com.seldetor.voice_tool.model.Item;
import com.seldetor.voice_tool.task.BlockTask;
import com.seldetor.voice_tool.task.ExportFilesTask;
import com.seldetor.voice_tool.task.NoOpCallback;
import com.seldetor.voice_tool.task.VoiceExportTask;
import com.seldetor.voice_tool.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each test starts MainActivity afresh and writes its voices into one account-like folder under
 * the emulated external storage.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ActionsTest {

    private MainActivity activity;
    private File voiceDir;

    @Before
    public void setUp() {
        Host.grantPermissions();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Gives the work started with the activity 500 ms to settle before files are created.
        Host.idle(500);
        // A 32-hex-character folder, then voice2, then two two-character subfolders.
        voiceDir = new File(Environment.getExternalStorageDirectory(),
            "tencent/MicroMsg/0123456789abcdef0123456789abcdef/voice2/ab/cd");
        // mkdirs returns false when the folder already exists, so isDirectory lets a repeated
        // setUp pass.
        assertTrue(voiceDir.mkdirs() || voiceDir.isDirectory());
    }

    /**
     * A "#!AMR\n" header followed by 32-byte frames whose second byte is the frame index, so a
     * file is 6 + 32 × frames bytes. For example, 5 frames give 166 bytes, and different frame
     * counts give different lengths.
     */
    private File amr(String name, int frames) throws Exception {
        File file = new File(voiceDir, name);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write("#!AMR\n".getBytes("ISO-8859-1"));
            for (int i = 0; i < frames; i++) {
                byte[] frame = new byte[32];
                frame[0] = 0x3C;
                frame[1] = (byte) i;
                out.write(frame);
            }
        }
        return file;
    }

    private File silk(String name) throws Exception {
        File file = new File(voiceDir, name);
        // Copies the SILK fixture from test resources. Callers give it a .amr name like the AMR
        // files, so the export results show the two formats apart by content.
        try (InputStream in = getClass().getResourceAsStream("/fixtures/voice.silk")) {
            Files.copy(in, file.toPath());
        }
        return file;
    }

    /** Waits until the callback's onStep has been called (or the time is up). */
    private static void await(AtomicInteger steps, long millis) {
        // Polls until at least one onStep call or the time limit. Callers then assert the exact
        // count.
        Host.until(millis, () -> steps.get() != 0);
    }

    /**
     * Counts onStep calls only; every other callback keeps NoOpCallback's behaviour.
     */
    private static NoOpCallback<Object> counting(final AtomicInteger steps) {
        return new NoOpCallback<Object>() {
            @Override
            public void onStep(int status, int action) {
                steps.incrementAndGet();
            }
        };
    }

    @Test
    public void shareOfNoneOrMoreThanEightShowsTheirToastsAndStartsNothing() throws Exception {
        // An empty selection only toasts the to_select message.
        ListActions.getInstance().shareVoices(activity, new ArrayList<String>(), null);
        Host.idle(100);
        assertEquals(activity.getString(R.string.to_select), ShadowToast.getTextOfLatestToast());

        List<String> nine = new ArrayList<>();
        // Nine distinct files, named apart by the digit i, one more than the eight a share allows.
        for (int i = 0; i < 9; i++) {
            nine.add(amr("msg_10351707031" + i + "4a0a7e1ffc6102.amr", 3).getPath());
        }
        ListActions.getInstance().shareVoices(activity, nine, null);
        Host.idle(100);
        assertEquals(activity.getString(R.string.select_too_much), ShadowToast.getTextOfLatestToast());
        // Neither call may start an activity; the started-activity queue stays empty.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareOfTwoAmrVoicesSendsBothAsContentUris() throws Exception {
        File a = amr("msg_1035170703184a0a7e1ffc6102.amr", 5);
        File b = amr("msg_1036170703184a0a7e1ffc6102.amr", 7);
        ListActions.getInstance().shareVoices(activity, Arrays.asList(a.getPath(), b.getPath()), null);
        Host.idle(200);

        // Sharing starts a chooser that wraps an ACTION_SEND_MULTIPLE intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no chooser started", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        for (int i = 0; i < 2; i++) {
            Uri uri = uris.get(i);
            assertEquals("content", uri.getScheme());
            // The files go out as FileProvider content uris under the app's authority, not as file
            // paths.
            assertEquals("com.seldetor.voice_tool.fileProvider", uri.getAuthority());
            // each uri names its voice
            assertTrue(uri.getPath(), uri.getPath().endsWith("/" + (i == 0 ? a : b).getName()));
        }
        // Receivers get read access through the grant flag on the send intent.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void exportOfSilkAndAmrWritesMp3AndAmrCopyAndMarksSourcesExported() throws Exception {
        File silk = silk("msg_1035170703184a0a7e1ffc6102.amr");
        File amr = amr("msg_1036170703184a0a7e1ffc6102.amr", 10);
        // Exported records voices by file length, so both checks use length().
        assertFalse(Exported.getInstance().contains(silk.length()));
        assertFalse(Exported.getInstance().contains(amr.length()));

        AtomicInteger steps = new AtomicInteger();
        new ExportFilesTask(activity, Arrays.asList(silk.getPath(), amr.getPath()), counting(steps)).execute(3);
        await(steps, 60000);
        // The whole two-file export reports exactly one onStep.
        assertEquals(1, steps.get());

        File[] exported = new File(FileConfig.EXPORT_DIR).listFiles();
        assertNotNull(exported);
        File mp3 = null;
        File amrCopy = null;
        for (File file : exported) {
            // The exported name contains the source name. The SILK voice becomes "_voice.slk.mp3",
            // and the AMR voice is copied as "_voice.amr".
            if (file.getName().contains(silk.getName()) && file.getName().endsWith("_voice.slk.mp3")) {
                mp3 = file;
            } else if (file.getName().startsWith(amr.getName()) && file.getName().endsWith("_voice.amr")) {
                amrCopy = file;
            }
        }
        assertNotNull("no mp3 in " + Arrays.toString(exported), mp3);
        assertNotNull("no amr copy in " + Arrays.toString(exported), amrCopy);
        byte[] head = Arrays.copyOf(Files.readAllBytes(mp3.toPath()), 3);
        // The file counts as MP3 if it starts with an ID3 tag or with an MPEG frame sync: 0xFF
        // followed by a byte with its top three bits set.
        assertTrue("not an mp3", new String(head, "ISO-8859-1").equals("ID3")
            || ((head[0] & 0xff) == 0xff && (head[1] & 0xe0) == 0xe0));
        assertTrue(mp3.length() > 1000);
        // The AMR voice is copied byte for byte, without conversion.
        assertArrayEquals(Files.readAllBytes(amr.toPath()), Files.readAllBytes(amrCopy.toPath()));
        assertTrue(Exported.getInstance().contains(silk.length()));
        assertTrue(Exported.getInstance().contains(amr.length()));
    }

    @Test
    public void mergeOfTwoSilkVoicesWritesOneMp3LongerThanOneVoice() throws Exception {
        File first = silk("msg_1035170703184a0a7e1ffc6102.amr");
        File second = silk("msg_1036170703184a0a7e1ffc6102.amr");
        File single = new File(activity.getCacheDir(), "single.mp3");
        // Converts one voice directly as the size baseline for the merge.
        JNI.silkToMP3(first.getPath(), single.getPath());
        assertTrue(single.length() > 0);

        AtomicInteger steps = new AtomicInteger();
        // The second argument becomes the base name of the output, as the file checks below show.
        new VoiceExportTask(Arrays.asList(first.getPath(), second.getPath()), counting(steps))
            .execute("3", "merged", "false");
        await(steps, 60000);
        assertEquals(1, steps.get());

        File mp3 = new File(FileConfig.EXPORT_DIR, "merged.slk.mp3");
        assertTrue(mp3.isFile());
        // The intermediate merged SILK file must be removed once the MP3 exists.
        assertFalse("the merged SILK is left behind", new File(FileConfig.EXPORT_DIR, "merged.amr").exists());
        // two voices of 2 s each: clearly longer than one
        assertTrue(mp3.length() + " vs " + single.length(), mp3.length() > single.length() * 3 / 2);
    }

    @Test
    public void mergeOfAmrVoicesOnlyShowsTheErrorAndWritesNothing() throws Exception {
        File a = amr("msg_1035170703184a0a7e1ffc6102.amr", 5);
        File b = amr("msg_1036170703184a0a7e1ffc6102.amr", 5);
        AtomicInteger steps = new AtomicInteger();
        new VoiceExportTask(Arrays.asList(a.getPath(), b.getPath()), counting(steps))
            .execute("3", "amr_only", "false");
        // Waits up to 10 s for any toast, since an AMR-only merge reports only through a toast.
        Host.until(10000, () -> ShadowToast.shownToastCount() != 0);
        assertEquals("\u6682\u4e0d\u652f\u6301amr\u683c\u5f0f\u8bed\u97f3\u6587\u4ef6\u7684\u5408\u6210",
            ShadowToast.getTextOfLatestToast());
        // On this error no onStep is called, and neither output file is written.
        assertEquals(0, steps.get());
        assertFalse(new File(FileConfig.EXPORT_DIR, "amr_only.slk.mp3").exists());
        assertFalse(new File(FileConfig.EXPORT_DIR, "amr_only.amr").exists());
    }

    @Test
    public void deleteWithoutWarningRemovesTheFilesAndTheirItems() throws Exception {
        // Turns off the confirmation dialog, so confirmDelete deletes at once.
        Preferences.instance().putBoolean("warn_before_delete", false);
        File a = amr("msg_1035170703184a0a7e1ffc6102.amr", 5);
        File b = amr("msg_1036170703184a0a7e1ffc6102.amr", 6);
        File keep = amr("msg_1037170703184a0a7e1ffc6102.amr", 7);
        List<Item> items = new ArrayList<>();
        for (File file : new File[] {a, b, keep}) {
            // Builds items as the list would hold them, from each file's path, size and
            // modification time.
            Item item = new Item();
            item.path = file.getPath();
            item.size = file.length();
            item.time = file.lastModified();
            item.type = 113;
            item.category = 100;
            items.add(item);
        }
        BlockAdapter adapter = new BlockAdapter(activity, new LinearLayoutManager(activity), 4);
        // Groups the three items into blocks, so the adapter holds all three before the delete.
        adapter.setBlocks(BlockTask.groupItems(new Blocks(), items, null));

        AtomicInteger steps = new AtomicInteger();
        final AtomicInteger done = new AtomicInteger();
        // Deletes two of the three files. Both the step callback and DoneCallback must fire
        // exactly once.
        ListActions.getInstance().confirmDelete(activity, Arrays.asList(a.getPath(), b.getPath()), adapter,
            counting(steps), 3, false, new ListActions.DoneCallback() {
                @Override
                public void onDone() {
                    done.incrementAndGet();
                }
            });
        await(steps, 20000);
        assertEquals(1, steps.get());
        assertEquals(1, done.get());
        assertFalse(a.exists());
        assertFalse(b.exists());
        assertTrue(keep.exists());
        // The adapter drops the deleted items and keeps only the untouched voice.
        assertEquals(1, adapter.getBlocks().items.size());
        assertEquals(keep.getPath(), adapter.getBlocks().items.get(0).path);
    }
}
