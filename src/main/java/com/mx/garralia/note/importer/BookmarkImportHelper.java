/*
 * Static helpers over the "bookmark" table and over import flags kept in shared preferences. The
 * table methods work on a database passed in; the child query falls back to the current browser
 * database when given null. Each flag has a key builder, a getter and a setter, so reads and
 * writes always use the same preference key, and a flag that was never set reads as false.
 */
package com.mx.garralia.note.importer;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.database.DatabaseConstants;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.SharedPrefUtils;

import java.util.ArrayList;

public class BookmarkImportHelper {

	/**
	 * Inserts every row inside one transaction, so all rows are committed together at
	 * endTransaction; the method returns 0 for any input.
	 */
	public static int insertBookmarks(SQLiteDatabase db, ArrayList<ContentValues> values) {
		db.beginTransaction();
		for(ContentValues cv : values) {
			db.insert("bookmark", "url", cv);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		return 0;
	}

	public static int deleteBookmarks(SQLiteDatabase db, String constraint,
			String[] selectionArgs) {
		StringBuilder where = new StringBuilder(256);
		// A null or empty constraint leaves the clause empty, which SQLiteDatabase.delete treats
		// as having no WHERE, so every bookmark row is removed.
		if (constraint != null && constraint.length() > 0) {
			if (where.length() > 0) {
				where.append(" AND ");
			}
			where.append('(');
			where.append(constraint);
			where.append(')');
		}
		return db.delete("bookmark", where.toString(), selectionArgs);
	}

	/**
	 * 查询子书签信息
	 * @param db 数据库引用，默认传null
	 * @param id 父节点id
	 */
	public static final Cursor queryChildBookmarks(SQLiteDatabase db, long id) {
		if (null == db) {
			db = BrowserDatabase.getInstance().getCurrentDatabase();
		}
		// Rows are matched on the parent column and returned in ascending position order; the
		// caller owns the cursor and must close it.
		return db.query("bookmark", DatabaseConstants.BOOKMARK_COLUMNS, "parent = ?", new String[]{Long.toString(id)}, null, null,
				"position asc ");
	}

	public static boolean isBookmarkImported(String userName) {
		return SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext()).getBoolean(getImportKey(userName), false);
	}

	/**
	 * Keys are per user: the user "u1" maps to "bookmark_import_u1", and a null name yields
	 * "bookmark_import_null".
	 */
	public static String getImportKey(String userName) {
		return "bookmark_import_" + userName;
	}

	public static void setBookmarkImported(String userName, boolean isImport) {
		SharedPrefUtils.putBoolean(ApplicationHolder.getApplicationContext(), getImportKey(userName), isImport);
	}
	
	public static boolean isImportedToDb(String userName) {
		return SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext()).getBoolean(getImportToDbKey(userName), false);
	}
	
	/**
	 * This key is separate from getImportKey, so the import step and the write to the database are
	 * tracked independently for each user.
	 */
	public static String getImportToDbKey(String userName) {
		return "bookmark_import_to_db_" + userName;
	}
	
	public static void setImportedToDb(String userName, boolean isImport) {
		SharedPrefUtils.putBoolean(ApplicationHolder.getApplicationContext(), getImportToDbKey(userName), isImport);
	}
	
	
	public static boolean isAnonymousImported() {
		return SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext()).getBoolean(getAnonymousImportKey(), false);
	}

	/**
	 * A single fixed key, so the anonymous flag is shared and tied to no user name.
	 */
	public static String getAnonymousImportKey() {
		return "Anonymous_import_anonymous";
	}

	public static void setAnonymousImported(boolean isImport) {
		SharedPrefUtils.putBoolean(ApplicationHolder.getApplicationContext(), getAnonymousImportKey(), isImport);
	}
}
