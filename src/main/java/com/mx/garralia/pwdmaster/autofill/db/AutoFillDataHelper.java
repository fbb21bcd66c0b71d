/*
 * Keeps the mxmagicfill table of saved logins in step with a per-user JSON file in the cache
 * directory, and turns rows back into that JSON for upload. The two merge methods read the file,
 * parse each base64 form entry into an AutoFillItem and then update, insert or delete rows through
 * the static record helpers. Export goes the other way: each row's current fields are laid over
 * its stored total_data JSON before it is base64-wrapped. Most methods fetch the current database
 * from BrowserDatabase on each call rather than holding one, and the only static state is the
 * lazily created instance. Insert and update store password exactly as the item holds it;
 * updatePassword, with encodeFormPassword, is the only path that encrypts, and
 * queryRecordsByDomain is the only one that decrypts.
 */
package com.mx.garralia.pwdmaster.autofill.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.pwdmaster.autofill.AutoFillItem;
import com.mx.garralia.sync.SyncCrypto;
import com.mx.brisarex.codec.CryptoUtils;
import com.mx.brisarex.codec.IoUtils;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.text.UrlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理从服务器下载的自动填充数据，并与本地数据进行合并。
 * Static, synchronized access to the mxmagicfill table. Most methods work on the current browser
 * database and return false, null or nothing when there is none.
 */
public class AutoFillDataHelper {
    public static final String TAG = "AutoFillDataHelper";
    /**
     * Created lazily by getInstance; the class has no instance fields, so all data lives in the
     * table and the cache file.
     */
    private static AutoFillDataHelper instance;

    /**
     * Text template for one entry of the upload data array; buildDataItem fills both placeholders
     * by plain string replacement and exportData parses the result back into a JSONObject, so the
     * substituted text must keep the JSON valid.
     */
    private static final String AUTOFILL_DATA_ITEM_TEMPLATE = "{\n" +
            "\"key\":\"to_be_replaced_value_key\",\n" +
            "\"value\":\"to_be_replaced_value\",\n" +
            "\"value_type\":\"binary\"\n" +
            "}\n";
    public static final String VALUE_TO_BE_REPLACED = "to_be_replaced_value";
    public static final String VALUE_KEY_TO_BE_REPLACED = "to_be_replaced_value_key";

    /**
     * Result codes of downloadFromServer and mergeRemoteConflicts; every early exit there yields
     * MERGE_DATA_FAIL.
     */
    public static final int MERGE_DATA_FAIL = 0;
    public static final int MERGE_DATA_SUCCESS = 1;

    public static final String EXTRA_DATA_FOR_ADD_FLAG = "extra_data_for_add_flag";
    public static final String JSON_MOBILE_DATA = "mobile_data";
    public static final String JSON_CREATE_FROM = "create_from";
    public static final String JSON_FORM = "form";
    public static final String JSON_MODIFY_FROM = "modify_from";
    public static final String JSON_DATA = "data";
    public static final String JSON_KEY = "key";
    public static final String JSON_VALUE = "value";
    public static final String JSON_VALUE_TYPE = "value_type";
    /**
     * Values for create_from and modify_from naming the platform that created or last edited an
     * entry; this class only copies those fields through and never compares them with these
     * constants.
     */
    public static final String FLAG_CREATE_OR_MODIFY_FROM_ANDROID = "android";
    public static final String FLAG_CREATE_OR_MODIFY_FROM_IOS = "ios";
    public static final String FLAG_CREATE_OR_MODIFY_FROM_PC = "pc";

