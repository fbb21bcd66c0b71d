/*
 * Downloads gallery images into a temporary cache directory, trims that directory, and copies
 * images into the user's download folder. Each URL maps to one fixed cache file named by the MD5
 * hex of the URL. Because of that mapping, loadImage, isCached and cachePathFor all agree on where
 * a download lives. Downloads run on a TaskManager task and report back on the main thread.
 * Trimming and saving run on AsyncExecutor; saving shows a short success or failure snackbar.
 */
package com.mx.garralia.widget.imagegallery;

import android.text.TextUtils;
import android.widget.Toast;

import com.mx.garralia.R;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.config.CacheDirs;
import com.mx.garralia.utils.ActivityUtils;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.codec.CryptoUtils;
import com.mx.brisarex.codec.FileUtils;
import com.mx.brisarex.network.HttpClient;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.AppUtils;

import java.io.File;
import java.io.IOException;

public class ImageCacheManager {
    private static ImageCacheManager instance;

    /**
     * This is the count of temp-directory entries above which clearCache empties the directory.
     */
    private static final int MAX_IMAGE_CACHE_COUNT = 50;

    private ImageCacheManager() {
    }

    public static ImageCacheManager getInstance() {
        if (instance == null) {
            instance = new ImageCacheManager();
        }
        return instance;
    }

    /**
     * 加载图片，成功与否，都需要回调
     */
    public void loadImage(final ImageGalleryInfo info, final LoadCallback callback) {
        // An empty URL fails at once, on the caller's thread, before any task is queued.
        if(info == null || TextUtils.isEmpty(info.url)){
            if(callback != null){
                callback.onLoadFailed(info);
            }
            return;
        }
        final String url = info.url;
        TaskManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // With a null callback the task returns without downloading anything.
                if (callback != null) {
                    // The URL's cache path is the download target. The same URL always writes to
                    // the same file, so a repeat download overwrites it.
                    final String path = (cachePathFor(url));
                    boolean success = false;
                    try{
                        success = HttpClient.downloadFile(url, path);
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                    // A thrown exception is treated the same as downloadFile returning false. The
                    // result is then handed back on the main thread.
                    final boolean fsuccess = success;
                    //回到主线程
                    ActivityUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (fsuccess) {
                                // localPath is set before onLoadSuccess runs, which lets the
                                // callback display the file it was handed.
                                info.localPath = path;
                                callback.onLoadSuccess(info);
                            }else{
                                callback.onLoadFailed(info);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * 清除可能多余的图片文件
     */
    public static void clearCache(){
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                boolean needDalete = false;
                File[] fs = null;
                String cacheDirStr = CacheDirs.getTempDir();
                try{
                    File tempCacheDir = new File(cacheDirStr);
                    if (tempCacheDir.exists() && tempCacheDir.isDirectory()){
                        fs = tempCacheDir.listFiles();
                        // The directory is emptied only when it holds more than 50 entries. With
                        // 51 entries, all 51 are deleted; with 50, none are.
                        needDalete = fs.length > MAX_IMAGE_CACHE_COUNT;
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                }finally {
                    // Deletion happens in finally, so it still runs if an exception occurred after
                    // the listing was taken. Every listed entry is removed, not just the excess.
                    if(needDalete && fs != null){
                        //删除
                        for(File f : fs){
                            f.delete();
                        }
                    }
                }
            }
        });
    }
    
    //基于图片的URL来构建
    public static final String cachePathFor(String url){
        // The temp directory and the hash are joined without adding a separator. An empty URL
        // gives null.
        return TextUtils.isEmpty(url) ? null : CacheDirs.getTempDir() + CryptoUtils.md5Hex(url);
    }
    
    public static final boolean isCached(String url){
        // An empty URL counts as not cached, without touching the file system.
        return TextUtils.isEmpty(url) ? false : CacheDirs.fileExists(cachePathFor(url)) ;
    }

    /**
     * 保存至相册
     */
    static void saveToGallery(ImageGalleryInfo info) {
        boolean success = false;
        if(info != null && !TextUtils.isEmpty(info.localPath)){
            // The saved name is the URL's MD5 hex, a dot and the format set by showLocal. Saving
            // the same image twice therefore targets the same file.
            String downloadPath = resolveSavePath(CryptoUtils.md5Hex(info.url) + "." + info.format);
            File imageFile = new File(info.localPath);
            if(imageFile.exists()){
                try{
                    File saveFile = new File(downloadPath);
                    FileUtils.copyFile(imageFile, saveFile);
                    // Success needs both a usable path and the copied file existing afterwards.
                    // Only then is the media scanner told about the new file.
                    success = !TextUtils.isEmpty(downloadPath) && saveFile.exists();
                    //保存成功后，进行通知
                    if(success){
                        AppUtils.scanMediaFile(ApplicationHolder.getApplicationContext(), downloadPath);
                    }
                }catch(Exception io){
                    io.printStackTrace();
                }
            }
        }
        // The snackbar is shown whatever the outcome, including a null info or a missing local
        // file.
        int stringRes = success ? R.string.save_success_message : R.string.collect_save_failure_message;
        SnackbarManager.getInstance().makeTextFromResource(stringRes, Toast.LENGTH_SHORT).show();
    }
    
    private static String resolveSavePath(String imageName){
        if(TextUtils.isEmpty(imageName)){
            return null;
        }
        String dir = AppEnvironment.getInstance().getDownloadPath();
        // A separator is added only when the download directory lacks one, so a path such as
        // "/sdcard/Download" becomes "/sdcard/Download/".
        if(dir != null && !dir.endsWith(File.separator)){
            dir = dir + File.separator;
        }
        return dir + imageName;
    }
    
    public interface LoadCallback{
        void onLoadSuccess(ImageGalleryInfo info);
        void onLoadFailed(ImageGalleryInfo info);
    }
}
