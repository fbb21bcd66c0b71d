/*
 * Stores password-manager entries in the account_info table of the current browser database and
 * syncs them with a per-user JSON file in the cache directory. exportToJson reads every row as
 * stored and wraps each one as a base64 value inside an app/ver/data envelope. mergeWithRemoteData
 * reads that file back and runs two passes. The first pass inserts or updates rows from the file;
 * the second deletes local rows the file lacks, unless their extra_data holds the add or modify
 * flag. Writes are synchronized on the shared singleton, and encryption happens only when callers
 * pass the crypt flag.
 */
package com.mx.garralia.pwdmaster.accountinfo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.account.AccountManager;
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
 * Reads and writes rows of the account_info table and converts them to and from the sync JSON
 * file. Item fields map to columns by position, not by name: recordKey→record_key, title→title,
 * version→version, password→password, extraData→extra_data, sortKey→extra, type→res_id,
 * source→create_from, modifyFrom→modify_from.
 */
public class AccountInfoStore {
    /**
     * Log tag passed to every LogUtils call in this class.
     */
    public static String TAG = "AccountInfoDbWrapper";

    /**
     * Return codes of mergeWithRemoteData only; insertItem and countItems return raw numbers
     * instead.
     */
    public static final int SQL_OK = 0;
    public static final int SQL_ERROR = -1;

    /**
     * Markers stored in the extra_data column. Merge keeps a row flagged for add when the file
     * lacks it, and for a row flagged for modify it keeps the local values instead of the file's.
     */
    public static final String EXTRA_DATA_FOR_ADD_FLAG = "extra_data_for_add_flag";
    public static final String EXTRA_DATA_FOR_MODIFY_FLAG = "extra_data_for_modify_flag";

    /**
     * Keys of the envelope and of each data entry; an entry holds key, value_type and a base64
     * value.
     */
    public static final String JSON_APP = "app";
    public static final String JSON_VER = "ver";
    public static final String JSON_KEY = "key";
    public static final String JSON_VALUE_TYPE = "value_type";
    public static final String JSON_VALUE = "value";
    public static final String JSON_DATA = "data";

    /**
     * Keys inside each decoded value object; update_time here pairs with the updated_time column.
     */
    public static final String JSON_RECORD_KEY = "record_key";
    public static final String JSON_TITLE = "title";
    public static final String JSON_ACCOUNT = "account";
    public static final String JSON_PASSWORD = "password";
    public static final String JSON_NOTE = "note";
    public static final String JSON_CREATE_TIME = "create_time";
    public static final String JSON_UPDATE_TIME = "update_time";
    public static final String JSON_CREATE_FROM = "create_from";
    public static final String JSON_MODIFY_FROM = "modify_from";
    public static final String JSON_EXTRA = "extra";
	public static final String JSON_RES_ID = "res_id";
	public static final String JSON_VERSION = "version";

    /**
     * Created lazily by getInstance and shared by all callers, so the synchronized methods all
     * lock on this one object.
     */
    private static AccountInfoStore s_instance = null;

    public static AccountInfoStore getInstance() {
        // Checks again under the class lock so that concurrent first calls build only one
        // instance.
        if (s_instance == null) {
            synchronized (AccountInfoStore.class) {
                if (s_instance == null) {
                    s_instance = new AccountInfoStore();
                }
            }
        }
        return s_instance;
    }

    public String getJsonFilePath() {
        // The file name depends on the signed-in user, so each account has its own file; user id
        // 42 gives <cache>/42_account_info.json.
        String JSON_FILE_PATH = AppEnvironment.getInstance().getCacheDirPath() + File.separator
                + AccountManager.getInstance().getUserId() + "_account_info.json";
        return JSON_FILE_PATH;
    }

