/*
 * Caches bitmaps under string keys in two tiers: an in-memory LruCache bounded by bitmap byte size
 * and a DiskLruCache of PNG files in the app cache directory. Writes go to both tiers, and reads
 * try memory first and fall back to disk. Clearing empties memory at once, while the disk work
 * runs on AsyncExecutor. The shared instance needs init before put, get, contains or remove, since
 * those use the memory cache that init creates.
 */
package com.mx.garralia.multiwindow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import com.mx.garralia.config.AppEnvironment;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.log.LogUtils;

import com.jakewharton.disklrucache.DiskLruCache;

import hugo.weaving.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ThumbnailCache {
    private static final String LOGTAG = "CacheManager";
    private static final String DISK_LRU_THUMB="window_thumb";
    private static ThumbnailCache instance = null;
    private LruCache<String, Bitmap> memoryCache=null;
    private DiskLruCache diskCache=null;
    private Context context;
    private ThumbnailCache() {
    }

    public static ThumbnailCache getInstance() {
        if(instance==null){
            instance=new ThumbnailCache();
        }
        return instance;
    }

    public void init(Context context) {
        // The memory cache comes first, then the disk cache, which needs the context set above to
        // find its directory.
        this.context = context.getApplicationContext();
        initMemoryCache();
        initDiskCache();
    }

    public void clear() {
        // Memory is emptied before this returns; the disk deletion finishes later on another
        // thread.
        evictMemoryCache();
        deleteDiskCache();//清除cahce目录
    }
    @DebugLog
    public void put(String key, Bitmap bitmap){
        memoryCache.put(key,bitmap);
        writeToDisk(key,bitmap);
    }

    public void putAsync(final String key, final Bitmap bitmap) {
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Both tiers are filled on the executor thread, so the caller skips the PNG
                // encoding, but a get right after may still miss.
                memoryCache.put(key, bitmap);
                writeToDisk(key, bitmap);
            }
        });
    }

    public boolean contains(String key){
        // Checks memory only, and the lookup counts as a hit or miss and marks the entry as
        // recently used.
        return memoryCache.get(key)==null?false:true;
    }

    public Bitmap get(String key){
        Bitmap bmp=memoryCache.get(key);
        if(bmp==null){
            bmp=readFromDisk(key);
            if(bmp==null){
                LogUtils.warn(LOGTAG,"get bitmap from disk cache fail!");
            }
            else {
                LogUtils.warn(LOGTAG,"get bitmap from disk cache success.");
            }
        }
        else
        {
            LogUtils.warn(LOGTAG,"get bitmap from memory cache ,missCount="+memoryCache.missCount()+",hitCount="+memoryCache.hitCount());
        }
        return bmp;
    }
    public void remove(String key){
        memoryCache.remove(key);
        // Without a disk cache, only the memory entry is removed.
        if(diskCache==null)
            return;
        try {
            diskCache.remove(key);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void initMemoryCache() {
        //初始化内存缓存
        final int maxMemory = (int) Runtime.getRuntime().maxMemory();
        // The limit is in bytes because sizeOf reports bytes: with a 256 MB heap the cap is
        // 33554432 bytes, about four 1080x1920 ARGB_8888 bitmaps at 8294400 bytes each.
        final int cacheSize = maxMemory / 8;
        LogUtils.error(LOGTAG,"maxMemory="+maxMemory+",cacheSize="+cacheSize+",m="+cacheSize/1024/1024);
        memoryCache=new LruCache<String, Bitmap>(cacheSize){

            @Override
            protected int sizeOf(String key, Bitmap value)
            {
                return sizeOfBitmap(key,value);
            }
            protected int sizeOfBitmap(String key, Bitmap value)
            {
                // Bytes per row times the number of rows is the pixel memory of the bitmap.
                return value.getRowBytes() * value.getHeight();
            }
        };
    }

    private void evictMemoryCache() {
        if(memoryCache!=null)
            memoryCache.evictAll();
    }

    /**
     * Deletes everything under dir, the way DiskLruCache clears its own directory.
     */
    private static void deleteContents(File dir) throws IOException {
        // listFiles returns null for a path that is not a readable directory, and that becomes an
        // IOException.
        File[] files = dir.listFiles();
        if (files == null) {
            throw new IOException("not a readable directory: " + dir);
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Subdirectories are emptied first, since File.delete fails on a non-empty
                // directory; the first failed delete stops the walk with an IOException.
                deleteContents(file);
            }
            if (!file.delete()) {
                throw new IOException("failed to delete file: " + file);
            }
        }
    }

    private void deleteDiskCache(){
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (diskCache != null && !diskCache.isClosed()) {
                        // delete closes the cache and removes its files, so it is reopened empty
                        // for later writes.
                        diskCache.delete();
                        initDiskCache();
                    } else if (context != null) {
                        //获得缓存文件夹
                        File cacheDir = getCacheFile(context, DISK_LRU_THUMB);
                        // With no open cache, the files are removed directly, and only if the
                        // directory exists.
                        if (cacheDir.exists()) {
                            deleteContents(cacheDir);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void initDiskCache() {
        try {
            //创建cache目录
            File cacheDir= getCacheFile(context, DISK_LRU_THUMB);
            // Opens with one value per entry and a 10 MB cap; the app version code is the cache
            // version, so a version change makes DiskLruCache discard old entries.
            diskCache = DiskLruCache.open(cacheDir, AppEnvironment.versionCode,1,10*1024*1024);
            if(!cacheDir.exists()){//如果文件夹被删除，则将diskCache设置为空
                diskCache.close();
                diskCache=null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            // After a failure the disk tier stays off: reads return null and writes are skipped.
            diskCache=null;
        }

    }
    File getCacheFile(Context ctx, String name){
        String root=ctx.getCacheDir().getPath();
        return new File(root+ File.separator +name);
    }

    private Bitmap readFromDisk(String key){
        Bitmap bmp=null;
        if(diskCache!=null&&!diskCache.isClosed()) {
            try {
                // A missing key gives a null snapshot and a null result.
                DiskLruCache.Snapshot snapshot = diskCache.get(key);
                if (snapshot == null)
                    return bmp;
                InputStream in = null;
                try {
                    in = snapshot.getInputStream(0);
                    bmp = BitmapFactory.decodeStream(in);
                    memoryCache.put(key, bmp);//从硬盘读取的bitmap重新加入到内存中
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (in != null)
                        in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bmp;
    }

    private void writeToDisk(String key, Bitmap value){
        if(value==null||diskCache==null)
            return ;
        if(diskCache.isClosed()){//diskCache被关闭则重新初始化
            initDiskCache();
        }
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // PNG is lossless, so quality 100 has no effect; the whole image is encoded in memory
            // before the disk entry is opened.
            value.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            byte[] bytes = byteArrayOutputStream.toByteArray();

            DiskLruCache.Editor edit= diskCache.edit(key);
            OutputStream outputStream =null;
            try {
                outputStream=edit.newOutputStream(0);
                outputStream.write(bytes);
                outputStream.flush();
                // The entry becomes readable only after commit.
                edit.commit();
            } catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                if(outputStream!=null){
                    outputStream.close();
                }
            }

        } catch (Exception e) {
            // Any other failure, such as an encoding error, is printed and the disk write is
            // dropped, while the memory copy stays.
            e.printStackTrace();
        }
    }
}
