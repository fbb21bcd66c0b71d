/*
 * Persists alias addresses in the mxfakemail table of the shared browser database, one row per
 * alias with an enable flag. Each call fetches the current database from BrowserDatabase, and
 * writes run inside a transaction so a thrown exception rolls them back. syncMails reconciles the
 * table with a server list, queryAllMails reads it back in alias order for display, and
 * updateEnable stores a single toggle. Most methods are static synchronized and share the class
 * lock, while insertMail and queryAllMails are not, though queryAllMails reads through the locked
 * queryCursor.
 */
package com.mx.garralia.fakemail;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.database.DatabaseConstants;
import com.mx.garralia.fakemail.FakeMailManager.FakeAddress;
import com.mx.brisarex.log.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 虚拟邮箱地址存储
 */
public class FakeMailDao {

    private static final String LOG_TAG = "FakeMailDbWrapper";

    /**
     * Returns false only when an IllegalStateException is thrown; the row id returned by insert is
     * not inspected.
     */
    public static boolean insertMail(FakeAddress fakeAddress) {
        SQLiteDatabase sqLiteDatabase = BrowserDatabase.getInstance().getCurrentDatabase();
        boolean result = true;
        try {
            sqLiteDatabase.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("alias", fakeAddress.aliasName);
            // The Boolean is stored as an integer 1 or 0, which queryAllMails reads back with > 0.
            values.put("enable", fakeAddress.enabled);
            sqLiteDatabase.insert("mxfakemail", null, values);
            sqLiteDatabase.setTransactionSuccessful();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
            result = false;
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached; otherwise it
            // rolls back.
            sqLiteDatabase.endTransaction();
        }
        return result;
    }

    /**
     * Walks the cursor from moveToFirst until isAfterLast, so an empty table yields an empty list;
     * FakeAddress is an inner class and needs the manager instance to construct.
     */
    public static List<FakeAddress> queryAllMails() {
        List<FakeAddress> list = new ArrayList<>();
        Cursor resultCursor = queryCursor(null, null);
        resultCursor.moveToFirst();
        while (!resultCursor.isAfterLast()) {
            FakeAddress fakeAddress = FakeMailManager.getInstance().new FakeAddress();
            fakeAddress.aliasName = resultCursor.getString(resultCursor.getColumnIndex("alias"));
            fakeAddress.enabled = resultCursor.getInt(resultCursor.getColumnIndex("enable")) > 0;
            list.add(fakeAddress);
            resultCursor.moveToNext();
        }
        resultCursor.close();
        return list;
    }

    /**
     * Null filter and args select every row; results are always ordered by alias ascending.
     */
    private static synchronized Cursor queryCursor(String filter, String[] filterArgs) {
        SQLiteDatabase sqLiteDatabase = BrowserDatabase.getInstance().getCurrentDatabase();
        Cursor resultCursor = sqLiteDatabase.query("mxfakemail", DatabaseConstants.FAKEMAIL_COLUMNS,
                filter, filterArgs, null, null, "alias ASC ");
        return resultCursor;
    }

    /**
     * Returns true once the update ran without exception, even when no row matched the alias; any
     * exception is swallowed and yields false.
     */
    public static synchronized boolean updateEnable(FakeAddress fakeAddress) {
        boolean needNotify = false;
        SQLiteDatabase sqLiteDatabase = BrowserDatabase.getInstance().getCurrentDatabase();
        sqLiteDatabase.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("enable", fakeAddress.enabled);
            sqLiteDatabase.update("mxfakemail", values, "alias= ?", new String[]{fakeAddress.aliasName});
            sqLiteDatabase.setTransactionSuccessful();
            needNotify = true;
            LogUtils.info(LOG_TAG, " updateFakeEnable alias:" + fakeAddress.aliasName + " enable:" + fakeAddress.enabled);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            sqLiteDatabase.endTransaction();
        }
        return needNotify;
    }

    /**
     * True when at least one row has exactly this alias.
     */
    public static synchronized boolean hasMail(String mail) {
        boolean ret;
        String where = "alias = ?";
        Cursor cursor = queryCursor(where, new String[]{mail});
        int count = cursor.getCount();
        cursor.close();
        ret = count > 0;
        return ret;
    }

    /**
     * Makes the table mirror mailList: aliases in both get their enable value overwritten, new
     * aliases are inserted, and stored ones absent from mailList are deleted. E.g. stored {a, b}
     * and server {b, c}: b is updated, c inserted, a deleted.
     */
    public static synchronized boolean syncMails(List<FakeAddress> mailList) {
        boolean result = false;
        SQLiteDatabase sqLiteDatabase = BrowserDatabase.getInstance().getCurrentDatabase();
        // Read before the transaction starts, so every decision compares against the table as it
        // was at entry; matching is a nested scan over both lists.
        List<FakeAddress> existMailList = queryAllMails();
        try {
            sqLiteDatabase.beginTransaction();
            // One ContentValues is reused for every insert; both keys are overwritten each time,
            // so nothing carries over between rows.
            ContentValues values = new ContentValues();
            for (int i = 0; i < mailList.size(); i++) {
                boolean isExist = false;
                for (int j = 0; j < existMailList.size(); j++) {
                    if (existMailList.get(j).aliasName.equals(mailList.get(i).aliasName)) {
                        // 如果数据库已保存这条数据
                        LogUtils.info(LOG_TAG, "insertAndUpdateFakeMails :" + existMailList.get(j));
                        isExist = true;
                        break;
                    }
                }
                if (isExist == false) {
                    LogUtils.info(LOG_TAG, "insertAndUpdateFakeMails:" + mailList.get(i).aliasName);
                    values.put("alias", mailList.get(i).aliasName);
                    values.put("enable", mailList.get(i).enabled);
                    sqLiteDatabase.insert("mxfakemail", null, values);
                } else {
                    // enable is written as a literal 0 or 1 while the alias is bound as a
                    // parameter.
                    String sql = String.format("UPDATE %s SET enable= %d WHERE alias = ?", "mxfakemail",
                            mailList.get(i).enabled == false ? 0 : 1);
                    sqLiteDatabase.execSQL(sql, new Object[]{mailList.get(i).aliasName});

                }
            }
            // 从数据库中找出要删除的邮箱
            for (int i = 0; i < existMailList.size(); i++) {
                String mailName = existMailList.get(i).aliasName;
                boolean isExist = false;
                for (int j = 0; j < mailList.size(); j++) {
                    if (existMailList.get(i).aliasName.equals(mailList.get(j).aliasName)) {
                        // 如果数据库已保存这条数据
                        LogUtils.info(LOG_TAG, "insertAndUpdateFakeMails :" + existMailList.get(i));
                        isExist = true;
                        break;
                    }
                }
                //删除数据库中已失效的数据
                if (isExist == false) {
                    if (sqLiteDatabase.delete("mxfakemail", "alias =  ?", new String[]{mailName}) != 0) {
                        LogUtils.info(LOG_TAG, "DeleteFakeMails success" + mailName);
                    }
                }

            }

            // Reached only when every insert, update and delete ran without throwing; an
            // IllegalStateException returns false, and any other exception propagates after the
            // rollback in finally.
            sqLiteDatabase.setTransactionSuccessful();
            result = true;
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
            result = false;
        } finally {
            sqLiteDatabase.endTransaction();
        }
        return result;
    }
}