    /**
     * Returns the row id from SQLiteDatabase.insert, or -1 on failure, cast to int;
     * mergeWithRemoteData treats anything below SQL_OK as an error. Only account, password and
     * note are encrypted when bCryptEnable is set; every other column is stored as given.
     */
    public synchronized int insertItem(final AccountInfoItem item, boolean bCryptEnable) {
        // insert value item detail
    	 SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
         // The body starts here. create_time and create_from are written only by insertItem,
         // because updateItem leaves them alone.
         ContentValues valueItem = new ContentValues();
         valueItem.put("record_key", item.recordKey);
         valueItem.put("title", item.title);
         valueItem.put("version", item.version);
         if(bCryptEnable) {
             valueItem.put("account", SyncCrypto.encryptWithPassword(item.account));
             valueItem.put("password", SyncCrypto.encryptWithPassword(item.password));
             valueItem.put("note", SyncCrypto.encryptWithPassword(item.note));
         }
         else {
             valueItem.put("account", item.account);
             valueItem.put("password", item.password);
             valueItem.put("note", item.note);
         }
         valueItem.put("create_time", item.createTime);
         valueItem.put("updated_time", item.updateTime);
         valueItem.put("create_from", item.source);
         valueItem.put("modify_from", item.modifyFrom);
         valueItem.put("extra_data", item.extraData);
         // Forces type to at least 1 and writes it back into the caller's item; type 0 or -3 is
         // stored as res_id 1.
         if(item.type < 1) 
        	 item.type = 1;
         valueItem.put("res_id", item.type);
         valueItem.put("extra", item.sortKey);
         // db.insert returns a long row id, or -1 on failure, and it is narrowed to int here.
         return (int)db.insert("account_info", null, valueItem);
    }

    public synchronized void clearExtraDataBefore(long time) {
        // Clears the add and modify flags on rows older than time, so a later merge treats them as
        // synced: they are overwritten by the file or deleted if it lacks them. Does nothing when
        // there is no current database.
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        if (null != db) {
            db.execSQL("UPDATE " + "account_info" + " SET " + "extra_data" + " = null" +
                    " where " + "updated_time" + " < '" + time + "'");
        }
    }
    
    /**
     * Matches the row by record_key = item.recordKey; create_time and create_from are never touched.
     * Returns true even when no row matched, and false only when an exception was thrown and the
     * transaction rolled back.
     */
    public synchronized boolean updateItem(final AccountInfoItem item, boolean bCryptEnable) {
        // The row count from db.update is discarded, so a record key that matches nothing still
        // counts as success.
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        // The transaction lets an exception thrown while building the values or updating roll back
        // instead of leaving partial state.
        db.beginTransaction();
        boolean transactionSuccessfull = false;
        try {
            ContentValues valueItem = new ContentValues();
            if(bCryptEnable) {
                valueItem.put("account", SyncCrypto.encryptWithPassword(item.account));
                valueItem.put("password", SyncCrypto.encryptWithPassword(item.password));
                valueItem.put("note", SyncCrypto.encryptWithPassword(item.note));
            }
            else {
                valueItem.put("account", item.account);
                valueItem.put("password", item.password);
                valueItem.put("note", item.note);
            }
            
            valueItem.put("title", item.title);
            valueItem.put("version", item.version);
            valueItem.put("modify_from", item.modifyFrom);
            valueItem.put("updated_time", item.updateTime);
            valueItem.put("extra_data", item.extraData);
            valueItem.put("res_id", item.type);
            valueItem.put("extra", item.sortKey);
            db.update("account_info", valueItem, "record_key" + "= ?",
                    new String[]{String.valueOf(item.recordKey)});
            // endTransaction in finally commits only if this line was reached; otherwise it rolls
            // back.
            db.setTransactionSuccessful();
            transactionSuccessfull = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return transactionSuccessfull;
    }

    public Cursor queryAll() {
        // Passing a null selection returns every row, newest updated_time first.
        return queryItems(null);
    }

    public List<AccountInfoItem> getAllItems(boolean bDecrypt) {
        // Builds one item per row; with bDecrypt the account, password and note are decrypted,
        // otherwise they stay as stored. An empty table yields an empty list.
        List<AccountInfoItem> list = new ArrayList<AccountInfoItem>();

        Cursor cursor = queryAll();
        // On an empty cursor, moveToFirst fails and isAfterLast is true, so the loop body never
        // runs.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            AccountInfoItem item = new AccountInfoItem();

            // Indexes are looked up by name, so each column must appear in
            // DatabaseConstants.ACCOUNT_INFO_COLUMNS.
            item.recordKey = cursor.getString(cursor.getColumnIndex("record_key"));
            item.title = cursor.getString(cursor.getColumnIndex("title"));
            item.version = cursor.getString(cursor.getColumnIndex("version"));
            item.account = cursor.getString(cursor.getColumnIndex("account"));
            item.password = cursor.getString(cursor.getColumnIndex("password"));
            item.note = cursor.getString(cursor.getColumnIndex("note"));
            if(bDecrypt) {
                item.account = SyncCrypto.decryptWithPassword(item.account);
                item.password = SyncCrypto.decryptWithPassword(item.password);
                item.note = SyncCrypto.decryptWithPassword(item.note);
            }
            item.createTime = cursor.getLong(cursor.getColumnIndex("create_time"));
            item.source = cursor.getString(cursor.getColumnIndex("create_from"));
            item.updateTime = cursor.getLong(cursor.getColumnIndex("updated_time"));
            item.modifyFrom = cursor.getString(cursor.getColumnIndex("modify_from"));
            item.extraData = cursor.getString(cursor.getColumnIndex("extra_data"));
            item.version = cursor.getString(cursor.getColumnIndex("version"));
            item.type =  cursor.getInt(cursor.getColumnIndex("res_id"));
            item.sortKey = cursor.getString(cursor.getColumnIndex("extra"));
            
            list.add(item);
            cursor.moveToNext();
        }
        // Closing the cursor here means callers get only the detached list.
        cursor.close();

        return list;
    }

