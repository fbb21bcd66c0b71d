/*
 * Saves a screenshot of the current web view as an image note. execute draws the whole page into a
 * bitmap on the calling thread, then saveBitmap runs on a task thread. There it writes a JPEG,
 * renames it by its MD5 hash, enforces the account's single-file size limit, registers the
 * resource and saves the note through saveWebContent. Because files are named by content hash,
 * identical captures map to the same image file and resource row.
 */
package com.mx.garralia.note.collect.impl;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.text.TextUtils;
import android.webkit.WebView;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.database.ResourceDbHelper;
import com.mx.garralia.database.ResourceDbHelper.ResourceEntry;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.utils.NoteResourceStore;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.utils.ActivityUtils;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.codec.CryptoUtils;
import com.mx.brisarex.codec.FileUtils;
import com.mx.brisarex.image.ImageUtils;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.text.IdGenerator;

import java.io.File;

//web 方式  canvas 来抓取屏幕截图
public class CollectWebShotImpl extends CollectAbstract {
    public final String logTag = "CollectWebShotImpl";

    public CollectWebShotImpl(Note note) {
        super(note);
    }

    @Override
    public void execute() {
        recordStat(note.entryType);
        if (!this.checkParentFolder())
            return;

        WebView webView = null;
        webView = ActivityUtils.getWebView((Activity) null);
        if (webView == null) {
            this.notifyResult(false, "");
            recordFailStat(note.entryType);
        } else {
            LogUtils.info(logTag, "catchWebShot:" + webView.getProgress());

            // Capture happens before the task is queued, so the web view is read on the thread
            // that called execute; only encoding and saving move off it.
            final Bitmap shot = captureWebView(webView);
            TaskManager.getInstance().execute(new Runnable() {
                public void run() {
                    saveBitmap(shot);
                }
            });
        }
    }

    private void saveBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            this.notifyResult(false, "");
            return;
        }

        // The JPEG is first written under a random id because its final name, the upper-cased MD5
        // of its bytes, is only known after writing.
        String name = IdGenerator.generateId();
        String jpgPath = NoteResourceStore.getInstance().getImagePath(name);
        ImageUtils.saveBitmap(bitmap, jpgPath, Bitmap.CompressFormat.JPEG, 60);
        String hash = CryptoUtils.md5File(new File(jpgPath));
        // An empty hash counts as a failed write, so the temporary file is removed and failure is
        // reported.
        if (TextUtils.isEmpty(hash)) {
            new File(jpgPath).delete();
            this.notifyResult(false, "");
            return;
        }
        hash = hash.toUpperCase();

        String url = NoteResourceStore.getInstance().getImagePath(hash);
        FileUtils.copyFile(jpgPath, url);
        new File(jpgPath).delete();
        boolean result = false;
        String errorInfo = "";

        File file = new File(url);
        if (file.exists()) {
            // The limit depends on the online user's level. A file larger than it is deleted, and
            // the error text carries the limit formatted as a file size.
            long curTraffic = NoteUtils.getSingleTrafficLimit(AccountManager.getInstance().getOnlineUser().userLevel);
            if (file.length() > curTraffic) {
                file.delete();
                CharSequence singleLimit = FileUtils.formatFileSize(ApplicationHolder.getApplicationContext(), curTraffic);
                errorInfo = String.format(ApplicationHolder.getApplicationContext().getString(R.string.note_size_save_extra), singleLimit.toString());
            } else {
                result = this.saveShotFile(hash);
            }
        }

        // The thumbnail is written from the in-memory bitmap at the hash-based path before the
        // result is sent.
        String thumbnailPath = NoteResourceStore.getInstance().getThumbPath(hash);
        NoteResourceStore.getInstance().saveThumbnail(bitmap, thumbnailPath);

        this.notifyResult(result, errorInfo);
    }

    private Bitmap captureWebView(WebView webView) {
        LogUtils.warn(logTag, "begin catchWebShotFromWebView");
        Bitmap bitmap = null;
        Picture picture = webView.capturePicture();
        int width = picture.getWidth();
        int height = picture.getHeight();
        // A page with zero width or height yields null, which saveBitmap reports as failure.
        if (width > 0 && height > 0) {
            LogUtils.warn(logTag, "catchWebShotFromWebView:width:" + width + "height:" + height);
            try {
                // RGB_565 uses two bytes per pixel, so a 1080 by 20000 page needs 43,200,000
                // bytes. An OutOfMemoryError is caught and turned into a null result.
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawPicture(picture);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                bitmap = null;
            } finally {
                LogUtils.warn(logTag, "end catchWebShotFromWebView");
            }
        }

        return bitmap;
    }


    private boolean saveShotFile(String resId) {
        String localUrl = NoteResourceStore.getInstance().buildLocalImageUrl(resId);
        // The remote URL is looked up by hash, so a shot whose hash already has a server URL uses
        // it in the content and thumbnail.
        String remoteUrl = ResourceDbHelper.getServerUrl(resId);
        ResourceEntry resource = ResourceDbHelper.findByHash(resId);

        if (resource == null) {
            resource = new ResourceDbHelper.ResourceEntry()
                    .create(localUrl, remoteUrl, "", resId);
        }

        String html = "";
        String url = "";
        if (TextUtils.isEmpty(remoteUrl)) {
            html = generateContent(note, localUrl);
            url = localUrl;
        } else {
            html = generateContent(note, remoteUrl);
            url = remoteUrl;
        }

        boolean result = true;
        // The resource row is inserted only when no row with this hash exists, so repeated shots
        // of the same content do not duplicate it; a failed insert stops the note save.
        if (!ResourceDbHelper.existsByHash(resId)) {
            result = ResourceDbHelper.insertResource(resource);
        }

        if (result) {
            note.tags = NoteResourceStore.getInstance().getThumbnailUrl(url);
            result = this.saveWebContent(html, false, false);
        }

        return result;
    }

}
