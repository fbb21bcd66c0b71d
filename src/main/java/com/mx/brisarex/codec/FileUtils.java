/*
 * Static helpers for files, directories, assets and file names, built on two private primitives:
 * readAll, which drains a stream and then closes it, and copy, which moves bytes through a buffer
 * of IoUtils.BUFFER bytes. Reads return bytes, or a String decoded with the platform default
 * charset. Writes, copies and moves report success as a boolean. Exceptions are caught and their
 * stack traces printed.
 */
package com.mx.brisarex.codec;

import android.content.Context;
import android.text.format.Formatter;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers. Failures are printed and reported as false or null, never thrown.
 */
public final class FileUtils {

    public static boolean exists(String path) {
        // A null path counts as missing instead of throwing.
        return path != null && new File(path).exists();
    }

    /**
     * Creates the directory at the path, with any missing parents.
     */
    public static boolean makeDirs(String dirPath) {
        File dir = new File(dirPath);
        // Also true when the directory already exists; false when the path is an existing plain
        // file or creation fails.
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean delete(String path) {
        return delete(new File(path));
    }

    /**
     * Deletes a file, or a directory with everything in it.
     */
    public static boolean delete(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        // Children are deleted first because File.delete fails on a non-empty directory; listFiles
        // is null for a plain file, which skips the loop.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // The result covers only this entry; a child that could not be deleted shows up as this
        // directory's delete returning false.
        return file.delete();
    }

    /**
     * Total size in bytes of a file, or of every file under a directory.
     */
    public static long getDirSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        // Example: a directory holding a 100-byte file and a subdirectory with a 50-byte file sums
        // to 150; directories add no size of their own.
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getDirSize(child);
            }
        }
        return size;
    }

    public static String formatFileSize(Context context, long size) {
        return Formatter.formatFileSize(context, size);
    }

    /**
     * The part after the last '/', e.g. "a.png" for "http://host/img/a.png".
     */
    public static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        // With no '/', lastIndexOf gives -1, so the whole string is returned.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The part after the last '.', or "" when there is none.
     */
    public static String getExtension(String name) {
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * The MIME type for the path's extension, or null when it is unknown.
     */
    public static String getMimeType(String path) {
        String ext = getExtension(getFileName(path)).toLowerCase();
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }

    public static String readFile(String path) {
        return readFile(new File(path));
    }

    public static String readFile(File file) {
        byte[] bytes = readBytes(file);
        // Null means the read failed; otherwise the bytes are decoded with the platform default
        // charset.
        return bytes == null ? null : new String(bytes);
    }

    public static byte[] readBytes(String path) {
        return readBytes(new File(path));
    }

    public static byte[] readBytes(File file) {
        try {
            // A missing file throws FileNotFoundException, which is an IOException, so it also
            // yields null; readAll closes the stream.
            return readAll(new FileInputStream(file));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads a file from the app's assets.
     */
    public static byte[] readBytes(Context context, String assetPath) {
        try {
            // AssetManager.open throws IOException for an unknown asset path, which is reported as
            // null.
            return readAll(context.getAssets().open(assetPath));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String readAsset(Context context, String assetPath) {
        byte[] bytes = readBytes(context, assetPath);
        return bytes == null ? null : new String(bytes);
    }

    public static boolean writeFile(String content, String path) {
        // A null content returns false without touching the file; the text is encoded with the
        // platform default charset.
        return content != null && writeBytes(content.getBytes(), path);
    }

    public static boolean writeBytes(byte[] bytes, String path) {
        return write(bytes, path, false);
    }

    public static boolean appendText(String path, String text) {
        // Append mode keeps any existing content and adds the text after it.
        return write(text.getBytes(), path, true);
    }

    /**
     * Copies the stream into the file, replacing it, and closes the stream.
     */
    public static boolean writeStreamToFile(InputStream in, String path) {
        if (in == null) {
            return false;
        }
        OutputStream out = null;
        try {
            // Opening without append truncates any file already at the path.
            out = new FileOutputStream(path);
            copy(in, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Both streams are closed in every case, including when opening the output fails.
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(out);
        }
    }

    public static boolean copyFile(String from, String to) {
        return copyFile(new File(from), new File(to));
    }

    public static boolean copyFile(File from, File to) {
        try {
            // The source stream is opened here and closed by writeStreamToFile; a missing source
            // is caught as FileNotFoundException.
            return writeStreamToFile(new FileInputStream(from), to.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Renames the file, or copies and deletes it when renaming fails (another file system).
     */
    public static boolean moveFile(String from, String to) {
        File src = new File(from);
        File dest = new File(to);
        if (src.renameTo(dest)) {
            return true;
        }
        // True only when the copy succeeds and the source is then deleted; if the delete fails,
        // the copy stays at the destination anyway.
        return copyFile(src, dest) && src.delete();
    }

    private static boolean write(byte[] bytes, String path, boolean append) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path, append);
            out.write(bytes);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            IoUtils.closeQuietly(out);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies until read returns -1; the callers close both streams.
        byte[] buffer = new byte[IoUtils.BUFFER];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
