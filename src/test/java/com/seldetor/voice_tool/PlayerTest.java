/*
 * The voice page's player (VoicePlayer, type 3): a SILK voice is converted to an MP3 in
 * FileConfig.TEMP_DIR and that is played, an AMR voice is played as it is, an unknown file is
 * refused with a toast; a second play of the playing voice pauses it and a third plays it again.
 */
package com.seldetor.voice_tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.seldetor.voice_tool.config.FileConfig;
import com.seldetor.voice_tool.model.Item;
import com.seldetor.voice_tool.player.VoicePlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private VoicePlayer player;

    @Before
    public void setUp() {
        Host.mediaInfo();
        player = new VoicePlayer(RuntimeEnvironment.getApplication(), 3);
    }

    private static Item voice(String name, byte[] content, long time) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "tencent/MicroMsg/v/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        Item item = new Item();
        item.path = file.getPath();
        item.time = time;
        item.type = 113;
        item.category = 100;
        return item;
    }

    @Test
    public void silkIsConvertedToMp3AndPlayed() throws Exception {
        byte[] silk;
        try (InputStream in = PlayerTest.class.getResourceAsStream("/fixtures/voice.silk")) {
            silk = in.readAllBytes();
        }
        Item item = voice("msg_1035170703184a0a7e1ffc6102.amr", silk, 1234L);
        player.play(item);
        Host.idle(1000);

        File mp3 = new File(FileConfig.TEMP_DIR, "voice_1234.mp3");
        assertTrue(mp3.isFile());
        byte[] head = Files.readAllBytes(mp3.toPath());
        boolean id3 = head.length > 3 && head[0] == 'I' && head[1] == 'D' && head[2] == '3';
        boolean frame = head.length > 2 && (head[0] & 0xff) == 0xff && (head[1] & 0xe0) == 0xe0;
        assertTrue("an MP3 file", id3 || frame);
        // its frames last about the voice's 2 s, and it is playing
        int duration;
        try (RandomAccessFile in = new RandomAccessFile(mp3, "r")) {
            duration = Host.mp3LengthMs(in);
        }
        assertTrue("duration " + duration, duration > 1800 && duration < 2400);
        assertEquals(0, player.getState());
    }

    @Test
    public void amrIsPlayedAsItIsAndPlayAgainPausesThenResumes() throws Exception {
        Item item = voice("msg_1100000703184a0a7e1ffc6102.amr", Host.amr(50), 5678L);
        player.play(item);
        Host.idle(500);
        assertEquals(0, player.getState());
        // played as it is: nothing converted
        assertFalse(new File(FileConfig.TEMP_DIR, "voice_5678.mp3").exists());
        assertEquals(item, player.getCurrentItem());
        assertEquals(1000, player.getDuration()); // 50 frames of 20 ms

        player.play(item);
        assertEquals(1, player.getState());
        player.play(item);
        Host.idle(500);
        assertEquals(0, player.getState());
    }

    @Test
    public void unknownFormatIsRefused() throws Exception {
        Item item = voice("msg_1200000703184a0a7e1ffc6102.amr", "RIFF....WAVEfmt ".getBytes(), 9L);
        player.play(item);
        Host.idle(300);
        assertEquals("暂不支持该格式语音的播放", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, player.getState());
    }
}
