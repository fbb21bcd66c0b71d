/*
 * Turns a news-list JSON reply into InlandNewsItem objects and gives each one a fetchOffset
 * timestamp. Before the loop, parseList looks up the newest news_insert_time stored in
 * news_content for the channel, then reads the "data" array. calculateTimeOffset spreads the items
 * of one reply backwards from now over the time since that insert. parseImages wraps each image
 * URL string in a ChannelMeta.
 */
package com.mx.garralia.homepage.news.inlandnews;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.homepage.news.datamodel.ChannelMeta;
import com.mx.brisarex.log.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class parses Inland News.
 */
public class InlandNewsParser {

	/**
	 * Ten minutes in milliseconds, which is 600000.
	 */
	private static final long MAX_GAP = 10 * 60 * 1000;

	public static List<InlandNewsItem> parseList(JSONObject response,
			String channelName) throws JSONException {
		List<InlandNewsItem> list = null;
		// optInt yields 0 when "code" is absent, so a reply with no code is also parsed; any other
		// code returns null. A missing "data" or "images" array throws JSONException.
		if (response != null && response.optInt("code") == 0) {
			list = new ArrayList<>();
			JSONArray jsonArray = response.getJSONArray("data");
			long topInsertTime = queryTopInsertTime(channelName);
			for (int i = 0; i < jsonArray.length(); ++i) {
				JSONObject dataObj = jsonArray.getJSONObject(i);
				InlandNewsItem item = new InlandNewsItem();
				item.channelName = channelName;
				item.itemId = dataObj.optString("item_id");
				item.typeName = dataObj.optString("type_name");
				item.recommendId = dataObj.optString("recommend_id");
				item.title = dataObj.optString("title");
				item.time = dataObj.optString("time");
				item.summary = dataObj.optString("summary");
				item.source = dataObj.optString("source");
				item.tag = dataObj.optInt("tag");
				item.playCount = dataObj.optInt("play_count");
				item.images = parseImages(dataObj.getJSONArray("images"));
				item.coverUrl = item.getCoverUrl();
				item.commentCount = dataObj.optInt("comment_count");
				item.extras = emptyList();
				item.fetchOffset = calculateTimeOffset(topInsertTime,
						jsonArray.length(), i);
				list.add(item);
			}
		}
		return list;
	}

	/**
	 * Falls back to the current time when the channel name is empty, the cursor is null, no row is
	 * returned or reading throws. Because of this, the starting value of -1 is never returned.
	 */
	private static long queryTopInsertTime(String channelName) {
		long topInsertTime = -1;
		if (!TextUtils.isEmpty(channelName)) {
			SQLiteDatabase sqLiteDatabase = BrowserDatabase
					.getInstance().getCurrentDatabase();
			Cursor cursor = sqLiteDatabase.rawQuery(
					"select MAX(news_insert_time) as news_insert_time from news_content where news_channel_name = ?",
					new String[] { channelName });
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						topInsertTime = cursor.getLong(0);
					} else {
						topInsertTime = System.currentTimeMillis();
					}
					LogUtils.debug("tlrk", "topInsertTime="+topInsertTime);
				} catch (Exception e) {
					topInsertTime = System.currentTimeMillis();
				} finally {
					cursor.close();
				}
			} else {
				topInsertTime = System.currentTimeMillis();
			}
		} else {
			topInsertTime = System.currentTimeMillis();
		}
		return topInsertTime;
	}

	/**
	 * Returns null for an empty array, and getCoverUrl then yields null. If reading an entry
	 * fails, the URLs collected so far are kept.
	 */
	private static List<ChannelMeta> parseImages(JSONArray imagesJson) {
		List<ChannelMeta> imageUrls = new ArrayList<>();
		if (0 == imagesJson.length()) {
			return null;
		} else {
			try {
				for (int i = 0; i < imagesJson.length(); i++) {
					String imageUrl = imagesJson.getString(i);
					ChannelMeta meta = new ChannelMeta();
					meta.url = imageUrl;
					imageUrls.add(meta);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return imageUrls;
		}
	}

	private static List<Object> emptyList() {
		return null;
	}

	// Spreads the items of one response over the time since the last insert (at most MAX_GAP).
	private static long calculateTimeOffset(long topInsertTime, int total, int pos) {
		long currentTimeMillis = System.currentTimeMillis();
		if (topInsertTime > currentTimeMillis || pos < 0 || pos >= total) {
			return currentTimeMillis + pos;
		}
		long gap = (0 < topInsertTime && topInsertTime < currentTimeMillis) ? currentTimeMillis
				- topInsertTime : 100;
		if (gap > MAX_GAP) {
			gap = MAX_GAP;
		}
		long interval = gap/ total;
		
		return currentTimeMillis - interval * pos;
	}
}
