/*
 * What the list knows of a WeChat voice's sender: remarks given through the selection's 备注
 * dialog (shown on the cells and in the mini player), the 详情 dialog of one selected voice, and
 * the 联系人 filter over the senders that have a remark.
 */
package com.seldetor.voice_tool;

import static com.seldetor.voice_tool.MainScreen.confirm;
import static com.seldetor.voice_tool.MainScreen.dialog;
import static com.seldetor.voice_tool.MainScreen.voice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.seldetor.voice_tool.config.FileConfig;
import com.seldetor.voice_tool.utils.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The same fixed screen as the other list tests, so the cells of all placed voices are laid out
 * and screen.cell can find them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SenderTest {

    /**
     * Sender ids put into voice file names; voices made with the same id belong to one sender, and
     * a remark is kept per sender.
     */
    private static final String WANG = "4a0a7e1ffc6102";
    private static final String LI = "5b5b5b5b5b5b5b";

    /**
     * Host.forgetState runs before and after each test so that remarks and files from one test
     * cannot leak into another.
     */
    @Before
    @After
    public void forgetState() throws Exception {
        Host.forgetState();
    }

    /**
     * screen.cell returns null for a voice that is not shown, and then this helper throws.
     */
    private static String sender(MainScreen screen, File voice) {
        return ((TextView) screen.cell(voice).findViewById(R.id.sender_tv)).getText().toString();
    }

    /**
     * Selects one voice, opens the remark dialog, types the text and confirms, then idles 500 ms
     * so the list can redraw. The remark applies to the whole sender, not only to that file.
     */
    private static void remark(MainScreen screen, File voice, String remark) {
        screen.press(voice);
        screen.action(R.id.action_remarks);
        MaterialDialog dialog = dialog();
        dialog.getInputEditText().setText(remark);
        confirm(dialog);
        Host.idle(500);
    }

    @Test
    public void remarkShowsOnTheSendersCellsAndInThePlayerAndAnEmptyOneClearsIt() throws Exception {
        File wang1 = voice("103517", WANG);
        File wang2 = voice("103600", WANG);
        File li = voice("110000", LI);
        MainScreen screen = MainScreen.start();
        // The contact filter item stays hidden while no sender has a remark.
        assertFalse(shadowOf(screen.activity).getOptionsMenu().findItem(R.id.action_contact).isVisible());

        remark(screen, wang1, "老王");
        assertEquals("老王", sender(screen, wang1));
        // The remark given through wang1 also shows on wang2, the same sender, while Li's cell
        // shows empty text.
        assertEquals("老王", sender(screen, wang2));
        assertEquals("", sender(screen, li));
        assertTrue(shadowOf(screen.activity).getOptionsMenu().findItem(R.id.action_contact).isVisible());
        // After tapping wang2, the mini player at the bottom of the voice page titles it with the
        // remark, not the raw id.
        screen.tap(wang2);
        View player = screen.voicePage().getView().findViewById(R.id.bottom_fragment_container);
        assertEquals("老王", ((TextView) player.findViewById(R.id.title_tv)).getText().toString());

        // An empty remark removes the sender's entry: the .alias_map file becomes an empty JSON
        // object and the contact item hides again.
        remark(screen, wang2, "");
        assertEquals("", sender(screen, wang1));
        assertEquals("{}", new String(Files.readAllBytes(new File(FileConfig.APP_DIR, ".alias_map").toPath()),
            StandardCharsets.UTF_8));
        assertFalse(shadowOf(screen.activity).getOptionsMenu().findItem(R.id.action_contact).isVisible());
    }

    @Test
    public void detailsOfOneSelectedVoiceAndOnlyAToastForTwo() throws Exception {
        File wang = voice("103517", WANG);
        File li = voice("110000", LI);
        MainScreen screen = MainScreen.start();

        screen.press(wang);
        screen.action(R.id.action_info);
        MaterialDialog details = dialog();
        assertTrue(details.isShowing());
        String text = details.getContentView().getText().toString();
        assertTrue(text, text.contains("名称：" + wang.getName()));
        // The size line depends on the exact bytes MainScreen.voice writes for this voice.
        assertTrue(text, text.contains("大小：646 B"));
        assertTrue(text, text.contains("时间："));
        assertTrue(text, text.contains("路径：" + wang.getPath()));
        // With no remark set, the sender line shows the raw sender id.
        assertTrue(text, text.contains("发送者：" + WANG));
        details.dismiss();

        // With two voices selected, the info action only shows a toast; the latest dialog is still
        // the details dialog dismissed above.
        screen.press(wang);
        screen.tap(li);
        screen.action(R.id.action_info);
        assertEquals(screen.activity.getString(R.string.show_info_only_one), ShadowToast.getTextOfLatestToast());
        assertSame(details, dialog());
    }

    @Test
    public void contactFilterHidesTheVoicesOfTheUntickedSenders() throws Exception {
        File wang = voice("103517", WANG);
        File li = voice("110000", LI);
        File stranger = voice("120000", "6c6c6c6c6c6c6c");
        File aliases = new File(FileConfig.APP_DIR, ".alias_map");
        aliases.getParentFile().mkdirs();
        // Writes the alias map before start as a JSON object from sender id to remark, so Wang and
        // Li have remarks and the third sender has none.
        Files.write(aliases.toPath(), ("{\"" + WANG + "\":\"老王\",\"" + LI + "\":\"小李\"}").getBytes(StandardCharsets.UTF_8));
        MainScreen screen = MainScreen.start();
        assertNotNull(screen.cell(li));
        assertNotNull(screen.cell(stranger));

        shadowOf(screen.activity).clickMenuItem(R.id.action_contact);
        Host.idle(100);
        MaterialDialog filter = dialog();
        // The filter lists the two remarked senders and then 其他 for senders without a remark;
        // positions 1 and 2 are 小李 and 其他.
        assertEquals(3, filter.getItems().size());
        assertEquals("其他", filter.getItems().get(2).toString());
        // untick 小李 and 其他, a while after the last scan
        filter.getRecyclerView().findViewHolderForAdapterPosition(1).itemView.performClick();
        filter.getRecyclerView().findViewHolderForAdapterPosition(2).itemView.performClick();
        // With last_time_voice at 0, confirming the filter counts as long after the last scan; the
        // 2 s idle then lets the list rebuild.
        Preferences.instance().putLong("last_time_voice", 0L);
        confirm(filter);
        Host.idle(2000);

        // Only the ticked sender's voice stays; the stranger without a remark is hidden along with
        // 其他.
        assertNotNull(screen.cell(wang));
        assertNull(screen.cell(li));
        assertNull(screen.cell(stranger));
    }
}
