/*
 * File helpers: text read/write, the first bytes of a file as text (voice format tests), copying,
 * deleting, merging voice files, and the Serializable object cache.
 */
package com.seldetor.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.List;

public class FileUtils {

    private static final int BUFFER_SIZE = 8192;

    /** Creates the folder and its parents; true when it exists afterwards. */
    public static boolean mkdirs(File dir) {
        return dir.isDirectory() || dir.mkdirs();
    }

    /** Writes text (UTF-8) to the file, replacing it; the parent folder is created. */
    public static void writeFile(String path, String content) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) {
            mkdirs(parent);
        }
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            writer.write(content);
        } finally {
            writer.close();
        }
    }

    /** Reads the whole file as UTF-8 text. */
    public static String readFile(File file) throws IOException {
        Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
        StringBuilderWriter writer = new StringBuilderWriter();
        try {
            char[] buffer = new char[BUFFER_SIZE];
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } finally {
            reader.close();
        }
        return writer.toString();
    }

    /**
     * The first length bytes of the file as text in the given charset (null: the default one),
     * e.g. "\u0002#!SILK_" for a Tencent SILK voice or "#!AMR\n" for an AMR one.
     */
    public static String readHeader(File file, int length, String charset) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] bytes = new byte[length];
            int count = 0;
            int n;
            while (count < length && (n = in.read(bytes, count, length - count)) != -1) {
                count += n;
            }
            return charset == null ? new String(bytes, 0, count) : new String(bytes, 0, count, charset);
        } finally {
            in.close();
        }
    }

    /** True for a voice file of WeChat/QQ (SILK or AMR), which other apps cannot play as is. */
    public static boolean isImportedVoice(String path) {
        try {
            String header = readHeader(new File(path), 8, null);
            return header.contains("#!SILK_") || header.contains("#!AMR");
        } catch (IOException e) {
            return false;
        }
    }

    /** Copies src to dst (parent folder created); false on any failure. */
    public static boolean copyFile(File src, File dst) {
        try {
            File parent = dst.getParentFile();
            if (parent != null) {
                mkdirs(parent);
            }
            InputStream in = new BufferedInputStream(new FileInputStream(src));
            try {
                OutputStream out = new FileOutputStream(dst);
                try {
                    copy(in, out, 0);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Copies the file at srcPath into the stream, then closes the stream. */
    public static void copyToStream(String srcPath, OutputStream out) throws IOException {
        try {
            InputStream in = new BufferedInputStream(new FileInputStream(srcPath));
            try {
                copy(in, out, 0);
            } finally {
                in.close();
            }
        } finally {
            out.close();
        }
    }

    private static void copy(InputStream in, OutputStream out, long skip) throws IOException {
        while (skip > 0) {
            long n = in.skip(skip);
            if (n <= 0) {
                return;
            }
            skip -= n;
        }
        byte[] buffer = new byte[BUFFER_SIZE];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /** Deletes the folder with everything in it (or a plain file). */
    public static boolean deleteDirectory(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectory(child);
            }
        }
        return dir.delete();
    }

    /**
     * Joins the files into target in list order. Each file after the first skips its first
     * headerSize bytes, so the voices of one format (SILK: "\u0002#!SILK_V3", 10 bytes) become one
     * stream with a single header. append keeps what target already holds.
     */
    public static boolean mergeFiles(List<File> files, File target, int headerSize, boolean append) {
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(target, append));
            for (int i = 0; i < files.size(); i++) {
                InputStream in = new BufferedInputStream(new FileInputStream(files.get(i)));
                try {
                    copy(in, out, i == 0 ? 0 : headerSize);
                } finally {
                    in.close();
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    /** Reads an object written by writeObject; null when the file is missing or unreadable. */
    public static Object readObject(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
            return in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /** Serializes the object into the file; false on failure. */
    public static boolean writeObject(String path, Object object) {
        ObjectOutputStream out = null;
        try {
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent != null) {
                mkdirs(parent);
            }
            out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            out.writeObject(object);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    private static void closeQuietly(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignore) {
            }
        }
    }
}
