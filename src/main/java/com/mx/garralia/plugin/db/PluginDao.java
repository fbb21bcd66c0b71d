/*
 * Static helpers that read and write rows of the plugin table, mapping PluginInfo fields to the
 * column names in toValues and readPlugin. Each method that takes a database falls back to the
 * common database of BrowserDatabase when it is given null. Reads go through queryPlugins and are
 * turned into objects by readList or readPlugin, with the cursor closed afterwards. Writes either
 * insert a whole row or update single columns by _id.
 */
package com.mx.garralia.plugin.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.database.DatabaseConstants;
import com.mx.garralia.plugin.PluginConstants;
import com.mx.garralia.plugin.PluginInfo;
import com.mx.brisarex.database.CursorUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class PluginDao {

    /**
     * SQLiteDatabase.insert returns -1 on failure, so only a positive row id counts as success. If
     * a SQLiteException escapes, setTransactionSuccessful is skipped and endTransaction rolls the
     * insert back.
     */
    public static boolean insert(SQLiteDatabase db, PluginInfo info) {
        db = db != null ? db : BrowserDatabase.getInstance().getCommonDatabase();
        db.beginTransaction();
        long rowId = -1;
        try {
            rowId = db.insert("plugin", null, toValues(info));
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        db.endTransaction();
        boolean insertOK = rowId > 0;
        return insertOK;
    }

    /**
     * Returns the first row with that name, or null when there is none.
     */
    public static PluginInfo findByName(SQLiteDatabase db, String name) {
        Cursor cursor = queryPlugins(db, "name = ? ", new String[]{name}, null, null);
        PluginInfo info = null;
        if (cursor.moveToNext()) {
            info = readPlugin(cursor);
        }
        cursor.close();
        return info;
    }

    public static List<PluginInfo> listActive(SQLiteDatabase db) {
        // Only active rows with show equal to SHOW_OFF are listed, most recently updated first.
        // Integer.MAX_VALUE means the list is not capped.
        Cursor cursor = queryPlugins(db, "status = ? and show = ?", new String[]{PluginConstants.STATUS_ACTIVE + "", PluginConstants.SHOW_OFF + ""}, null, "ut DESC ");
        return readList(cursor, Integer.MAX_VALUE);
    }

    /**
     * The location is bound as a string and compared with the show_loc column.
     */
    public static List<PluginInfo> listActiveByLocation(SQLiteDatabase db, int location) {
        Cursor cursor = queryPlugins(db, "status = ? and show = ? and show_loc = ?", new String[]{PluginConstants.STATUS_ACTIVE + "", PluginConstants.SHOW_OFF + "", location + ""}, null, "ut DESC ");
        return readList(cursor, Integer.MAX_VALUE);
    }

    public static List<PluginInfo> listInactive(SQLiteDatabase db) {
        Cursor cursor = queryPlugins(db, "status = ? and show = ?", new String[]{PluginConstants.STATUS_INACTIVE + "", PluginConstants.SHOW_OFF + ""}, null, "ut DESC ");
        return readList(cursor, Integer.MAX_VALUE);
    }

    /**
     * Computes the new flag from the in-memory info.flag. For example, flag 0b01 (new) with status
     * active becomes 0b11 and then 0b10, because the new bit is cleared by XOR when isNew reports
     * it. The same flag with an inactive status becomes 0b00. The update time is always refreshed.
     */
    public static boolean updateStatus(SQLiteDatabase db, PluginInfo info, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("ut", System.currentTimeMillis());
        int flag = info.flag;
        if (status == PluginConstants.STATUS_ACTIVE) {
            flag = info.flag | PluginConstants.PLUGIN_FLAG_INSTALL_NEW;
        }
        int newFlag = flag;
        if (info.isNew()) {
            newFlag = flag ^ PluginConstants.PLUGIN_FLAG_NEW;
        }
        values.put("flag", newFlag);

        db = db != null ? db : BrowserDatabase.getInstance().getCommonDatabase();
        int rows = db.update("plugin", values, "_id = ? ", new String[]{info.id + ""});
        return rows > 0;
    }

    /**
     * For rows with bit 1 set, (~(flag & 1)) & (flag | 1) reduces to flag with bit 1 cleared: for
     * flag 3 this gives (~1) & 3 = 2. The method always returns true, and execSQL throws on a SQL
     * error.
     */
    public static boolean migrateNewFlags(SQLiteDatabase db) {
        db = db != null ? db : BrowserDatabase.getInstance().getCommonDatabase();
        db.execSQL(String.format(Locale.ENGLISH,
                "update %s set flag = (~(flag & %d))&(flag | %d) where (flag & %d) == %d",
                "plugin",
                PluginConstants.PLUGIN_FLAG_NEW,
                PluginConstants.PLUGIN_FLAG_NEW,
                PluginConstants.PLUGIN_FLAG_NEW, PluginConstants.PLUGIN_FLAG_NEW));
        return true;
    }

    /**
     * Flips flagBit relative to the caller's copy of flag, not the stored value: flag 0b10 with
     * flagBit 0b10 stores 0. A stale PluginInfo can therefore undo an earlier change.
     */
    public static boolean toggleFlag(SQLiteDatabase db, PluginInfo info, int flagBit) {
        ContentValues values = new ContentValues();
        values.put("flag", info.flag ^ flagBit);

        db = db != null ? db : BrowserDatabase.getInstance().getCommonDatabase();
        int rows = db.update("plugin", values, "_id = ? ", new String[]{info.id + ""});
        return rows > 0;
    }

    /**
     * The columns come from DatabaseConstants.PLUGIN_COLUMNS, and readPlugin looks up values in
     * them by name. HAVING is always null.
     */
    private static Cursor queryPlugins(SQLiteDatabase db, String selection, String[] selectionArgs, String groupBy, String sortOrder) {
        db = db != null ? db : BrowserDatabase.getInstance().getCommonDatabase();
        String[] columns = DatabaseConstants.PLUGIN_COLUMNS;
        Cursor cursor = db.query("plugin", columns, selection, selectionArgs, groupBy, null, sortOrder);
        return cursor;
    }

    /**
     * Returns null for a null cursor. Otherwise it stops at the end of the rows or after limit
     * entries, and closes the cursor either way.
     */
    private static List<PluginInfo> readList(Cursor cursor, int limit) {
        if (cursor == null) {
            return null;
        }
        List<PluginInfo> list = new LinkedList<>();
        while (cursor.moveToNext() && limit > 0) {
            PluginInfo info = readPlugin(cursor);
            list.add(info);
            limit--;
        }
        cursor.close();
        return list;
    }

    private static PluginInfo readPlugin(Cursor cursor) {
        PluginInfo info = new PluginInfo();
        info.id = CursorUtils.getInt(cursor, "_id");
        info.name = CursorUtils.getString(cursor, "name");
        info.title = CursorUtils.getString(cursor, "title");
        info.path = CursorUtils.getString(cursor, "path");
        info.type = CursorUtils.getInt(cursor, "type");
        info.url = CursorUtils.getString(cursor, "url");
        info.iconUrl = CursorUtils.getString(cursor, "iu");
        info.supportSdk = CursorUtils.getInt(cursor, "sd");
        info.supportVersion = CursorUtils.getInt(cursor, "sv");
        info.pluginVersion = CursorUtils.getInt(cursor, "pv");
        info.status = CursorUtils.getInt(cursor, "status");
        info.flag = CursorUtils.getInt(cursor, "flag");
        info.show = CursorUtils.getInt(cursor, "show");
        info.showLocation = CursorUtils.getInt(cursor, "show_loc");
        info.language = CursorUtils.getString(cursor, "language");
        info.createTime = CursorUtils.getLong(cursor, "ct");
        info.updateTime = CursorUtils.getLong(cursor, "ut");
        return info;
    }

    /**
     * Returns null for a null info. _id is never written, so SQLite assigns the row id on insert.
     */
    private static ContentValues toValues(PluginInfo info) {
        ContentValues values = null;
        if (info != null) {
            values = new ContentValues();
            values.put("name", info.name);
            values.put("title", info.title);
            values.put("url", info.url);
            values.put("path", info.path);
            values.put("type", info.type);
            values.put("iu", info.iconUrl);
            values.put("sd", info.supportSdk);
            values.put("sv", info.supportVersion);
            values.put("pv", info.pluginVersion);
            values.put("language", info.language);
            values.put("flag", info.flag);
            values.put("status", info.status);
            values.put("show", info.show);
            values.put("show_loc", info.showLocation);
            values.put("ct", info.createTime);
            values.put("ut", info.updateTime);
        }
        return values;
    }
}
