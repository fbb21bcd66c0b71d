/*
 * Builds the list of storage roots the folder chooser offers. The primary storage comes first,
 * with its own removable flag. After it comes the volume root of each app files directory that
 * lies on another mounted volume, each marked removable.
 */
package com.mx.garralia.settings.filechooser;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the mounted storage volumes: the built-in (primary) one first, then each removable
 * volume found through the app's external files directories.
 */
public class StorageUtils {

    private StorageUtils() {
    }

    public static ArrayList<StorageBean> getStorageList(Context context) {
        ArrayList<StorageBean> list = new ArrayList<StorageBean>();
        File primary = Environment.getExternalStorageDirectory();
        list.add(new StorageBean(primary.getAbsolutePath(), Environment.isExternalStorageRemovable()));
        File[] dirs = context.getExternalFilesDirs(null);
        if (dirs != null) {
            for (File dir : dirs) {
                if (dir == null) {
                    continue;
                }
                String path = dir.getAbsolutePath();
                // Files directories look like volume/Android/data/package/files, so the text
                // before the marker is the volume root, e.g. /storage/sdcard1. An index of 0 or -1
                // means there is no usable root.
                int index = path.indexOf("/Android/data/");
                if (index <= 0) {
                    continue;
                }
                String root = path.substring(0, index);
                if (root.equals(primary.getAbsolutePath()) || contains(list, root)) {
                    continue;
                }
                // Volumes that are not in the mounted state, such as an ejected card, are left
                // out.
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
                    list.add(new StorageBean(root, true));
                }
            }
        }
        return list;
    }

    private static boolean contains(ArrayList<StorageBean> list, String path) {
        for (StorageBean bean : list) {
            if (bean.getPath().equals(path)) {
                return true;
            }
        }
        return false;
    }
}
