/*
 * Keeps a registry of databases by name, each with a version and a schema listener, and opens them
 * on demand through one SQLiteOpenHelper per name. register must run before getDatabase for that
 * name, or getDatabase throws IllegalStateException. The helper is built on the first getDatabase
 * call and then reused, and its create and upgrade callbacks pass the database name on to the
 * registered listener.
 */
package com.mx.brisarex.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mx.brisarex.log.LogUtils;

import java.util.HashMap;

/**
 * 管理数据库
 * 
 */
public class SQLiteDbManager {

    private static final String LOGTAG = "SQLiteDbManager";
    private static SQLiteDbManager instance = null;

    public static SQLiteDbManager getInstance() {
        if (instance == null) {
            instance = new SQLiteDbManager();
        }
        return instance;
    }

    HashMap<String, DbInfo> dbInfos = new HashMap<String, DbInfo>();

    public interface SchemaListener {
        void onCreate(String dbName, SQLiteDatabase db);

        void onUpgrade(String dbName, SQLiteDatabase db, int oldV, int newV);
    }

    private class DbInfo {
        public String name;
        public int version;
        public SchemaListener listener;
        public SQLiteOpenHelper helper;

        DbInfo(String name, int version, SchemaListener listener) {
            this.name = name;
            this.version = version;
            this.listener = listener;
        }
    }

    public void register(String dbName, int version, SchemaListener listener) {
        DbInfo info = dbInfos.get(dbName);
        // A repeated register for an existing name is ignored, so the first version and listener
        // stay in effect and a higher version passed later never leads to an upgrade.
        if (info == null) {
            info = new DbInfo(dbName, version, listener);
            dbInfos.put(dbName, info);
        }
    }

    public synchronized SQLiteDatabase getDatabase(Context context, final String dbName) {
        final DbInfo info = dbInfos.get(dbName);
        if (info == null) {
            throw new IllegalStateException("dbName:[" + dbName
                + "] not registered or has already closed");
        }
        // Only the context from the first call is given to the helper; later contexts are unused.
        if (info.helper == null) {
            info.helper = new SQLiteOpenHelper(context, dbName, null, info.version) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    LogUtils.warn(LOGTAG, "onCreate dbName=" + dbName);
                    info.listener.onCreate(dbName, db);
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
                    LogUtils.warn(LOGTAG, "onUpgrade dbName=" + dbName + ";oldVersion=" + oldV
                        + ";newVersion=" + newV);
                    info.listener.onUpgrade(dbName, db, oldV, newV);
                }

            };
        }
        // getWritableDatabase opens or creates the file and runs onCreate or onUpgrade as the
        // stored version requires; for example, stored 1 and registered 2 calls onUpgrade(name,
        // db, 1, 2).
        return info.helper.getWritableDatabase();
    }

}
