/*
 * Static access to the history table: recording visits, reading recent, top-site and matching rows
 * into HistoryItem objects, and trimming old rows. A visit first tries to bump the count of a row
 * with the same url on the same day and inserts a new row only when none was updated, so repeated
 * visits on one day go to the same row. Readers run a query, map each row with readItem, which
 * also attaches favicon bytes, and close the cursor. Every method fetches the current database
 * from BrowserDatabase on each call.
 */
package com.mx.garralia.history;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.text.TextUtils;

import com.mx.garralia.database.DatabaseConstants;
import com.mx.garralia.database.FaviconDb;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.quickdial.QuickDialDbUtils;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.text.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class HistoryDb {
	public static String tag = "HistoryDbWrapper";
	/**
	 * One history row, or, with url and title left null, a date label built by the adapter.
	 */
	public static class HistoryItem implements Comparable{
		public int rowId;
		public String title;
		public String url;
		public int status;
		public long lastVisit;
		public int visits;
		public byte[] favicon;
		
		/**
		 * Start of the lastVisit day, cached on the first getDate call; -1 means not computed, so
		 * changing lastVisit after that call leaves the old day.
		 */
		private long date = -1;
		private String host = null;
		
		/**
		 * Sorts newer visits first: when this item's lastVisit is later, the result is -1.
		 */
		@Override
		public int compareTo(Object another) {
			return this.compareTime((HistoryItem)another);
		}
		
		public long getDate(){
			if(date == -1){
				date = DateUtils.startOfDay(lastVisit);
			}
			return date;
		}
		
		@Override
		public String toString() {
			return "HistoryItem [rowId=" + rowId + ", title=" + title
					+ ", url=" + url + ", status=" + status
					+ ", time=" + lastVisit + ", visits=" + visits
					+ ", date=" + date + ", host=" + host
					+ "]";
		}

		public int compareTime(HistoryItem item) { 
			return item.lastVisit > this.lastVisit ? 1 : (item.lastVisit < this.lastVisit ? -1 : 0); 
		}
		
		/**
		 * Equality is by rowId only, which searchHistory relies on to skip duplicate rows.
		 */
		@Override
		public boolean equals(Object obj){
			boolean eq = false;
			if(obj instanceof HistoryItem){
				HistoryItem item = HistoryItem.class.cast(obj);
				eq = item.rowId == this.rowId;
			}
			return eq;
		}
		
	}
	
	/**
	 * Row count kept by trimOldRecords, and the row limit of the recent and search queries.
	 */
	public static int maxHistoryCount = 300;
	public static int queryLimit = 100;
	
	/**
	 * 记录当前访问数据库
	 */
	public static void recordVisit(String url, String title) {
		recordVisitAt(url, title, System.currentTimeMillis());
	}

	/**
	 * 记录给定时间的访问时间
	 */
	public static void recordVisitAt(String url, String title, long time) {
		// Only a newly inserted row triggers the quick-access step, which sets add_to_qa to 1 on
		// every row of this url when QuickDialDbUtils returns true.
		boolean updated = updateExistingVisit(url, title, time);
		if (!updated) {
			insertVisit(url, title, time);
			if (QuickDialDbUtils.countUnshowingChildrenByUrl(url)) {
				setQuickAccess(url, 1);
			}
		}
	}

	public static int deleteById(int id) {
		SQLiteDatabase db = BrowserDatabase.getInstance()
				.getCurrentDatabase();
		// Returns the number of rows deleted, 0 if no row has this id.
		return db.delete("history", "_id=?",
				new String[] { id + "" });
	}
	
	/**
	 * Up to queryLimit rows, newest first; an empty list when the cursor is null.
	 */
	public static ArrayList<HistoryItem> getRecentHistory() {
		ArrayList<HistoryItem> items = new ArrayList<HistoryItem>();
		Cursor cursor = queryRecent();
		if(cursor != null){
			int idx = cursor.getColumnIndex("_id");
	        int titleIdx = cursor.getColumnIndex("title");
	        int urlIdx = cursor.getColumnIndex("url");
	        int lastVisitIdx = cursor.getColumnIndex("last_visit");
	        int visitsIdx = cursor.getColumnIndex("visits");
	        int statusIdx = cursor.getColumnIndex("status");
	        while(cursor.moveToNext()){
	        	HistoryItem item = readItem(cursor, idx, titleIdx, urlIdx, lastVisitIdx, visitsIdx, statusIdx);
	        	LogUtils.warn(tag, "--------");
	        	LogUtils.warn(tag, "rowId:" + item.rowId);
	        	LogUtils.warn(tag, "url:" + item.url);
	        	LogUtils.warn(tag, "title:" + item.title);
	        	LogUtils.warn(tag, "time:" + item.lastVisit);
	        	LogUtils.warn(tag, "--------");
	        	items.add(item);
	        }
	        cursor.close();
		}
		return items;
	}
	
	
	/**
	 * Rows are grouped by url, so rowId is the highest _id, visits the sum and lastVisit the
	 * latest visit of that url; columns are found by their aggregate expressions.
	 */
	public static ArrayList<HistoryItem> getTopSites() {
		ArrayList<HistoryItem> items = new ArrayList<HistoryItem>();
		Cursor cursor = queryTopSites();
		if(cursor != null){
			int idx = cursor.getColumnIndex("max(_id)");
	        int titleIdx = cursor.getColumnIndex("title");
	        int urlIdx = cursor.getColumnIndex("url");
	        int lastVisitIdx = cursor.getColumnIndex("max(last_visit)");
	        int visitsIdx = cursor.getColumnIndex("sum(visits)");
	        int statusIdx = cursor.getColumnIndex("max(status)");
	        while(cursor.moveToNext()){
	        	HistoryItem item = readItem(cursor, idx, titleIdx, urlIdx, lastVisitIdx, visitsIdx, statusIdx);
	        	LogUtils.warn(tag, "--------");
	        	LogUtils.warn(tag, "rowId:" + item.rowId);
	        	LogUtils.warn(tag, "url:" + item.url);
	        	LogUtils.warn(tag, "title:" + item.title);
	        	LogUtils.warn(tag, "time:" + item.lastVisit);
	        	LogUtils.warn(tag, "--------");
	        	items.add(item);
	        }
	        cursor.close();
		}
		return items;
	}
	
	private static Cursor queryTopSites(){
		SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
		// The ten urls with the most visits in total, ties ordered by last visit.
		String sqlQuery = "select max(_id),title,url,sum(visits),max(last_visit),max(status) from history group by url "
				+ " order by sum(visits) DESC,last_visit DESC limit 10";
		return db.rawQuery(sqlQuery, null);
	}

	/**
	 * 查询最近的历史记录
	 */
	public static Cursor queryRecent(){
		SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();

		return db.query("history",
				DatabaseConstants.HISTORY_COLUMNS, null, null,
				null, null, "last_visit DESC", "" + queryLimit);
	}
	
	/**
	 * A null or blank keyword returns an empty list without querying; rows with a rowId already
	 * seen are kept once.
	 */
	public static ArrayList<HistoryItem> searchHistory(String keyword){
		ArrayList<HistoryItem> items = new ArrayList<HistoryDb.HistoryItem>();
		if(keyword == null || TextUtils.isEmpty(keyword.trim())){
			return items;
		}
		Cursor cursor = querySearch(keyword);
		if(cursor != null){
			int idx = cursor.getColumnIndex("_id");
	        int titleIdx = cursor.getColumnIndex("title");
	        int urlIdx = cursor.getColumnIndex("url");
	        int lastVisitIdx = cursor.getColumnIndex("last_visit");
	        int visitsIdx = cursor.getColumnIndex("visits");
	        int statusIdx = cursor.getColumnIndex("status");
	        while(cursor.moveToNext()){
	        	HistoryItem item = readItem(cursor, idx, titleIdx, urlIdx, lastVisitIdx, visitsIdx, statusIdx);
	        	if(!items.contains(item)){
	        		items.add(item);	
	        	}
	        }
	        cursor.close();
		}
		return items;
	}
	
	
	public static Cursor querySearch(String keyword){
		SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
		StringBuilder builder = new StringBuilder();
		// The keyword is wrapped in % for a substring match on title or url and bound twice as an
		// argument; % or _ inside it still act as LIKE wildcards.
		String like = "%"+keyword+"%";
		builder.append("title LIKE ?")
				.append(" OR ")
				.append("url LIKE ?");
		
		String selection = builder.toString();
		LogUtils.warn(tag, ""+selection);
		return db.query("history",
				DatabaseConstants.HISTORY_COLUMNS, selection, new String[] { like, like },
				null, null, "last_visit DESC", "" + queryLimit);
	}
	
	
	public static Cursor queryToday(){
		SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
		// Rows visited after the start of today, with no row limit.
		String whereCluse = "last_visit > ?";
		Cursor c = db.query("history",
				DatabaseConstants.HISTORY_COLUMNS, whereCluse, new String[]{getDayStart()+""},
				null, null, null, null);
		return c;
	}
	
	public static Cursor queryBetween(long start, long end){
		SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
		// Both bounds are exclusive, so a visit at exactly start or end is not matched.
		String whereClause = "last_visit > ? and last_visit < ?";
		Cursor c = db.query("history",
				DatabaseConstants.HISTORY_COLUMNS, whereClause, new String[]{start + "", end + ""},
				null, null, null, null);
		return c;
	}

	/**
	 * Only rows visited on the same day as time match, so a URL last seen on another day gets a new
	 * row. Any exception leaves the result false, and the caller then inserts a new row.
	 */
	private static boolean updateExistingVisit(String url, String title, long time) {
		if (TextUtils.isEmpty(url))
			return false;
		SQLiteDatabase db = BrowserDatabase.getInstance()
				.getCurrentDatabase();
		boolean result = false;
		// Matches the day [dayStart, start of next day) using a calendar day step. E.g. a visit at
		// 15:30 matches rows from 00:00 that day up to just before 00:00 the next day.
		long dayStart = DateUtils.startOfDay(time);
		Calendar nextDay = Calendar.getInstance();
		nextDay.setTimeInMillis(dayStart);
		nextDay.add(Calendar.DAY_OF_MONTH, 1);
		String selection = null;
		String[] selectionArgs = null;
		selection = "url= ? AND last_visit>=? AND last_visit<?";
		selectionArgs = new String[] { url, dayStart + "", nextDay.getTimeInMillis() + "" };

		Cursor cursor = null;
		cursor = db.query("history",
				DatabaseConstants.HISTORY_COLUMNS, selection, selectionArgs,
				null, null, null);
		if (cursor != null) {
			try {
				// Only the first matching row is updated: visits plus one and last_visit set to
				// time, with the title left as stored.
				if (cursor.moveToFirst()) {
					long id = cursor.getLong(cursor
							.getColumnIndexOrThrow("_id"));
					int nVisits = cursor.getInt(cursor
							.getColumnIndexOrThrow("visits"));
					ContentValues values = new ContentValues();
					values.put("visits", nVisits + 1);
					values.put("last_visit", time);
					db.update("history", values,
							"_id=" + id, null);
					result = true;
				}
			} catch (SQLiteDiskIOException ex) {
				ex.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				LogUtils.warn(tag, "close db");
				cursor.close();
			}
		}
		return result;
	}

	private static void insertVisit(String url, String title, long time) {
		SQLiteDatabase db = BrowserDatabase.getInstance()
				.getCurrentDatabase();
		ContentValues values = new ContentValues();
		values.put("last_visit", time);
		// New rows start with one visit.
		values.put("visits", 1);
		values.put("title", title);
		values.put("url", url);
		try {
			db.insert("history", null, values);
		} catch (SQLiteDiskIOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 只保留给定数量的数据
	 */
	public static void trimOldRecords() {
		SQLiteDatabase db = BrowserDatabase.getInstance()
				.getCurrentDatabase();
		Cursor cursor = db.query("history",
				DatabaseConstants.HISTORY_COLUMNS, null, null, null, null,
				"last_visit desc");
		if (cursor != null) {
			try {
				// With more rows than maxHistoryCount, the row at index maxHistoryCount gives the
				// cutoff time and every row at or before it is deleted, ties included. E.g. 305
				// rows: indexes 300 to 304 go, plus any of the newest 300 sharing the cutoff time.
				if (cursor.getCount() > maxHistoryCount) {
					if (cursor.moveToPosition(maxHistoryCount)) {
						// Cut by visit time, the order kept above: a row revisited today keeps its
						// old _id but is among the newest.
						long lastVisit = cursor.getLong(cursor
								.getColumnIndexOrThrow("last_visit"));

						db.delete("history", "last_visit<=?",
								new String[] { String.valueOf(lastVisit) });
					}
				}
			} catch (SQLiteDiskIOException ex) {
				ex.printStackTrace();
			} finally {
				cursor.close();
			}
		}
	}
	
	/**
	 * Column indexes are passed in so one lookup per query serves every row; favicon bytes are
	 * fetched by url for each row.
	 */
	private static HistoryItem readItem(Cursor cursor, int idx, int titleIdx, int urlIdx, 
			int lastVisitIdx, int visitsIdx, int statusIdx){
		HistoryItem item = new HistoryItem();
		item.rowId = cursor.getInt(idx);
		item.title = cursor.getString(titleIdx);
		item.url = cursor.getString(urlIdx);
		item.lastVisit = cursor.getLong(lastVisitIdx);
		item.visits = cursor.getInt(visitsIdx);
		item.status = cursor.getInt(statusIdx);
		item.favicon = FaviconDb.FaviconStore.getFaviconBytes(item.url);
		return item;
	}

	/**
	 * Sets add_to_qa on every row with this url and returns how many rows changed.
	 */
	private static int setQuickAccess(String url, int add) {
		SQLiteDatabase db = BrowserDatabase.getInstance()
				.getCurrentDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("add_to_qa", add);
		String where = "url=?";
		return db.update("history", contentValues,
				where, new String[] { url });
	}

	/**
	 * Start of the current day in milliseconds, the lower bound used by queryToday.
	 */
	private static long getDayStart() {
		long today = DateUtils.startOfDay(System.currentTimeMillis());
		return today;
	}
}
