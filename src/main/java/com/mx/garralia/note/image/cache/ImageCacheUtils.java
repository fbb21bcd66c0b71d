package com.mx.garralia.note.image.cache;

import android.app.Activity;

import java.io.File;

/**
 * Cache places for images shared into notes.
 */
public class ImageCacheUtils {

    private static final String SHARE_DIR = "note_share";

    /**
     * A new file in the share cache folder (app cache dir + "note_share"), named by the current
     * time; the caller writes the shared image to it. Null when the folder can't be made.
     */
    public static File getShareCacheDir(Activity activity) {
        File dir = new File(activity.getCacheDir(), SHARE_DIR);
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return new File(dir, "share_" + System.currentTimeMillis() + ".png");
    }
}
