/*
 * Holds one row of the downloads table as plain fields, filled from a Cursor positioned on that
 * row.
 */
package com.mx.garralia.downloads;

import android.database.Cursor;

public class DownloadRecord {
    public int downloadId;
    public int status;
    public long totalBytes;
    public long currentBytes;
    public long lastSecondBytes;
    public String hint;
    public String dataPath;
    public int control;
    public int position;

    /**
     * Reads the cursor's current row by column name into item, allocating a new record only when
     * item is null so a caller can reuse one object across rows. The position is stored as passed
     * in, not read from the cursor. A null hint becomes "downloadfile", so name and icon binding
     * never see null.
     */
    public static DownloadRecord fromCursor(DownloadRecord item, Cursor cursor, int position) {
        if (item == null) {
            item = new DownloadRecord();
        }
        item.position = position;
        item.downloadId = cursor.getInt(cursor.getColumnIndex("_id"));
        item.status = cursor.getInt(cursor.getColumnIndex("status"));
        item.hint = cursor.getString(cursor.getColumnIndex("hint"));
        item.dataPath = cursor.getString(cursor.getColumnIndex("_data"));
        item.totalBytes = cursor.getLong(cursor.getColumnIndex("total_bytes"));
        item.currentBytes = cursor.getLong(cursor.getColumnIndex("current_bytes"));
        item.lastSecondBytes = cursor.getLong(cursor.getColumnIndex("last_second_total_bytes"));
        item.control = cursor.getInt(cursor.getColumnIndex("control"));
        if (item.hint == null) {
            item.hint = "downloadfile";
        }
        return item;
    }

}
