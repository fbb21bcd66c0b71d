package com.mx.garralia.pwdmaster.autofill.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.pwdmaster.autofill.AutoFillItem;
import com.mx.garralia.sync.SyncCrypto;
import com.mx.brisarex.codec.IoUtils;
import com.mx.brisarex.log.LogUtils2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static, synchronized access to the mxmagicfill table. Most methods work on the current browser
 * database and return false, null or nothing when there is none.
 */
public class AutoFillDataHelper {

    /**
     * Sets extra_data to null on every row. Does nothing when there is no database.
     */
    public static synchronized void clearExtraData() {
        SQLiteDatabase database = BrowserDatabase.getInstance().getCurrentDatabase();
        if (database == null) {
            return;
        }

        String sql = "UPDATE mxmagicfill SET extra_data = null ";
        database.execSQL(sql);
    }

    /**
     * 根据 recordId 删除某条记录
     */
    public static synchronized boolean deleteRecord(String recordId) {
        SQLiteDatabase database = BrowserDatabase.getInstance().getCurrentDatabase();
        if (database == null) {
            return false;
        }

        int value = database.delete("mxmagicfill",
                "record_id =  ?", new String [] {recordId});

        // True only when at least one row was removed.
        return value > 0;
    }

    /**
     * 根据域名查询该域名下所有的 record 记录
     */
    public static synchronized List<AutoFillItem> queryRecordsByDomain(final String domain) {
        List<AutoFillItem> itemList = null;
        SQLiteDatabase database = BrowserDatabase.getInstance().getCurrentDatabase();
        if (database == null || domain == null) {
            return itemList;
        }

        LogUtils2.warn("AutoFillHelper", "queryRecordsByDomain, domain=" + domain);
        String sql =  "select * from mxmagicfill where host = ? or host like ?";
        Cursor cursor = null;

        try {
            cursor = database.rawQuery(sql, new String[] {domain, "%." + domain});

            if (cursor != null) {
                itemList = new ArrayList<>();

                while (cursor.moveToNext()) {
                    AutoFillItem item = new AutoFillItem();
                    item.recordId = cursor.getString(cursor.getColumnIndex("record_id"));
                    item.rawUrl = cursor.getString(cursor.getColumnIndex("rawUrl"));
                    item.host = cursor.getString(cursor.getColumnIndex("host"));
                    item.title = cursor.getString(cursor.getColumnIndex("title"));
                    item.username = cursor.getString(cursor.getColumnIndex("username"));
                    // A password that decrypts to null is handed out as an empty string.
                    item.password = SyncCrypto.decryptWithPassword(cursor.getString(cursor.getColumnIndex("password")));
                    if (item.password == null) {
                        item.password = "";
                    }
                    item.iconUrl = cursor.getString(cursor.getColumnIndex("icon_url"));
                    item.lastUpdatedTime = cursor.getInt(cursor.getColumnIndex("last_updated_time"));
                    item.extraData = cursor.getString(cursor.getColumnIndex("extra_data"));
                    item.extra = cursor.getString(cursor.getColumnIndex("extra"));
                    itemList.add(item);
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return itemList;
    }

    public static synchronized boolean updateLastUpdatedTime(AutoFillItem item) {
        SQLiteDatabase database = BrowserDatabase.getInstance().getCurrentDatabase();
        if (item == null || database == null) return false;
        boolean success = true;
        try {
            ContentValues values = new ContentValues();
            // Stored in seconds (1700000000123 ms becomes 1700000000). queryRecordsByDomain reads
            // it back with getInt.
            values.put("last_updated_time", System.currentTimeMillis() / 1000);
            if (database.update("mxmagicfill",
                    values, "record_id = ?",
                    new String[] {item.recordId}) == -1) {
                success = false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * An empty encryption result returns false before anything is written.
     */
    public static synchronized boolean updatePassword(AutoFillItem item, String newPassword) {
        SQLiteDatabase database = BrowserDatabase.getInstance().getCurrentDatabase();
        if (item == null || database == null) return false;
        boolean success = true;

        try {
            String cypherPassword = SyncCrypto.encryptWithPassword(newPassword);
            if (TextUtils.isEmpty(cypherPassword)) {
                return false;
            }

            ContentValues values = new ContentValues();
            // item.totalData is changed here, before the update runs, so the item holds the new
            // form JSON even if the update then fails.
            item.totalData = encodeFormPassword(item.totalData, newPassword);
            values.put("total_data", item.totalData);

            values.put("password", cypherPassword);
            values.put("last_updated_time", System.currentTimeMillis() / 1000);
            if (database.update("mxmagicfill",
                    values, "record_id = ?",
                    new String[] {item.recordId}) <= 0) {
                success = false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    // Writes the encrypted new password into the saved form JSON
    private static String encodeFormPassword(String totalData, String newPassword) {
        if (totalData == null) {
            return null;
        }

        try {
            JSONObject formObject = new JSONObject(totalData);
            JSONObject firstObject = formObject.optJSONObject("form");
            if (firstObject == null) {
                return totalData;
            }
            JSONArray elementsArray = firstObject.optJSONArray("elements");

            firstObject.put("password_value", SyncCrypto.encryptWithPassword(newPassword));
            String passwordAttr = firstObject.optString("password_attr");
            String passwordId = firstObject.optString("password_id");
            if (TextUtils.isEmpty(passwordAttr)
                    || !(passwordAttr.equals("id")
                    || passwordAttr.equals("name")
                    || passwordAttr.equals("index"))) {
                return formObject.toString();
            }

            if (TextUtils.isEmpty(passwordId)) {
                return formObject.toString();
            }

            // Every element whose password_attr field equals password_id is updated. For example,
            // with attr "name" and id "pwd", each element with "name":"pwd" gets the new encrypted
            // value.
            for (int i = 0; elementsArray != null && i < elementsArray.length(); i++) {
                JSONObject element = elementsArray.getJSONObject(i);
                if (passwordId.equals(element.optString(passwordAttr))) {
                    element.put("value", SyncCrypto.encryptWithPassword(newPassword));
                }
            }

            totalData = formObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return totalData;
    }

    /**
     * True only when exactly one row has this id. No rows or duplicate rows give false.
     */
    public static synchronized boolean recordExists(SQLiteDatabase database, String recordId) {

        if (database == null || recordId == null) {
            return false;
        }

        String sql =  "select * from mxmagicfill where record_id = ?";
        Cursor cursor = null;

        boolean hasRecord = false;
        try {
            cursor = database.rawQuery(sql, new String[] {recordId});

            if (cursor != null && cursor.getCount() == 1) {
                hasRecord = true;
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return hasRecord;
    }

    /**
     * Writes to the database passed in, not the current one. The password is stored as given, with
     * no encryption here, unlike in updatePassword.
     */
    public static synchronized boolean insertRecord(SQLiteDatabase database, AutoFillItem item) {
        if (item == null || database == null) {
            return false;
        }

        ContentValues values = new ContentValues();
        values.put("record_id", item.recordId);
        values.put("rawUrl", item.rawUrl);
        values.put("host", item.host);
        values.put("title", item.title);
        values.put("username", item.username);
        values.put("password", item.password);
        values.put("icon_url", item.iconUrl);
        values.put("last_updated_time", item.lastUpdatedTime);

        values.put("create_from", item.createFrom);
        values.put("modify_from", item.modifyFrom);
        values.put("total_data", item.totalData);
        values.put("extra_data", item.extraData);
        values.put("extra", item.extra);

        long result = database.insert("mxmagicfill", null, values);
        return result != -1;
    }

    /**
     * Every column except record_id is overwritten, and record_id selects the row to update.
     */
    public static synchronized boolean updateRecord(AutoFillItem item) {
        SQLiteDatabase database = BrowserDatabase.getInstance().getCurrentDatabase();
        if (item == null || database == null) {
            return false;
        }
        LogUtils2.warn("AutoFillDataHelper", "updateRecord, recordId=" + item.recordId);
        boolean result = true;

        ContentValues values = new ContentValues();
        values.put("rawUrl", item.rawUrl);
        values.put("host", item.host);
        values.put("title", item.title);
        values.put("username", item.username);
        values.put("password", item.password);
        values.put("icon_url", item.iconUrl);
        values.put("last_updated_time", item.lastUpdatedTime);

        values.put("create_from", item.createFrom);
        values.put("modify_from", item.modifyFrom);
        values.put("total_data", item.totalData);
        values.put("extra_data", item.extraData);
        values.put("extra", item.extra);

        if (database.update("mxmagicfill",
                values, "record_id = ?",
                new String[] {item.recordId}) == -1) {
            result = false;
        }
        return result;
    }

    /**
     * A null or empty list leaves the where clause empty, so every row is deleted. For ["a", "b"]
     * the statement becomes: delete from mxmagicfill where record_id not in ('a', 'b').
     */
    public static synchronized boolean deleteRecordsNotIn(List<String> localIds) {
        String where = "";
        if (localIds != null && localIds.size() > 0) {
            where = " where record_id not in ('";

            for (int i = 0; i < localIds.size(); i++) {
                String localId = localIds.get(i);
                if (localId != null) {
                    // escape quotes so an id cannot break out of the literal
                    localId = localId.replace("'", "''");
                }
                if (i == (localIds.size() - 1)) {
                    where = where + localId + "')";
                } else {
                    where = where + localId + "', '";
                }
            }
        }

        String sql = "delete from mxmagicfill" + where;
        LogUtils2.warn("AutoFillDataHelper", sql);

        SQLiteDatabase database = BrowserDatabase.getInstance().getCurrentDatabase();
        if (database != null) {
            database.execSQL(sql);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Not synchronized. Returns "" when no row matches. If several rows match, the last one wins,
     * and a stored NULL comes back as null.
     */
    public static String queryTotalData(AutoFillItem item) {
        Cursor cursor = null;
        String totalData = "";
        SQLiteDatabase database = BrowserDatabase.getInstance().getCurrentDatabase();
        if (database == null) {
            return totalData;
        }
        String sql = "select * from mxmagicfill where record_id=?";
        String[] args = new String[] {String.valueOf(item.recordId)};

        try {
            cursor = database.rawQuery(sql, args);

            if (cursor == null) return totalData;

            while (cursor.moveToNext()) {
                totalData = cursor.getString(cursor.getColumnIndex("total_data"));
            }
        } finally {
            IoUtils.closeCursor(cursor);
        }
        return totalData;
    }
}
