/*
 * Copies a list of files into the export folder, or a temp folder, on a background thread. Each
 * copy is named from the source name, its modification timestamp and a suffix chosen by the
 * channel passed to execute. Channel 3 treats files as voice or music: files with a SILK header
 * are converted to MP3 in native code, AMR files are copied and the rest are exported under an MP3
 * name. Exports add their sizes to the shared totals unless the temp folder is used. A failed
 * plain copy falls back to writing through the external storage's document tree.
 */
package com.seldetor.voice_tool.task;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.seldetor.ContextProxy;
import com.seldetor.utils.Analytics;
import com.seldetor.utils.FileUtils;
import com.seldetor.utils.MediaScanner;
import com.seldetor.utils.ToastUtils;
import com.seldetor.voice_tool.JNI;
import com.seldetor.voice_tool.action.AliasStore;
import com.seldetor.voice_tool.config.FileConfig;
import com.seldetor.voice_tool.config.FileHelper;
import com.seldetor.voice_tool.model.ExStorage;
import com.seldetor.voice_tool.model.Exported;
import com.seldetor.voice_tool.utils.SAFHelper;
import com.seldetor.voice_tool.utils.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ExportFilesTask extends AsyncTask<Integer, String, Void> {
    private boolean showAmrError;
    private ProgressCallback callback;

    private List<String> paths;
    private Context context;
    /**
     * Turns a file's last-modified time into part of its export name.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
    private boolean useTempDir;
    private boolean scanMedia;

    public ExportFilesTask(Context context, List<String> paths, ProgressCallback callback) {
        this(context, paths, callback, false, false);
    }

    public ExportFilesTask(Context context, List<String> paths, ProgressCallback callback, boolean useTempDir, boolean scanMedia) {
        this.paths = paths;
        this.context = context;
        this.callback = callback;
        this.useTempDir = useTempDir;
        this.scanMedia = scanMedia;
    }

    /**
     * Returns the lowercased text from the last dot on, dot included, so Clip.MP4 gives .mp4 and a
     * name without a dot gives an empty string.
     */
    private String getExtension(String path) {
        int index = path.lastIndexOf(".");
        if (index < 0) {
            return "";
        }
        return path.substring(index).toLowerCase();
    }

    @Override
    protected Void doInBackground(Integer... params) {
        return exportFiles(params);
    }

    protected Void exportFiles(Integer... params) {
        // The export folder is ensured even when the temp folder is used instead.
        FileConfig.ensureExportFolder();
        String folder = FileConfig.EXPORT_DIR;
        if (useTempDir) {
            folder = FileConfig.TEMP_DIR;
        }

        int channel = 0;
        // The first execute argument is the channel; with none it is 0.
        if (params != null && params.length > 0) {
            channel = params[0];
        }

        for (String path : paths) {
            File src = new File(path);
            String name = src.getName();

            // Names are published only when a callback exists, though onProgressUpdate here leaves
            // them unused.
            if (callback != null) {
                publishProgress(name);
            }
            String extension = getExtension(name);
            // Only names without an extension change: images gain .jpeg, GIFs gain .gif, and
            // videos or unknown types also gain .jpeg.
            if (channel == 0 || channel == 10002) {
                if (TextUtils.isEmpty(extension)) {
                    int fileType = Tools.guessType(src);
                    switch (fileType) {
                        case Tools.TYPE_IMAGE:
                            if (! name.endsWith(".jpeg") && ! name.endsWith(".png") && ! name.endsWith(".jpg")) {
                                name += ".jpeg";
                            }
                            break;

                        case Tools.TYPE_IMAGE_GIF:
                            if (! name.endsWith(".gif")) {
                                name += ".gif";
                            }
                            break;

                        case Tools.TYPE_VIDEO:
                        default:
                            name += ".jpeg";
                            break;
                    }
                }
            } else if (channel == 2) {
                // As above, but videos get .mp4 and unrecognized types keep the bare name.
                if (TextUtils.isEmpty(extension)) {
                    int fileType = Tools.guessType(src);
                    if (fileType == Tools.TYPE_VIDEO) {
                        if (! name.endsWith(".mp4")) {
                            name += ".mp4";
                        }
                    } else if (fileType == Tools.TYPE_IMAGE) {
                        if (! name.endsWith(".jpeg") && ! name.endsWith(".png") && ! name.endsWith(".jpg")) {
                            name += ".jpeg";
                        }
                    } else if (fileType == Tools.TYPE_IMAGE_GIF) {
                        if (! name.endsWith(".gif")) {
                            name += ".gif";
                        }
                    }
                }
            } else if (channel == 1) {
                // Any name not already ending in .mp4 gets it, whatever its extension, so clip.avi
                // becomes clip.avi.mp4.
                if (! name.endsWith(".mp4")) {
                    name += ".mp4";
                }
            }

            Date date = new Date(src.lastModified());
            // Outside channel 3 the possibly extended name follows, so on channel 1 a file named
            // clip becomes clip, then the timestamp, then clip.mp4.
            String new_name = src.getName() + dateFormat.format(date);

            if (channel == 3) {
                String source_path = src.getAbsolutePath();
                String header = "";
                try {
                    // If reading throws, the header stays empty and the file is exported as music.
                    header = FileUtils.readHeader(new File(source_path), 8, null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (header.contains("#!SILK_")) {
                    // A non-empty alias for the sender goes in front of the name.
                    String senderId = FileHelper.getVoiceSenderId(source_path);
                    String sender = AliasStore.getInstance().getAlias(senderId);
                    if (!TextUtils.isEmpty(sender)) {
                        new_name = sender + "_" + new_name;
                    }

                    File file = new File(folder, new_name + "_voice.slk.mp3");
                    JNI.silkToMP3(source_path, file.getAbsolutePath());
                    // The output's length is read after conversion, so the totals hold the MP3
                    // size.
                    recordExported(src.length(), file.length());

                    if (scanMedia) {
                        // Only converted voice files are passed to the media scanner, and only
                        // when scanMedia is set.
                        MediaScanner.scanFiles(this.context, Arrays.asList(file.getPath()));
                    }
                } else if (header.contains("#!AMR")) {
                    File file = new File(folder, new_name + "_voice.amr");
                    // AMR files are copied without the same-size skip and storage fallback that
                    // exportFile uses.
                    FileUtils.copyFile(src, file);
                    recordExported(src.length(), file.length());
                } else {
                    // this is music file
                    exportFile(src, folder, new_name + "_music.mp3");
                }
            } else {
                exportFile(src, folder, new_name + name);
            }
        }
        return null;
    }

    private void recordExported(long src_size, long dst_size) {
        // Temp-folder exports stay out of the shared export totals.
        if (!useTempDir) {
            Exported.getInstance().add(src_size, dst_size);
        }
    }

    private void exportFile(File src, String dir, String name) {
        File file = new File(dir, name);
        // a target of the same size is taken as already exported
        if (file.exists() && file.length() == src.length()) {
            return;
        }
        if (FileUtils.copyFile(src, file)) {
            recordExported(src.length(), file.length());
        } else {
            // copying failed: on android 5 or greater, try writing
            // through the external sdcard's document tree

            Context context = ContextProxy.getApplicationContext();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ExStorage storage = SAFHelper.getInstance().queryExternalStorage();
                if (storage != null) {
                    try {
                        // Permission on the base tree is taken before any document is looked up or
                        // created.
                        context.getContentResolver().takePersistableUriPermission(storage.base_uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        try {
                            Log.d("ExportFilesTask", "name = " + name  + ", storage str : " + storage.toString() + ", mine type = " + Tools.getMimeType(name));
                            DocumentFile doc = null;
                            DocumentFile root = DocumentFile.fromTreeUri(context, storage.base_uri);
                            if (root != null && root.exists()) {
                                String path = "/voice_tool/export";
                                // The export directory under the tree root is found or created,
                                // and then a new file typed by the name's MIME type is made in it.
                                doc = root.findFile(path);
                                if (doc == null || !doc.exists()) {
                                    doc = root.createDirectory(path);
                                }

                                if (doc != null && doc.exists()) {
                                    doc = doc.createFile(Tools.getMimeType(name), name);
                                }
                            }

                            // With no local copy to measure, the source length is recorded for
                            // both sizes.
                            if (doc != null && doc.exists() && doc.canWrite()) {
                                Uri target = doc.getUri();
                                OutputStream stream = context.getContentResolver().openOutputStream(target);
                                FileUtils.copyToStream(src.getPath(), stream);
                                recordExported(src.length(), src.length());
                                Log.d("ExportFilesTask", "export file from external sdcard success");

                                // Returning here skips the error event below.
                                publishProgress(name);
                                return;
                            } else {
                                Log.d("ExportFilesTask", "export file from external sdcard fail");
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            Log.d("ExportFilesTask", "export file from external sdcard fail, FileNotFoundException");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("ExportFilesTask", "export file from external sdcard fail, " + e.toString());
                    }
                }
            }
            // Reached when the plain copy failed and the document route did not finish, including
            // below Android 5 or with no external storage record; the label is the target path.
            Analytics.getInstance().trackEventWithLabel("export_error", file.getPath());
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {

    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Completion handling lives in onExportFinished, which subclasses can override.
        onExportFinished(aVoid);
    }

    protected void onExportFinished(Void aVoid) {
        if (callback != null) {
            // Status 0 with action 0 marks the export as finished.
            callback.onStep(0, 0);
        }
        if (showAmrError) {
            ToastUtils.showToast(ContextProxy.getApplicationContext(), "存在无法导出的amr格式的语音");
        }
    }


}
