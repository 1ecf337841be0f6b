/*
 * Storage paths of the app, set by init(Context) at start and again once the storage permission
 * is granted:
 * - the storage roots: the primary external storage and, when mounted, the second volume;
 * - TENCENT_PATH: "<root>/tencent" of each root, where QQ, TIM and WeChat keep their files;
 * - APP_DIR: "<primary>/voice_tool", holding TEMP_DIR (converted voices) and CRASH_LOG_DIR;
 * - SD_ROOT_EXPORTS: the export folder choices, "<root>/voice_tool/export" of each root, and
 *   EXPORT_DIR, the chosen one (Preferences "export_dir"; the primary one by default);
 * - VOICE_CACHE / VOICE_CACHE_SMALL: the scanned voices (all / newest 200) in the app's cache dir.
 */
package com.seldetor.voice_tool.config;

import android.content.Context;
import android.os.Environment;

import com.seldetor.utils.FileUtils;
import com.seldetor.utils.StorageUtils;
import com.seldetor.voice_tool.utils.Preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileConfig {

    public static List<String> TENCENT_PATH = new ArrayList<>();
    public static List<String> SD_ROOT_EXPORTS = new ArrayList<>();
    public static String APP_DIR;
    public static String EXPORT_DIR;
    public static String TEMP_DIR;
    public static String CRASH_LOG_DIR;
    public static String VOICE_CACHE;
    public static String VOICE_CACHE_SMALL;

    public static void init(Context context) {
        List<String> roots = new ArrayList<>();
        roots.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        if (StorageUtils.isExternalStorageMounted(context)) {
            roots.add(StorageUtils.getExternalVolumePath(context));
        }
        List<String> tencentPaths = new ArrayList<>();
        List<String> exports = new ArrayList<>();
        for (String root : roots) {
            tencentPaths.add(root + "/tencent");
            exports.add(root + "/voice_tool/export");
        }
        TENCENT_PATH = tencentPaths;
        SD_ROOT_EXPORTS = exports;

        APP_DIR = roots.get(0) + "/voice_tool";
        TEMP_DIR = APP_DIR + "/.temp";
        CRASH_LOG_DIR = APP_DIR + "/crash";
        // a chosen folder whose volume is gone falls back to the primary one
        String exportDir = Preferences.instance().getExportDir();
        EXPORT_DIR = exports.contains(exportDir) ? exportDir : exports.get(0);

        File cacheDir = context.getCacheDir();
        VOICE_CACHE = new File(cacheDir, "voice_cache").getPath();
        VOICE_CACHE_SMALL = new File(cacheDir, "voice_cache_small").getPath();

        FileUtils.mkdirs(new File(TEMP_DIR));
    }

    /** Creates the export folder if it is missing. */
    public static void ensureExportFolder() {
        FileUtils.mkdirs(new File(EXPORT_DIR));
    }
}
