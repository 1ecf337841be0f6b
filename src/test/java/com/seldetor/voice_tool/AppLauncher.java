/*
 * Starts the app under Robolectric as its host: App is created from the manifest, the runtime
 * permissions are granted as a user would, MainActivity is started and the main looper idled, and
 * a picture of the window is written to target/main.png (see README). Voices put with
 * -Dvoices=DIR are copied into the emulated external storage first, as adb push would.
 */
package com.seldetor.voice_tool;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        String voices = System.getProperty("voices");
        if (voices != null && !voices.isEmpty()) {
            push(new File(voices).toPath(), Environment.getExternalStorageDirectory().toPath());
        }
        Host.grantPermissions();
        Host.mediaInfo();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle(Long.getLong("idle", 3000));
        Host.screenshot(activity, new File("target/main.png"));
    }

    private static void push(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }
}
