/*
 * Build step of the libs module (not part of the app): makes the Android libraries usable by Maven.
 * It takes the dependencies copied to one folder, rewrites the support-library AARs to androidx with
 * the jetifier, unpacks every AAR, merges all classes into one jar for the app module's class path,
 * runs Debian's aapt once to make R.java for the app and every library package plus the resource
 * package Robolectric reads, and writes Robolectric's test_config.properties.
 */
package build;

import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class PrepareAndroid {

    /** args: deps folder, output folder, project root, framework-res.apk, AAR names to jetify (comma separated). */
    public static void main(String[] args) throws Exception {
        File deps = new File(args[0]);
        File out = new File(args[1]);
        File root = new File(args[2]);
        String framework = args[3];
        // An empty last argument splits into [""], and matches skips empty prefixes, so then no
        // AAR is jetified.
        List<String> jetify = Arrays.asList(args[4].split(","));

        File aarDir = new File(out, "aars");
        File testLibs = new File(out, "test-libs");
        aarDir.mkdirs();
        testLibs.mkdirs();
        List<File> jars = new ArrayList<>();
        List<File> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();

        // deps must be an existing folder. The sort gives a fixed, name-ordered pass, so merge's
        // first-wins rule for duplicate class names is repeatable from run to run.
        File[] files = deps.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName();
            if (name.endsWith(".jar")) {
                jars.add(file);
                continue;
            }
            if (!name.endsWith(".aar")) {
                continue;
            }
            // The ".aar" suffix is dropped to get the folder name and the prefix key, e.g.
            // "core.aar" becomes "core".
            String base = name.substring(0, name.length() - 4);
            if (matches(base, jetify)) {
                File jetified = new File(out, "jetified/" + name);
                jetified.getParentFile().mkdirs();
                // The processor loads the jetifier's default mapping config. It writes a rewritten
                // copy under out/jetified and leaves the source AAR as it is.
                Processor processor = Processor.Companion.createProcessor3(
                    ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, true, null);
                processor.transform(Collections.singleton(new FileMapping(file, jetified)), false);
                // From here on the loop works on the rewritten copy, so the rewritten classes are
                // the ones that get merged.
                file = jetified;
            }
            File dir = new File(aarDir, base);
            unzip(file, dir);
            File classes = new File(dir, "classes.jar");
            // The monitor AAR's classes go only to test-libs/monitor.jar. The continue keeps them
            // out of the merged jar and its resources out of aapt.
            if (base.startsWith("monitor-")) {
                Files.copy(classes.toPath(), new File(testLibs, "monitor.jar").toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                continue;
            }
            if (classes.exists()) {
                jars.add(classes);
            }
            // Jars bundled in the AAR's libs folder are merged too. listFiles gives null when the
            // AAR has no such folder.
            File[] libs = new File(dir, "libs").listFiles();
            if (libs != null) {
                jars.addAll(Arrays.asList(libs));
            }
            File res = new File(dir, "res");
            // Only a non-empty res folder counts. Its manifest's first package="..." value becomes
            // an extra aapt package, so an R.java is made for that library. The res folder is
            // still added when no package is found.
            if (res.isDirectory() && res.list().length > 0) {
                resDirs.add(res);
                String manifest = new String(Files.readAllBytes(new File(dir, "AndroidManifest.xml").toPath()),
                    StandardCharsets.UTF_8);
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                if (m.find()) {
                    packages.add(m.group(1));
                }
            }
        }
        // Merging and aapt run only after the loop, once every jar and res folder has been
        // collected.
        merge(jars, new File(out, "android-libs.jar"));
        aapt(root, out, framework, resDirs, packages);
        // testConfig must come after aapt, because the properties point at the resources.ap_ that
        // aapt writes.
        testConfig(root, out);
    }

    /**
     * A plain prefix test: with prefixes ["appcompat", "legacy"], the base "appcompat-x" matches
     * and "core" does not.
     */
    private static boolean matches(String base, List<String> prefixes) {
        for (String prefix : prefixes) {
            if (!prefix.isEmpty() && base.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private static void unzip(File zip, File dir) throws IOException {
        dir.mkdirs();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Entries are rebuilt under dir. Parents are created per file, because an archive
                // need not hold directory entries.
                File target = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                // ZipInputStream stops at the end of the current entry, so this copies just one
                // file. REPLACE_EXISTING lets a rerun overwrite the last unpack.
                Files.copy(in, target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void merge(List<File> jars, File target) throws IOException {
        Set<String> seen = new HashSet<>();
        byte[] buffer = new byte[65536];
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(target))) {
            for (File jar : jars) {
                try (ZipFile in = new ZipFile(jar)) {
                    for (ZipEntry entry : Collections.list(in.entries())) {
                        String name = entry.getName();
                        // && binds tighter than ||. Directories are skipped, and so are META-INF
                        // files other than services (e.g. META-INF/MANIFEST.MF goes,
                        // META-INF/services/x stays) and module-info.class. seen.add fails for a
                        // name already written, so the earliest jar in the list wins.
                        if (entry.isDirectory() || name.startsWith("META-INF/") && !name.startsWith("META-INF/services/")
                            || name.endsWith("module-info.class") || !seen.add(name)) {
                            continue;
                        }
                        // A fresh entry is written instead of the source entry, so its stored size
                        // and method are not carried over and the data is compressed again.
                        zip.putNextEntry(new ZipEntry(name));
                        try (InputStream stream = in.getInputStream(entry)) {
                            int n;
                            while ((n = stream.read(buffer)) > 0) {
                                zip.write(buffer, 0, n);
                            }
                        }
                        zip.closeEntry();
                    }
                }
            }
        }
    }

    private static void aapt(File root, File out, String framework, List<File> resDirs, List<String> packages)
        throws Exception {
        File gen = new File(out, "gen");
        gen.mkdirs();
        // -f overwrites old output, and -m puts R.java into package folders under gen.
        // --auto-add-overlay lets later -S folders add resources the app lacks. Since aapt gives
        // the first -S the precedence, the app's own res overrides the libraries'.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", new File(root, "src/main/AndroidManifest.xml").getPath(),
            "-I", framework, "-J", gen.getPath(), "-F", new File(out, "resources.ap_").getPath(),
            "-A", new File(root, "src/main/assets").getPath(),
            "-S", new File(root, "src/main/res").getPath()));
        for (File res : resDirs) {
            cmd.add("-S");
            cmd.add(res.getPath());
        }
        cmd.add("--extra-packages");
        // Package names are joined with ":", e.g. ["a.b", "c.d"] gives "a.b:c.d". aapt then writes
        // one R.java per package with the app's ids.
        cmd.add(String.join(":", packages));
        // inheritIO sends aapt's output to the build log. A non-zero exit throws, which stops the
        // build step.
        Process process = new ProcessBuilder(cmd).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
    }

    private static void testConfig(File root, File out) throws IOException {
        // Robolectric reads com/android/tools/test_config.properties as a class path resource, so
        // the folder layout under test-config must stay as it is.
        File file = new File(out, "test-config/com/android/tools/test_config.properties");
        file.getParentFile().mkdirs();
        // Absolute paths let the tests find the manifest, the resource package and the assets from
        // any working directory.
        String text = "android_merged_manifest=" + new File(root, "src/main/AndroidManifest.xml").getAbsolutePath() + "\n"
            + "android_resource_apk=" + new File(out, "resources.ap_").getAbsolutePath() + "\n"
            + "android_merged_assets=" + new File(root, "src/main/assets").getAbsolutePath() + "\n"
            + "android_custom_package=com.seldetor.voice_tool\n";
        try (OutputStream stream = new FileOutputStream(file)) {
            stream.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
