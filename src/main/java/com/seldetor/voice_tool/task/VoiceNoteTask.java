/*
 * Sets a contact alias in the background. It resolves the voice file at the constructor path to a
 * Voice and stores the second execute argument as that sender's alias in AliasStore. Afterwards it
 * posts NOTIFY_CONTACT_NOTE_CHANGED on the UI thread, even when the update was skipped.
 */
package com.seldetor.voice_tool.task;

import android.os.AsyncTask;

import com.seldetor.voice_tool.action.AliasStore;
import com.seldetor.voice_tool.config.FileConfig;
import com.seldetor.voice_tool.config.FileHelper;
import com.seldetor.voice_tool.event.Event;
import com.seldetor.voice_tool.event.EventType;
import com.seldetor.voice_tool.model.Voice;

import org.greenrobot.eventbus.EventBus;

import java.io.File;

public class VoiceNoteTask extends AsyncTask<String, Integer, Void> {

    private String voicePath;
    private ProgressCallback callback;

    public VoiceNoteTask(String voicePath, ProgressCallback callback) {
        this.voicePath = voicePath;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(String... strings) {
        return updateNote(strings);
    }

    protected Void updateNote(String... params) {
        FileConfig.ensureExportFolder();
        // The alias is taken from params[1] and params[0] is never read, so at least two values
        // are needed or nothing changes.
        if (params == null || params.length < 2) {
            return null;
        }
        File source = new File(voicePath);
        if (!source.exists() || !source.canRead()) {
            return null;
        }
        // The Voice is looked up from the file name alone; a null result skips the update.
        Voice voice = FileHelper.voice(source.getName());
        if (voice == null) {
            return null;
        }
        AliasStore.getInstance().setAlias(voice.senderId, params[1]);
        return null;
    }

    protected void onFinished(Void nothing) {
        EventBus.getDefault().post(new Event(EventType.NOTIFY_CONTACT_NOTE_CHANGED));
    }

    @Override
    protected void onPostExecute(Void nothing) {
        onFinished(nothing);
    }
}
