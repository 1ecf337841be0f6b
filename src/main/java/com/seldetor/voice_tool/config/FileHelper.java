/*
 * Where WeChat, QQ and TIM keep their voices, how to tell a voice file, and what a WeChat voice's
 * file name says.
 *
 * Folders, under each "<root>/tencent" of FileConfig.TENCENT_PATH (one per storage root):
 * - WeChat voices:     MicroMsg/<account>/voice2/<xx>/<yy>/msg_....amr   (getFolderPath(113))
 * - WeChat favourites: MicroMsg/<account>/favorite/<xx>/<file>            (getFolderPath(109))
 *   <account> is the 32 hex digit (md5) folder of each logged-in WeChat account.
 * - WeChat music:      MicroMsg/Music                                     (WEIXIN_MUSIC_PATH)
 * - QQ voices:         MobileQQ/<qq number>/ptt/..., favourites QQ_Collection/audio
 * - TIM voices:        Tim/<qq number>/ptt/...
 * (VoiceScanTask walks the QQ and TIM folders itself.)
 *
 * A voice file (isVoiceFile) starts with the byte 0x02 then "#!SILK_V3" (Tencent's SILK v3) or
 * with "#!AMR"; anything else in these folders is skipped.
 *
 * A WeChat voice's file name is msg_<HHmmss><ddMMyy><sender>.amr, e.g.
 * msg_1035170703184a0a7e1ffc6102.amr: sent at 10:35:17 on 07-03-18 by sender "4a0a7e1ffc6102"
 * (the sender's id or md5). The sender id keys the remarks of AliasStore (the contact filter of
 * the scan, the sender shown in the lists and the player, the prefix of exported names); the send
 * time is shown with the voice. Other names (QQ, TIM, favourites) carry no sender: voice() gives
 * null for them.
 */
package com.seldetor.voice_tool.config;

import com.seldetor.utils.FileUtils;
import com.seldetor.voice_tool.action.AliasStore;
import com.seldetor.voice_tool.model.Voice;

import java.io.File;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class FileHelper {

    private static final String SILK_HEADER = "\u0002#!SILK_V3";
    private static final String AMR_HEADER = "#!AMR";

    /** The WeChat music folder of each storage root (follows FileConfig.TENCENT_PATH). */
    public static final List<String> WEIXIN_MUSIC_PATH = new AbstractList<String>() {
        @Override
        public String get(int index) {
            return FileConfig.TENCENT_PATH.get(index) + "/MicroMsg/Music";
        }

        @Override
        public int size() {
            return FileConfig.TENCENT_PATH.size();
        }
    };

    /** True when the file starts like a Tencent SILK v3 or an AMR voice. */
    public static boolean isVoiceFile(File file) {
        try {
            String header = FileUtils.readHeader(file, SILK_HEADER.length(), null);
            return header.startsWith(SILK_HEADER) || header.startsWith(AMR_HEADER);
        } catch (IOException e) {
            return false;
        }
    }

    /** True for the name of an exported voice: SILK made MP3 (.slk.mp3) or an AMR copy. */
    public static boolean isVoiceFile(String name) {
        return name.endsWith(".slk.mp3") || name.endsWith(".amr");
    }

    /**
     * The WeChat folders of one kind in every account of every storage root: 113 the voices
     * (voice2), 109 the favourites (favorite).
     */
    public static String[] getFolderPath(int type) {
        String sub = type == 109 ? "favorite" : "voice2";
        List<String> folders = new ArrayList<>();
        for (String root : FileConfig.TENCENT_PATH) {
            File[] accounts = new File(root, "MicroMsg").listFiles();
            if (accounts == null) {
                continue;
            }
            for (File account : accounts) {
                if (account.isDirectory() && account.getName().matches("[0-9a-f]{32}")) {
                    folders.add(account.getPath() + "/" + sub);
                }
            }
        }
        return folders.toArray(new String[0]);
    }

    /** The sender id in a WeChat voice's path or name; null for other files. */
    public static String getVoiceSenderId(String path) {
        Voice voice = parse(new File(path).getName());
        return voice != null ? voice.senderId : null;
    }

    /** Sender, send date and time, and the sender's remark of a WeChat voice (path or name); null for other files. */
    public static Voice voice(String path) {
        Voice voice = parse(new File(path).getName());
        if (voice != null) {
            voice.alias = AliasStore.getInstance().aliases.optString(voice.senderId);
        }
        return voice;
    }

    // msg_<HHmmss><ddMMyy><sender>.amr
    private static Voice parse(String name) {
        int dot = name.indexOf('.');
        String base = dot >= 0 ? name.substring(0, dot) : name;
        if (!base.startsWith("msg_") || base.length() <= 16 || !base.substring(4, 16).matches("\\d{12}")) {
            return null;
        }
        Voice voice = new Voice();
        voice.sendTime = base.substring(4, 6) + ":" + base.substring(6, 8) + ":" + base.substring(8, 10);
        voice.sendDate = base.substring(14, 16) + "-" + base.substring(12, 14) + "-" + base.substring(10, 12);
        voice.senderId = base.substring(16);
        return voice;
    }
}
