/*
 * Keeps downloads as rows of a SQLite table and runs each one on its own thread. enqueue reserves
 * a free file name, inserts a pending row and starts a worker. pause, resume, restart and delete
 * change only the row's control, status and byte columns. The worker in runDownload streams the
 * URL into the file and reads the control column every half second, so a pause or delete reaches
 * it through the table rather than through the thread. The running set keeps at most one worker
 * per id, and getInstance builds one shared instance from the application context.
 */
package com.mx.garralia.downloads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.database.DatabaseConstants;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * The downloads table and the downloads running on it. Every change notifies {@link #CONTENT_URI},
 * so cursors from {@link #queryAll()} report it to their observers.
 */
public class DownloadDataProvider {
    private static final String LOGTAG = "DownloadDataProvider";
    private static final String DB_NAME = "downloads.db";
    private static final int DB_VERSION = 1;
    public static final Uri CONTENT_URI = Uri.parse("content://com.mx.garralia.downloads/downloads");
    /**
     * How often, in milliseconds, the copy loop writes progress and checks whether the row was
     * paused; checking per chunk would query the database every 8 KB.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * Created lazily; getInstance is synchronized, so concurrent first calls still build one
     * instance.
     */
    private static DownloadDataProvider instance;

    private final Context context;
    private final SQLiteOpenHelper helper;
    /** Ids whose thread is running now. */
    private final Set<Long> running = new HashSet<>();

    private DownloadDataProvider(Context context) {
        // The application context is kept, so the shared instance holds no activity.
        this.context = context.getApplicationContext();
        // The table is created on first open from the shared SQL constant; at version 1 the
        // upgrade hook has nothing to do.
        this.helper = new SQLiteOpenHelper(this.context, DB_NAME, null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(DatabaseConstants.SQL_CREATE_TABLE_DOWNLOAD);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized DownloadDataProvider getInstance() {
        if (instance == null) {
            instance = new DownloadDataProvider(ApplicationHolder.getApplicationContext());
        }
        return instance;
    }

    /** Every download, newest first, with the columns DownloadRecord reads. */
    public Cursor queryAll() {
        Cursor cursor = helper.getReadableDatabase().query(DatabaseConstants.DOWNLOAD_TABLE,
                new String[]{"_id", "uri", "status", "hint", "_data", "mimetype", "total_bytes",
                        "current_bytes", "last_second_total_bytes", "control"},
                null, null, null, null, "_id DESC");
        // Ties the cursor to CONTENT_URI, so notifyChanged marks it as changed and its observers
        // hear of every update made here.
        cursor.setNotificationUri(context.getContentResolver(), CONTENT_URI);
        return cursor;
    }

    /** One row with the same columns, or null. */
    public DownloadRecord query(long id) {
        Cursor cursor = helper.getReadableDatabase().query(DatabaseConstants.DOWNLOAD_TABLE,
                new String[]{"_id", "status", "hint", "_data", "total_bytes", "current_bytes",
                        "last_second_total_bytes", "control"},
                "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
        try {
            // The cursor is closed in the finally block whether or not a row was found.
            return cursor.moveToFirst() ? DownloadRecord.fromCursor(null, cursor, 0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Adds the download as pending and starts it. Returns its id, or -1 when the row could not be
     * written.
     */
    public long enqueue(DownloadInfo info) {
        // An empty savePath falls back to the app-wide download directory.
        String dir = TextUtils.isEmpty(info.savePath) ? AppEnvironment.downloadPath : info.savePath;
        // uniqueFile only checks existence; createNewFile then claims the name atomically, and if
        // another writer took it in between, the loop asks for the next free name.
        File target = uniqueFile(new File(dir), info.fileName);
        try {
            new File(dir).mkdirs();
            while (!target.createNewFile()) {
                target = uniqueFile(new File(dir), info.fileName);
            }
        } catch (IOException e) {
            // A failure here does not stop the insert: the row still points at target, and
            // runDownload later creates the parent directories and opens the file for writing
            // itself.
            LogUtils.warn(LOGTAG, "could not create " + target + ": " + e);
        }
        ContentValues values = new ContentValues();
        values.put("uri", info.url);
        values.put("hint", target.getName());
        values.put("_data", target.getAbsolutePath());
        values.put("mimetype", info.mimeType);
        values.put("cookiedata", info.cookie);
        values.put("referer", info.referrer);
        values.put("description", info.description);
        values.put("visibility", info.visibility);
        // An unknown or zero size is stored as -1; runDownload replaces it once the response
        // length is known.
        values.put("total_bytes", info.fileSize > 0 ? info.fileSize : -1);
        values.put("current_bytes", 0);
        values.put("last_second_total_bytes", 0);
        values.put("status", DownloadStatus.STATUS_PENDING);
        values.put("control", DownloadStatus.CONTROL_RUN);
        values.put("lastmod", System.currentTimeMillis());
        // SQLiteDatabase.insert returns -1 when the row could not be written.
        long id = helper.getWritableDatabase().insert(DatabaseConstants.DOWNLOAD_TABLE, null, values);
        notifyChanged();
        if (id != -1) {
            start(id);
        } else {
            // Removes the empty file reserved above, since no row refers to it.
            target.delete();
        }
        return id;
    }

    /** Stops a running download after its current chunk; it keeps what it has. */
    public void pause(long id) {
        // The worker sees CONTROL_PAUSED at its next progress check and returns, leaving the
        // partial file for a later Range request; its finally block then frees the id in running.
        ContentValues values = new ContentValues();
        values.put("control", DownloadStatus.CONTROL_PAUSED);
        values.put("status", DownloadStatus.STATUS_PAUSED_BY_APP);
        update(id, values);
    }

    /** Continues a paused or failed download from the bytes it has. */
    public void resume(long id) {
        ContentValues values = new ContentValues();
        values.put("control", DownloadStatus.CONTROL_RUN);
        values.put("status", DownloadStatus.STATUS_PENDING);
        update(id, values);
        // If the old worker has not yet seen the pause, start returns early and that worker
        // carries on, because control is back to CONTROL_RUN.
        start(id);
    }

    /** Downloads the file again from the start. */
    public void restart(long id) {
        DownloadRecord record = query(id);
        if (record != null && record.dataPath != null) {
            // Removing the file makes runDownload find zero bytes, so it sends no Range header and
            // fetches the whole body.
            new File(record.dataPath).delete();
        }
        ContentValues values = new ContentValues();
        values.put("control", DownloadStatus.CONTROL_RUN);
        values.put("status", DownloadStatus.STATUS_PENDING);
        values.put("current_bytes", 0);
        values.put("last_second_total_bytes", 0);
        update(id, values);
        start(id);
    }

    /** Removes the row; the file too when deleteFile is set. */
    public void delete(long id, boolean deleteFile) {
        DownloadRecord record = query(id);
        // The row's control is set before the row is removed; once the row is gone, isPaused also
        // reports true, so either way a running worker stops at its next check.
        pauseSilently(id);
        helper.getWritableDatabase().delete(DatabaseConstants.DOWNLOAD_TABLE, "_id = ?", new String[]{String.valueOf(id)});
        // The record was read before the delete, because afterwards the path is gone with the row.
        if (deleteFile && record != null && record.dataPath != null) {
            new File(record.dataPath).delete();
        }
        notifyChanged();
    }

    /**
     * Deletes row by row through delete, so each row's worker is stopped and its file handled the
     * same way as for a single delete.
     */
    public void deleteAll(boolean deleteFiles) {
        Cursor cursor = queryAll();
        try {
            while (cursor.moveToNext()) {
                delete(cursor.getLong(cursor.getColumnIndex("_id")), deleteFiles);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Writes only the control column, with no lastmod and no notification; delete notifies once
     * after removing the row.
     */
    private void pauseSilently(long id) {
        ContentValues values = new ContentValues();
        values.put("control", DownloadStatus.CONTROL_PAUSED);
        helper.getWritableDatabase().update(DatabaseConstants.DOWNLOAD_TABLE, values, "_id = ?", new String[]{String.valueOf(id)});
    }

    private void update(long id, ContentValues values) {
        // Every update through here stamps lastmod and notifies observers.
        values.put("lastmod", System.currentTimeMillis());
        helper.getWritableDatabase().update(DatabaseConstants.DOWNLOAD_TABLE, values, "_id = ?", new String[]{String.valueOf(id)});
        notifyChanged();
    }

    private void notifyChanged() {
        context.getContentResolver().notifyChange(CONTENT_URI, null);
    }

    /**
     * Finds a name not yet taken in dir by adding a counter before the extension: with report.pdf
     * and report(1).pdf present, it returns report(2).pdf. A name whose only dot is first, like
     * .cfg, has no extension and becomes .cfg(1). An empty name becomes downloadfile.
     */
    static File uniqueFile(File dir, String name) {
        if (TextUtils.isEmpty(name)) {
            name = "downloadfile";
        }
        File file = new File(dir, name);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, base + "(" + i + ")" + ext);
        }
        return file;
    }

    private void start(final long id) {
        synchronized (running) {
            // Set.add returns false when the id is already running, so a second start for the same
            // id creates no thread.
            if (!running.add(id)) {
                return;
            }
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runDownload(id);
                } finally {
                    // Freed in finally so that, even when runDownload throws, a later resume or
                    // restart can start a new worker.
                    synchronized (running) {
                        running.remove(id);
                    }
                }
            }
        }, "download-" + id);
        thread.start();
    }

    private boolean isPaused(long id) {
        Cursor cursor = helper.getReadableDatabase().query(DatabaseConstants.DOWNLOAD_TABLE, new String[]{"control"},
                "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
        try {
            // A missing row counts as paused, so a worker whose row was deleted stops.
            return !cursor.moveToFirst() || cursor.getInt(0) == DownloadStatus.CONTROL_PAUSED;
        } finally {
            cursor.close();
        }
    }

    /** Fetches the row's URI into its file, resuming with a Range request when bytes exist. */
    void runDownload(long id) {
        String url;
        String path;
        String cookie;
        String referer;
        Cursor cursor = helper.getReadableDatabase().query(DatabaseConstants.DOWNLOAD_TABLE,
                new String[]{"uri", "_data", "cookiedata", "referer"},
                "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                // The row was deleted before the worker began; there is nothing to fetch or
                // update.
                return;
            }
            url = cursor.getString(0);
            path = cursor.getString(1);
            cookie = cursor.getString(2);
            referer = cursor.getString(3);
        } finally {
            cursor.close();
        }
        File file = new File(path);
        // Existing bytes, from an earlier paused or failed run, are where a resumed download
        // continues.
        long have = file.exists() ? file.length() : 0;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (!TextUtils.isEmpty(cookie)) {
                conn.setRequestProperty("Cookie", cookie);
            }
            if (!TextUtils.isEmpty(referer)) {
                conn.setRequestProperty("Referer", referer);
            }
            if (have > 0) {
                conn.setRequestProperty("Range", "bytes=" + have + "-");
            }
            int code = conn.getResponseCode();
            // 206 means the server honoured the Range request and the body continues the file;
            // with 200, the full body follows and the file is rewritten from the start.
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            if (code != HttpURLConnection.HTTP_OK && !append) {
                ContentValues values = new ContentValues();
                // HTTP 4xx and 5xx codes are stored as the status itself, which
                // DownloadStatus.isFailed counts as failed; any other code, for example 304,
                // becomes STATUS_HTTP_DATA_ERROR.
                values.put("status", code >= 400 && code < 600 ? code : DownloadStatus.STATUS_HTTP_DATA_ERROR);
                update(id, values);
                return;
            }
            if (!append) {
                have = 0;
            }
            long length = conn.getContentLength();
            // With 4000 bytes on disk and a 206 response of 6000 bytes, total is 10000; an unknown
            // length (-1) leaves the total unknown.
            long total = length >= 0 ? have + length : -1;
            ContentValues values = new ContentValues();
            values.put("status", DownloadStatus.STATUS_RUNNING);
            values.put("total_bytes", total);
            values.put("current_bytes", have);
            // Starting the speed snapshot at the bytes already held makes the first speed shown 0
            // instead of the resumed amount.
            values.put("last_second_total_bytes", have);
            update(id, values);

            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            InputStream in = conn.getInputStream();
            // append false truncates the file, so a 200 response overwrites whatever was there.
            OutputStream out = new FileOutputStream(file, append);
            long current = have;
            long lastSecondBytes = have;
            long lastUpdate = System.currentTimeMillis();
            long lastSecond = lastUpdate;
            try {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at the end of the body, which ends the loop.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    current += n;
                    long now = System.currentTimeMillis();
                    if (now - lastUpdate >= PROGRESS_INTERVAL_MS) {
                        if (isPaused(id)) {
                            // Returning here skips the success update; the finally block closes
                            // both streams, and the status stays as pause wrote it.
                            return;
                        }
                        // The snapshot moves at most once a second; DownloadFormatter shows
                        // current_bytes minus it as the speed.
                        if (now - lastSecond >= 1000) {
                            lastSecondBytes = current;
                            lastSecond = now;
                        }
                        ContentValues progress = new ContentValues();
                        progress.put("current_bytes", current);
                        progress.put("last_second_total_bytes", lastSecondBytes);
                        update(id, progress);
                        lastUpdate = now;
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            ContentValues done = new ContentValues();
            done.put("status", DownloadStatus.STATUS_SUCCESS);
            done.put("current_bytes", current);
            // The total is set to the bytes received, so a row whose size was unknown shows its
            // final size.
            done.put("total_bytes", current);
            update(id, done);
        } catch (IOException e) {
            LogUtils.warn(LOGTAG, "download " + id + " failed: " + e);
            ContentValues values = new ContentValues();
            // An I/O error on a row that was paused or deleted meanwhile is recorded as a pause,
            // not a failure.
            values.put("status", isPaused(id) ? DownloadStatus.STATUS_PAUSED_BY_APP : DownloadStatus.STATUS_HTTP_DATA_ERROR);
            update(id, values);
        } finally {
            if (conn != null) {
                // The connection is released on every path, including the early returns.
                conn.disconnect();
            }
        }
    }
}
