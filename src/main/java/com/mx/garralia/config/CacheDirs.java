/*
 * Resolves writable cache subdirectories for the app and creates them on demand. getCacheDir
 * prefers the external cache directory when write permission is held and storage is mounted or
 * built in, and otherwise falls back to the internal cache directory. getTempDir fills the static
 * path fields through initCacheDirs on its first call, or whenever tempDir is still empty, and
 * then returns the stored temp path.
 */
package com.mx.garralia.config;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.mx.brisarex.codec.AppFileUtil;
import com.mx.brisarex.log.ApplicationHolder;

import java.io.File;

public class CacheDirs {
    /**
     * 临时目录
     */
    private static String tempDir = null;

    /**
     * 快照目录
     */
    private static String snapshotDir = null;

    /**
     * 截屏目录
     */
    private static String thumbDir = null;

    /**
     * 获取临时目录
     */
    public static String getTempDir() {
        if (TextUtils.isEmpty(tempDir)) {
            initCacheDirs();
        }
        return tempDir;
    }

    /**
     * 获取cache目录
     */
    public static String getCacheDir(String dirname) {
        String cachePath = null;
        Context context = ApplicationHolder.getApplicationContext();
        if (AppFileUtil.hasWriteExternalPermission(context) &&
                (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable())) {
            // getExternalCacheDir can return null when external storage is unavailable; the catch
            // turns that case into the internal fallback below.
            try {
                cachePath = context.getExternalCacheDir().getPath();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        if (cachePath == null) {
            cachePath = context.getCacheDir().getPath();
        }

        // dirname is appended exactly as given, so "Temp/" yields a path such as cacheRoot/Temp/
        // with its trailing slash kept.
        String fullPath = cachePath + File.separator + dirname;
        ensureDirectory(fullPath);
        return fullPath;
    }

    /**
     * 判断文件是否存在
     */
    public static boolean fileExists(String path) {
        File file = new File(path);
        return file.exists();
    }

    private static void initCacheDirs() {
        snapshotDir = getCacheDir("Snapshots/");
        thumbDir = getCacheDir("Thumb/");
        tempDir = getCacheDir("Temp/");
    }

    private static void ensureDirectory(String path) {
        File dir = new File(path);
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
    }
}
