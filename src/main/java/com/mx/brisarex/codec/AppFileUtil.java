/*
 * Picks the external storage root only when the app holds the write permission and storage is
 * mounted, and otherwise returns the fixed path /sdcard. The context comes from ApplicationHolder,
 * which must be set up first.
 */
package com.mx.brisarex.codec;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;

public class AppFileUtil {

    private static final String LOG_TAG = "AppFileUtil";

    private static final String EXTERNAL_STORAGE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";

    /**
     * 是否SD卡是可用的
     */
    public static boolean isExternalStorageAvailable() {
        Context ctx = ApplicationHolder.getApplicationContext();
        boolean value = false;
        boolean writePermission = hasWriteExternalPermission(ctx);
        // Both conditions must hold: a mounted card without the permission, or the permission with
        // any other storage state, gives false.
        if (writePermission && Environment.getExternalStorageState().equals(
            Environment.MEDIA_MOUNTED)) {
            value = true;
            LogUtils.warn(LOG_TAG,
                (Environment.getExternalStorageState() + " " + (!Environment
                    .isExternalStorageRemovable())));
        }

        return value;
    }

    /**
     * 是否拥有系统的公共文件的写权限 写在SDCARD中的文件, 可以被其他程序获取
     */
    public static boolean hasWriteExternalPermission(Context ctx) {

        // checkCallingOrSelfPermission also passes when an IPC caller holds the permission, not
        // only this app.
        return (ctx.checkCallingOrSelfPermission(EXTERNAL_STORAGE_PERMISSION) == PackageManager.PERMISSION_GRANTED);

    }

    public static String getExternalStorageDir() {
        String dir = "/sdcard";
        if (isExternalStorageAvailable()) {
            dir = Environment.getExternalStorageDirectory().getAbsolutePath();
            // Drops one trailing slash, so /storage/emulated/0/ becomes /storage/emulated/0 and
            // callers can append /name.
            if (dir != null && dir.endsWith("/")) {
                dir = dir.substring(0, dir.length() - 1);
            }
        }
        return dir;

    }

}
