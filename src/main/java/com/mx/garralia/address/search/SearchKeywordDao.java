/*
 * Stores search keywords in the search_keyword table, with a visit count and a last-visit time per
 * keyword, and reads them back as suggestions. A single instance is reached through getInstance.
 * Every read goes through readKeywords, which turns each row into a DetailedSuggestion of type
 * SEARCH_HISTORY and puts the row _id into relevance. saveKeyword relies on that id to bump an
 * existing row, and inserts a new row otherwise.
 */
package com.mx.garralia.address.search;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.text.TextUtils;

import com.mx.garralia.address.suggestion.model.DetailedSuggestion;
import com.mx.garralia.address.suggestion.model.Suggestion;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.database.DatabaseConstants;
import com.mx.brisarex.text.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchKeywordDao {

	/**
	 * Holder idiom: INSTANCE is created when getInstance first touches SingletonHolder, with class
	 * initialization giving thread safety.
	 */
	private static class SingletonHolder {
		static SearchKeywordDao INSTANCE = new SearchKeywordDao();
	}

	private SearchKeywordDao() {

	}

	public static SearchKeywordDao getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * Returns at most 10 distinct rows, most visited first, ties broken by latest visit_time.
	 */
	public ArrayList<Suggestion> getRecentKeywords() {
		ArrayList<Suggestion> searchKeywords = null;
		Cursor cursor = BrowserDatabase.getInstance().getCurrentDatabase()
				.query(true, "search_keyword",
						DatabaseConstants.SEARCH_COLUMNS, null, null, null,
						null, "visits DESC,visit_time DESC", "10");
		searchKeywords = (ArrayList<Suggestion>) readKeywords(cursor);
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		return searchKeywords;
	}

	/**
	 * A non-empty keyword matches as a substring through LIKE with % on both sides. An empty or
	 * null keyword leaves the selection null, so all rows are returned. Either way the result is
	 * the 20 most recent rows.
	 */
	public List<Suggestion> queryKeywords(String keyword) {
		String selectStatement = null;
		String[] selectionArgs = null;
		if (!TextUtils.isEmpty(keyword)) {
			selectStatement = "keyword LIKE ?";
			selectionArgs = new String[] { "%" + keyword + "%" };
		}
		Cursor cursor = BrowserDatabase.getInstance().getCurrentDatabase()
				.query(true, "search_keyword",
						DatabaseConstants.SEARCH_COLUMNS, selectStatement,
						selectionArgs, null, null, "visit_time DESC", "20");
		List<Suggestion> suggetions = readKeywords(cursor);
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		return suggetions;
	}

	/**
	 * Items of type SEARCH_HISTORY came from readKeywords, so they already carry their _id and are
	 * updated directly. Other items are looked up by text first; if none is found, a new row
	 * starts at one visit.
	 */
	public boolean saveKeyword(Suggestion word) {
		boolean success = false;
		if (word.type == SuggestionType.SEARCH_HISTORY) {
			success = updateVisit(word);
		} else {
			Suggestion db_keyword = findKeyword(word.word);
			if (db_keyword != null && db_keyword instanceof DetailedSuggestion) {
				success = updateVisit(db_keyword);
			} else {
				success = insertKeyword(word);
			}
		}

		return success;
	}

	public void clearKeywords() {
		BrowserDatabase
				.getInstance()
				.getCurrentDatabase()
				.execSQL("Delete From search_keyword");
	}

	public boolean removeKeyword(Suggestion word) {
		return deleteKeyword(word);
	}

	/**
	 * Finds the row by keyword text but updates by _id taken from relevance. The cast needs a
	 * DetailedSuggestion; a ClassCastException or database error is caught and returns false, and
	 * the cursor is always closed.
	 */
	private boolean updateVisit(Suggestion word) {
		boolean success = false;
		SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
		String sql = "keyword = ?";

		Cursor cursor = db.query("search_keyword",
				DatabaseConstants.SEARCH_COLUMNS, sql,
				new String[] { word.word }, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					ContentValues values = new ContentValues();
					values.put("visit_time",
							DateUtils.formatDateTimeNow());
					values.put("visits",
							cursor.getInt(cursor
									.getColumnIndexOrThrow("visits")) + 1);
					DetailedSuggestion dd = (DetailedSuggestion) word;
					int nCont = db.update(
							"search_keyword",
							values,
							"_id=?",
							new String[] { "" + dd.relevance });
					success = nCont > 0;
				}
			} catch (SQLiteDiskIOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				cursor.close();
			}
		}
		return success;
	}

	private boolean insertKeyword(Suggestion word) {
		SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
		ContentValues values = new ContentValues();
		values.put("keyword", word.word);
		values.put("visits", 1);
		values.put("visit_time",
				DateUtils.formatDateTimeNow());
		boolean success = db.insert("search_keyword",
				null, values) != -1;

		return success;
	}

	/**
	 * Deletes by keyword text, so every row with that text goes; it returns true if at least one
	 * row was removed.
	 */
	private boolean deleteKeyword(Suggestion keyword) {
		boolean success = BrowserDatabase
				.getInstance()
				.getCurrentDatabase()
				.delete("search_keyword",
						"keyword = ? ",
						new String[] { keyword.word }) > 0;
		return success;
	}

	private Suggestion findKeyword(String word) {
		Suggestion result = null;
		Cursor cursor = BrowserDatabase
				.getInstance()
				.getCurrentDatabase()
				.query("search_keyword",
						DatabaseConstants.SEARCH_COLUMNS,
						"keyword=?",
						new String[] { word }, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			result = readKeywords(cursor).get(0);
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return result;
	}

	/**
	 * The cursor must be unread or at a row; it is moved to the first row and read to the end, but
	 * closing it is left to the caller.
	 */
	private List<Suggestion> readKeywords(Cursor cursor) {
		List<Suggestion> recentlyItems = new ArrayList<Suggestion>();
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				DetailedSuggestion item = new DetailedSuggestion();
				item.type = SuggestionType.SEARCH_HISTORY;
				item.word = cursor.getString(cursor
						.getColumnIndex("keyword"));
				item.relevance = cursor.getInt(cursor
				        .getColumnIndex("_id"));
				item.label = cursor.getString(cursor
				        .getColumnIndex("visit_time"));
				recentlyItems.add(item);
			} while (cursor.moveToNext());
		}
		return recentlyItems;
	}

}
