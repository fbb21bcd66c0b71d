/*
 * Copies default autofill credentials into a user's database and moves rows from an older
 * "mxautofill" table into the "mxmagicfill" table. importMagicFill runs on AsyncExecutor and works
 * in order. It checks that both databases exist, then loads the user's records keyed by an MD5 of
 * host plus username. It loads the defaults, keeps only those whose key is absent, inserts them
 * and posts an ImportEvent with success or failure. upgradeFromMx4 checks for the old table, then
 * one second later reads, renames and replaces it inside one transaction, retrying the inserts up
 * to three times.
 */
package com.mx.garralia.pwdmaster.autofill;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.event.ImportEvent;
import com.mx.garralia.pwdmaster.autofill.db.AutoFillDataHelper;
import com.mx.garralia.pwdmaster.autofill.db.UrlDomainHelper;
import com.mx.garralia.sync.SyncCrypto;
import com.mx.garralia.sync.SyncManager;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.codec.CryptoUtils;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;
import com.mx.brisarex.text.IdGenerator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ImportAutoFillDataHelper {
    private static final String TAG = "ImportAutoFillDataHelper";

    /**
     * Key used with CryptoUtils.decryptUrl to read passwords kept in the older format, both in the
     * old table and in existing user records.
     */
    private static final String MX4_AES_KEY = "YOUR_MX4_AES_KEY";

    private static final String MX4_AUTO_FILL_TABLE = "mxautofill";// mx4中数据库表名
    /**
     * Column names readRecords reads from each row of the old table.
     */
    private static final String MX4_AUTO_FILL_COLUMNS_USERNAME = "username";
    private static final String MX4_AUTO_FILL_COLUMNS_PASSWORD = "password";
    private static final String MX4_AUTO_FILL_COLUMNS_HOST = "host";

    /**
     * Number of insertAll passes upgradeFromMx4 makes; because insertAll removes each row from the
     * map once inserted, a later pass only tries rows that failed or were not reached.
     */
    private static final int RETRY_COUNT = 3;
    private static final String IMPORT_TAG = "max5-fill";

    /**
     * Returns at once; callers learn the outcome only from the ImportEvent posted in the finally
     * block, which runs on every path, including an exception from checkDatabases. userDb has to
     * stay open until the background task ends.
     */
    public static void importMagicFill(SQLiteDatabase userDb) {
        AsyncExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                boolean result = false;
                try {
                    // Throws IllegalStateException when the default database file or userDb is
                    // missing, which the catch turns into a failure event.
                    checkDatabases(userDb);

                    // 获取用户新旧记录
                    Map<String, AutoFillItem> existRecords = loadExistingRecords(userDb);
                    // 取出默认的填充数据
                    List<AutoFillItem> defaultRecords = loadDefaultRecords();

                    // 过滤出待插入的记录
                    List<AutoFillItem> newRecords = filterNewRecords(defaultRecords, existRecords);
                    // 将默认数据写入用户数据库中
                    result = insertRecords(newRecords, userDb);
                    // Sync is switched on only when something was inserted; an import with zero
                    // new records still reports success but leaves sync as it was.
                    if(result && newRecords.size() > 0) {
                        SyncManager.getInstance().setSyncEnabled(true, "auto_fill_syncer");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    result = false;
                } finally {
                    ImportEvent event = new ImportEvent(AccountManager.getInstance().getUserId(), "pwd_master",
                            result ? ImportEvent.IMPORT_STATE_SUCCESS : ImportEvent.IMPORT_STATE_FAIL);
                    BusProvider.getInstance().post(event);
                }
            }
        });
    }

    /**
     * Builds a map from md5Hex(host + username) to each existing user record, e.g. host "a.com"
     * and username "bob" give md5Hex("a.combob"), and a null part becomes the text "null". Each
     * password is re-encrypted from the older AES format into the SyncCrypto password format; if
     * that throws, it is logged and the item keeps its stored password. Two records with the same
     * key leave only the later one in the map, and filterNewRecords reads only the keys.
     */
    private static Map<String, AutoFillItem> loadExistingRecords(SQLiteDatabase userDb) {
        List<AutoFillItem> userRecordList = AutoFillDataHelper.getInstance().queryItems(
                userDb, "select * from mxmagicfill");
        Map<String, AutoFillItem> result = new HashMap<String, AutoFillItem>();
        for(AutoFillItem item : userRecordList) {
            String key = item.host + item.username;
            try {
                item.password = SyncCrypto.encryptWithPassword(CryptoUtils.decryptUrl(item.password, MX4_AES_KEY));
            } catch (Exception e){
                LogUtils.info(IMPORT_TAG, "getUserRecords, exception when change password");
            }
            result.put(CryptoUtils.md5Hex(key), item);
        }

        return result;
    }
    private static List<AutoFillItem> loadDefaultRecords() {
        // openOrCreateDatabase creates an empty file if none exists, which is why importMagicFill
        // calls checkDatabases before reaching this.
        SQLiteDatabase db = ApplicationHolder.getApplicationContext().openOrCreateDatabase("mxbrowser_default.db" , 0, null);
        List<AutoFillItem> defaultRecordList = AutoFillDataHelper.getInstance().queryItems(
                db, "select * from mxmagicfill");
        if(db.isOpen()) {
            db.close();
        }
        // An empty list rather than null lets filterNewRecords iterate without a check.
        if(defaultRecordList == null) {
            defaultRecordList = new ArrayList<AutoFillItem>();
        }

        return defaultRecordList;
    }

    /**
     * Changes each default item's password in place from account-key encryption to password
     * encryption, then keeps items whose md5Hex(host + username) is absent from existRecords.
     * Every default is converted, even those skipped. Two defaults with the same key are both
     * kept, since only existRecords is consulted.
     */
    private static List<AutoFillItem> filterNewRecords(List<AutoFillItem> newRecords, Map<String, AutoFillItem> existRecords) {
        List<AutoFillItem> result = new ArrayList<AutoFillItem>();
        int count = 0;
        for(AutoFillItem defaultItem : newRecords) {
            defaultItem.password = SyncCrypto.decryptWithAccountKey(defaultItem.password);
            count++;
            LogUtils.info(IMPORT_TAG, "default item " + count + " " + defaultItem.title);
            defaultItem.password = SyncCrypto.encryptWithPassword(defaultItem.password);
            String key = defaultItem.host + defaultItem.username;
            if(!existRecords.containsKey(CryptoUtils.md5Hex(key))) {
                result.add(defaultItem);
                LogUtils.info(IMPORT_TAG, defaultItem.title + "------will be inserted into user db");
            }
        }

        return result;
    }

    /**
     * An empty list counts as success. An item already present by recordId is skipped. A false
     * return from insertRecord stops at once with false, and earlier inserts stay in place. An
     * SQLException is logged, marks the result false and moves on to the next item.
     */
    private static boolean insertRecords(List<AutoFillItem> newRecords, SQLiteDatabase userDb) {
        if(newRecords.size() == 0) {
            return true;
        }
        boolean result = true;
        for(AutoFillItem item : newRecords) {
            try {
                if(AutoFillDataHelper.recordExists(userDb, item.recordId) || AutoFillDataHelper.insertRecord(userDb, item)) {
                    continue;
                }
                LogUtils.info(IMPORT_TAG, "insert failed, info = " + item.toString());
                return false;
            } catch (SQLException e) {
                // 出错后继续插入其余记录，但整体结果记为失败
                LogUtils.info(IMPORT_TAG, "insert SQLException, info = " + item.toString());
                result = false;
            }
        }

        return result;
    }

    // magic fill 自升级接口
    public boolean upgradeFromMx4(final boolean isDefaultDb, final SQLiteDatabase database) {
        boolean result = false;
        if (!tableExists(database, MX4_AUTO_FILL_TABLE)) {
            // 不存在mx4的数据库
            result = true;
            // The flag key starts with the user id, so each account keeps its own upgrade state.
            String userprefKey = AccountManager.getInstance().getUserId() + "autofill_has_upgrade_mx4_data";
            SharedPrefUtils.putBoolean(ApplicationHolder.getApplicationContext(), userprefKey, true);
        } else if (isDefaultDb == false && AccountManager.getInstance().getOnlineUser() != null
                && TextUtils.isEmpty(AccountManager.getInstance().getOnlineUser().sessionToken)){
            // 是登录用户，但是没有登录
            result = false;
        } else {
            // Returns true as soon as the task is scheduled, so true here does not mean the
            // migration succeeded; the work runs one second later on AsyncExecutor.
            AsyncExecutor.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Separate from the outer result, which has already been returned when this
                    // runs; it decides whether the transaction commits and whether the upgrade
                    // flag is stored.
                    boolean result = false;
                    long beginTime = System.currentTimeMillis();
                    // Rename, table creation and inserts share one transaction. If no insertAll
                    // pass succeeds, setTransactionSuccessful is skipped, so everything rolls back
                    // and the old table is left as it was.
                    database.beginTransaction();
                    try {
                    Map<String, HostCredential> mxAutoFill = queryTable(database, MX4_AUTO_FILL_TABLE);
                    // A null or empty map leaves result false, so nothing is committed and no flag
                    // is stored.
                    if (mxAutoFill != null && mxAutoFill.size() > 0) {
                        // After commit the old table exists only as "temp_mxautofill", so a later
                        // call finds no "mxautofill" table and takes the first branch, which
                        // stores the flag.
                        String rename = "ALTER table " + MX4_AUTO_FILL_TABLE + " RENAME TO " + "temp_" + MX4_AUTO_FILL_TABLE;
                        database.execSQL(rename);

                        // IF NOT EXISTS lets the rows go into a "mxmagicfill" table that is
                        // already there.
                        String createNewAutoFill = "CREATE TABLE IF NOT EXISTS mxmagicfill (record_id TEXT PRIMARY KEY,rawUrl TEXT,host TEXT,title TEXT,username TEXT,password TEXT,icon_url TEXT,last_updated_time INT,create_from TEXT,modify_from TEXT,total_data TEXT,extra_data TEXT,extra TEXT);";
                        database.execSQL(createNewAutoFill);
                        for (int i = 0; i < RETRY_COUNT; i++) {
                            if (insertAll(isDefaultDb, database, mxAutoFill)) {
                                result = true;
                                break;
                            }
                        }
                        if (!result) {
                            LogUtils.info(TAG, "upgrade failed");
                        }
                    }
                    if (result) {
                        database.setTransactionSuccessful();
                    }
                    } finally {
                        database.endTransaction();
                    }
                    if (result) {
                        // Only a user database stores the per-user flag; a default database is
                        // migrated without one.
                        if (isDefaultDb == false) {
                            LogUtils.info(TAG, "set auto fill upgrade success");
                            String userprefKey = AccountManager.getInstance().getUserId() + "autofill_has_upgrade_mx4_data";
                            SharedPrefUtils.putBoolean(ApplicationHolder.getApplicationContext(), userprefKey, true);
                        }
                        logRecords(database);
                    }
                    // Integer division drops the remainder, e.g. 1999 ms is logged as 0s and 2500
                    // ms as 2s.
                    LogUtils.info(TAG, "autofill upgrade cost " + (System.currentTimeMillis() - beginTime)/1000 + "s");
                }
            }, 1000);
            result = true;
        }

        return result;
    }

    /**
     * Logs host, title and username of every row; passwords are not logged.
     */
    private void logRecords(final SQLiteDatabase database) {
        List<AutoFillItem> mxAutoFill = AutoFillDataHelper.getInstance().queryItems(database , "select * from mxmagicfill");
        for (int i = 0; i < mxAutoFill.size(); i++) {
            AutoFillItem item = mxAutoFill.get(i);
            LogUtils.info(TAG, "host=" + item.host + " title = " + item.title +
                    " username=" + item.username);
        }
    }

    private static void checkDatabases(SQLiteDatabase userDb) {
        File file = ApplicationHolder.getApplicationContext().getDatabasePath("mxbrowser_default.db");
        // Checks the default database file on disk, not whether it opens or holds the expected
        // table.
        if (file.exists() == false || userDb == null) {
            throw new IllegalStateException("default db or user db not exist");
        }
    }

    /**
     * Inserts rows one at a time and removes each from mxAutoFill after it succeeds, so the map
     * shrinks across retries. Stops at the first failure and returns false. An empty map returns
     * false because the loop never runs; upgradeFromMx4 only calls it with a non-empty map.
     */
    private boolean insertAll(final boolean isDefaultDb, final SQLiteDatabase database, final Map<String, HostCredential> mxAutoFill) {
        boolean result = false;
        Iterator<HostCredential> iterator = mxAutoFill.values().iterator();
        while (iterator.hasNext()) {
            HostCredential credential = iterator.next();
            result = insertRecord(isDefaultDb, database, credential);
            if (!result) {
                LogUtils.info(TAG, "insertMx4DataToMx5Table failed, data=" + credential);
                break;
            }
            iterator.remove();
        }
        return result;
    }

    private boolean tableExists(SQLiteDatabase database, String tableName) {
        // sqlite_master lists the database's schema objects, so any row with this tbl_name means
        // the table exists.
        String sql = "select DISTINCT tbl_name from sqlite_master where tbl_name = '" + tableName + "'";
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * Returns null when the table is empty, the cursor is null or the query throws SQLException.
     * The cursor is closed in finally on every path.
     */
    private Map<String, HostCredential> queryTable(SQLiteDatabase database, String tableName) {
        Cursor cursor = null;
        Map<String, HostCredential> result = null;
        try {
            cursor = database.rawQuery("select * from " + tableName, null);
            if (cursor != null) {
                result = readRecords(cursor);
            }

            return result;
        } catch (SQLException e) {
            return result;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Maps each host to one credential and decrypts its password with the older AES key. Only the
     * first row per host is kept: rows (a.com, bob) then (a.com, amy) migrate only bob, and amy is
     * logged and dropped. Any exception, including a failed decryption, discards the whole map and
     * returns null.
     */
    private Map<String, HostCredential> readRecords(Cursor cursor) {
        if (cursor == null || cursor.getCount() <= 0) {
            return null;
        }
        Map<String, HostCredential> result = new HashMap<String, HostCredential>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    String host = cursor.getString(cursor.getColumnIndex(MX4_AUTO_FILL_COLUMNS_HOST));
                    String username = cursor.getString(cursor.getColumnIndex(MX4_AUTO_FILL_COLUMNS_USERNAME));
                    String password = cursor.getString(cursor.getColumnIndex(MX4_AUTO_FILL_COLUMNS_PASSWORD));
                    password = CryptoUtils.decryptUrl(password, MX4_AES_KEY);
                    if (!result.containsKey(host)) {
                        result.put(host, new HostCredential(host, username, password));
                    } else {
                        LogUtils.warn(TAG, "redundancy record, host = " + host);
                    }
                } while (cursor.moveToNext());
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    /**
     * Builds a new AutoFillItem from an old credential and inserts it. The title is the host, the
     * record id comes from IdGenerator, and totalData is computed before createFrom and modifyFrom
     * are set. Returns false without touching the database when password conversion yields null.
     */
    private boolean insertRecord(final boolean isDefaultDb, SQLiteDatabase database , HostCredential mx4Info) {
        boolean result = false;
        AutoFillItem item = new AutoFillItem();
        item.rawUrl = buildUrl(mx4Info.host, false);
        item.host = mx4Info.host;
        item.username = mx4Info.username;
        String password = convertPassword(isDefaultDb, mx4Info.password);
        if (password != null) {
            item.password = password;
        } else {
            return false;
        }
        // Seconds since the epoch cast to int, e.g. 12,345,678 ms becomes 12,345.
        item.lastUpdatedTime = (int) (System.currentTimeMillis() / 1000);
        item.title = mx4Info.host;
        item.extraData = "extra_data_for_add_flag";
        item.recordId = IdGenerator.generateId();
        item.totalData = AutoFillDataHelper.getInstance().toExportJson(item);
        item.createFrom = "android";
        item.modifyFrom = "android";
        result = AutoFillDataHelper.insertRecord(database, item);
        LogUtils.warn(TAG, (isDefaultDb ? "defaultDb " : "userDb ") + "insert url=" + item.rawUrl + " username=" + item.username
                + (result ? " success" : " failed"));

        return result;
    }

    /**
     * A default database gets account-key encryption and a user database gets password encryption,
     * the same two formats filterNewRecords converts between.
     */
    private String convertPassword(final boolean isDefaultDb, String password) {
        return isDefaultDb ? SyncCrypto.encryptWithAccountKey(password) : SyncCrypto.encryptWithPassword(password);
    }

    private String buildUrl(final String name, final boolean isHttps) {
        String result = null;
        if (!TextUtils.isEmpty(name)) {
            StringBuffer buf = new StringBuffer("http://" + name);
            buf.append('/');
            String mainUrl = UrlDomainHelper.getInstance().getMainDomain(buf.toString());
            result = isHttps ? "http://www." + mainUrl + "/" : buf.toString();
        }

        return result;
    }

    /**
     * Holds one row of the old table. The constructor never sets title, so toString shows its
     * empty default.
     */
    private static class HostCredential {
        public String host = "";
        public String username = "";
        public String password = "";
        public String title = "";

        public HostCredential(String host, String username, String password) {
            this.host = host;
            this.username = username;
            this.password = password;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("host: ");
            builder.append(host);
            builder.append(" username: ");
            builder.append(username);
            builder.append(" title: ");
            builder.append(title);
            return builder.toString();
        }
    }
}
