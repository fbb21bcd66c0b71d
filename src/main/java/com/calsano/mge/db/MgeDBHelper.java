/*
 * Keeps one SQLite helper for the open-game counter table, whose rows hold an auto-increment id, a
 * package id and a last-open time. Callers get the shared instance through getInstance. Every data
 * method calls open first, so the writable database is fetched lazily and then reused. close
 * releases the database and clears the reference, so the next call reopens it. The table name and
 * columns are exposed as constants for building ContentValues and reading cursors.
 */
package com.calsano.mge.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MgeDBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "MgeDb.db";
	private static final String TAG = "MgeDBHelper";
	/**
	 * Created on the first getInstance call; later calls ignore their Context argument and return
	 * this same object.
	 */
	private static MgeDBHelper mDbHelper;
	/**
	 * Cached handle shared by all data methods; it stays null until open runs or onCreate stores
	 * it, and close resets it to null.
	 */
	private SQLiteDatabase db;
	private static final int DB_VER_1_8 = 1;
	private static final String CREATE_TABLE_OPENGAME_COUNTER = "create table "
            +MgeDBHelper.TABLE_NAME_OPENGAME_COUNTER+" (id Integer primary key AUTOINCREMENT, packageId text, lasttime DateTime);";
	
	public static final String[] OPENGAME_COUNTER_PROJECTION = {
        OpenGameRecordColumns.ID,
        OpenGameRecordColumns.PACKAGEID,
        OpenGameRecordColumns.TIME,
    };
	
	protected static final String TABLE_NAME_OPENGAME_COUNTER = "open_game_counter";
	/**
	 * @defgroup OpenGameRecordColumns
	 * OpenGameRecord 表的字段
	 * @{
	 * @see MgeDBHelper.OpenGameRecordColumns
	 */
	public static class OpenGameRecordColumns {
		public static final String ID = "id";
		public static final String PACKAGEID = "packageId";
		public static final String TIME = "lasttime";
	}
	/** @} */
	
	private MgeDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VER_1_8);
    }

    public static MgeDBHelper getInstance(Context context) {
        if (mDbHelper == null) {
            mDbHelper = new MgeDBHelper(context);
        }
        return mDbHelper;
    }
	
	@Override
    public void onCreate(SQLiteDatabase db) {
        this.db = db;
        db.execSQL(CREATE_TABLE_OPENGAME_COUNTER);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Do nothing here
    }
    
    public void insert(ContentValues cv, String table) {
		open();
		try {
			db.insert(table, null, cv);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void update(final String table, final ContentValues cv,
			final long grandId) {
		open();
		db.update(table, cv, "id = " + grandId, null);

	}
	
	public void update(final String table, final ContentValues cv,
			final String where ,final String whereArgs) {
		open();
		// The clause is built by plain concatenation, so whereArgs lands in the SQL text as
		// written; e.g. where "packageId" and whereArgs "'g1'" give packageId = 'g1', and a text
		// value must carry its own quotes.
		db.update(table, cv, where + " = " + whereArgs, null);

	}
	
	/**
     * Query the OpenGame record.
     * @param packageId the game package id
     * @param fn the filter
     * @return the result
     */
	public Cursor queryOpenGameRecord(String packageId, String fn){
		open();
		String[] selectionArgs = new String[] { String.valueOf(packageId) };
		// A null or empty filter queries by package id alone; otherwise fn is appended after "and"
		// as extra SQL. The returned cursor covers all columns and is left open for the caller to
		// close.
		if (TextUtils.isEmpty(fn)) {
			Cursor cursor = db.query(TABLE_NAME_OPENGAME_COUNTER, null, " packageId=?", selectionArgs, null, null, null);
			return cursor;
		}
		Cursor cursor = db.query(TABLE_NAME_OPENGAME_COUNTER, null, " packageId=? and "+ fn, selectionArgs, null, null, null);
		return cursor;
	}
 
	
    /**
     *  delete the OpenGame record by id.
     * @param grandId the OpenGame id.
     * @return true, delete success.
     */
	public boolean del(final int grandId) {
		open();
		int result;
		result = db.delete(TABLE_NAME_OPENGAME_COUNTER, "id = " + grandId, null);
		// True when at least one row had the given id.
		return result != 0;

	}
	
	/**
     * delete the OpenGame table dirty data.
     * @return 0, can not delete any dirty data
     *         other, could delete the dirty data.
     */
	@SuppressLint("SimpleDateFormat")
	public int autoClearDirtyData(Date date) {
		open();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		int result = 0;
		// Removes rows whose lasttime is earlier than the given moment, formatted in the default
		// time zone, and returns how many rows were removed.
		result = db.delete(TABLE_NAME_OPENGAME_COUNTER, "lasttime < DateTime('" + sdf.format(date)+"')", null);
		return result;
	}
	
	public void open() {
		// The writable database is fetched only once; later calls reuse it until close clears the
		// field.
		if (db == null)
			db = this.getWritableDatabase();
	}

	@Override
	public void close() {
		if (db != null) {
			db.close();
			db = null;
		}
	}

}
