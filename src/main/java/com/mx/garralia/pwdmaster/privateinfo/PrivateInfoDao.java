/*
 * Stores private info items in the private_info SQLite table and moves them to and from a per-user
 * JSON file in the cache directory. The shared instance does the work, and its instance methods
 * that touch the table lock on it. exportToJson reads every row with getAllItems(false) and turns
 * each one into itemToJson text. It base64-encodes that text and wraps it in an envelope whose
 * data array holds value, value_type and key entries. mergeWithRemote reverses that path through
 * readLocalJson and parseJsonList, then reconciles the file items with the table rows by record
 * key. Content passes through SyncCrypto only when a caller asks for it, and export and merge
 * never do.
 */
package com.mx.garralia.pwdmaster.privateinfo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.database.DatabaseConstants;
import com.mx.garralia.sync.SyncCrypto;
import com.mx.brisarex.codec.CryptoUtils;
import com.mx.brisarex.log.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data access for the "private_info" table. Items map to columns as follows: recordKey→record_key (the
 * key used for update, delete and merge), title→title, version→version, extraData→extra_data (holds
 * the sync flags below), type→res_id, sortKey→extra.
 */
public class PrivateInfoDao {
    public static String TAG = "PrivateInfoDbWrapper";

    //flags stored in the extra_data column
    public static final String EXTRA_DATA_FOR_MODIFY_FLAG = "extra_data_for_modify_flag";
    public static final String EXTRA_DATA_FOR_ADD_FLAG = "extra_data_for_add_flag";

    public static final int SQL_OK = 0;
    public static final int SQL_ERROR = -1;

    /**
     * Lazily created shared instance returned by getInstance.
     */
    private static PrivateInfoDao instance = null;

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each creating an instance.
     */
    public static PrivateInfoDao getInstance() {
        if (null == instance) {
            synchronized (PrivateInfoDao.class) {
                if (null == instance)
                    instance = new PrivateInfoDao();
            }
        }
        return instance;
    }

    /**
     * Builds the file name from the cache directory and the current user id, so for a cache
     * directory "/c" and user 42 the path is "/c/42_private_info.json".
     */
    public String getDataFilePath() {
        String dir = AppEnvironment.getInstance().getCacheDirPath() + File.separator
                        + AccountManager.getInstance().getUserId() + "_private_info.json";
        return dir;
    }

    /**
     * Returns the new row id cast to int, which is -1 when SQLiteDatabase.insert fails, and
     * mergeWithRemote treats any negative result as an error. With encrypt true, only the content
     * column is stored encrypted.
     */
    public synchronized int insertItem(PrivateInfoItem item, boolean encrypt) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        ContentValues cv = new ContentValues();
        cv.put("record_key", item.recordKey);
        cv.put("title", item.title);
        cv.put("version", item.version);

        if (encrypt){
            cv.put("content", SyncCrypto.encryptWithPassword(item.content));
        }
        else {
            cv.put("content", item.content);
        }

        cv.put("create_time", item.createTime);
        cv.put("updated_time", item.updateTime);
        cv.put("create_from", item.source);
        cv.put("modify_from", item.modifyFrom);
        cv.put("extra_data", item.extraData);
        // A negative type is clamped to 0 on the caller's own item object, not just in the stored
        // row.
        if (item.type < 0)
            item.type = 0;
        cv.put("res_id", item.type);
        cv.put("extra", item.sortKey);

