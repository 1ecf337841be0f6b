/*
 * The host's part of a run under Robolectric, shared by the launcher and the tests: it grants the
 * runtime permissions as a user would, gives Robolectric's media player a MediaInfo for each source
 * it plays (the length taken from the real file), idles the main looper while background work
 * finishes, moves activities in front and back as the system does, and draws a window into a PNG.
 */
package com.seldetor.voice_tool;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.seldetor.voice_tool.action.AliasStore;
import com.seldetor.voice_tool.utils.Preferences;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

public final class Host {

    private Host() {
    }

    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Preferences and AliasStore are static singletons holding the state of the App they first saw,
     * and the default EventBus holds the subscribers of every activity a test left running; in a
     * sandbox reused between tests they would carry one test's settings, remarks and pages into the next.
     */
    public static void forgetState() throws ReflectiveOperationException {
        for (Class<?> type : new Class<?>[] {Preferences.class, AliasStore.class, EventBus.class}) {
            Field field = type.getDeclaredField(type == EventBus.class ? "defaultInstance" : "instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Starts the activity of the intent in front of the running one, which goes behind it. */
    public static <T extends Activity> ActivityController<T> open(ActivityController<?> running, Class<T> type,
                                                                  Intent intent) {
        running.pause();
        ActivityController<T> opened = Robolectric.buildActivity(type, intent).setup();
        running.stop();
        idle(300);
        return opened;
    }

    /** Back from the front activity to the one behind it. */
    public static void back(ActivityController<?> front, ActivityController<?> behind) {
        front.pause();
        behind.restart().resume();
        front.stop().destroy();
        idle(300);
    }

    /** Every source the media player opens gets the length of its file (3 s for a remote one). */
    public static void mediaInfo() {
        // a file opened by the player reaches the shadow as a descriptor: name it by its path
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                Field field = FileDescriptor.class.getDeclaredField("fd");
                field.setAccessible(true);
                return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field.getInt(fd))).toString();
            } catch (ReflectiveOperationException | IOException e) {
                return fd.toString() + offset;
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(lengthMs(source), 0));
    }

    private static int lengthMs(DataSource source) {
        String path;
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            path = (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            return 3000;
        }
        File file = new File(path);
        if (!file.isFile()) {
            return 3000;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] head = new byte[6];
            in.readFully(head);
            if (new String(head, "ISO-8859-1").equals("#!AMR\n")) {
                return (int) ((file.length() - 6) / 32 * 20);
            }
            return mp3LengthMs(in);
        } catch (IOException e) {
            return 0;
        }
    }

    /** Sums the frames of an MPEG audio file: 1152 (MPEG 1) or 576 samples each. */
    static int mp3LengthMs(RandomAccessFile in) throws IOException {
        int[][] rates = {{11025, 12000, 8000}, {0, 0, 0}, {22050, 24000, 16000}, {44100, 48000, 32000}};
        int[] v1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int[] v2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        long pos = 0;
        double ms = 0;
        byte[] h = new byte[4];
        while (pos + 4 <= in.length()) {
            in.seek(pos);
            in.readFully(h);
            if ((h[0] & 0xff) != 0xff || (h[1] & 0xe0) != 0xe0) {
                pos++;
                continue;
            }
            int version = (h[1] >> 3) & 3;
            int bitrateIndex = (h[2] >> 4) & 15;
            int rateIndex = (h[2] >> 2) & 3;
            if (version == 1 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
                pos++;
                continue;
            }
            int rate = rates[version][rateIndex];
            int samples = version == 3 ? 1152 : 576;
            int bitrate = (version == 3 ? v1 : v2)[bitrateIndex] * 1000;
            int padding = (h[2] >> 1) & 1;
            pos += samples / 8 * bitrate / rate + padding;
            ms += samples * 1000.0 / rate;
        }
        return (int) ms;
    }

    /** An AMR voice: the header and the given number of 20 ms frames. */
    public static byte[] amr(int frames) {
        byte[] data = new byte[6 + frames * 32];
        System.arraycopy("#!AMR\n".getBytes(StandardCharsets.ISO_8859_1), 0, data, 0, 6);
        for (int i = 0; i < frames; i++) {
            data[6 + i * 32] = 0x3C;
        }
        return data;
    }

    /** Runs the main looper's tasks while background threads post theirs, for about the given time. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles until the condition holds, for at most 20 s. */
    public static void until(BooleanSupplier condition) {
        until(20000, condition);
    }

    /** Idles until the condition holds, for at most the given time. */
    public static void until(long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(100);
        }
    }

    public static void screenshot(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
