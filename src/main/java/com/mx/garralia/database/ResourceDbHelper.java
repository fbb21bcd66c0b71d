/*
 * Keeps records of downloaded resources in the resource table, matched mainly by the text in its
 * hash column, and short notes in the resource_note table, keyed by resource, text and user.
 * Writing methods are synchronized on the class and wrap their writes in a transaction, so they
 * run one at a time within the process. Lookups read only the first matching row through
 * readEntry, and toContentValues is its mirror for writes. upgradeSchema adds and fills the hash
 * column in older resource tables on a background thread.
 */
package com.mx.garralia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.mx.brisarex.async.AsyncExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ResourceDbHelper {
	private static final  String LOG_TAG = "ResourceDbHelper";
	/**
	 * Values stored in the download column of a resource row.
	 */
	public static final int DOWNLOAD_TYPE_NORMAL = 0;
	public static final int DOWNLOAD_TYPE_NEED = 1;
	public static final int DOWNLOAD_TYPE_FAILED = 2;
    /**
     * Default value of the type column; addResource and ResourceEntry.create both use it.
     */
    public static final int RESOURCE_TYPE_IMAGE = 10;

    public static synchronized boolean saveResource(ResourceEntry resource) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getCommonDatabase();
        db.beginTransaction();
        try {
        	// An entry whose hash is already stored is updated rather than inserted a second time.
        	if (!hasResource(resource)) {
        		if (db.insert("resource", null, toContentValues(resource)) < 0) {
        		}
        	} else {
	    		// The update targets the caller's rowId, so the entry must carry the id of the
	    		// stored row for this branch to change it.
	    		int sv_id = resource.rowId;
	    		String where = "id = ?";
	    		String[] args = new String[] { sv_id + "" };
	    		db.update("resource", toContentValues(resource), where, args);
	    	}
        	db.setTransactionSuccessful();
        }
        catch (SQLiteException e) {
        	e.printStackTrace();
        	return false;
        }
        finally {
        	db.endTransaction();
        }
        return true;
    }
    
    public synchronized static boolean insertResource(ResourceEntry resource) {
    	SQLiteDatabase db = BrowserDatabase.getInstance().getCommonDatabase();
        db.beginTransaction();
        try {
        	// Inserts without checking for an existing hash, so repeated calls can create several
        	// rows with the same hash.
        	db.insert("resource", null, toContentValues(resource));
        	db.setTransactionSuccessful();
        }
        catch (SQLiteException e) {
        	e.printStackTrace();
        	return false;
        }
        finally {
        	db.endTransaction();
        }
        return true;
    }
    
    public synchronized static boolean addResource(String path, String url) {
    	ResourceEntry entry = new ResourceEntry();
    	entry.localPath = path;
    	// The URL itself is stored in the hash column, which matches how upgradeSchema copies url
    	// into hash.
    	entry.urlHash = url;
    	// Zero is DOWNLOAD_TYPE_NORMAL.
    	entry.downloadState = 0;
    	entry.resourceType = RESOURCE_TYPE_IMAGE;
    	return insertResource(entry);
    }
    
    public static ResourceEntry findByHash(String hash) {
    	SQLiteDatabase db = BrowserDatabase.getInstance().getCommonDatabase();
    	ResourceEntry entry = null;
    	String where = "hash = ? ";
    	String[] args = new String[] {
			hash	
    	};
    	Cursor cursor = db.query("resource", DatabaseConstants.RESOURCE_COLUMNS, where, args, null, null, null); 
    	// readEntry never returns null, so the loop stops at the first matching row.
    	while (cursor.moveToNext()) {
    		entry = readEntry(cursor);
    		if (entry != null) 
    			break;
    	}
    	cursor.close();
    	return entry;
    }

	private static ResourceEntry readEntry(Cursor cursor) {
		ResourceEntry e = new ResourceEntry();
		// Each value is read by column name, so every name must be present in RESOURCE_COLUMNS or
		// the lookup fails. The mime type is read from the column spelled mine.
		e.rowId = cursor.getInt(cursor.getColumnIndex("id"));
		e.sourceUrl = cursor.getString(cursor.getColumnIndex("sru"));
		e.localPath = cursor.getString(cursor.getColumnIndex("lu"));
		e.serverUrl = cursor.getString(cursor.getColumnIndex("mu"));
		e.downloadState = cursor.getInt(cursor.getColumnIndex("download"));
		e.downloadCode = cursor.getInt(cursor.getColumnIndex("ds"));
		e.contentLength = cursor.getLong(cursor.getColumnIndex("length"));
		e.urlHash = cursor.getString(cursor.getColumnIndex("hash"));
		e.resourceType = cursor.getInt(cursor.getColumnIndex("type"));
        e.mimeType = cursor.getString(cursor.getColumnIndex("mine"));
		return e;
	}

    /**
     * The caller owns the returned cursor and must close it.
     */
    public static Cursor queryCursorByHash(String hash) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getCommonDatabase();
        String where = "hash = ? ";
        String[] args = new String[] {
                hash
        };
        return db.query("resource", DatabaseConstants.RESOURCE_COLUMNS, where, args, null, null, null);
    }

    public static ResourceEntry findByLocalUrl(String localUrl) {
    	List<String> builders = new ArrayList<String>();
    	builders.add(localUrl);
    	// The one-element list just builds the argument array; queryEntry returns the first match
    	// or null.
    	return queryEntry("lu = ? ", builders.toArray(new String[builders.size()]), null, null);
    }
    
    public static ResourceEntry findBySourceUrl(String sourceUrl) {
    	List<String> builders = new ArrayList<String>();
    	builders.add(sourceUrl);
    	return queryEntry("sru = ? ", builders.toArray(new String[builders.size()]), null, null);
    	
    }

    public static String getServerUrl(String hash) {
        // Returns "" only when no row matches; if every matching row has an empty server URL, the
        // last row's value is returned, which may be null.
        String url = "";
        Cursor cursor = queryCursorByHash(hash);
        while (cursor.moveToNext()) {
            url = cursor.getString(cursor.getColumnIndex("mu"));
            if (!TextUtils.isEmpty(url))
                break;
        }
        cursor.close();
        return url;
    }

    public static boolean hasResource(ResourceEntry entry) {
    	return existsByHash(entry.urlHash);
    }

    /**
     * Counts the matching rows instead of reading them; a null cursor counts as not found.
     */
    public static boolean existsByHash(String hash) {
    	SQLiteDatabase db = BrowserDatabase.getInstance().getCommonDatabase();
    	String where = "hash = ? ";
    	String[] args = new String[] { 
    		hash  
    	};
    	Cursor cursor = db.query("resource", DatabaseConstants.RESOURCE_COLUMNS, where, args, null, null, null); 
    	boolean exists = false;
    	if (cursor != null) {
    		exists = cursor.getCount() > 0;
    		cursor.close();
    	}
    	return exists;
    }
    
    public static boolean updateResource(int id, ContentValues cv) {
    	SQLiteDatabase db = BrowserDatabase.getInstance().getCommonDatabase();
    	String where = "id = ?";
    	String[] args = new String[] { id + "" };
    	// True when at least one row with that id changed.
    	return db.update("resource", cv, where, args) > 0;
    }
    
    /**
     * The id column is not written, so an update through these values never changes a row's id.
     */
    private static ContentValues toContentValues(ResourceEntry entry) {
    	ContentValues values = new ContentValues();
    	values.put("lu", entry.localPath);
    	values.put("mu", entry.serverUrl);
    	values.put("sru", entry.sourceUrl);
    	values.put("download", entry.downloadState);
    	values.put("ds", entry.downloadCode);
    	values.put("length", entry.contentLength);
    	values.put("hash", entry.urlHash);
    	values.put("type", entry.resourceType);
    	values.put("mine", entry.mimeType);
    	return values;
    }
    
    private static ResourceEntry queryEntry(String whereClause, String[] whereArgs, String groupBy, String orderBy) {
    	SQLiteDatabase db = BrowserDatabase.getInstance().getCommonDatabase();
    	// The having clause is always null. Only the first row is read, and none at all gives
    	// null.
    	Cursor cursor = db.query("resource", DatabaseConstants.RESOURCE_COLUMNS, whereClause, whereArgs, groupBy, null, orderBy);
    	ResourceEntry entry = null;
    	if (cursor.moveToNext()) {
    		entry = readEntry(cursor);
    	}
    	cursor.close();
    	return entry;
    }
    
    public synchronized static boolean saveNote(String noteKey, String content, String owner) {
    	SQLiteDatabase db = BrowserDatabase.getInstance().getCommonDatabase();
    	db.beginTransaction();
    	try {
    		ContentValues values = new ContentValues();
    		values.put("rd", noteKey);
    		values.put("nd", content);
    		values.put("ud", owner);
    		// replace inserts a new row, or replaces a row that conflicts with it on a unique
    		// constraint of resource_note.
    		db.replace("resource_note", null, values);
    		db.setTransactionSuccessful();
    	} catch (SQLiteException e) {
    		// Errors roll back the transaction and return false.
    		e.printStackTrace();
    		return false;
    	} finally {
    		db.endTransaction();
    	}
    	return true;
    }
    
    /**
     * Returns every note on the resource, or an empty list when there are none.
     */
    public static List<ResourceNote> findNotesByResource(String resource) {
    	String whereClause = "rd = ? ";
    	SQLiteDatabase db = BrowserDatabase.getInstance().getCommonDatabase();
    	String[] whereArgs = new String[] { resource };
    	List<ResourceNote> notes = new ArrayList<ResourceNote>();
    	Cursor cursor = db.query("resource_note", null, whereClause, whereArgs, null, null, null);
    	while (cursor.moveToNext()) {
    		ResourceNote note = new ResourceNote();
    		note.resourceKey = cursor.getString(cursor.getColumnIndex("rd"));
    		note.noteText = cursor.getString(cursor.getColumnIndex("nd"));
    		note.noteUser = cursor.getString(cursor.getColumnIndex("ud"));
    		notes.add(note);
    	}
    	cursor.close();
    	return notes;
    }
    
    public static boolean hasNoteFromOthers(String keyword, String user) {
    	// In SQL, "ud != ?" is not true for rows whose ud is NULL, so such notes never count as
    	// notes from other users.
    	String whereClause = "rd = ? " + " and " + "ud != ?";
    	SQLiteDatabase db = BrowserDatabase.getInstance().getCommonDatabase();
    	String[] whereArgs = new String[] { 
    		keyword,
    	    user
    	};
    	Cursor c = db.query("resource_note", null, whereClause, whereArgs, null, null, null);
    	boolean hasNote = c.getCount() > 0;
    	c.close();
    	return hasNote;
    }
    
    /**
     * Collects all notes written by one user; the remark field is never filled from the table.
     */
    public static List<ResourceNote> findNotesByUser(String owner) {
    	String whereClause = "ud = ? ";
    	SQLiteDatabase db = BrowserDatabase.getInstance().getCommonDatabase();
    	String[] whereArgs = new String[] { owner };
    	List<ResourceNote> notes = new ArrayList<ResourceNote>();
    	Cursor cursor = db.query("resource_note", null, whereClause, whereArgs, null, null, null);
    	while (cursor.moveToNext()) {
    		ResourceNote note = new ResourceNote();
    		note.resourceKey = cursor.getString(cursor.getColumnIndex("rd"));
    		note.noteText = cursor.getString(cursor.getColumnIndex("nd"));
    		note.noteUser = cursor.getString(cursor.getColumnIndex("ud"));
    		notes.add(note);
    	}
    	cursor.close();
    	return notes;
    }

    /**
     * Matches the note text exactly, with no partial matching.
     */
    public static List<ResourceNote> findNotesByText(String text) {
        String whereClause = "nd = ? ";
        SQLiteDatabase db = BrowserDatabase.getInstance().getCommonDatabase();
        String[] whereArgs = new String[] { text };
        List<ResourceNote> notes = new ArrayList<ResourceNote>();
        Cursor cursor = db.query("resource_note", null, whereClause, whereArgs, null, null, null);
        while (cursor.moveToNext()) {
            ResourceNote note = new ResourceNote();
            note.resourceKey = cursor.getString(cursor.getColumnIndex("rd"));
            note.noteText = cursor.getString(cursor.getColumnIndex("nd"));
            note.noteUser = cursor.getString(cursor.getColumnIndex("ud"));
            notes.add(note);
        }
        cursor.close();
        return notes;
    }

    public static boolean deleteNote(String hashkey, String text, String user) {
    	// Deletes only notes whose resource, text and user all match, and returns true when at
    	// least one was removed.
    	String whereClause = "rd = ? and nd = ? and ud = ? ";
    	SQLiteDatabase db = BrowserDatabase.getInstance().getCommonDatabase();
    	String[] whereArgs = new String[] { 
    			hashkey,
    			text,
    			user
    	};
    	return db.delete("resource_note", whereClause, whereArgs) > 0;
    }

	public static class ResourceEntry {
		public int rowId;
		public String localPath;
		public String serverUrl;
		public String sourceUrl;
		public int downloadState;
		/**
		 * These defaults are what fields hold when create leaves them unset.
		 */
		public int downloadCode = 0;
		public String urlHash;
		public long contentLength = 0;
		public int resourceType = RESOURCE_TYPE_IMAGE;
		public String mimeType = "";

		/**
		 * Uses nothing from the instance it is called on and returns a new entry in the normal
		 * download state.
		 */
		public ResourceEntry create(String localPath, String serverUrl, String sourceUrl, String urlHash) {
			ResourceEntry entry = new ResourceEntry();
			entry.localPath = localPath;
			entry.serverUrl = serverUrl;
			entry.sourceUrl = sourceUrl;
			entry.downloadState = ResourceDbHelper.DOWNLOAD_TYPE_NORMAL;
			entry.urlHash = urlHash;
			entry.resourceType = ResourceDbHelper.RESOURCE_TYPE_IMAGE;
			return entry;
		}
		
		@Override
		public String toString() {
			// rowId and resourceType are not included in the text.
			String entry = "local:" + localPath + "\nsrc:" + sourceUrl + "\nserver:" + serverUrl + "\ndownload:" + downloadState + "\ndownload_code:" 
					+ downloadCode + "\nurl:" + urlHash + "\nlength:" + contentLength + "\nmime:" + mimeType;
			return entry;
		}
	}

	public static class ResourceNote {
		public String resourceKey = "";
		public String noteText = "";
		public String noteUser = "";
		public String remark = "";
	}
	
	// Adds the hash column to old tables and fills it from the url column.
	public static void upgradeSchema() {
        // Runs on the shared executor, so the caller returns before the column exists.
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = BrowserDatabase.getInstance().getCommonDatabase();
                Cursor c = db.rawQuery("select * from resource", null);

                // An existing hash column ends the upgrade here, so running it again does nothing.
                if (c.getColumnIndex("hash") >= 0) {
                    c.close();
                    return;
                }

                // A table without a url column has nothing to copy from and is left unchanged.
                if (c.getColumnIndex("url") < 0) {
                    c.close();
                    return;
                }
                c.close();
                db.execSQL("ALTER TABLE resource ADD COLUMN hash TEXT");
                // Formats to "update resource set hash = url ", copying every row's url into its
                // new hash column.
                db.execSQL(String.format(Locale.US, "update %s set %s = %s ", "resource", "hash", "url"));
            }
        });
    }
}
