/*
 * Persists bitmaps for Volley's ImageLoader in a DiskLruCache under a "bitmap" folder in the app's
 * cache directory. If opening fails, the cache field stays null and both reads and writes do
 * nothing. Entries are keyed by a hash of the URL, decoded on the calling thread when read, and
 * compressed on a new background thread when written.
 */
package com.calsano.mge.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.jakewharton.disklrucache.DiskLruCache;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BitmapDiskLruCache implements ImageLoader.ImageCache {

    /**
     * DiskLruCache discards existing entries when opened with a different version, so raising this
     * clears stored bitmaps.
     */
    private static final int                    appVersion     = 1;

    private static final int                    valueCount     = 1;

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes; DiskLruCache evicts least recently used entries once
     * the total passes this.
     */
    private static final long                   maxSize        = 10 * 1024 * 1024;

    private static final CompressFormat         compressFormat = CompressFormat.PNG;

    /**
     * PNG is lossless, so Bitmap.compress ignores this quality value while the format stays PNG.
     */
    private static final int                    compressQuality = 70;

    private DiskLruCache                       mDiskLruCache  = null;

    public BitmapDiskLruCache(Context p_context) {
        if (mDiskLruCache == null) {
            initCache(p_context);
        }
    }

    private void initCache(Context p_context) {
        try {
            File cacheDir = getDiskCacheDir(p_context, "bitmap");
            if (!cacheDir.exists() && !cacheDir.mkdirs())
                throw new IOException();

            mDiskLruCache = DiskLruCache.open(cacheDir,
                    appVersion, valueCount, maxSize);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private File getDiskCacheDir(Context p_context, String p_uniqueName) {
        String cachePath = null;
        // External storage is used when mounted or removable; a null external cache directory
        // drops back to the internal one.
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())
                || Environment.isExternalStorageRemovable()) {
            File externalCachePath = p_context.getExternalCacheDir();
            if (externalCachePath != null)
            {
                cachePath = externalCachePath.getPath();
                return new File(cachePath + File.separator + p_uniqueName);
            }
            else
                cachePath = p_context.getCacheDir().getPath();
        } else {
            cachePath = p_context.getCacheDir().getPath();
        }

        return new File(cachePath + File.separator + p_uniqueName);
    }

    @Override
    public Bitmap getBitmap(String url) {
        if (mDiskLruCache == null)
            return null;
         // The URL is hashed because DiskLruCache accepts only short keys of lowercase letters,
         // digits, underscores and hyphens.
         String hash = Hasher.md5String(url);
        DiskLruCache.Snapshot snapshot = null;
        Bitmap bitmap = null;
        try {
            snapshot = mDiskLruCache.get(hash);
            if (snapshot != null) {
                InputStream is = snapshot.getInputStream(0);
                bitmap = BitmapFactory.decodeStream(is);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The snapshot is closed even if reading throws; a file that cannot be decoded yields
            // null, which reads as a miss.
            if (snapshot != null)
                snapshot.close();
        }

        return bitmap;
    }

    @Override
    public void putBitmap(final String url, final Bitmap bitmap) {
        if (mDiskLruCache == null)
            return;

        (new Thread(new Runnable() {

            @Override
            public void run() {
                String hash = Hasher.md5String(url);
                try {
                    // edit returns null while another edit of the same key is open, and this write
                    // is then skipped.
                    DiskLruCache.Editor editor = mDiskLruCache.edit(hash);
                    if (editor != null) {
                        OutputStream os = editor.newOutputStream(0);
                        boolean compressed;
                        try {
                            compressed = bitmap.compress(compressFormat, compressQuality, os);
                        } finally {
                            os.close();
                        }
                        // Only a fully compressed image is committed; abort discards the partial
                        // file, and flush persists the journal.
                        if (compressed) {
                            editor.commit();
                            mDiskLruCache.flush();
                        } else {
                            editor.abort();
                        }

                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        })).start();
    }

}
