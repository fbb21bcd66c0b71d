/*
 * Saves an image, given by a web or file URL, as a note whose content is a link to the source page
 * plus the image. executeForUrl validates the folder on the caller's thread. A background task
 * then fetches the image into a resource entry, builds the HTML through saveImage and reports the
 * outcome through the inherited handler message.
 */
package com.mx.garralia.note.collect.impl;

import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.mx.garralia.database.ResourceDbHelper;
import com.mx.garralia.database.ResourceDbHelper.ResourceEntry;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.importer.NoteImageDownloader;
import com.mx.garralia.note.utils.NoteResourceStore;
import com.mx.brisarex.async.AsyncTask2;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.log.LogUtils;

public class CollectImageImpl extends CollectAbstract {

    private final String logTag = "CollectImageImpl";

    public CollectImageImpl(Note note) {
        super(note);
    }

    @Override
    public void executeForUrl(String link) {
        recordStat(note.entryType);
        if (!checkParentFolder())
            return;

        // note.summary is passed as the referrer for web downloads.
        LoadImageTask task = new LoadImageTask(this.handler, 8388634, link, note.summary);
        TaskManager.getInstance().executeTask(task);
    }

    private boolean saveImage(ResourceEntry entry) {
        String html;
        // The server URL is preferred when the entry has one; otherwise the local path is used,
        // both for the embedded image and for the thumbnail stored in note.tags.
        if (TextUtils.isEmpty(entry.serverUrl)) {
            html = generateContent(note, entry.localPath);
            note.tags = NoteResourceStore.getInstance().getThumbnailUrl(entry.localPath);
        } else {
            html = generateContent(note, entry.serverUrl);
            note.tags = NoteResourceStore.getInstance().getThumbnailUrl(entry.serverUrl);
        }

        boolean result = this.saveWebContent(html, false, false);
        if (result) {
            // Records the note id against the resource hash once the note row exists.
            ResourceDbHelper.saveNote(entry.urlHash, note.noteId, accountId);
        }
        return result;
    }


    // 保存图片
    class LoadImageTask extends AsyncTask2 {
        public String url = "";
        public String referrer = "";

        public LoadImageTask(Handler handler, int taskId, String url, String referrer) {
            super(handler, taskId);
            this.url = url;
            this.referrer = referrer;
        }

        @Override
        protected void doTaskInBackground() {
            ResourceEntry resource = null;
            // The scheme is matched by prefix, so "https" also takes the web branch. Content URIs
            // and any other prefix leave resource null and end in a failure result.
            if (this.url.indexOf("http") == 0) {
                resource = NoteImageDownloader.getInstance().downloadWebImage(url, referrer);
            } else if (this.url.indexOf("file") == 0) {
                LogUtils.info(logTag, "imageUri:" + url);
                Uri uri = Uri.parse(url);
                LogUtils.info(logTag, "imagePath:" + uri.getPath());
                resource = NoteImageDownloader.getInstance().downloadLocalImage(uri.getPath());
            } else if (this.url.indexOf("content") == 0) {
                // content URIs are not handled
            }

            boolean result = false;
            // A usable resource needs a non-empty hash and downloadState 0; anything else reports
            // failure without touching the database.
            if (resource != null && !TextUtils.isEmpty(resource.urlHash) && resource.downloadState == 0) {
                result = saveImage(resource);
            }
            notifyResult(result, "");
        }

    }


}
