/*
 * Stores and loads overseas news items in the overseas_news_content SQLite table. saveAll wraps
 * repeated save calls in one transaction, and save maps each NewsItem field to a column, turning
 * the image list into JSON text. queryNews runs a query on the browser's current database and
 * hands the cursor to readCursor. readCursor rebuilds NewsItem objects from the same column names
 * and drops items whose web URL or URL is a market link. The column names used for writing and for
 * reading must stay in step.
 */
package com.mx.garralia.homepage.news.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.homepage.news.overseas.NewsItem;
import com.mx.brisarex.log.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class OverseasNewsDBUtils {

	private final static String LOG_CAT = "NewsOverseasDBUtils";

	/**
	 * Returns false when either argument is null; otherwise it returns true only if every item was
	 * inserted. A failed item is logged, and the loop carries on with the next one.
	 */
	public static boolean saveAll(List<NewsItem> newsList, SQLiteDatabase db) {
		boolean ret = true;
		if (newsList == null || db == null)
			return false;
		db.beginTransaction();
		for (int i = 0; i < newsList.size(); i++) {
			NewsItem item = newsList.get(i);
			if (!save(item, db)) {

				LogUtils.debug(LOG_CAT,
						"insert overseas failed item = " + item.toString());
				ret = false;
			}
		}
		// The transaction is marked successful even when some inserts failed, so the rows that did
		// insert are committed. endTransaction must follow beginTransaction for the database to
		// leave transaction mode.
		db.setTransactionSuccessful();
		db.endTransaction();
		return ret;
	}

	/**
	 * Returns true only when insert gives a row id other than -1, which is how
	 * SQLiteDatabase.insert reports failure. Any exception while building or inserting the row
	 * also yields false.
	 */
	public static boolean save(NewsItem item, SQLiteDatabase db) {
		if (item == null || db == null)
			return false;

		boolean ret = false;
		try {
			ContentValues values = new ContentValues();
			values.put("news_id", item.itemId);
			values.put("news_title", item.title);
			// The category id is stored in the channel-name column, and readCursor reads it back
			// from that column into categoryId.
			values.put("news_channel_name", item.categoryId);
			values.put("news_impr_id", item.impressionId);
			values.put("news_list_style", item.listStyle);
			values.put("news_src", item.source);
			values.put("news_web_url", item.webUrl);
			values.put("news_url", item.url);
			values.put("news_share_url", item.shareUrl);
			values.put("news_seq", item.seq);
			values.put("news_v_count", item.viewCount);
			values.put("news_type", item.type);
			values.put("news_publish_time", item.publishTime);
			values.put("news_images", NewsCommonUtils
					.imagesToJson(item.images));
			values.put("news_locale", item.country);
			values.put("news_language", item.language);
			values.put("hasRead", item.readStatus);
			long id = db.insert("overseas_news_content", null,
					values);
			if (id != -1) {
				ret = true;
			}
		} catch (Exception e) {

		}
		return ret;
	}

	/**
	 * The arguments go straight to SQLiteDatabase.query with every column selected, so limit is a
	 * string such as "20". Returns null when no current database is open.
	 */
	public static List<NewsItem> queryNews(String whereClause,
			String[] whereArgs, String orderBy, String limit) {
		SQLiteDatabase mDB = BrowserDatabase.getInstance()
				.getCurrentDatabase();
		if (mDB == null)
			return null;
		Cursor cursor = mDB.query("overseas_news_content", null,
				whereClause, whereArgs, null, null, orderBy, limit);
		return readCursor(cursor);
	}

	/**
	 * Reads every row and then closes the cursor in all cases. Returns null for a null cursor or a
	 * SQLException; otherwise it returns a list that may be empty.
	 */
	public static List<NewsItem> readCursor(Cursor cursor) {
		if (cursor != null) {
			List<NewsItem> itemList = new ArrayList<NewsItem>();
			try {
				while (cursor.moveToNext()) {
					NewsItem item = new NewsItem();
					item.itemId = cursor.getString(cursor
							.getColumnIndex("news_id"));
					item.title = cursor.getString(cursor
							.getColumnIndex("news_title"));
					item.categoryId = cursor
							.getString(cursor
									.getColumnIndex("news_channel_name"));
					item.impressionId = cursor
							.getString(cursor
									.getColumnIndex("news_impr_id"));
					item.listStyle = cursor
							.getString(cursor
									.getColumnIndex("news_list_style"));
					item.source = cursor.getString(cursor
							.getColumnIndex("news_src"));
					item.webUrl = cursor
							.getString(cursor
									.getColumnIndex("news_web_url"));
					item.url = cursor.getString(cursor
							.getColumnIndex("news_url"));
					item.shareUrl = cursor
							.getString(cursor
									.getColumnIndex("news_share_url"));
					item.publishTime = cursor
							.getLong(cursor
									.getColumnIndex("news_publish_time"));
					item.type = cursor.getString(cursor
							.getColumnIndex("news_type"));
					item.seq = cursor.getLong(cursor
							.getColumnIndex("news_seq"));
					item.viewCount = cursor.getInt(cursor
							.getColumnIndex("news_v_count"));
					item.country = cursor
							.getString(cursor
									.getColumnIndex("news_locale"));
					item.language = cursor
							.getString(cursor
									.getColumnIndex("news_language"));
					item.images = NewsCommonUtils
							.imagesFromJson(cursor.getString(cursor
									.getColumnIndex("news_images")));
					item.readStatus = cursor
							.getInt(cursor
									.getColumnIndex("hasRead"));

					// Items that link to a market page in either URL are skipped, so the returned
					// list can be shorter than the row count.
					if (NewsCommonUtils.isMarketUrl(item.webUrl)
							|| NewsCommonUtils.isMarketUrl(item.url)) {
						LogUtils.info(LOG_CAT,
								"filter market item from local, webUrl = "
										+ item.webUrl + " url = " + item.url);
						continue;
					}

					itemList.add(item);
				}
				return itemList;
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				cursor.close();
			}
		}
		return null;
	}

}