    public static final String JSON_ICON_URL = "mobile_icon_url"; // mobile_data中的字段
    /**
     * Keys of each object in the form's elements array, as filled by toExportJson;
     * encodeFormPassword matches elements on one of id, name or index.
     */
    public static final String ELEMENTS_KEY_DISABLED = "disabled";
    public static final String ELEMENTS_KEY_EXTRA = "extra";
    public static final String ELEMENTS_KEY_TYPE = "type";
    public static final String ELEMENTS_KEY_VALUE = "value";
    public static final String ELEMENTS_KEY_NAME = "name";
    public static final String ELEMENTS_KEY_ID = "id";
    public static final String ELEMENTS_KEY_INDEX = "index";
    // form元素数组的key值
    public static final String FORM_KEY_ELEMENTS = "elements";
    public static final String FORM_KEY_NAME = "name"; // 在表单中的key
    public static final String FORM_KEY_ID = "id";
    public static final String FORM_KEY_LENGTH = "length";
    public static final String FORM_KEY_METHOD = "method";
    public static final String FORM_KEY_TITLE = "title";
    public static final String FORM_KEY_EXTRA = "extra";
    public static final String FORM_KEY_USER_NAME_VALUE = "user_name_value";
    public static final String FORM_KEY_PASSWORD_VALUE = "password_value";
    public static final String FORM_KEY_TARGET = "target"; // 在表单中的key值
    public static final String FORM_KEY_SAVE_PASSWORD_CHECKED = "SavePasswordChecked"; // 在表单中的key
    public static final String FORM_KEY_PASSWORD_ATTR = "password_attr"; // 在表单中的key值
    public static final String FORM_KEY_PASSWORD_ID = "password_id"; // 在表单中的key值
    public static final String FORM_KEY_USER_NAME_ATTR = "user_name_attr"; // 在表单中的key值
    public static final String FORM_KEY_USER_NAME_ID = "user_name_id"; // 在表单中的key值
    public static final String FORM_KEY_ENCODING = "encoding"; // 在表单中的key值
    public static final String FORM_KEY_DATETIME = "datetime"; // 在表单中的key值
    public static final String FORM_KEY_VENDOR_ID = "vendor_id";
    public static final String FORM_KEY_ORIGIN = "origin"; // 在表单中的key值
    public static final String FORM_KEY_SCHEME = "scheme"; // 在表单中的key值
    public static final String FORM_KEY_ACTION = "action"; // 在表单中的key
    public static final String FORM_KEY_SIGNON = "signon"; // 在表单中的key值
    public static final String FORM_KEY_DEFAULT = "default";
    public static final String FORM_KEY_AUTOCOMPLETE = "autocomplete";
    /**
     * A true value makes parseRemoteData drop the entry, so blacklisted sites never reach the
     * table through the merge methods.
     */
    public static final String FORM_KEY_BLACKLIST = "blacklist";
    public static final String FORM_KEY_SSL_VALID = "ssl_valid";
    /**
     * Top-level keys of the upload document written by exportData.
     */
    public static final String JSON_APP = "app";
    public static final String JSON_VER = "ver";

    /**
     * Creates the shared instance on the first call and returns that same instance on every later
     * call.
     */
    public static AutoFillDataHelper getInstance() {
        if (instance == null) {
            instance = new AutoFillDataHelper();
        }
        return instance;
    }

    /**
     * 清除本地数据的修改标志
     */
    public void clearLocalModifiedFlag() {
        logDebug("clearLocalModifiedFlag");
        // Clearing extra_data on every row is what drops the local modified mark; insertRecord and
        // updateRecord write item.extraData, so a row keeps whatever mark its item carried until
        // this runs.
        AutoFillDataHelper.clearExtraData();
    }

