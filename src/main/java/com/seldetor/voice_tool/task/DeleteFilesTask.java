/*
 * Deletes a list of paths on a background thread, then hands the host adapter its content without
 * the entries whose files are gone. Each path is published to the callback before it is deleted,
 * and it counts as deleted only if no file exists there afterwards. A file that cannot be deleted
 * directly is retried through the external storage's document tree. The mode picks how the
 * remaining items are regrouped and which page-update event is posted. Batches of 48 or more paths
 * show a timed progress dialog.
 */
package com.seldetor.voice_tool.task;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.seldetor.utils.FileUtils;
import com.seldetor.utils.Logger;
import com.seldetor.voice_tool.R;
import com.seldetor.voice_tool.channel.ChannelFragment;
import com.seldetor.voice_tool.event.Event;
import com.seldetor.voice_tool.event.EventType;
import com.seldetor.voice_tool.fragment.BaseBlockAdapter;
import com.seldetor.voice_tool.fragment.BlockAdapter;
import com.seldetor.voice_tool.model.Blocks;
import com.seldetor.voice_tool.model.ExStorage;
import com.seldetor.voice_tool.model.Exported;
import com.seldetor.voice_tool.model.Item;
import com.seldetor.voice_tool.utils.SAFHelper;
import com.seldetor.widget.progressbar.NumberProgressBar;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class DeleteFilesTask extends AsyncTask<Void, String, Object> {
    private BaseBlockAdapter<?> host;
    /**
     * 10000 uses channel grouping and lowers export totals, 3 caches voice items, 4 keeps the old
     * first block; 3 and 10000 also post page events.
     */
    private int mode = -1;
    private Context context;
    private List<String> paths;
    private List<String> deleted = new ArrayList<>();// the paths that are gone from the disk
    private ProgressCallback callback;
    private boolean notifyUpdate;

    private MaterialDialog dialog;
    private Timer timer;
    private NumberProgressBar progressBar;
    private boolean largeBatch;

    public DeleteFilesTask(Context context, List<String> paths, BaseBlockAdapter host, ProgressCallback callback, int mode, boolean notifyUpdate) {
        this.context = context;
        this.paths = paths;
        this.callback = callback;
        this.host = host;
        this.mode = mode;
        this.notifyUpdate = notifyUpdate;
        // A null list counts as a small batch here.
        this.largeBatch = paths != null && paths.size() >= 48;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (largeBatch) {
            dialog = new MaterialDialog.Builder(context).customView(R.layout.dialog_npb, true).show();
            progressBar = (NumberProgressBar) dialog.findViewById(R.id.npb);
            progressBar.setMax(100);

            // The bar does not track real deletions: after 250 ms it gains 1 every 100 ms, so it
            // would reach 100 after about ten seconds.
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The timer runs on its own thread, so the increment is posted to the view's
                    // UI thread.
                    progressBar.post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.incrementProgress(1);
                        }
                    });
                }
            }, 250, 100);
        }
    }

    @Override
    protected Object doInBackground(Void... params) {
        return collectRemaining(params);
    }

    protected Object collectRemaining(Void... params) {
        for (String path : paths) {
             publishProgress(path);
             deleteFile(path);
             // Testing existence instead of the delete result also counts paths that were already
             // missing or that the document-tree fallback removed.
             if (!new File(path).exists()) {
                 deleted.add(path);
             }
        }

        Set<String> set = new HashSet<>(deleted);
        ArrayList<Item> items = new ArrayList<>();
        // Block adapters get a regrouped Blocks and other hosts get a plain filtered list;
        // onPostExecute picks the setter by the result's type.
        if (host instanceof BlockAdapter) {
            for (Item item : host.getBlocks().items) {
                if (!set.contains(item.path)) {
                    items.add(item);
                }
            }
            Blocks blocks = new Blocks();
            if (mode == 10000) {
                ChannelFragment.sortIntoBlocks(blocks, items);
            } else {
                // A null filter keeps every remaining item and groups them by day.
                BlockTask.groupItems(blocks, items, null);
                if (mode == 4) {
                    // The host's current first block goes back in front, pushing the day blocks
                    // down by one.
                    blocks.blocks.add(0, host.getBlocks().blocks.get(0));
                }
            }

            if (mode == 3) {
                VoiceScanTask.cacheItems(items);
            }
            return blocks;
        } else {
            for (Item item : host.getItems()) {
                if (!set.contains(item.path)) {
                    items.add(item);
                }
            }
            return items;
        }
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void deleteFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }

        File file = new File(path);
        // The size is read before deleting because length reports 0 once the file is gone.
        long size = file.length();
        if (file.delete()) {
            if (mode == 10000) {
                Exported.getInstance().remove(size);
            }

            // The thumbnail is the same path with .jpg in place of .mp4, so /x/clip.mp4 takes
            // /x/clip.jpg with it.
            if (path.endsWith(".mp4")) {
                File thumbnail = new File(path.substring(0, path.length() - 4) + ".jpg");
                if (thumbnail.exists()) {
                    thumbnail.delete();
                }
            } else if (path.endsWith(".jpg") && path.contains("image2")) {
                path = file.getParent();
                FileUtils.deleteDirectory(new File(path));
            }
        } else if (file.exists()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ExStorage storage = SAFHelper.getInstance().queryExternalStorage();
                if (storage != null) {
                    int index = path.indexOf("/tencent/");
                    if (index != -1) {
                        try {
                            Uri tree_uri = storage.tencent_uri;
                            String name = storage.name;
                            // index + 1 drops the leading slash, so the relative path starts at
                            // the matched segment; the document ID is the storage name, a colon
                            // and that path.
                            String relative_path = path.substring(index + 1);
                            Uri uri = DocumentsContract.buildDocumentUriUsingTree(tree_uri, name + ":" + relative_path);
                            context.getContentResolver().takePersistableUriPermission(storage.base_uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            if (DocumentsContract.deleteDocument(context.getContentResolver(), uri)) {
                                Logger.log("delete file from external sdcard success");
                            } else {
                                Logger.log("delete file from external sdcard failed");
                            }
                        } catch (Exception e) {
                            // Failures are only printed; the existence check in collectRemaining
                            // decides whether the path counts.
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        if (callback != null) {
            // Stage 1 with the path; it reaches the UI thread possibly after that file's deletion
            // has already run.
            callback.onItem(1, values[0]);
        }
    }

    @Override
    protected void onPostExecute(Object o) {
        if (callback != null) {
            // Status 0 with action 1 marks the delete as finished.
            callback.onStep(0, 1);
        }

        if (largeBatch) {
            if (timer != null) {
                timer.cancel();
            }
            // Fills the bar, then dismisses the dialog 100 ms later.
            progressBar.setProgress(100);
            progressBar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            }, 100);
        }

        if (host != null) {
            if (o instanceof Blocks) {
                host.setBlocks((Blocks)o);
            } else if (o instanceof List) {
                host.setItems((List<Item>)o);
            }
        }

        if (notifyUpdate) {
            // Listeners get only the paths actually removed; other modes post nothing.
            switch (mode) {
                case 3:
                    EventBus.getDefault().post(new Event(EventType.UPDATE_VOICE_PAGE, deleted));
                    break;
                case 10000:
                    EventBus.getDefault().post(new Event(EventType.UPDATE_CHANNEL_PAGE, deleted));
                    break;
            }
        }
    }
}
