/*
 * Stores device records in the device_record table of the shared browser database and turns the
 * rows still flagged for upload into a JSON request body. A row counts as pending while its
 * extra_data column holds exactly EXTRA_DATA_FOR_ADD_FLAG. queryPendingRecords selects those rows,
 * and exportToJson wraps them with the online user's identity for DeviceRecordUploader to post.
 * After the server accepts a push, clearExtraData nulls the flag up to a cutoff time, so those
 * rows are not sent again. readCacheFile returns the per-user JSON cache that the uploader writes
 * after a pull.
 */
package com.mx.garralia.pwdmaster.securityinfo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.database.DatabaseConstants;
import com.mx.brisarex.log.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceRecordDbWrapper {
    public static String TAG = "DeviceViewRecordDbWrapper";
    private static final long LAST_MONTH_MILLS = 30L * 86400 * 1000;
    public static final int SQL_ERROR = -1;
    public static final int SQL_OK = 0;
    public static final String EXTRA_DATA_FOR_ADD_FLAG = "extra_data_for_add_flag";
    public static final String JSON_LOCAL_TIME = "l_t";
    public static final String JSON_UPDATE_TIME = "_t";
    public static final String JSON_IP_ADDRESS = "ip";
    public static final String JSON_DEVICE_NAME = "cver";
    public static final String JSON_DEVICE_TYPE = "app";
    public static final String JSON_ONLINE = "online";

    private static DeviceRecordDbWrapper instance;

    /**
     * Lazy singleton using double-checked locking, so all callers share one instance. insertRecord
     * and clearExtraData are synchronized on that instance, so those two writes never run at the
     * same time.
     */
    public static DeviceRecordDbWrapper getInstance() {
        if (instance == null) {
            synchronized (DeviceRecordDbWrapper.class) {
                if (instance == null) {
                    instance = new DeviceRecordDbWrapper();
                }
            }
        }
        return instance;
    }

    /**
     * The path is built from the cache directory plus the current user id, the same way as
     * DeviceRecordUploader.getCacheFilePath. So readCacheFile reads what saveRecordCache wrote,
     * and each account gets its own file.
     */
    public String getCacheFilePath() {
        return AppEnvironment.getInstance().getCacheDirPath() + File.separator
                + AccountManager.getInstance().getUserId() + "_device_record_cache.json";
    }

    /**
     * Copies each record field into its column; the pending flag is simply whatever
     * record.extraData holds. ContentValues stores the boolean online as an integer, which
     * queryPendingRecords reads back with a greater-than-zero test.
     */
    public synchronized int insertRecord(DeviceRecord record, boolean addedFlag) {
        BrowserDatabase dbInstance = BrowserDatabase.getInstance();
        SQLiteDatabase db = dbInstance.getCurrentDatabase();
        ContentValues values = new ContentValues();
        values.put("record_key", record.recordKey);
        values.put("updated_time", record.updatedTime);
        values.put("device_type", record.deviceType);
        values.put("device_name", record.deviceName);
        values.put("ip_address", record.ipAddress);
        values.put("online", record.online);
        values.put("extra_data", record.extraData);
        values.put("local_time", record.localTime);
        // SQLiteDatabase.insert returns the new row id as a long, or -1 when the row is rejected.
        // After the cast to int, that -1 equals SQL_ERROR.
        return (int) db.insert("device_record", null,
                values);
    }

    /**
     * Nulls the pending flag on every row whose updated_time is not greater than time. Rows
     * stamped later keep the flag and go out in the next export. Nothing happens when no current
     * database is open.
     */
    public synchronized void clearExtraData(long time) {
        BrowserDatabase dbInstance = BrowserDatabase.getInstance();
        SQLiteDatabase db = dbInstance.getCurrentDatabase();
        if (db != null) {
            db.execSQL("UPDATE device_record SET extra_data = null where updated_time"
                    + " <= '"
                    + time + "'"
            );
        }
    }

    /**
     * Produces {"base":{uid,did,token,app,cver},"param":[record objects]}, where base cver is the
     * Android release string. With no pending rows, param is an empty array and the string is
     * still non-empty, so syncDeviceRecords posts it anyway. The method returns null only when a
     * JSONException is thrown.
     */
    public String exportToJson() {
        LogUtils.info(TAG, "begin exportDBDataToJson");
        JSONObject rootJson = null;
        String result;
        try {
            rootJson = new JSONObject();
            JSONObject baseJson = new JSONObject();
            baseJson.put("uid", AccountManager.getInstance().getOnlineUser().uid);
            baseJson.put("did", AccountManager.getInstance().getOnlineUser().deviceId);
            baseJson.put("token", AccountManager.getInstance().getOnlineUser().token);
            baseJson.put("app", "mxa");
            baseJson.put("cver", Build.VERSION.RELEASE);
            rootJson.put("base", baseJson);
            List<DeviceRecord> records = queryPendingRecords();
            JSONArray cardArray = new JSONArray();
            int size = records.size();
            for (int i = 0; i < size; i++) {
                DeviceRecord deviceRecord = records.get(i);
                JSONObject curRecordJson = recordToJson(deviceRecord);
                // recordToJson returns null when it fails, and such a record is skipped instead of
                // aborting the whole export.
                if (null != curRecordJson) {
                    // Putting at index length() appends, so records keep the newest-first order of
                    // the query.
                    cardArray.put(cardArray.length(), curRecordJson);
                    LogUtils.warn(TAG, "exportDBDataToJson" + deviceRecord.toString());
                }
            }

            rootJson.put("param", cardArray);

            LogUtils.warn(TAG, "exportDBDataToJson end json=" + cardArray.toString());
            result = rootJson.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Writes a record under the short keys app, _t, ip, online, l_t and cver; recordKey and
     * address are not sent. Inside each record, cver carries the device name, while in the base
     * block the same key carries the OS release.
     */
    private JSONObject recordToJson(DeviceRecord record) {
        JSONObject json = new JSONObject();
        try {
            json.put(DeviceRecordDbWrapper.JSON_DEVICE_TYPE, record.deviceType);
            json.put(DeviceRecordDbWrapper.JSON_UPDATE_TIME, record.updatedTime);
            json.put(DeviceRecordDbWrapper.JSON_IP_ADDRESS, record.ipAddress);
            json.put(DeviceRecordDbWrapper.JSON_ONLINE, record.online);
            json.put(DeviceRecordDbWrapper.JSON_LOCAL_TIME, record.localTime);
            json.put(DeviceRecordDbWrapper.JSON_DEVICE_NAME, record.deviceName);
        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }
        return json;
    }

    /**
     * Returns only rows whose extra_data equals the flag string, newest updated_time first. Rows
     * with a null flag never match the = comparison, so cleared rows drop out. An empty list is
     * returned when nothing is pending.
     */
    public List<DeviceRecord> queryPendingRecords() {
        BrowserDatabase dbInstance = BrowserDatabase.getInstance();
        SQLiteDatabase db = dbInstance.getCurrentDatabase();

        List<DeviceRecord> records = new ArrayList<DeviceRecord>();
        // select pending records order by updated_time desc
        Cursor cursor = db.query("device_record",
                DatabaseConstants.DEVICE_RECORD_COLUMNS,
                "extra_data" + "=?",
                new String[]{EXTRA_DATA_FOR_ADD_FLAG},
                null,
                null,
                "updated_time" + " DESC"
                        + " ");

        // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop body never runs.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            DeviceRecord record = new DeviceRecord();
            record.recordKey = cursor.getString(cursor.getColumnIndex("record_key"));
            record.updatedTime = cursor.getLong(cursor.getColumnIndex("updated_time"));
            record.deviceType = cursor.getString(cursor.getColumnIndex("device_type"));
            record.deviceName = cursor.getString(cursor.getColumnIndex("device_name"));
            record.ipAddress = cursor.getString(cursor.getColumnIndex("ip_address"));
            record.address = cursor.getString(cursor.getColumnIndex("address"));
            record.localTime = cursor.getString(cursor.getColumnIndex("local_time"));
            int onlineValue = cursor.getInt(cursor.getColumnIndex("online"));
            record.online = onlineValue > 0;
            records.add(record);
            cursor.moveToNext();
        }
        cursor.close();
        return records;
    }

    /**
     * Reads the whole file in one read, sized by available(), and decodes it as UTF-8. Returns
     * null when the file does not exist or an IOException occurs.
     */
    public String readCacheFile() {
        File file = new File(getCacheFilePath());
        if (!file.exists()) {
            return null;
        }
        try {
            FileInputStream in = new FileInputStream(file);
            int len = in.available();
            byte buffer[] = new byte[len];
            in.read(buffer, 0, len);
            String result = new String(buffer, "utf-8");
            in.close();
            return result;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
