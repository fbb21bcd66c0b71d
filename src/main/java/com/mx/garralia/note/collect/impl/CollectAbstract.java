/*
 * Holds the shared state and save steps of the collectors: the note being saved, the target
 * database, the owning account, an optional result handler and an auto-save flag, all set through
 * chainable setters before an entry method runs. Subclasses override one of the three empty entry
 * methods. They then record a statistic, validate the parent folder, build content and save it.
 * Results reach the caller only as a Handler message, so a collector without a handler runs
 * silently.
 */
package com.mx.garralia.note.collect.impl;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.collect.CollectHelper;
import com.mx.garralia.note.db.LinkDbHelper;
import com.mx.garralia.note.db.NoteDbHelper;
import com.mx.garralia.note.importer.NoteImageDownloader;
import com.mx.garralia.note.utils.NoteCacheManager;
import com.mx.garralia.note.utils.NoteResourceStore;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;

import java.util.HashMap;
import java.util.Map;

public abstract class CollectAbstract {
    public final String tag = "CollectAbstract";

    protected Note note = null;

    /**
     * The database and accountId are taken from the current state at construction. saveWebContent,
     * checkParentFolder and auto-save use this field.
     */
    protected SQLiteDatabase database = BrowserDatabase.getInstance().getCurrentDatabase();
    /**
     * Optional; when null, notifyResult drops the result.
     */
    protected Handler handler = null;

    /**
     * When true, a successful save also inserts the note through LinkDbHelper.
     */
    protected boolean autoSave = false;

    //默认是当前用户id
    protected String accountId = AccountManager.getInstance().getUserId();
    /**
     * When non-empty, replaces the per-entry-type event names in both recordStat and
     * recordFailStat.
     */
    protected String statKey = "";

    public CollectAbstract(Note note) {
        this.note = note;
    }

    // 抓取当前网页
    public void execute() {

    }

    public void executeForUrl(String url) {

    }


    // 保存内容
    public void executeForContent(String content) {

    }

    public CollectAbstract setDatabase(SQLiteDatabase database) {
        this.database = database;
        return this;
    }

    public CollectAbstract setHandler(Handler handler) {
        this.handler = handler;
        return this;
    }

    public CollectAbstract setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
        return this;
    }

    public CollectAbstract setAccountId(String accountId) {
        this.accountId = accountId;
        return this;
    }

    public CollectAbstract setStatKey(String key) {
        this.statKey = key;
        return this;
    }

    /**
     * Resolves note.parentId to an existing folder, or a default one, through NoteUtils. On
     * failure it reports a failed result itself, so callers just return on false. On success it
     * rewrites parentId to the resolved folder's id and remembers it as the last used folder.
     */
    protected boolean checkParentFolder() {
        boolean res = false;
        Note selectedFolder = NoteUtils.getNoteOrDefaultFolder(database, note.parentId, true);

        if (selectedFolder == null) {
            notifyResult(res, "");
        } else {
            note.parentId = selectedFolder.noteId;
            CollectHelper.saveLastParentId(selectedFolder.noteId);
            res = true;
        }
        return res;
    }

    protected void prepareNote() {
        // Titles are trimmed first. An empty or null title becomes the localized placeholder, and
        // one longer than 200 characters is cut: a 250-character title keeps characters 0 to 199.
        String title = note.title != null ? note.title.trim() : null;
        if (TextUtils.isEmpty(title)) {
            title = ApplicationHolder.getString(R.string.note_new_title_empty);
        } else if (title.length() > 200) {
            title = title.substring(0, 200);
        }
        note.title = title;
        note.createTime = note.updateTime = note.localTime = System.currentTimeMillis();
        note.visible = 1;
    }

    protected void notifyResult(boolean res, String error) {
        if (this.handler != null) {
            Message msg = this.handler.obtainMessage();
            // The receiver must match this layout: what is 1000, arg1 is 256 for success or 512
            // for failure, and obj carries the error text, empty when there is none.
            msg.what = 1000;
            if (res)
                msg.arg1 = 256;
            else
                msg.arg1 = 512;

            msg.obj = error;
            this.handler.sendMessage(msg);
        }
    }

    protected void saveNoteIfAutoSave() {
        if (autoSave) {
            LinkDbHelper.insertNote(this.database, this.note, false);
        }
    }

    protected void recordStat(int entryType) {
        // A custom statKey wins over the entry-type names; an entry type with no name listed here
        // logs nothing.
        if (!TextUtils.isEmpty(statKey)) {
            FlurryAnalytics.logEvent(statKey);
        } else if (entryType == 1) {
            FlurryAnalytics.logEvent("collect_save_website");
        } else if (entryType == 2) {
            FlurryAnalytics.logEvent("collect_save_content");
        } else if (entryType == 5) {
            FlurryAnalytics.logEvent("collect_save_full_page");
        } else if (entryType == 6) {
            FlurryAnalytics.logEvent("collect_save_image");
        } else if (entryType == 3) {
            FlurryAnalytics.logEvent("collect_save_select");
        }
    }

    protected void recordFailStat(int entryType) {
        if (!TextUtils.isEmpty(statKey)) {
            FlurryAnalytics.logEvent(statKey);
        }
        // Only entry types 2 and 5 have fallback failure keys; other types without statKey send no
        // parameterised event. The url parameter is taken from note.summary.
        String key = statKey;
        if (TextUtils.isEmpty(key))
            if (entryType == 2) {
                key = "collect_save_content_fail";
            } else if (entryType == 5) {
                key = "collect_save_full_page_fail";
            }

        if (!TextUtils.isEmpty(key)) {
            Map<String, String> params = new HashMap<>();
            params.put("url", note.summary);
            params.put("version", AppEnvironment.ANDROID_VERSION);
            params.put("model", AppEnvironment.PHONE_MODEL);
            FlurryAnalytics.logEventWithParams(key, params);
        }
    }

    protected String generateContent(Note note, String imageUrl) {
        LogUtils.info(tag, "generateContent:" + imageUrl);
        String html = "";
        String link = note.summary;
        // The link is HTML-encoded before being placed in both href and the anchor text. With an
        // empty summary the content is only the image markup.
        if (!TextUtils.isEmpty(link)) {
            String encodedLink = TextUtils.htmlEncode(link);
            html += String.format("<a id = '%s' href=\"%s\">%s</a></br>", "mxb-00000020-0000-0000-0000-000000000000", encodedLink, encodedLink);
        }
        html += NoteResourceStore.getInstance().buildImageHtml(imageUrl, 0, 0);
        return html;
    }

    protected boolean saveWebContent(String content, boolean extractSummary, boolean download) {
        boolean result = false;
        // The body is written to storage before the database row; empty content skips everything
        // and returns false.
        if (!TextUtils.isEmpty(content)) {
            if (extractSummary)
                note.content = NoteCacheManager.getInstance().extractSummary(content);
            result = NoteCacheManager.getInstance().saveContentBody(accountId, content, note.noteId);
        }

        if (result) {
            prepareNote();
            // If the database save fails, the stored body file is deleted so no file is left
            // without a note.
            result = NoteDbHelper.saveNote(this.database, this.note, true);

            if (result) {
                this.saveNoteIfAutoSave();
                // Images are queued for download only after the note row exists, with the note
                // tagged with this collector's account id.
                if (download) {
                    note.setUserId(accountId);
                    NoteImageDownloader.getInstance().enqueueNote(this.note);
                }
            } else
                NoteCacheManager.getInstance().deleteNoteFile(accountId, note.noteId);
        }

        return result;
    }

}
