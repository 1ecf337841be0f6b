/*
 * Builds a plain-text crash report when a thread dies with an uncaught exception, writes it to a
 * log file, and then passes control on. The constructor captures whatever default handler is
 * installed when it runs, and the crash is handed to that handler last. The report has five parts
 * in order: the throwable with its frames, its direct cause with frames, device fields with a
 * screen density label, and firmware fields. It is saved under the crash log directory with a name
 * built from the current time.
 */
package com.seldetor.voice_tool;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.seldetor.utils.FileUtils;
import com.seldetor.voice_tool.config.FileConfig;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private Context context = null;
    /**
     * Default handler captured at construction. It receives the crash after the log is written, so
     * its handling still runs.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Dash-separated local time down to the second, used as the readable part of the log file
     * name.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    public CrashHandler(Context context) {
        super();
        this.context = context;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Only the top-level throwable and its immediate cause are written; a cause's own cause is
        // not followed.
        StackTraceElement stackTraces[] = throwable.getStackTrace();
        StringBuffer exception = new StringBuffer(throwable.toString());
        exception.append("\r\n\r\n");
        exception.append("--------- Stack trace ---------\n\n");
        for (int i = 0; i < stackTraces.length; i++) {
            exception.append("    ");
            exception.append(stackTraces[i].toString());
            exception.append("\r\n");
        }
        Throwable cause = throwable.getCause();
        if (cause != null) {
            exception.append("-------------------------------\n\n");
            exception.append("--------- Cause ---------\n\n");
            exception.append(cause.toString());
            exception.append("\r\n\r\n");
            stackTraces = cause.getStackTrace();
            for (int i = 0; i < stackTraces.length; i++) {
                exception.append("    ");
                exception.append(stackTraces[i].toString());
                exception.append("\r\n");
            }
        }
        exception.append("-------------------------------\n\n");
        exception.append("--------- Device ---------\n\n");
        exception.append("Brand: ");
        exception.append(Build.BRAND);
        exception.append("\r\n");
        exception.append("Device: ");
        exception.append(Build.DEVICE);
        exception.append("\r\n");
        exception.append("Model: ");
        exception.append(Build.MODEL);
        exception.append("\r\n");
        exception.append("Metric: ");
        // Only the four named density buckets get a label; any other densityDpi value leaves the
        // Metric line blank.
        switch (context.getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                exception.append("LDPI ");
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                exception.append("MDPI ");
                break;
            case DisplayMetrics.DENSITY_HIGH:
                exception.append("HDPI ");
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                exception.append("XHDPI ");
                break;
        }
        exception.append("\r\n");
        exception.append("Id: ");
        exception.append(Build.ID);
        exception.append("\r\n");
        exception.append("Product: ");
        exception.append(Build.PRODUCT);
        exception.append("\r\n");
        exception.append("-------------------------------\n\n");
        exception.append("--------- Firmware ---------\n\n");
        exception.append("SDK: ");
        // Build.VERSION.SDK is the API level as a string.
        exception.append(Build.VERSION.SDK);
        exception.append("\r\n");
        exception.append("Release: ");
        exception.append(Build.VERSION.RELEASE);
        exception.append("\r\n");
        exception.append("Incremental: ");
        exception.append(Build.VERSION.INCREMENTAL);
        exception.append("\r\n");
        exception.append("-------------------------------\n\n");
        // Both a formatted time and raw milliseconds go into the name, so two crashes within the
        // same second still get different files unless they share a millisecond.
        long timestamp = System.currentTimeMillis();
        String time = dateFormat.format(new Date());
        String fileName = "trace_crash_" + time + "_" + timestamp + ".log";
        // save log
        String path = FileConfig.CRASH_LOG_DIR;
        // With an empty directory setting no file is written, but the crash is still forwarded
        // below.
        if (!TextUtils.isEmpty(path)) {
            File dir = new File(path);
            FileUtils.mkdirs(dir);
            File file = new File(dir, fileName);
            // Write failures are caught here so they cannot keep the crash from reaching the
            // previous handler.
            try {
                FileUtils.writeFile(file.getAbsolutePath(), exception.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Null when no default handler was installed at construction; the method then just returns
        // after logging.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
