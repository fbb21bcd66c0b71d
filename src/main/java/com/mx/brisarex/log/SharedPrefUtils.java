/*
 * Wraps writes to SharedPreferences, usually a context's default file, and sends every edit
 * through applyOrCommit, which picks apply or commit from a static switch. The Async variants
 * write inline in apply mode and post to AsyncExecutor otherwise, so a blocking commit never runs
 * on the caller's thread. getLongResetMonthly stores a month stamp next to a counter and zeroes
 * the counter when the month changes.
 */
package com.mx.brisarex.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.text.DateUtils;

public class SharedPrefUtils {
	private static final String LOGTAG = "SharedPrefUtils";
	// apply 是异步写磁盘，commit是同步写磁盘
	private static boolean applyAsync = true;
	
	/**
	 * Each Context overload opens that context's default preferences and delegates to the
	 * SharedPreferences overload of the same name.
	 */
	public static boolean putString(Context context, String key, String value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return putString(prefs, key, value);
	}
	
	public static boolean putInt(Context context, String key, int value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return putInt(prefs, key, value);
	}
	
	public static boolean putBoolean(Context context, String key, boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return  putBoolean(prefs, key, value);
	}
	
	public static boolean putLong(Context context, String key, long value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return  putLong(prefs, key, value);
	}
	
	public static boolean putInt(SharedPreferences prefs, String key, int value) {
		Editor edit = prefs.edit();
		edit.putInt(key, value);
		return applyOrCommit(edit);
	}
	
	public static boolean putString(SharedPreferences prefs, String key, String value) {
		Editor edit = prefs.edit();
		edit.putString(key, value);
		return applyOrCommit(edit);
	}
	
	public static boolean putBoolean(SharedPreferences prefs, String key, boolean value) {
		Editor edit = prefs.edit();
		edit.putBoolean(key, value);
		return applyOrCommit(edit);
	}
	
	public static boolean putLong(SharedPreferences prefs, String key, long value) {
		Editor edit = prefs.edit();
		edit.putLong(key, value);
		return applyOrCommit(edit);
	}

	private static boolean applyOrCommit(Editor edit) {
		// In apply mode the result is always true, because apply reports nothing; only commit's
		// return value reflects whether the write succeeded.
		boolean res = true;
		if (isApplyEnabled()) {
			edit.apply();
			LogUtils.warn(LOGTAG, "applyOrCommit apply!!!");
		} else {
			res = edit.commit();
			LogUtils.warn(LOGTAG, "applyOrCommit commit!!!");
		}
		return res;
	}

	private static boolean isApplyEnabled() {
		return applyAsync;
	}

	/**
	 * Queued Runnables read the flag when they run, so a change also affects async writes already
	 * posted but not yet executed.
	 */
	public static void setApplyEnabled(boolean applyEnabled) {
		applyAsync = applyEnabled;
	}

	public static void putStringAsync(Context context, final String key, final String value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		putStringAsync(prefs, key, value);
	}
	
	public static void putIntAsync(Context context, final String key, final int value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		putIntAsync(prefs, key, value);
	}
	
	/**
	 * Unlike the Async methods, this always writes on the calling thread and drops the boolean
	 * result.
	 */
	public static void putBooleanIgnoreResult(Context context, final String key, final boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		putBoolean(prefs, key, value);
	}
	
	public static void putLongAsync(Context context, final String key, final long value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		putLongAsync(prefs, key, value);
	}
	
	public static void remove(Context context, final String key) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		remove(prefs, key);
	}
	
	public static void putStringAsync(final SharedPreferences prefs, final String key, final String value) {
		// In apply mode the disk write is already off this thread, so no executor hop is needed;
		// in commit mode the blocking commit moves to AsyncExecutor.
		if (isApplyEnabled()) {
			putString(prefs, key, value);
		} else {
			AsyncExecutor.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					putString(prefs, key, value);
				}
				
			});
		}
	}
	
	public static void putIntAsync(final SharedPreferences prefs, final String key, final int value) {
		if (isApplyEnabled()) {
			putInt(prefs, key, value);
		} else {
			AsyncExecutor.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					putInt(prefs, key, value);
				}
			});
		}
	}
	
	public static void putLongAsync(final SharedPreferences prefs, final String key, final long value) {
		if (isApplyEnabled()) {
			putLong(prefs, key, value);
		} else {
			AsyncExecutor.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					putLong(prefs, key, value);
				}
				
			});
		}
	}
	
	public static void remove(final SharedPreferences prefs, final String key) {
		// In apply mode the key is removed right away. Otherwise the removal runs on
		// AsyncExecutor.
		if (isApplyEnabled()) {
			removeKey(prefs, key);
		} else {
			AsyncExecutor.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					removeKey(prefs, key);
				}
			});
		}
	}
	
	private static boolean removeKey(final SharedPreferences prefs, final String key) {
		boolean res = false;
		// A missing key causes no edit and returns false.
		if (prefs.contains(key)) {
			Editor edit = prefs.edit();
			edit.remove(key);
			res = applyOrCommit(edit);
		}
		return res;
	}
	
	public static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/**
	 * 这个key在上一次调用的时候得到的月份与当前月份不一样的时候，下次调用便能够得到一个新的默认值
	 * @param context 用于获取sharedpreference
	 * @param key sharedpreference的key
	 * @return 这个key在上一次调用的时候得到的月份与当前月份不一样的时候返回0,反之返回它的值
	 */
	public static long getLongResetMonthly(Context context,String key){
		long totalDataByte = 0;
		SharedPreferences preferences = getPreferences(context);
		// 获取今年的月份
		String monthKey = "month:" + key;
		String currentMonth = DateUtils.formatMonthsNow();
		// The stamp key is "month:" plus key. With the default "", the first call always takes the
		// reset branch.
		String month = preferences.getString(monthKey, "");
		// Same month: return the stored counter, e.g. 512. A new month, or no stamp yet: store the
		// new month, zero the counter and return 0.
		if (currentMonth.equals(month)) {
			totalDataByte = preferences.getLong(key,0);
		} else {
			// Two separate edits applied directly, bypassing applyOrCommit and its switch; the
			// stamp and the counter are written independently.
			preferences.edit().putString(monthKey, currentMonth).apply();
			preferences.edit().putLong(key, 0).apply();
		}
		return totalDataByte;
	}
}