    private synchronized Cursor queryItems(String selection) {
        // selection is raw SQL with no bound arguments, so callers must pass a ready-made where
        // clause; null means every row.
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        return db.query(
                "account_info",
                DatabaseConstants.ACCOUNT_INFO_COLUMNS,
                selection,
                null, null, null, "updated_time" + " DESC ");
    }

    public int countItems(String selection) {
        // Counts non-null record_key values matching selection, with null counting all rows;
        // returns 0 if the cursor yields no row.
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        Cursor cursor = db.query(
                "account_info",
                new String[]{"Count(" + "record_key" + ")"},
                selection,
                null, null, null, null);
        int ret = 0;

        if (cursor.moveToNext()) {
            // The column is looked up by the literal text of the Count expression, which SQLite
            // uses as the result column name.
            ret = cursor.getInt(cursor.getColumnIndex("Count(" + "record_key" + ")"));
        }
        cursor.close();

        return ret;
    }

    /**
     * delete one Account info by record key
     */
    public synchronized boolean deleteByRecordKey(String recordKey) {
        // Deletes every row with that key and returns true if at least one row was removed.
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        int count = db.delete("account_info", "record_key" + " =  ?",
                new String[]{recordKey});
        return count > 0;
    }

    public String exportToJson() {

        // Items are read without decryption, so values stored encrypted are exported still
        // encrypted.
        LogUtils.info(TAG, "begin exportDBDataToJson");

        List<AccountInfoItem> listItem = getAllItems(false);

        onItemsLoaded(listItem);

        if (listItem == null || listItem.size() < 0) {
            return null;
        }

        String strJsonContent = null;
        try {

            // An empty table still produces an envelope whose data array is empty; null is
            // returned only when a JSONException occurs.
            JSONObject jSonWholeRoot = new JSONObject();
            // The app tag and version 1 are fixed and are not checked by parseJsonItems on import.
            jSonWholeRoot.put(JSON_APP, "max5-ainfo");
            jSonWholeRoot.put(JSON_VER, 1);
            JSONArray jSonAray = new JSONArray();
            jSonWholeRoot.put(JSON_DATA, jSonAray);

            int size = listItem.size();
            for (int i = 0; i < size; i++) {
                AccountInfoItem itemContent = listItem.get(i);
                JSONObject jSonItem = new JSONObject();
                String itemValue = itemToJson(itemContent);
                // If itemToJson returns null, the entry is still written, with value_type and key
                // but no value.
                if (itemValue != null) {
                    jSonItem.put(JSON_VALUE, CryptoUtils.base64EncodeToString(itemValue.getBytes()));
                }
                jSonItem.put(JSON_VALUE_TYPE, "binary");
                // On import, parseJsonItems takes the item's recordKey from this key rather than from
                // record_key inside value.
                jSonItem.put(JSON_KEY, itemContent.recordKey);
                jSonAray.put(i, jSonItem);
            }
            strJsonContent = jSonWholeRoot.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return strJsonContent;
    }
    
    private void onItemsLoaded(List<AccountInfoItem> listItem) {
	}

    private String itemToJson(AccountInfoItem item) {
    	// Writes the same fields as itemToJsonObject but returns text. Source, modifyFrom and
    	// extraData are left out, and extra is always an empty object, so sortKey does not reach
    	// the file.
    	String strJson = null;
        
        if (item != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(JSON_RECORD_KEY, item.recordKey);
                jsonObject.put(JSON_VERSION, item.version);
                jsonObject.put(JSON_TITLE, item.title);
                jsonObject.put(JSON_ACCOUNT, item.account);
                jsonObject.put(JSON_PASSWORD, item.password);
                jsonObject.put(JSON_NOTE, item.note);
                jsonObject.put(JSON_CREATE_TIME, item.createTime);
                jsonObject.put(JSON_UPDATE_TIME, item.updateTime);
                jsonObject.put(JSON_RES_ID, item.type);
                jsonObject.put(JSON_EXTRA, new JSONObject());
                strJson = jsonObject.toString();
                
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return strJson;
    }

    public int mergeWithRemoteData() {
        // Example: local rows A (no flag), B (modify flag), C (add flag) and D (no flag), against
        // a file with A and E. A is updated from the file, E is inserted, B and C are kept, and D
        // is deleted.
        LogUtils.warn(TAG, "begin mergeWithRemoteData");

        int nMergeRet = SQL_OK;

        // A missing or unreadable file ends the merge before any row is touched.
        String strContent = readLocalJson();
        if (strContent == null)
            return SQL_ERROR;

        LogUtils.info(TAG, "contentFromLocalFile:" + strContent.length());

        List<AccountInfoItem> remoteItemList = parseJsonItems(strContent);
        if (remoteItemList == null)
            return SQL_ERROR;

        int remoteCount = remoteItemList.size();

        // This snapshot is taken before any insert, so the second pass compares only rows that
        // existed locally.
        List<AccountInfoItem> localItemList = getAllItems(false);

        for (int iRemote = 0; iRemote < remoteCount; iRemote++) {
            AccountInfoItem remoteData = remoteItemList.get(iRemote);
            if (remoteData == null) {
                // An early return leaves the inserts and updates already made in place, because
                // the merge is not wrapped in a transaction.
                return SQL_ERROR;
            }

            String strRecordKey = remoteData.recordKey;
            AccountInfoItem localItem = findByRecordKey(strRecordKey,
                    localItemList);
            // Keys the database lacks are inserted as parsed, without encryption, because the file
            // carries values in their stored form.
            if (localItem == null) {
                LogUtils.warn(TAG, "insert local card:" + strRecordKey);
                int iRet = insertItem(remoteData, false);
                if (iRet < SQL_OK) {
                    return SQL_ERROR;
                }
            } else {
                // A row flagged for modify keeps its local values, and the file's version is
                // skipped.
                if (localItem.extraData != null && localItem.extraData.equals(EXTRA_DATA_FOR_MODIFY_FLAG)) {	
                } else {
                    // The boolean result is ignored, so a failed update does not stop the merge.
                    updateItem(remoteData, false);
                    LogUtils.warn(TAG, "update local card:"
                            + remoteData.toString());
                }

            }
        }

        /***
         * handle local deletion/modification
         */

        int localCount = localItemList.size();
        // Second pass: every local row whose key the file lacks is either kept or deleted,
        // according to its extra_data flag.
        for (int iLocal = 0; iLocal < localCount; iLocal++) {
            AccountInfoItem localItem = localItemList.get(iLocal);

            boolean bLocalDataFound = false;
            for (int iRemote = 0; iRemote < remoteCount; iRemote++) {
                AccountInfoItem remoteData = remoteItemList.get(iRemote);
                String strRecordKey = remoteData.recordKey;
                if (localItem.recordKey.equals(strRecordKey)) {
                    bLocalDataFound = true;
                    break;
                }
            }

            if (bLocalDataFound) {
                continue;
            }

            // A row flagged for add is kept even though the file lacks it.
            if (localItem.extraData != null && localItem.extraData.equals(EXTRA_DATA_FOR_ADD_FLAG)) {	
                continue;
            }

            // A row flagged for modify is also kept rather than deleted; a null from
            // itemToJsonObject aborts the merge with SQL_ERROR.
            if (localItem.extraData != null && localItem.extraData.equals(EXTRA_DATA_FOR_MODIFY_FLAG)) {	
                JSONObject obj = itemToJsonObject(localItem);
                if (obj == null)
                    return SQL_ERROR;
                remoteItemList.add(remoteItemList.size(), localItem);
                LogUtils.warn(TAG, "client modify " + localItem.toString());
                continue;
            }

            // An unflagged local row missing from the file is deleted locally.
            deleteByRecordKey(localItem.recordKey);
            LogUtils.warn(TAG, "delete local card:" + localItem.toString());

        }

        LogUtils.warn(TAG, "end mergeWithRemoteData");
        // Reaching this point always returns SQL_OK, since every failure returns earlier.
        return nMergeRet;
    }

    /**
     * Returns null if any entry is malformed, discarding entries already parsed. Each item's recordKey
     * comes from the entry's key, overriding record_key inside value.
     */
    private List<AccountInfoItem> parseJsonItems(String content) {
        List<AccountInfoItem> itemList = new ArrayList<AccountInfoItem>();
        try {

            JSONObject jSonWholeRoot = new JSONObject(content);
            // getJSONArray throws if data is missing or is not an array, which makes the whole
            // result null.
            JSONArray serverData = jSonWholeRoot.getJSONArray(JSON_DATA);
            int iCount = serverData.length();
            for (int i = 0; i < iCount; i++) {
                JSONObject jSonItem = serverData.getJSONObject(i);
                // The value is base64-decoded as UTF-8 and parsed as a JSON object; a value that
                // does not parse fails the whole list.
                String strValue = jSonItem.optString(JSON_VALUE);
                strValue = CryptoUtils.base64DecodeToString(strValue, "UTF-8");
                JSONObject jSonValue = new JSONObject(strValue);
                AccountInfoItem item = itemFromJson(jSonValue);
                // A missing key leaves recordKey as the empty string from optString.
                item.recordKey = jSonItem.optString(JSON_KEY);
                itemList.add(item);
            }
        } catch (JSONException e) {
            itemList = null;
            e.printStackTrace();
        }

        return itemList;
    }

    public String readLocalJson() {
        // Loads the whole file into a buffer sized by available() and decodes it with the platform
        // default charset; returns null if the file is absent or an IOException occurs.
        String path = getJsonFilePath();
        File file = new File(path);
        if (file.exists()) {
            try {
                FileInputStream inputStream = new FileInputStream(file);
                byte[] data = new byte[inputStream.available()];
                inputStream.read(data, 0, inputStream.available());
                String ret = new String(data);
                inputStream.close();
                return ret;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private AccountInfoItem findByRecordKey(String strRecordKey,
                                            List<AccountInfoItem> list) {
        // A null key never matches. Otherwise the list is scanned in order and the first item with
        // an equal recordKey is returned.
        if (strRecordKey == null) {
            return null;
        }

        // Each call is a linear scan, so a merge costs about remote × local comparisons.
        int nSize = list.size();

        for (int i = 0; i < nSize; i++) {
            AccountInfoItem item = (AccountInfoItem) list.get(i);
            if (strRecordKey.equals(item.recordKey)) {
                return item;
            }
        }

        return null;
    }


    private AccountInfoItem itemFromJson(JSONObject json) {
    	// Missing keys fall back to the optString and optInt defaults, an empty string or 0; a
    	// type of 0 is later raised to 1 by insertItem.
    	AccountInfoItem item = new AccountInfoItem();
		
    	item.recordKey = json.optString(JSON_RECORD_KEY);
    	item.version = json.optString(JSON_VERSION);
    	item.title = json.optString(JSON_TITLE);
        item.account = json.optString(JSON_ACCOUNT);
        item.password = json.optString(JSON_PASSWORD);
        item.note = json.optString(JSON_NOTE);
        item.createTime = json.optLong(JSON_CREATE_TIME);
        item.updateTime = json.optLong(JSON_UPDATE_TIME);
        item.type = json.optInt(JSON_RES_ID);
        // The extra object is kept as its JSON text in sortKey, so {"extra":{"a":1}} gives sortKey
        // {"a":1}; a missing or non-object extra gives "{}".
        JSONObject joSort = json.optJSONObject(JSON_EXTRA);      
        if(joSort != null)
        	item.sortKey = joSort.toString();
        else
        	item.sortKey = (new JSONObject()).toString();       
        return item;
    }

    private JSONObject itemToJsonObject(AccountInfoItem item) {
        // Returns null instead of a partial object if a put throws JSONException.
        JSONObject json = new JSONObject();
        try {
            json.put(JSON_VERSION, item.version);
            json.put(JSON_RECORD_KEY, item.recordKey);
            json.put(JSON_TITLE, item.title);
            json.put(JSON_ACCOUNT, item.account);
            json.put(JSON_PASSWORD, item.password);
            json.put(JSON_NOTE, item.note);
            json.put(JSON_CREATE_TIME, item.createTime);
            json.put(JSON_UPDATE_TIME, item.updateTime);
            json.put(JSON_RES_ID, item.type);
            json.put(JSON_EXTRA, new JSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }
        return json;
    }

    //search
    public List<AccountInfoItem> searchByTitle(String title){
	    // Unlike getAllItems, this always decrypts account, password and note, and rows come
	    // newest first as ordered by queryByTitle.
	    List<AccountInfoItem> list = new ArrayList<AccountInfoItem>();
	    Cursor cursor = queryByTitle(title);
	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	        AccountInfoItem item = new AccountInfoItem();
	
	        item.recordKey = cursor.getString(cursor.getColumnIndex("record_key"));
	        item.title = cursor.getString(cursor.getColumnIndex("title"));
	        item.account = cursor.getString(cursor.getColumnIndex("account"));
	        item.password = cursor.getString(cursor.getColumnIndex("password"));
	        item.note = cursor.getString(cursor.getColumnIndex("note"));
	        item.account = SyncCrypto.decryptWithPassword(item.account);
	        item.password = SyncCrypto.decryptWithPassword(item.password);
	        item.note = SyncCrypto.decryptWithPassword(item.note);
	        item.createTime = cursor.getLong(cursor.getColumnIndex("create_time"));
	        item.source = cursor.getString(cursor.getColumnIndex("create_from"));
	        item.updateTime = cursor.getLong(cursor.getColumnIndex("updated_time"));
	        item.modifyFrom = cursor.getString(cursor.getColumnIndex("modify_from"));
	        item.extraData = cursor.getString(cursor.getColumnIndex("extra_data"));
	        item.version = cursor.getString(cursor.getColumnIndex("version"));
	        item.type =  cursor.getInt(cursor.getColumnIndex("res_id"));
	        item.sortKey = cursor.getString(cursor.getColumnIndex("extra"));
	        
	        list.add(item);
	        cursor.moveToNext();
	    }
	    // The cursor is closed here; an empty match gives an empty list.
	    cursor.close();
	
	    return list;
	    
    }

    /**
     * Substring match on the title column (item.title). For example, "mail" matches "Gmail
     * login". The term is bound as an argument, but % and _ inside it still act as LIKE wildcards,
     * and a null title becomes the pattern "%null%".
     */
    public Cursor queryByTitle(String title) {
    	// Wraps the term in % on both sides, so an empty term matches every row with a non-null
    	// title.
    	String strTitle = "%"+title+"%";
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        String whereClause = "title" + " LIKE ?";
        
        // Logs only the where clause, never the search term.
        LogUtils.warn(TAG, whereClause+"");
        
        return db.query("account_info", DatabaseConstants.ACCOUNT_INFO_COLUMNS, whereClause,
                new String[]{strTitle}, null, null, "updated_time" + " DESC");
    }

}
