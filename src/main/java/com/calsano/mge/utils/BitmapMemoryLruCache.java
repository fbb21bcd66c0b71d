/*
 * Keeps up to 1024 URL entries in an LRU map of weak references, so the garbage collector may
 * reclaim a bitmap and a later lookup then returns null like a miss.
 */
package com.calsano.mge.utils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

import java.lang.ref.WeakReference;

public class BitmapMemoryLruCache implements ImageLoader.ImageCache {

    private LruCache<String, WeakReference<Bitmap>> mCache = null;
    
    public BitmapMemoryLruCache()
    {
        mCache = new LruCache<String, WeakReference<Bitmap>>(1024);
        
    }

    @Override
    public Bitmap getBitmap(String url) {
        return (mCache.get(url)!=null ? mCache.get(url).get() : null);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
            mCache.put(url, new WeakReference<Bitmap>(bitmap));
    }

}
