/*
 * Gathers static helpers that detect file types by extension (getMimeType) and by header bytes
 * (guessType), open files in other apps, format sizes and times, collect files under directories
 * into Item lists, read audio duration, convert SILK voice files to MP3 through JNI, and run small
 * UI and system queries. The methods do not depend on each other's call order. The shared state is
 * MIME_MAP, filled once by the static initializer, the units table used by both file-size
 * formatters, and a single SimpleDateFormat used by both formatDate overloads. findPictures puts
 * its start paths on a stack and hands it to searchPictures, and openFile falls back to
 * getMimeType when no type is given.
 */
package com.seldetor.voice_tool.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;

import androidx.core.content.FileProvider;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.seldetor.utils.FileUtils;
import com.seldetor.voice_tool.JNI;
import com.seldetor.voice_tool.R;
import com.seldetor.voice_tool.config.FileConfig;
import com.seldetor.voice_tool.model.Item;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class Tools {

    /**
     * Codes returned by guessType; TYPE_UNKNOWN covers both an unmatched header and a failed read.
     */
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_IMAGE_GIF = 2;
    public static final int TYPE_AUDIO = 3;
    public static final int TYPE_UNKNOWN = -1;

    /**
     * Keys are lower-case extensions that keep their leading dot, because getMimeType looks up the
     * substring from the last dot after lower-casing it.
     */
    static HashMap<String, String> MIME_MAP = new HashMap<>();

    static {
        MIME_MAP.put(".gz","application/x-gzip");
        MIME_MAP.put(".conf","text/plain");
        MIME_MAP.put(".cpp","text/plain");
        MIME_MAP.put(".h","text/plain");
        MIME_MAP.put(".asf","video/x-ms-asf");
        MIME_MAP.put(".avi","video/x-msvideo");
        MIME_MAP.put(".c","text/plain");
        MIME_MAP.put(".gif","image/gif");
        MIME_MAP.put(".gtar","application/x-gtar");
        MIME_MAP.put(".bmp","image/bmp");
        MIME_MAP.put(".htm","text/html");
        MIME_MAP.put(".html","text/html");
        MIME_MAP.put(".jar","application/java-archive");
        MIME_MAP.put(".3gp","video/3gpp");
        MIME_MAP.put(".apk","application/vnd.android.package-archive");
        MIME_MAP.put(".zip","application/x-zip-compressed");
        MIME_MAP.put(".z","application/x-compress");
        MIME_MAP.put(".xml","text/plain");
        MIME_MAP.put(".wps","application/vnd.ms-works");
        MIME_MAP.put(".wmv","audio/x-ms-wmv");
        MIME_MAP.put(".wma","audio/x-ms-wma");
        MIME_MAP.put(".wav","audio/x-wav");
        MIME_MAP.put(".txt","text/plain");
        MIME_MAP.put(".tgz","application/x-compressed");
        MIME_MAP.put(".tar","application/x-tar");
        MIME_MAP.put(".sh","text/plain");
        MIME_MAP.put(".rtf","application/rtf");
        MIME_MAP.put(".rmvb","audio/x-pn-realaudio");
        MIME_MAP.put(".rc","text/plain");
        MIME_MAP.put(".prop","text/plain");
        MIME_MAP.put(".pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        MIME_MAP.put(".ppt","application/vnd.ms-powerpoint");
        MIME_MAP.put(".pps","application/vnd.ms-powerpoint");
        MIME_MAP.put(".png","image/png");
        MIME_MAP.put(".pdf","application/pdf");
        MIME_MAP.put(".ogg","audio/ogg");
        MIME_MAP.put(".msg","application/vnd.ms-outlook");
        MIME_MAP.put(".mpga","audio/mpeg");
        MIME_MAP.put(".mpg4","video/mp4");
        MIME_MAP.put(".mpg","video/mpeg");
        MIME_MAP.put(".mpeg","video/mpeg");
        MIME_MAP.put(".mpe","video/mpeg");
        MIME_MAP.put(".mpc","application/vnd.mpohun.certificate");
        MIME_MAP.put(".mp4","video/mp4");
        MIME_MAP.put(".mp3","audio/x-mpeg");
        MIME_MAP.put(".mp2","audio/x-mpeg");
        MIME_MAP.put(".mov","video/quicktime");
        MIME_MAP.put(".m4v","video/x-m4v");
        MIME_MAP.put(".m4u","video/vnd.mpegurl");
        MIME_MAP.put(".m4p","audio/mp4a-latm");
        MIME_MAP.put(".m4b","audio/mp4a-latm");
        MIME_MAP.put(".m4a","audio/mp4a-latm");
        MIME_MAP.put(".m3u","audio/x-mpegurl");
        MIME_MAP.put(".log","text/plain");
        MIME_MAP.put(".js","application/x-javascript");
        MIME_MAP.put(".jpg","image/jpeg");
        MIME_MAP.put(".jpeg","image/jpeg");
        MIME_MAP.put(".java","text/plain");
        MIME_MAP.put(".doc","application/msword");
        MIME_MAP.put(".docx","application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        MIME_MAP.put(".xls","application/vnd.ms-excel");
        MIME_MAP.put(".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
    }

    public static String getMimeType(String path) {
        int lastPoint = path.lastIndexOf(".");
        if (lastPoint < 0) return "*/*";
        String extname = path.substring(lastPoint).toLowerCase();
        if (TextUtils.isEmpty(extname)) return "*/*";
        String mime = MIME_MAP.get(extname);
        return TextUtils.isEmpty(mime) ? "*/*" : mime;
    }

    /**
     * Reads the first 32 bytes as a string and checks for markers in a fixed order, where the
     * first match wins. A header containing both "ftypisom" and "isomiso2mp41" is therefore
     * reported as TYPE_VIDEO. An IOException is swallowed and gives TYPE_UNKNOWN.
     */
    public static int guessType(File file) {
        try {
            String header = FileUtils.readHeader(file, 32, null);
            if (header.contains("ftypmp42")) return TYPE_VIDEO;
            if (header.contains("ftypisom")) return TYPE_VIDEO;
            if (header.contains("JFIF")) return TYPE_IMAGE;
            if (header.startsWith("GIF")) return TYPE_IMAGE_GIF;
            if (header.contains("PNG")) return TYPE_IMAGE;
            if (header.contains("Exif")) return TYPE_IMAGE;
            if (header.contains("isomiso2mp41")) return TYPE_AUDIO;
        } catch (IOException e){}

        return TYPE_UNKNOWN;
    }

    /**
     * Returns silently when the file does not exist. Any failure while building or starting the
     * intent is printed, not thrown, so callers get no signal that nothing opened.
     */
    public static void openFile(Context context, String path, String mimeType) {
        try {
            File file = new File(path);
            if(!file.exists()) return;

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK is needed because the context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if(mimeType == null) {
                // With no MIME type given, a name ending in ".apk" or ".apk.1" is labelled as a
                // package archive. Every other name goes through the extension lookup.
                if(path.endsWith(".apk") || path.endsWith(".apk.1")) {
                    mimeType = "application/vnd.android.package-archive";
                }else{
                    mimeType = getMimeType(path);
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //前两个参数要跟清单文件中内容提供者provider节点下的authorities保持一致
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                //授予一个Uri临时访问权限，第三个参数指明了Uri指向的文件
                intent.addFlags( Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file) , mimeType);
            } else {
                intent.setDataAndType(Uri.fromFile(file), mimeType);
            }


            context.startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Milliseconds elapsed since local midnight, built from the calendar fields. For example,
     * 01:02:03.004 gives 3600000 + 120000 + 3000 + 4 = 3723004. Subtracting this from the current
     * time gives today's start.
     */
    public static long todayOffsetTimeMillis() {
        Calendar now = Calendar.getInstance();
        long hour = now.get(Calendar.HOUR_OF_DAY);
        long minute = now.get(Calendar.MINUTE);
        long second = now.get(Calendar.SECOND);
        long millisecond = now.get(Calendar.MILLISECOND);
        return hour*DateUtils.HOUR_IN_MILLIS + minute*DateUtils.MINUTE_IN_MILLIS + second*DateUtils.SECOND_IN_MILLIS + millisecond;
    }

    /**
     * Formats the timestamp with numeric date, year and time, following the device locale.
     */
    public static String getTimeStamp(Context context, long date) {
        return DateUtils.formatDateTime(context, date,
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE);
    }

    public static String getDateStamp(Context context, long date) {
        return DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_DATE);
    }

    public static String getFileSize(long length) {
        return getFileSize(length, true);
    }

    /**
     * Indexed by the number of 1024 steps, so it covers B through TB.
     */
    static final String[] units = new String[] {"B", "KB", "MB", "GB", "TB"};
    /**
     * Picks the unit from the base-1024 logarithm, then prints the scaled value with at most one
     * decimal. For 1536, log10(1536)/log10(1024) is about 1.06, which truncates to 1, and
     * 1536/1024 = 1.5 gives "1.5 KB". Zero or negative lengths give "0KB", or "0" when showUnit is
     * false, with no space.
     */
    public static String getFileSize(long length, boolean showUnit) {
        if (length <= 0) return showUnit ? "0KB" : "0";
        int digitGroups = (int) (Math.log10(length) / Math.log10(1024));
        StringBuilder builder = new StringBuilder();
        builder.append(new DecimalFormat("#,##0.#").format(length / Math.pow(1024, digitGroups)));
        if (showUnit) builder.append(" " + units[digitGroups]);
        return builder.toString();
    }

    /**
     * Same unit choice as getFileSize without the number. It returns "KB" for zero or negative
     * lengths so that it agrees with the "0KB" output.
     */
    public static String getFileSizeSuffix(long length) {
        if (length <= 0) return "KB";
        int digitGroups = (int) (Math.log10(length) / Math.log10(1024));
        return units[digitGroups];
    }

    /**
     * Each entry in pathList becomes a root of one shared search. Files found under several roots
     * are reported once per root that reaches them.
     */
    public static List<Item> findPictures(List<String> pathList, long minLen, long maxLen) {
        Stack<String> stack = new Stack<>();
        for (String path : pathList) {
            stack.push(path);
        }
        return searchPictures(stack, minLen, maxLen);
    }

    /**
     * Walks directories depth-first with an explicit stack instead of recursion, so deep trees do
     * not grow the call stack. Start paths that are not directories, are null, or list as empty or
     * unreadable are skipped. Results come in stack order, not sorted.
     */
    private static List<Item> searchPictures(Stack<String> stack, long minLen, long maxLen) {
        List<Item> pictures = new ArrayList<Item>();
        if(stack.size() == 0) return pictures;

        while(!stack.empty()) {
            String path = stack.pop();
            File[] files = null;
            if(path != null) {
                File rootFile = new File(path);
                if(rootFile.isDirectory()) {
                    files = rootFile.listFiles();
                }else{
                    continue;
                }
            }

            if(files == null || files.length == 0) continue;

            for(int i=0;i<files.length;i++) {
                String name = files[i].getName();
                // The "." and ".." checks guard against listings that include them. Without them
                // the walk would loop.
                if(files[i].isDirectory() && !name.equals(".") && !name.equals("..")) {
                    stack.push(files[i].getPath());
                }else if(files[i].isFile()
                        && files[i].length() > minLen
                        && (maxLen == -1 || files[i].length() <= maxLen)
                        && !name.endsWith(".temp")){
                    // Every matching file gets the same fixed category and type codes. Time is the
                    // last-modified epoch millis and size is in bytes.
                    Item item = new Item();
                    item.category = 100;
                    item.path = files[i].getPath();
                    item.time = files[i].lastModified();
                    item.type = 105;
                    item.size = files[i].length();
                    pictures.add(item);
                }
            }
        }
        return pictures;
    }

    public static List<Item> findPictures(String path, long minLen, long maxLen) {
        Stack<String> stack = new Stack<>();
        stack.push(path);
        return searchPictures(stack, minLen, maxLen);
    }

    /**
     * Cuts the array into n consecutive parts. The first n-1 parts hold total/n entries each, and
     * the last takes the remainder as well. For 10 entries and n = 3, that gives sizes 3, 3 and 4,
     * with the last copy starting at index 6. n must be positive.
     */
    public static ArrayList<String[]> split(String[] list,int n)
    {
        int total = list.length;
        int size = total/n;
        ArrayList<String[]> parts = new ArrayList<String[]>();

        for(int i=0;i<n;i++)
        {
            if(i != n-1)
            {
                String[] part = new String[size];
                System.arraycopy(list, size*i, part, 0, size);
                parts.add(part);
            }else{
                String[] lastPart = new String[total%n + size];
                System.arraycopy(list, size*i, lastPart, 0, total-(n-1)*size);
                parts.add(lastPart);
            }
        }
        return parts;
    }

    /**
     * Puts the trimmed text on the clipboard through the legacy setText call.
     */
    public static void copy(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setText(text.trim());
    }

    /**
     * Tints the status and navigation bars only on API 19 and 20. Every other version is left
     * untouched.
     */
    public static void supportImmersive(Activity activity) {
        int apiVersion = Build.VERSION.SDK_INT;
        if(apiVersion == Build.VERSION_CODES.KITKAT || apiVersion == Build.VERSION_CODES.KITKAT_WATCH) {
            SystemBarTintManager tintManager = new SystemBarTintManager(activity);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setNavigationBarTintEnabled(true);
        }
    }

    /**
     * Cancels only a task that exists, has not already been cancelled, and is pending or running.
     * Passing true lets a running background thread be interrupted.
     */
    public static void cancelTask(AsyncTask task) {
        if(task != null && !task.isCancelled()) {
            if(task.getStatus() == AsyncTask.Status.RUNNING || task.getStatus() == AsyncTask.Status.PENDING) {
                task.cancel(true);
            }
        }

    }


    /**
     * One shared formatter serves both overloads. Its output has no spaces or colons, and it sorts
     * the same way as the time it formats.
     */
    private static SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
    public static String formatDate() {
        return format.format(new Date());
    }
    public static String formatDate(long time) {
        return format.format(time);
    }

    /**
     * Writes log to TEMP_DIR as "<logName>.txt", using "temp" when the name is empty. Write errors
     * are printed and not thrown.
     */
    public static void logAsTempFile(String logName, String log) {
        if(TextUtils.isEmpty(logName)) logName = "temp";
        File dest = new File(FileConfig.TEMP_DIR, logName + ".txt");
        try {
            FileUtils.writeFile(dest.getPath(), log);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts total device memory to GiB and reports low memory below 1 GiB. For example, 768 MiB
     * gives 0.75, so the result is true. Before Jelly Bean, totalMem is unavailable, so the device
     * is always treated as low-memory.
     */
    public static boolean isLowMemory(Context context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int memLimit = 1024;
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            float totalMem = mi.totalMem / (float)(1024 * 1024 * 1024);
            return totalMem < memLimit / 1024.0f;
        }else{
            return true;
        }
    }

    /**
     * Returns one fixed rate for category 200 or 300 and another for every other category.
     */
    public static float getBytesPerSecond(Item item) {
        if(item.category == 200 || item.category == 300) {
            return 1912.0F;
        }else{
            return 2845.0F;
        }
    }

    /**
     * The metadata value is a duration in milliseconds as text. If extraction fails, duration
     * stays empty and the method returns 0 instead of throwing.
     */
    public static long getAudioDuration(String path) throws IOException {
        String duration = "";
        MediaMetadataRetriever mmr = null;
        try {
            mmr = new MediaMetadataRetriever();
            Log.d("audio_dbg", "path:" + path);
            mmr.setDataSource(path);
            duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        }catch (Exception e) {
            e.printStackTrace();
            Log.d("audio_dbg", "get audio file duration failed.");
        } finally {
            // Release runs in finally so the retriever is freed on both success and failure. A
            // RuntimeException from release is only logged.
            try{
                mmr.release();
            }catch (RuntimeException e){
                Log.d("audio_dbg", "释放MediaMetadataRetriever资源失败");
            }
        }

        if(!TextUtils.isEmpty(duration)){
            return Long.parseLong(duration);
        }else{
            return 0;
        }
    }

    /**
     * Resolves a theme attribute such as a dimension and converts it to whole pixels for the
     * current display. It returns 0 when the theme does not define the attribute.
     */
    public static int getAttributeDimension(Context context, int attr){
        TypedValue tv = new TypedValue();
        if(context.getTheme().resolveAttribute(attr, tv, true )) {
            return TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    /**
     * Returns a playable path. MP3 paths pass through unchanged. A missing or unreadable file
     * gives "". A file whose first 8 bytes contain the SILK marker is converted into TEMP_DIR, an
     * AMR file keeps its own path, and any other header gives "".
     */
    public static String silk2mp3(Item item) {
        if(item.path.endsWith(".mp3")) return item.path;

        File file = new File(item.path);
        if(!file.exists() || !file.canRead()) return "";

        String filePath = "";
        try{
            String header = FileUtils.readHeader(file, 8, null);
            if(header.contains("#!SILK_")) { //SILK
                // The output name depends only on item.time. Later calls find the existing file
                // and return it without converting again.
                filePath = FileConfig.TEMP_DIR + File.separator + "voice_" + item.time + ".mp3";
                File voiceOutputFile = new File(filePath);
                if(!voiceOutputFile.exists()) {
                    try{
                        // The target file is created before conversion. If conversion throws, it
                        // is deleted so that a partial file is not reused as a finished cache
                        // entry.
                        voiceOutputFile.createNewFile();
                        JNI.silkToMP3(item.path, filePath);
                    }catch (Exception e) {
                        e.printStackTrace();
                        voiceOutputFile.delete();
                        filePath = "";
                    }
                }
            } else if(header.contains("#!AMR")) {
                filePath = item.path;
            }
        }catch (IOException e) {
            e.printStackTrace();
        }

        return filePath;

    }

    /**
     * Replaces null, empty, or text containing "unknown" (case-sensitive) with a localized
     * placeholder. SONGTYPE and ARTISTTYPE get their own strings, and every other type, ALBUMTYPE
     * included, gets the album placeholder.
     */
    public static String processInfo(Context context, String text, int type) {
        if(type == Tools.SONGTYPE) {
            if(text == null || text.equals("") || text.contains("unknown")) {
                text = context.getString(R.string.unknown_song);
            }
        }else{
            if(text == null || text.equals("") || text.contains("unknown")) {
                switch (type) {
                    case Tools.ARTISTTYPE:
                        text = context.getString(R.string.unknown_artist);
                        break;
                    default:
                        text = context.getString(R.string.unknown_album);
                        break;
                }
            }
        }

        return text;
    }

    /**
     * Formats milliseconds as zero-padded minutes and seconds. For example, 125000 gives minute 2
     * and second 5, so the output is "02:05". Minutes are never folded into hours, so 3600000
     * gives "60:00".
     */
    public static String getTime(long time) {
        int msec = (int)time;
        int minute = msec / 1000 / 60;
        int second = (msec - (minute * 60 * 1000)) / 1000;
        if (minute<10) {
            if (second<10) {
                return "0"+minute+":0"+second;
            }else {
                return "0"+minute+":"+second;
            }
        }else {
            if (second<10) {
                return minute+":0"+second;
            }else {
                return minute+":"+second;
            }
        }
    }

    /**
     * Advances the key iterator pos + 1 times and returns the key at that position. The result
     * follows the map's own iteration order. pos must be below the map size, and null, empty or
     * negative input gives "".
     */
    public static <T> String getMapkeyByPosition(Map<String, List<T>> fileMap, int pos) {
        if(fileMap == null || fileMap.size() == 0 || pos < 0) return "";

        Iterator<String> iterator = fileMap.keySet().iterator();
        String result = "";
        for (int i=0;i<=pos;i++) {
            result = iterator.next().toString();
        }
        return result;
    }

    /**
     * Renames the file to a timestamp name in the same directory before deleting it, so the
     * original path is freed at once. It returns true only when both the rename and the delete
     * succeed, and false for null.
     */
    public static boolean deleteFileSafely(File file) {
        if (file != null) {
            String tmpPath = file.getParent() + File.separator + System.currentTimeMillis();
            File tmp = new File(tmpPath);
            return file.renameTo(tmp) && tmp.delete();
        }
        return false;
    }

    /**
     * Type codes accepted by processInfo.
     */
    public static final int SONGTYPE = 0;
    public static final int ARTISTTYPE = 1;
    public static final int ALBUMTYPE = 2;

    /**
     * Maps message type codes 3, 5 and 7 to labels. Any other code gives "unknown".
     */
    public static String getTypeString(int msgType) {
        String typeString = "unknown";
        switch (msgType) {
            case 3:
                typeString = "voice";
                break;
            case 7:
                typeString = "music_rec";
                break;
            case 5:
                typeString = "music";
                break;
        }
        return typeString;
    }
}
