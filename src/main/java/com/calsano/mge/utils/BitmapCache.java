/*
 * Two-level bitmap cache for Volley's ImageLoader: lookups try the in-memory cache first and then
 * the disk cache, and every stored bitmap goes to both.
 */
package com.calsano.mge.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.toolbox.ImageLoader;

public class BitmapCache implements ImageLoader.ImageCache {

    BitmapMemoryLruCache mMemoryCache = null;
    BitmapDiskLruCache   mDiskCache   = null;

    public BitmapCache(Context context) {
        mMemoryCache = new BitmapMemoryLruCache();
        mDiskCache = new BitmapDiskLruCache(context);
    }

    @Override
    public Bitmap getBitmap(String url) {
        Bitmap bitmap = mMemoryCache.getBitmap(url);
        if (bitmap == null) {
            bitmap = mDiskCache.getBitmap(url);
            // A disk hit is copied into memory so the next lookup skips disk decoding.
            if (bitmap != null)
                mMemoryCache.putBitmap(url, bitmap);
        }
        return bitmap;
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        mMemoryCache.putBitmap(url, bitmap);
        mDiskCache.putBitmap(url, bitmap);
    }

}
