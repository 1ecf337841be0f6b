/*
 * MainActivity as a user meets it in the tests: WeChat voices put in the emulated storage, the app
 * started on them, a voice's cell in the list, the bottom bar's actions and the dialog in front.
 */
package com.seldetor.voice_tool;

import static org.junit.Assert.assertNotNull;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.seldetor.voice_tool.model.Item;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class MainScreen {

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    private MainScreen() {
        Host.grantPermissions();
        Host.mediaInfo();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Host.idle(2000);
    }

    public static MainScreen start() {
        return new MainScreen();
    }

    /** A WeChat voice of 20 AMR frames sent at hhmmss on 07-03-18 by the sender. */
    public static File voice(String hhmmss, String sender) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(),
            "tencent/MicroMsg/0123456789abcdef0123456789abcdef/voice2/ab/cd");
        dir.mkdirs();
        File file = new File(dir, "msg_" + hhmmss + "070318" + sender + ".amr");
        Files.write(file.toPath(), Host.amr(20));
        return file;
    }

    public Fragment voicePage() {
        return activity.getFragment(0);
    }

    /** The list's cell of the voice, or null when the list doesn't show it. */
    public View cell(File voice) {
        RecyclerView blocks = voicePage().getView().findViewById(R.id.recycler_view);
        for (int i = 0; i < blocks.getChildCount(); i++) {
            ViewGroup cells = blocks.getChildAt(i).findViewById(R.id.item_recycler_view);
            for (int j = 0; j < cells.getChildCount(); j++) {
                Object item = cells.getChildAt(j).getTag();
                if (item instanceof Item && ((Item) item).path.equals(voice.getPath())) {
                    return cells.getChildAt(j);
                }
            }
        }
        return null;
    }

    /** A long press on the voice's cell, and the frames after it. */
    public void press(File voice) {
        cell(voice).performLongClick();
        Host.idle(100);
    }

    /** A tap on the voice's cell, and the frames after it. */
    public void tap(File voice) {
        cell(voice).performClick();
        Host.idle(300);
    }

    /** Taps an item of the bottom bar that selection mode shows. */
    public void action(int id) {
        View item = activity.findViewById(R.id.bottom_toolbar).findViewById(id);
        assertNotNull("no bottom bar item", item);
        item.performClick();
        Host.idle(100);
    }

    public static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    public static void confirm(MaterialDialog dialog) {
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }
}
