/*
 * Small file and URL helpers for the plugin loader: reading a JSON file, normalizing a server URL,
 * moving a downloaded file into place and pruning jars of unused versions. Failures are logged
 * under the tag CocosFileHelper and come back as null or false instead of being thrown.
 */
package com.cocos.play.magic;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class FileHelper {
    private static final String TAG = "CocosFileHelper";

    /**
     * Returns null when the file is missing, unreadable or not a JSON object; try-with-resources
     * closes the stream either way.
     */
    public static JSONObject loadJsonFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "loadJsonFile " + file + ": " + e);
            return null;
        }
    }

    /** Adds a missing scheme and drops trailing slashes, so paths starting with "/" can be appended. */
    public static String normalizeUrl(String url) {
        String result = url.trim();
        if (!result.contains("://")) {
            result = "http://" + result;
        }
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    static boolean moveFile(String from, String to) {
        File source = new File(from);
        File target = new File(to);
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        if (target.exists()) {
            target.delete();
        }
        if (source.renameTo(target)) {
            return true;
        }
        // The rename failed, for example across file systems, so the bytes are copied instead; a
        // failed copy deletes the partial target and leaves the source as it was.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            Log.e(TAG, "moveFile " + from + " -> " + to + ": " + e);
            target.delete();
            return false;
        }
        // Reached only after a full copy; the result of deleting the source is not checked, so
        // true means the target is complete.
        source.delete();
        return true;
    }

    /** Deletes the SDK and channel plugin jars of other versions than the ones in use. */
    static void removeOldVersions(int sdkVersion, int channelVersion) {
        removeOthers(PathHelper.getSdkDir(), new File(PathHelper.getSdkJarPath(sdkVersion)).getName());
        removeOthers(PathHelper.getChannelDir(), new File(PathHelper.getChannelPluginPath(channelVersion)).getName());
    }

    private static void removeOthers(File dir, String keep) {
        File[] files = dir.listFiles();
        // listFiles gives null when the directory does not exist, and then there is nothing to
        // prune.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (!file.getName().equals(keep)) {
                Log.d(TAG, "remove old version " + file);
                file.delete();
            }
        }
    }

    /**
     * Reads to the end of the stream without closing it; the caller owns the stream, as
     * loadJsonFile and NetworkClient.get do.
     */
    static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
