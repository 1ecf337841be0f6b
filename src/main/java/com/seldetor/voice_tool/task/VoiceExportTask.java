/*
 * Runs a background export that merges voice files with a SILK header into one file in the export
 * folder, then converts it to MP3 through the native JNI call. doInBackground reads the channel,
 * output name and order flag from the execute arguments. onPostExecute then either shows a fixed
 * toast when nothing could be merged or notifies the callback with onStep(0, 0). Only channel 3
 * does any work; any other channel returns true without touching files.
 */
package com.seldetor.voice_tool.task;

import android.os.AsyncTask;

import com.seldetor.ContextProxy;
import com.seldetor.utils.Analytics;
import com.seldetor.utils.FileUtils;
import com.seldetor.utils.ToastUtils;
import com.seldetor.voice_tool.JNI;
import com.seldetor.voice_tool.config.FileConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VoiceExportTask extends AsyncTask<String, Integer, Boolean> {

    private List<String> paths;
    private ProgressCallback callback;

    public VoiceExportTask(List<String> paths, ProgressCallback callback) {
        this.paths = paths;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return mergeVoices(params);
    }

    protected Boolean mergeVoices(String... params) {
        FileConfig.ensureExportFolder();
        int channel = 0;
        String name = "";
        boolean newestFirst = false;
        // With fewer than three arguments the channel stays 0, so the merge is skipped and the
        // task reports success.
        if (params != null && params.length >= 3) {
            channel = Integer.parseInt(params[0]);
            name = params[1];
            newestFirst = "true".equals(params[2]);
        }
        if (channel == 3) {
            String exportDir = FileConfig.EXPORT_DIR;
            List<File> list = new ArrayList<File>();
            for (int i = 0; i < paths.size(); i++) {
                File file = new File(paths.get(i));
                String voicePath = file.getAbsolutePath();
                String header = "";
                try {
                    // A failed read leaves the header empty, so that file is neither merged nor
                    // reported as AMR.
                    header = FileUtils.readHeader(new File(voicePath), 8, null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // 只合并SILK格式，AMR格式不支持
                if (header.contains("#!SILK_")) {
                    list.add(file);
                } else if (header.contains("#!AMR")) {
                    // AMR files are never merged; they are only reported to analytics.
                    Analytics.getInstance().trackEventWithLabel("export_error", "voice.amr");
                }
            }
            // Sorting is newest first, then reversed unless the third argument is exactly "true".
            // For example, files modified at 100, 300 and 200 sort to 300, 200, 100 and are merged
            // as 100, 200, 300 by default.
            Collections.sort(list, byModifiedDesc);
            if (!newestFirst) {
                Collections.reverse(list);
            }
            // Returning false makes showResult show the toast instead of notifying the callback.
            if (list.size() <= 0) {
                return false;
            }
            // The merged data goes to a temporary name.amr, the MP3 is written next to it as
            // name.slk.mp3, and the temporary file is removed afterwards.
            File target = new File(exportDir, name + ".amr");
            FileUtils.mergeFiles(list, target, 10, false);
            File mp3 = new File(exportDir, name + ".slk.mp3");
            JNI.silkToMP3(target.getPath(), mp3.getPath());
            if (target.exists()) {
                target.delete();
            }
        }
        return true;
    }

    /**
     * Called from onPostExecute on the UI thread; true notifies the callback only when one was
     * given.
     */
    protected void showResult(Boolean result) {
        if (!result) {
            ToastUtils.showToast(ContextProxy.getApplicationContext(),
                    "\u6682\u4e0d\u652f\u6301amr\u683c\u5f0f\u8bed\u97f3\u6587\u4ef6\u7684\u5408\u6210");
        } else if (callback != null) {
            callback.onStep(0, 0);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        showResult(result);
    }

    /**
     * Orders files by lastModified with the later time first; equal times compare as 0, so their
     * relative order is kept by the stable sort.
     */
    public static Comparator<File> byModifiedDesc = new Comparator<File>() {
        @Override
        public int compare(File o1, File o2) {
            return compareByModified(o1, o2);
        }

        public int compareByModified(File f1, File f2) {
            long f1t = f1.lastModified();
            long f2t = f2.lastModified();
            if (f1t < f2t) {
                return 1;
            } else if (f1t == f2t) {
                return 0;
            }
            return -1;
        }
    };
}