    /**
     * 将AutoFill数据导出json字符串
     *
     * @return 表中所有数据的json字符串，可用来向服务器上传数据。
     */
    public String exportData() {
        // queryAll yields null only with no current database or an SQLException while reading; an
        // empty table still produces an upload document whose data array is empty.
        List<AutoFillItem> items = queryAll();
        if (items == null)
            return null;
        int itemSize = items.size();
        if (itemSize >= 0) {
            JSONObject json = new JSONObject();
            try {
                json.put(JSON_APP, "max5-fill");
                json.put(JSON_VER, 1);
                JSONArray itemArray = new JSONArray();
                JSONObject itemJson = null;
                // Each row becomes one data entry: toFormJson merges the row's editable fields
                // into its stored JSON, that text is base64-encoded from its
                // platform-default-charset bytes, and the record id becomes the entry key, keeping
                // queryAll's newest-first order.
                for (int i = 0; i < itemSize; i++) {
                    AutoFillItem item = items.get(i);
                    String formJson = toFormJson(item);
                    String dataItem = buildDataItem(item.recordId, CryptoUtils.base64EncodeToString(formJson.getBytes()));
                    itemJson = new JSONObject(dataItem);
                    itemArray.put(i, itemJson);
                }
                json.put(JSON_DATA, itemArray);
                // data={"app":"max5-fill","ver":1,"data":[{"key":"to_be_replaced_value_key",
                // "value_type":"binary","value":"to_be_replaced_value"}]}
                logData("export data to server, data = ", json.toString());
                // Any JSONException, including one from parsing a filled template, discards the
                // whole export and returns null.
                return json.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Replaces the key placeholder before the value placeholder because the value placeholder is a
     * prefix of it; in the other order to_be_replaced_value_key would turn into the base64 text
     * followed by _key, and the record id would never be inserted.
     */
    private String buildDataItem(String recordId, String s) {
        return AUTOFILL_DATA_ITEM_TEMPLATE.replace(VALUE_KEY_TO_BE_REPLACED, recordId)
                .replace(VALUE_TO_BE_REPLACED, s);
    }

    /**
     * Takes a label and a payload but has an empty body, so the data dumps in the export and
     * download paths print nothing.
     */
    private void logData(String s, String toString) {
    }

    /**
     * Per-user location of the sync file that both merge methods read; for example, a cache dir of
     * /cache and user id 42 give /cache/42_autofill.json.
     */
    public String getAutoFillFilePath() {
        return AppEnvironment.getInstance().getCacheDirPath() + File.separator
                + AccountManager.getInstance().getUserId() + "_autofill.json";
    }

    /**
     * 用从服务器下载的数据更新本地数据，保持服务器和本地数据一致。
     *
     * @return 下载结果是成功还是失败，可以是此方法定义的常量
     */
    public int downloadFromServer() {
        // Every early return below leaves MERGE_DATA_FAIL; success is returned only after all
        // updates, deletions and inserts have run.
        int ret = MERGE_DATA_FAIL;
        String remoteFile = getAutoFillFilePath();
        if (remoteFile == null)
            return ret;
        String remoteData = readFileContent(remoteFile);
        logData("only download, data from server, data = ", remoteData);
        if (remoteData == null)
            return ret;
        List<String> updatedRecordIds = new ArrayList<>();
        SQLiteDatabase database = BrowserDatabase.getInstance().getCurrentDatabase();
        // 暂存要添加到本地数据库的新数据项
        List<AutoFillItem> newItems = new ArrayList<>();
        // A null list means the file did not parse as sync JSON; returning here happens before any
        // write, so the table is untouched.
        List<AutoFillItem> items = parseRemoteData(remoteData);
        if (items == null)
            return ret;
        // With a non-empty list, existing rows are updated, missing ones are inserted and
        // unmatched local rows are deleted; an empty list takes the else branch, where
        // deleteRecordsNotIn with no ids drops its where clause and clears the whole table.
        if (items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                AutoFillItem item = items.get(i);
                // 如果记录存在，更新
                if (AutoFillDataHelper.recordExists(database, item.recordId)) {
                    AutoFillDataHelper.updateRecord(item);
                    updatedRecordIds.add(item.recordId);
                } else {
                    newItems.add(item);
                }
            }
            // 删除本地server数据中没有的数据项
            if (updatedRecordIds.size() > 0) {
                if (!AutoFillDataHelper.deleteRecordsNotIn(updatedRecordIds))
                    return ret;
            }
            // 将server数据中本地没有的添加到本地
            database = BrowserDatabase.getInstance().getCurrentDatabase();
            // Stops at the first failed insert; rows updated, deleted or inserted before it stay
            // changed, because these steps do not share a transaction.
            for (int i = 0; i < newItems.size(); i++) {
                if (!AutoFillDataHelper.insertRecord(database, newItems.get(i))) {
                    return ret;
                }
            }
        } else if (items != null && items.size() == 0) {
            // server数据为空的话，只删除本地所有数据
            if (!AutoFillDataHelper.deleteRecordsNotIn(updatedRecordIds)) {
                return ret;
            }
        }
        return MERGE_DATA_SUCCESS;
    }

    /**
     * 发生版本冲突时，将服务器上存在而本地不存在的数据添加到本地。
     *
     * @return 合并结果是成功还是失败，可以是此方法定义的常量
     */
    public int mergeRemoteConflicts() {
        // Unlike downloadFromServer this only adds rows: local rows with the same id keep their
        // local values, and local rows absent from the file are kept.
        logDebug("mergeWithRemoteData");
        int ret = MERGE_DATA_FAIL;
        String remoteFile = getAutoFillFilePath();
        if (remoteFile == null)
            return ret;
        String remoteData = readFileContent(remoteFile);
        logData("conflict download, data from server, data = ", remoteData);
        SQLiteDatabase database = BrowserDatabase.getInstance().getCurrentDatabase();
        // A missing or unreadable file returns MERGE_DATA_FAIL, and so does an unparsable one,
        // because items is then null.
        if (remoteData != null) {
            List<AutoFillItem> items = parseRemoteData(remoteData);
            if (items != null && items.size() >= 0) {
                for (int i = 0; i < items.size(); i++) {
                    AutoFillItem item = items.get(i);
                    // 处理服务器上存在，本地不存在的数据，直接在本地添加即可
                    if (!AutoFillDataHelper.recordExists(database, item.recordId)) {
                        if (!AutoFillDataHelper.insertRecord(BrowserDatabase.getInstance().getCurrentDatabase(), item)) {
                            return ret;
                        }
                    }
                }
                // Also reached when the file holds no entries, so an empty server list counts as a
                // successful merge with nothing inserted.
                ret = MERGE_DATA_SUCCESS;
            }
        }
        return ret;
    }

    /**
     * Runs caller-built SQL on the current database; queryItems reads every mxmagicfill column, so
     * callers select all columns from that table, as queryAll and searchItems do.
     */
    public List<AutoFillItem> queryBySql(String sql) {
        return queryItems(BrowserDatabase.getInstance().getCurrentDatabase(), sql);
    }

    /**
     * Returns null when the database or cursor is null or an SQLException occurs while reading; no
     * matching rows give an empty list. Password is copied as stored, without the decryption
     * queryRecordsByDomain applies.
     */
    public List<AutoFillItem> queryItems(SQLiteDatabase database, String sql) {
        if (database == null)
            return null;
        Cursor cursor = database.rawQuery(sql, null);
        List<AutoFillItem> items = new ArrayList<AutoFillItem>();
        if (cursor != null) {
            AutoFillItem item = null;
            try {
                while (cursor.moveToNext()) {
                    item = new AutoFillItem();
                    item.recordId = cursor
                            .getString(cursor.getColumnIndex("record_id"));
                    item.rawUrl = cursor.getString(cursor.getColumnIndex("rawUrl"));
                    item.title = cursor.getString(cursor.getColumnIndex("title"));
                    item.username = cursor.getString(cursor.getColumnIndex("username"));
                    item.password = cursor.getString(cursor.getColumnIndex("password"));
                    item.host = cursor.getString(cursor.getColumnIndex("host"));
                    item.iconUrl = cursor.getString(cursor.getColumnIndex("icon_url"));
                    // Read as int, matching the int lastUpdatedTime that parseRemoteData fills
                    // through optInt.
                    item.lastUpdatedTime = cursor.getInt(cursor.getColumnIndex("last_updated_time"));
                    item.createFrom = cursor.getString(cursor.getColumnIndex("create_from"));
                    item.modifyFrom = cursor.getString(cursor.getColumnIndex("modify_from"));
                    item.totalData = cursor.getString(cursor.getColumnIndex("total_data"));
                    item.extraData = cursor.getString(cursor.getColumnIndex("extra_data"));
                    item.extra = cursor.getString(cursor.getColumnIndex("extra"));
                    items.add(item);
                }
            } catch (SQLException e) {
                e.printStackTrace();
                return null;
            } finally {
                // The finally closes the cursor on both the normal path and the SQLException path.
                cursor.close();
            }
            return items;
        }
        return null;
    }

    /**
     * Newest first by last_updated_time; exportData keeps this order in its data array.
     */
    public List<AutoFillItem> queryAll() {
        StringBuilder sb = new StringBuilder();
        sb.append("select * from ");
        sb.append("mxmagicfill");
        sb.append(" order by ");
        sb.append("last_updated_time").append(" DESC");
        return queryBySql(sb.toString());
    }

    /**
     * 检索标题、用户名和URL匹配数据
     * @param keyWords 关键字
     * @return 匹配list
     */
    public List<AutoFillItem> searchItems(String keyWords) {
        // 转义单引号，避免关键字破坏SQL语句
        String escapedKeyWords = keyWords == null ? null : keyWords.replace("'", "''");
        // For example O'Brien becomes O''Brien inside '%O''Brien%'. Percent and underscore in the
        // keyword are not escaped and still act as LIKE wildcards, and SQLite's LIKE ignores ASCII
        // case, so matching over title, username and rawUrl is case-insensitive.
        String sb = "select * from mxmagicfill where title like '%" +
                escapedKeyWords +
                "%' or username like '%" +
                escapedKeyWords +
                "%' or rawUrl like '%" +
                escapedKeyWords +
                "%' order by last_updated_time DESC";
        return queryBySql(sb);
    }

    /**
     * Returns null when the file is absent or reading throws IOException; otherwise decodes the
     * bytes with the platform default charset.
     */
    private String readFileContent(String path) {
        File file = new File(path);
        if (file.exists()) {
            try {
                FileInputStream input = new FileInputStream(file);
                byte[] by = new byte[input.available()];
                input.read(by, 0, input.available());
                String remoteData = new String(by);
                input.close();
                return remoteData;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /*
     * data=[{ "key": "", "value": "", "value_type" : "binary" }]
     * key: 记录ID
     * value: 自动填充json的base64
     */
    private List<AutoFillItem> parseRemoteData(String remoteData) {
        // Returns null if any entry fails to parse, so one malformed record makes both merge
        // methods fail before they write anything; skipped blacklisted entries can make the list
        // shorter than the data array.
        List<AutoFillItem> items = new ArrayList<AutoFillItem>();
        try {
            JSONObject json = new JSONObject(remoteData);
            JSONArray jsonArray = json.getJSONArray(JSON_DATA);
            int itemSize = jsonArray.length();
            AutoFillItem item = null;
            JSONObject jsonObject = null;
            for (int i = 0; i < itemSize; i++) {
                item = new AutoFillItem();
                jsonObject = jsonArray.getJSONObject(i);
                item.recordId = jsonObject.optString(JSON_KEY);
                String base64EncodeString = jsonObject.optString(JSON_VALUE);
                // The decoded value must be a JSON object holding a form object; otherwise the
                // JSONException aborts the whole parse.
                String formJsonString = CryptoUtils.base64DecodeBytesToString(base64EncodeString.getBytes(), "UTF-8");
                JSONObject object = new JSONObject(formJsonString);
                JSONObject form = object.getJSONObject(JSON_FORM);
                // 当遇到blacklist时，直接跳过本条集合数据
                if (form.optBoolean(FORM_KEY_BLACKLIST)) {
                    continue;
                }
                item.rawUrl = form.optString(FORM_KEY_ORIGIN);
                // host is derived from origin through UrlUtils and stored so that
                // queryRecordsByDomain can match on it.
                item.host = UrlUtils.getHost(item.rawUrl);
                item.title = form.optString(FORM_KEY_TITLE);
                item.username = form.optString(FORM_KEY_USER_NAME_VALUE);
                item.password = form.optString(FORM_KEY_PASSWORD_VALUE);
                // A missing datetime becomes 0 through optInt.
                item.lastUpdatedTime = form.optInt(FORM_KEY_DATETIME);
                item.extra = form.optString(FORM_KEY_EXTRA);

                JSONObject mobileData = object.optJSONObject(JSON_MOBILE_DATA);
                // When mobile_data is absent, iconUrl keeps whatever value a new AutoFillItem
                // starts with.
                if (mobileData != null) {
                    item.iconUrl = mobileData != null ? mobileData.optString(JSON_ICON_URL) : "";
                }
                // create_from and modify_from are plain strings, as toFormJson writes them.
                item.createFrom = object.optString(JSON_CREATE_FROM);
                item.modifyFrom = object.optString(JSON_MODIFY_FROM);
                // The full decoded JSON is kept as totalData so toFormJson can later rebuild the
                // upload entry with every original key, not just the ones that have table columns.
                item.totalData = formJsonString;
                items.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return items;
    }

    /**
     * 此方法用 totalData的json串替换form表单中的可能已经改变的数据项，如用户修改了密码等
     * totalData是原始的json数据
     *
     * @param item 数据
     * @return 包含form和mobile_data的JSON串
     */
    public String toFormJson(AutoFillItem item) {
        // Returns null for a null item, and also when totalData has no "form" object (caught
        // JSONException).
        if (item == null)
            return null;
        // Starts from the stored totalData, so keys with no table column, such as elements, action
        // and encoding, survive. Only origin, the credentials, title, datetime, the icon URL and
        // the create and modify sources are overwritten.
        String formJsonString = null;
        String totalData = item.totalData;
        JSONObject object = null;
        try {
            object = new JSONObject(totalData);
            JSONObject form = object.getJSONObject(JSON_FORM);
            // JSONObject.put with a null value removes that key, so a null field on the item drops
            // the key from the form rather than writing null.
            form.put(FORM_KEY_ORIGIN, item.rawUrl);
            form.put(FORM_KEY_PASSWORD_VALUE, item.password);
            form.put(FORM_KEY_USER_NAME_VALUE, item.username);
            form.put(FORM_KEY_TITLE, item.title);
            form.put(FORM_KEY_DATETIME, item.lastUpdatedTime);
            // 替换form表单中的相应数据
            object.put(JSON_FORM, form);

            JSONObject mobileData = object.optJSONObject(JSON_MOBILE_DATA);
            if (mobileData == null)
                mobileData = new JSONObject();
            mobileData.put(JSON_ICON_URL, item.iconUrl);
            // 替换mobile_data中的相应数据
            object.put(JSON_MOBILE_DATA, mobileData);
            // 和数据表中的createFrom和modifyForm保持一致
            object.put(JSON_CREATE_FROM, item.createFrom);
            object.put(JSON_MODIFY_FROM, item.modifyFrom);
            formJsonString = object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return formJsonString;
    }

    /**
     * 生成导出格式的json串，空的数据项填入类型对应的默认值
     */
    public String toExportJson(AutoFillItem item) {
        // Returns null for a null item or on a JSONException. Unlike toFormJson, this ignores
        // totalData and builds a fresh document: md5 carries the record id, origin and signon both
        // carry rawUrl, and every other form key gets an empty, false or zero default.
        if (item == null)
            return null;
        String formJsonString = null;
        JSONObject object = null;
        try {
            object = new JSONObject();
            object.put("version", "5.0");
            object.put("isManual", false);
            object.put("md5", item.recordId);

            JSONObject mobileData = new JSONObject();
            mobileData.put(JSON_ICON_URL, item.iconUrl);
            object.put(JSON_MOBILE_DATA, mobileData);

            JSONObject form = new JSONObject();
            form.put(FORM_KEY_ORIGIN, item.rawUrl);
            form.put(FORM_KEY_SIGNON, item.rawUrl);
            form.put(FORM_KEY_DEFAULT, false);
            form.put(FORM_KEY_AUTOCOMPLETE, false);
            form.put(FORM_KEY_SSL_VALID, false);
            form.put(FORM_KEY_VENDOR_ID, 0);
            form.put(FORM_KEY_BLACKLIST, false);
            form.put(FORM_KEY_SCHEME, 0);
            form.put(FORM_KEY_ACTION, "");
            form.put(FORM_KEY_SAVE_PASSWORD_CHECKED, 0);
            form.put(FORM_KEY_PASSWORD_ATTR, "");
            form.put(FORM_KEY_PASSWORD_ID, "");
            form.put(FORM_KEY_PASSWORD_VALUE, item.password);
            form.put(FORM_KEY_USER_NAME_ATTR, "");
            form.put(FORM_KEY_USER_NAME_ID, "");
            form.put(FORM_KEY_USER_NAME_VALUE, item.username);
            form.put(FORM_KEY_TITLE, item.title);
            form.put(FORM_KEY_ENCODING, "");
            form.put(FORM_KEY_LENGTH, 0);
            form.put(FORM_KEY_METHOD, "");
            form.put(FORM_KEY_ID, "");
            form.put(FORM_KEY_NAME, "");
            form.put(FORM_KEY_TARGET, "");
            form.put(FORM_KEY_DATETIME, item.lastUpdatedTime);
            form.put(FORM_KEY_EXTRA, new JSONObject());

            // The elements array always holds exactly one placeholder element with index -1 and
            // empty strings, not the page's real fields.
            JSONArray jsonArray = new JSONArray();
            JSONObject element = new JSONObject();
            element.put(ELEMENTS_KEY_ID, "");
            element.put(ELEMENTS_KEY_INDEX, -1);
            element.put(ELEMENTS_KEY_NAME, "");
            element.put(ELEMENTS_KEY_TYPE, "");
            element.put(ELEMENTS_KEY_VALUE, "");
            element.put(ELEMENTS_KEY_DISABLED, false);
            element.put(ELEMENTS_KEY_EXTRA, new JSONObject());
            jsonArray.put(0, element);
            form.put(FORM_KEY_ELEMENTS, jsonArray);

            object.put(JSON_FORM, form);

            formJsonString = object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return formJsonString;
    }

    private static void logDebug(String message) {
        // Logs at warn level under TAG.
        LogUtils.warn(TAG, message);
    }

    /**
     * Counts rows matching a where clause given without the WHERE keyword, such as title like
     * '%mail%'; a null selection counts every row. COUNT skips rows whose record_id is null, and
     * the result column is looked up by the same expression text, Count(record_id).
     */
    public int countItems(String selection) {
        SQLiteDatabase database = BrowserDatabase.getInstance().getCurrentDatabase();
        String[] columns = new String[] { "Count(record_id)" };
        Cursor cursor = database.query("mxmagicfill", columns, selection, null, null, null, null);
        int ret = 0;
        // An aggregate query returns one row, so moveToNext normally succeeds; otherwise ret stays
        // 0.
        if (cursor.moveToNext()) {
            ret = cursor.getInt(cursor.getColumnIndex(columns[0]));
        }
        cursor.close();
        return ret;
    }


    public static synchronized void clearExtraData() {
        SQLiteDatabase database = BrowserDatabase.getInstance().getCurrentDatabase();
        if (database == null) {
            return;
        }

        // Has no where clause, so every row loses its extra_data.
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

        // The id is bound as a parameter, so quotes in it need no escaping; returns true only when
        // at least one row was removed.
        int value = database.delete("mxmagicfill",
                "record_id =  ?", new String [] {recordId});

        return value > 0;
    }

    /**
     * 根据域名查询该域名下所有的 record 记录
     */
    public static synchronized List<AutoFillItem> queryRecordsByDomain(final String domain) {
        // Returns null when the database or domain is null, and an empty list when nothing
        // matches.
        List<AutoFillItem> itemList = null;
        SQLiteDatabase database = BrowserDatabase.getInstance().getCurrentDatabase();
        if (database == null || domain == null) {
            return itemList;
        }

        LogUtils.warn("AutoFillHelper", "queryRecordsByDomain, domain=" + domain);
        // Matches the exact host or any subdomain. For domain example.com, hosts example.com and
        // mail.example.com match through the two arguments, while badexample.com does not, because
        // the like pattern requires the leading dot.
        String sql =  "select * from mxmagicfill where host = ? or host like ?";
        Cursor cursor = null;

        try {
            cursor = database.rawQuery(sql, new String[] {domain, "%." + domain});

            if (cursor != null) {
                itemList = new ArrayList<>();

                while (cursor.moveToNext()) {
                    // Unlike queryItems, create_from, modify_from and total_data are not read, so
                    // items from here carry no totalData.
                    AutoFillItem item = new AutoFillItem();
                    item.recordId = cursor.getString(cursor.getColumnIndex("record_id"));
                    item.rawUrl = cursor.getString(cursor.getColumnIndex("rawUrl"));
                    item.host = cursor.getString(cursor.getColumnIndex("host"));
                    item.title = cursor.getString(cursor.getColumnIndex("title"));
                    item.username = cursor.getString(cursor.getColumnIndex("username"));
                    // This is the only query that decrypts password; a null result from decryption
                    // becomes an empty string, so callers always get a non-null password.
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
            // Stores the current time in epoch seconds; for example 12345678 ms becomes 12345.
            values.put("last_updated_time", System.currentTimeMillis() / 1000);
            // update returns the number of changed rows, so an id that matches no row still counts
            // as success here; only -1 is treated as failure.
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

    public static synchronized boolean updatePassword(AutoFillItem item, String newPassword) {
        // Takes the plaintext newPassword, which is encrypted here for the password column and
        // again inside encodeFormPassword for the stored form JSON. An empty or null cipher result
        // returns false before anything is written.
        SQLiteDatabase database = BrowserDatabase.getInstance().getCurrentDatabase();
        if (item == null || database == null) return false;
        boolean success = true;

        try {
            String cypherPassword = SyncCrypto.encryptWithPassword(newPassword);
            if (TextUtils.isEmpty(cypherPassword)) {
                return false;
            }

            ContentValues values = new ContentValues();
            // item.totalData is replaced before the update runs, so the caller's item holds the
            // new form JSON even if no row is changed.
            item.totalData = encodeFormPassword(item.totalData, newPassword);
            values.put("total_data", item.totalData);

            values.put("password", cypherPassword);
            values.put("last_updated_time", System.currentTimeMillis() / 1000);
            // Unlike updateLastUpdatedTime, zero affected rows counts as a failure here.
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
        // Returns null for null input, and the input unchanged when it has no form object or
        // cannot be parsed.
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

            // password_value is rewritten whenever a form object exists; element values are
            // touched only when password_attr names a known attribute and password_id is
            // non-empty.
            firstObject.put("password_value", SyncCrypto.encryptWithPassword(newPassword));
            String passwordAttr = firstObject.optString("password_attr");
            String passwordId = firstObject.optString("password_id");
            // password_attr names the element key that identifies the password field and
            // password_id holds the value to look for. With attr name and id pwd, each element
            // whose name is pwd gets its value replaced. Index is compared as text, so index 3
            // matches password_id 3.
            if (TextUtils.isEmpty(passwordAttr)
                    || !(passwordAttr.equals("id")
                    || passwordAttr.equals("name")
                    || passwordAttr.equals("index"))) {
                return formObject.toString();
            }

            if (TextUtils.isEmpty(passwordId)) {
                return formObject.toString();
            }

            // A missing elements array skips the loop, so only the password_value change is kept.
            for (int i = 0; elementsArray != null && i < elementsArray.length(); i++) {
                JSONObject element = elementsArray.getJSONObject(i);
                if (passwordId.equals(element.optString(passwordAttr))) {
                    element.put("value", SyncCrypto.encryptWithPassword(newPassword));
                }
            }

            // totalData is reassigned only here, so a JSONException thrown earlier in the loop
            // returns the original text with none of the changes.
            totalData = formObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return totalData;
    }

    /**
     * True only when exactly one row has this id; a null id or database gives false, and so would
     * several rows sharing the id.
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
     * Writes every column, including record_id, exactly as the item holds them, without encrypting
     * password; the caller supplies the database. insert reports errors as -1 rather than
     * throwing, and that becomes false.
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
     * Overwrites every column except record_id for the row with item.recordId, so a field left
     * null on the item becomes null in the table. An id matching no row still returns true, since
     * only -1 counts as failure.
     */
    public static synchronized boolean updateRecord(AutoFillItem item) {
        SQLiteDatabase database = BrowserDatabase.getInstance().getCurrentDatabase();
        if (item == null || database == null) {
            return false;
        }
        LogUtils.warn("AutoFillDataHelper", "updateRecord, recordId=" + item.recordId);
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
     * Builds the id list as quoted literals: for ids a and b'c the clause is where record_id not
     * in ('a', 'b''c'). A null or empty list leaves the clause empty, so every row is deleted.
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
        LogUtils.warn("AutoFillDataHelper", sql);

        SQLiteDatabase database = BrowserDatabase.getInstance().getCurrentDatabase();
        if (database != null) {
            // execSQL throws SQLException on bad SQL rather than returning false; true only means
            // a database was present to run the statement.
            database.execSQL(sql);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the stored total_data of the row with item.recordId, bound as a parameter. With no
     * database or no matching row the result is an empty string, and if several rows share the id,
     * the last one read wins.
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
