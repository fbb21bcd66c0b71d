/*
 * Singleton entry point for history: it opens the history screen, records visits and clears the
 * table on the background executor, and searches synchronously through HistoryDb. Opening the
 * screen also stores the open time in shared preferences; on the first open of a day it reports to
 * analytics how many rows the latest earlier day with history holds, then trims old rows.
 */
package com.mx.garralia.history;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.mx.garralia.R;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.history.HistoryDb.HistoryItem;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;
import com.mx.brisarex.text.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Manager to store and manipulate browsed history.
 */
public class HistoryManager {
	public static final String PREF_KEY_LAST_OPEN_HISTORYPAGE_TIME = "last_open_historypage_time";

	public static final int HISTORY_MODULE_ID = 0x00001000;
	public static final String HISTORY_MODULE_TITLE = ApplicationHolder
			.getString(R.string.view_title_history);

	private static final String LOGTAG = HistoryManager.class.getSimpleName();

	/**
	 * Holder class, so the instance is created on the first getInstance call and class loading
	 * makes that happen once.
	 */
	private static class InstanceHolder {
		static HistoryManager instance = new HistoryManager();
	}

	public static HistoryManager getInstance() {
		return InstanceHolder.instance;
	}

	private HistoryManager() {
	}

	public void openHistory(final Context context) {
		Intent intent = new Intent();
		intent.setClass(context.getApplicationContext(), HistoryActivity.class);
		context.startActivity(intent);

		// The preference read, write and day check run off the calling thread; the previous time
		// is read before being overwritten, which is what the day check compares.
		AsyncExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				SharedPreferences sPrefs = SharedPrefUtils
						.getPreferences(context);
				long time = sPrefs.getLong(PREF_KEY_LAST_OPEN_HISTORYPAGE_TIME,
						-1);
				SharedPrefUtils
						.putLong(context, PREF_KEY_LAST_OPEN_HISTORYPAGE_TIME,
								System.currentTimeMillis());

				// -1 means the page was never opened; otherwise the work runs when the last open
				// was on an earlier day.
				if (time == -1
						|| DateUtils.startOfDay(time) < DateUtils
								.startOfDay(System.currentTimeMillis())) {
					reportPreviousCount();
					HistoryDb.trimOldRecords();
				}
			}
		});
	}

	public void recordVisitAsync(final String title, final String url) {
		// Visits without a title or url are not recorded.
		if (TextUtils.isEmpty(title) || TextUtils.isEmpty(url)) {
			return;
		}
		AsyncExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				HistoryDb.recordVisit(url, title);
			}
		});
	}

	public void clearHistory() {
		AsyncExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				BrowserDatabase.getInstance().getCurrentDatabase()
						.execSQL("Delete From history");
			}
		});
	}

	/**
	 * Runs on the calling thread; a blank query returns an empty list.
	 */
	public ArrayList<HistoryItem> queryHistory(final String query) {
		LogUtils.warn(LOGTAG, "queryHistory:" + query);
		return HistoryDb.searchHistory(query);
	}

	/**
	 * 计算昨日及之前天数最近一个有历史纪录的历史条目
	 */
	private void reportPreviousCount() {
		AsyncExecutor.getInstance().execute(new Runnable() {

			@Override
			public void run() {
				Cursor c = HistoryDb.queryRecent();
				int recentCount = 0;
				if (c != null) {
					recentCount = c.getCount();
					if (recentCount > 0) {
						c.close();
						c = HistoryDb.queryToday();
						int todayCount = 0;
						if (c != null) {
							todayCount = c.getCount();
							c.close();
						}
						// Reports only when the recent row count exceeds today's row count,
						// meaning some recent rows are older than today.
						if (recentCount - todayCount > 0) {
							long end = DateUtils
									.startOfDay(DateUtils.currentTimeMillis());
							// Walks back one 24-hour window at a time from yesterday, for at most
							// 31 windows, stopping at the first with rows; count is that window's
							// row count, or 0 if all were empty.
							long start = end - (24L * 60L * 60L * 1000L);
							int count = 0;
							for (int i = 0; i <= 30; i++) {
								c = HistoryDb.queryBetween(start, end);
								if (c != null) {
									count = c.getCount();
									c.close();
								}
								end = start;
								start = start - (24L * 60L * 60L * 1000L);
								if (count != 0) {
									break;
								}
							}

							Map<String, String> params = new HashMap<String, String>();
							params.put("count", "" + count);
							LogUtils.warn(LOGTAG, "" + count);
							FlurryAnalytics.logEventWithParams(
									"history_previous_count", params);
						}

					} else {
						c.close();
					}
				}
			}
		});

	}
}