        int ret = (int) db.insert("private_info", null, cv);
        return ret;
    }

    //clear the extra_data flag of the items updated before this time
    public static synchronized void clearExtraDataBefore(long updateTimeStart) {
        // Clearing extra_data removes both the add flag and the modify flag, so mergeWithRemote
        // then treats those rows as unflagged.
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        if (db != null)
            db.execSQL("UPDATE private_info SET extra_data = null where updated_time < '" + updateTimeStart + "'");
    }

    /**
     * Matches the row by record_key = item.recordKey. It leaves record_key, create_time and
     * create_from unchanged. It returns true whenever no exception is thrown, even if no row
     * matched.
     */
    public synchronized boolean updateItem(PrivateInfoItem item, boolean encrypt) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        // The update commits only if setTransactionSuccessful is reached, and endTransaction in
        // the finally block rolls back after an exception.
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            if (encrypt){
                cv.put("content", SyncCrypto.encryptWithPassword(item.content));
            }
            else {
                cv.put("content", item.content);
            }

            cv.put("title", item.title);
            cv.put("version", item.version);

            cv.put("modify_from", item.modifyFrom);
            cv.put("updated_time", item.updateTime);
            cv.put("extra_data", item.extraData);
            cv.put("res_id", item.type);
            cv.put("extra", item.sortKey);

            db.update("private_info", cv, "record_key= ?", new String[]{String.valueOf(item.recordKey)});
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * JSON_APP, JSON_VER and JSON_DATA name the envelope fields, and JSON_VALUE, JSON_VALUE_TYPE
     * and JSON_KEY name each data entry. The remaining keys belong to the per-item object, where
     * the update time uses "update_time" rather than the column name "updated_time".
     */
    public static final String JSON_APP = "app";
    public static final String JSON_VER = "ver";
    public static final String JSON_DATA = "data";
    public static final String JSON_VALUE_TYPE = "value_type";
    public static final String JSON_VALUE = "value";
    public static final String JSON_KEY = "key";
    public static final String JSON_TITLE = "title";
    public static final String JSON_VERSION = "version";
    public static final String JSON_CONTENT = "content";
    public static final String JSON_CREATE_TIME = "create_time";
    public static final String JSON_UPDATE_TIME = "update_time";
    public static final String JSON_CREATE_FROM = "create_from";
    public static final String JSON_MODIFY_FROM = "modify_from";
    public static final String JSON_RES_ID = "res_id";
    public static final String JSON_EXTRA = "extra";
    public static final String JSON_RECORD_KEY = "record_key";

    /**
     * Decodes each data entry's base64 value into an item object. It returns null instead of a
     * partial list if the envelope, the data array or any decoded value fails to parse.
     */
    private List<PrivateInfoItem> parseJsonList(String content) {
        List<PrivateInfoItem> itemList = new ArrayList<PrivateInfoItem>();
        try {
            JSONObject json = new JSONObject(content);
            JSONArray jsonArray = json.getJSONArray(JSON_DATA);
            int len = jsonArray.length();
            JSONObject objTmp;
            JSONObject objValue;
            PrivateInfoItem itemTmp;
            String valueTmp;
            for (int i = 0; i < len; i++) {
                objTmp = jsonArray.getJSONObject(i);
                valueTmp = CryptoUtils.base64DecodeToString(objTmp.optString(JSON_VALUE), "UTF-8");
                objValue = new JSONObject(valueTmp);
                itemTmp = itemFromJson(objValue);
                // The entry's outer key replaces whatever record_key the decoded item carried.
                itemTmp.recordKey = objTmp.optString(JSON_KEY);
                itemList.add(itemTmp);
            }
        } catch (JSONException e) {
            itemList = null;
            e.printStackTrace();
        }
        return itemList;
    }

    /**
     * Every row, newest updated first; the caller must close the returned cursor.
     */
    public Cursor queryAll() {
        Cursor result = queryWithSelection(null);
        return result;
    }

    /**
     * query the database with user define "where" sql statement
     */
    private synchronized Cursor queryWithSelection(String selection) {
        Cursor result = null;
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        // A null selection matches all rows, and sorting by updated_time DESC puts the most
        // recently updated items first.
        result = db.query("private_info", DatabaseConstants.PRIVATE_INFO_COLUMNS,
                selection, null, null, null, "updated_time DESC ");
        return result;
    }

    /**
     * Copies every row into a new item and closes the cursor before returning. With encrypt true,
     * content is decrypted through SyncCrypto; with false, it is returned exactly as stored.
     */
    public List<PrivateInfoItem> getAllItems(boolean encrypt) {
        List<PrivateInfoItem> allItems = new ArrayList<PrivateInfoItem>();
        Cursor cursor = queryAll();
        // On an empty table, moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            PrivateInfoItem item = new PrivateInfoItem();
            item.recordKey = cursor.getString(cursor.getColumnIndex("record_key"));
            item.title = cursor.getString(cursor.getColumnIndex("title"));
            item.version = cursor.getString(cursor.getColumnIndex("version"));

            item.content = cursor.getString(cursor.getColumnIndex("content"));
            if (encrypt) {
                item.content = SyncCrypto.decryptWithPassword(item.content);
            }
            item.createTime = cursor.getLong(cursor.getColumnIndex("create_time"));

            item.source = cursor.getString(cursor.getColumnIndex("create_from"));
            item.updateTime = cursor.getLong(cursor.getColumnIndex("updated_time"));
            item.modifyFrom = cursor.getString(cursor.getColumnIndex("modify_from"));
            item.extraData = cursor.getString(cursor.getColumnIndex("extra_data"));

            item.type = cursor.getInt(cursor.getColumnIndex("res_id"));
            item.sortKey = cursor.getString(cursor.getColumnIndex("extra"));

            allItems.add(item);
            cursor.moveToNext();
        }
        cursor.close();
        return allItems;
    }

    /**
     * Counts rows matching a raw where clause passed without bound arguments; a null clause counts
     * every row.
     */
    public int countItems(String where) {
        int count = 0;
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        Cursor cursor = db.query("private_info", new String[]{"Count(record_key)"}, where,
                null, null, null, null);
        // The aggregate query yields one row, and count stays 0 if no row is read.
        if (cursor.moveToNext()) {
            count = cursor.getInt(cursor.getColumnIndex("Count(record_key)"));
        }
        cursor.close();
        return count;
    }

    /**
     * delete an item with unique key
     */
    public synchronized boolean deleteItem(String key) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        String where = "record_key =  ?";
        int ret = db.delete("private_info", where, new String[]{key});
        // Returns false when no row had that key.
        return ret > 0;
    }

    /**
     * Returns the whole table as one JSON envelope string, or null if building the JSON throws.
     */
    public String exportToJson() {
        LogUtils.info(TAG, "begin exportDBDataToJson");

        // Content is read without decryption, so it is exported exactly as stored.
        List<PrivateInfoItem> allItems = getAllItems(false);
        processItems(allItems);

        String result;
        if (allItems != null && allItems.size() >= 0) {
            try {
                JSONObject json = new JSONObject();
                json.put(JSON_APP, "max5-pteinf");
                json.put(JSON_VER, 1);
                JSONArray jsonArray = new JSONArray();
                json.put(JSON_DATA, jsonArray);

                int len = allItems.size();
                PrivateInfoItem itemTmp;
                JSONObject field;
                String jsonStr;
                for (int i = 0; i < len; i++) {
                    itemTmp = allItems.get(i);
                    field = new JSONObject();

                    jsonStr = itemToJson(itemTmp);
                    if (jsonStr != null)
                        field.put(JSON_VALUE, CryptoUtils.base64EncodeToString(jsonStr.getBytes()));
                    field.put(JSON_VALUE_TYPE, "binary");
                    field.put(JSON_KEY, itemTmp.recordKey);
                    // Entry i lines up with item i, so the array keeps the table's newest-first
                    // order.
                    jsonArray.put(i, field);
                }
                result = json.toString();
            } catch (JSONException e) {
                result = null;
                e.printStackTrace();
            }
        } else
            result = null;
        return result;
    }

    private void processItems(List<PrivateInfoItem> items){
    }

    /**
     * Only these fields are exported. source, modifyFrom and extraData are left out, and extra is
     * always an empty object, so sortKey reads back as "{}".
     */
    private String itemToJson(PrivateInfoItem item) {
        String result = null;
        if (item != null) {
            JSONObject obj = new JSONObject();
            try {
                obj.put(JSON_RECORD_KEY, item.recordKey);
                obj.put(JSON_VERSION, item.version);
                obj.put(JSON_TITLE, item.title);
                obj.put(JSON_CONTENT, item.content);
                obj.put(JSON_CREATE_TIME, item.createTime);
                obj.put(JSON_UPDATE_TIME, item.updateTime);
                obj.put(JSON_RES_ID, item.type);
                obj.put(JSON_EXTRA, new JSONObject());
                result = obj.toString();
            } catch (JSONException e) {
                result = null;
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Builds the same fields as itemToJson but returns the object itself, or null if a put throws;
     * mergeWithRemote uses it only as a non-null check.
     */
    private JSONObject itemToJsonObject(PrivateInfoItem item) {
        JSONObject obj = new JSONObject();
        try {
            obj.put(JSON_RECORD_KEY, item.recordKey);
            obj.put(JSON_TITLE, item.title);
            obj.put(JSON_VERSION, item.version);
            obj.put(JSON_CONTENT, item.content);
            obj.put(JSON_CREATE_TIME, item.createTime);
            obj.put(JSON_UPDATE_TIME, item.updateTime);
            obj.put(JSON_RES_ID, item.type);
            obj.put(JSON_EXTRA, new JSONObject());
        } catch (JSONException e) {
            obj = null;
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * @return SQL_ERROR / SQL_OK
     */
    public int mergeWithRemote() {
        // For example, say the file holds A and B, and the table holds B and D unflagged, C
        // flagged modify and E flagged add. A is inserted and B is overwritten from the file. D is
        // deleted, C is kept and appended to the file list, and E is left alone. There is no
        // surrounding transaction, so returning SQL_ERROR partway leaves earlier changes in place.
        LogUtils.warn(TAG, "begin mergeWithRemoteData");

        String localJson = readLocalJson();
        if (localJson == null) {
            return SQL_ERROR;
        }
        LogUtils.info(TAG, "contentFromLocalFile length:" + localJson.length());

        List<PrivateInfoItem> localList = parseJsonList(localJson);
        if (localList == null) {
            return SQL_ERROR;
        }

        //update card items
        int localListSize = localList.size();
        PrivateInfoItem cardItemTmp;
        PrivateInfoItem serverItem;
        String key;
        // Snapshot taken before any inserts, so items inserted in the first pass are not revisited
        // in the second.
        List<PrivateInfoItem> serverList = getAllItems(false);
        for (int i = 0; i < localListSize; i++) {
            cardItemTmp = localList.get(i);
            if (cardItemTmp == null) {
                return SQL_ERROR;
            }
            key = cardItemTmp.recordKey;

            serverItem = findByKey(key, serverList);
            if (serverItem == null) {
                //insert local card
                LogUtils.warn(TAG, "insert local card:" + key);

                // File items are inserted with encrypt false, so their content is stored exactly
                // as it was read from the file.
                if (insertItem(cardItemTmp, false) < 0) {
                    return SQL_ERROR;
                }
            } else if (serverItem.extraData == null || !serverItem.extraData.equals(PrivateInfoDao.EXTRA_DATA_FOR_MODIFY_FLAG)) {
                //overwrite the stored card unless it is locally modified
                updateItem(cardItemTmp, false);

                LogUtils.warn(TAG, "update local card:" + cardItemTmp.toString());
            }
        }

        //handle stored cards that are missing from the file data
        int serverListSize = serverList.size();
        boolean foundOnServer = false;
        String cardIdTmp;

        // localListSize was fixed before this loop, so the inner scan covers only the items read
        // from the file and not ones appended here.
        for (int i = 0; i < serverListSize; i++) {
            cardItemTmp = serverList.get(i);
            foundOnServer = false;
            for (int j = 0; j < localListSize; j++) {
                cardIdTmp = localList.get(j).recordKey;
                if (cardItemTmp.recordKey.equals(cardIdTmp)) {
                    foundOnServer = true;
                    break;
                }
            }

            // Rows flagged for add are skipped, so an item added locally and not yet in the file
            // survives.
            if (!foundOnServer && (cardItemTmp.extraData == null || !cardItemTmp.extraData.equals(PrivateInfoDao.EXTRA_DATA_FOR_ADD_FLAG))) {
                if (cardItemTmp.extraData != null && cardItemTmp.extraData.equals(PrivateInfoDao.EXTRA_DATA_FOR_MODIFY_FLAG)) {
                    //card is locally modified, keep it and append it to the file data list
                    JSONObject itemJson = itemToJsonObject(cardItemTmp);
                    if (itemJson != null) {
                        // Appending to the end keeps the file items at indices below localListSize
                        // unchanged.
                        localList.add(localList.size(), cardItemTmp);
                        LogUtils.warn(TAG, "client modify " + cardItemTmp.toString());
                    } else
                        return SQL_ERROR;
                } else {
                    //card has no local modification, delete it
                    deleteItem(cardItemTmp.recordKey);

                    LogUtils.warn(TAG, "delete local card:" + cardItemTmp.toString());
                }
            }
        }

        LogUtils.warn(TAG, "end mergeWithRemoteData");
        return SQL_OK;
    }

    /**
     * Returns the file text decoded with the platform charset, or null if the file is missing or
     * reading throws an IOException.
     */
    public String readLocalJson() {
        String localJsonStr = null;
        String dataFilePath = getDataFilePath();
        File dataFile = new File(dataFilePath);
        if (dataFile.exists()) {
            try {
                FileInputStream is = new FileInputStream(dataFile);
                byte[] buffer = new byte[is.available()];
                is.read(buffer, 0, is.available());
                localJsonStr = new String(buffer);
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return localJsonStr;
    }

    /**
     * Linear scan that returns the first item whose record key equals the given key, or null for a
     * null key or no match.
     */
    private PrivateInfoItem findByKey(String key, List<PrivateInfoItem> cards) {
        if (key != null) {
            PrivateInfoItem card;
            for (int i = 0; i < cards.size(); i++) {
                card = cards.get(i);
                if (key.equals(card.recordKey))
                    return card;
            }
            return null;
        }
        return null;
    }

    /**
     * Missing fields fall back to the optString, optLong and optInt defaults, which are "" and 0.
     */
    private PrivateInfoItem itemFromJson(JSONObject json) {
        PrivateInfoItem item = new PrivateInfoItem();
        item.recordKey = json.optString(JSON_RECORD_KEY);
        item.title = json.optString(JSON_TITLE);
        item.version = json.optString(JSON_VERSION);

        item.content = json.optString(JSON_CONTENT);
        item.createTime = json.optLong(JSON_CREATE_TIME);
        item.updateTime = json.optLong(JSON_UPDATE_TIME);
        item.type = json.optInt(JSON_RES_ID);

        JSONObject jsonObject = json.optJSONObject(JSON_EXTRA);
        // The extra object is kept as its JSON text in sortKey, or "{}" when it is absent or not
        // an object.
        item.sortKey = (jsonObject != null) ? jsonObject.toString() : new JSONObject().toString();
        return item;
    }

    /**
     * Same column mapping as getAllItems, except that content is always run through
     * SyncCrypto.decryptWithPassword.
     */
    public List<PrivateInfoItem> searchItems(String key) {
        ArrayList<PrivateInfoItem> allItems = new ArrayList<PrivateInfoItem>();
        Cursor cursor = querySearch(key);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            PrivateInfoItem item = new PrivateInfoItem();
            item.recordKey = cursor.getString(cursor.getColumnIndex("record_key"));
            item.title = cursor.getString(cursor.getColumnIndex("title"));
            item.version = cursor.getString(cursor.getColumnIndex("version"));

            item.content = cursor.getString(cursor.getColumnIndex("content"));
            item.content = SyncCrypto.decryptWithPassword(item.content);
            item.createTime = cursor.getLong(cursor.getColumnIndex("create_time"));

            item.source = cursor.getString(cursor.getColumnIndex("create_from"));
            item.updateTime = cursor.getLong(cursor.getColumnIndex("updated_time"));
            item.modifyFrom = cursor.getString(cursor.getColumnIndex("modify_from"));
            item.extraData = cursor.getString(cursor.getColumnIndex("extra_data"));

            item.type = cursor.getInt(cursor.getColumnIndex("res_id"));
            item.sortKey = cursor.getString(cursor.getColumnIndex("extra"));

            allItems.add(item);
            cursor.moveToNext();
        }
        cursor.close();
        return allItems;
    }

    /**
     * Get search result for searchkey
     */
    public Cursor querySearch(String searchKey) {
        Cursor result = null;
        // Wrapping the key in % makes a substring match. Any % or _ inside the key also act as
        // LIKE wildcards, and the pattern is bound as an argument rather than spliced into the
        // SQL.
        String escapedSearchkey = "%" + searchKey + "%";
        String selection = null;

        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();

        // The title column holds item.title, not the record key.
        selection = "title LIKE ?";

        LogUtils.warn(TAG, "" + selection);
        result = db.query("private_info", DatabaseConstants.PRIVATE_INFO_COLUMNS,
                selection, new String[]{escapedSearchkey}, null, null, "updated_time DESC");

        return result;
    }
}
