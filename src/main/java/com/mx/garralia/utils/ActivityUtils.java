/*
 * Static helpers that act through whatever activity AppUtils reports as current. They open or
 * share a URL by starting MxBrowserActivity, run code or post bus events on the UI thread, find
 * the activity's WebView and read a boolean preference. Most helpers do nothing when no activity
 * is current. openUrl, shareUrl and getWebView instead replace a null activity argument with the
 * current one.
 */
package com.mx.garralia.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.webkit.WebView;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.core.Interface.WebViewProvider;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.AppUtils;
import com.mx.brisarex.log.SharedPrefUtils;

public class ActivityUtils {

	/**
	 * Puts the URL, after stripUnsupportedChars, in the "url" extra. A null activity is replaced
	 * by the current one before the intent is built.
	 */
	public static void openUrl(String url, Activity activity) {
		if (activity == null) {
			activity = AppUtils.getCurrentActivity();
		}

		Intent intent = new Intent(activity, MxBrowserActivity.class);
		intent.putExtra("url", stripUnsupportedChars(url));
		activity.startActivity(intent);
	}

	public static void shareUrl(String url, Activity activity) {
		if (activity == null) {
			activity = AppUtils.getCurrentActivity();
		}
		Intent intent = new Intent(activity, MxBrowserActivity.class);
		// The "appid" extra is the only thing that sets a share request apart from openUrl; both
		// start the same activity with the same "url" extra.
		intent.putExtra("appid", "com.mx.garralia.share");
		intent.putExtra("url", stripUnsupportedChars(url));
		activity.startActivity(intent);
	}

	public static void runOnUiThread (Runnable runnable) {
		Activity activity = AppUtils.getCurrentActivity();
		if (activity != null) {
			activity.runOnUiThread(runnable);
		}
	}

	public static void postEvent(final Object event) {
		Activity activity = AppUtils.getCurrentActivity();
		if (activity != null) {
			// The post runs on the UI thread, so bus subscribers run there as well. If no activity
			// is current, the event is dropped.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					BusProvider.getInstance().post(event);
				}
			});
		}
	}

	public static void postEventDelayed(long delayed, final Object event) {
		// The current activity is looked up when the delay ends, not when this is called.
		// Exceptions and NoClassDefFoundError thrown during that lookup and posting are printed
		// and swallowed.
		AsyncExecutor.getInstance().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					Activity activity = AppUtils.getCurrentActivity();
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
							BusProvider.getInstance().post(event);
						}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				} catch (NoClassDefFoundError e) {
					e.printStackTrace();
				}
			}
		}, delayed);
	}

	/**
	 * Posts to the main thread. Nothing runs if no activity is current. Callers run on background
	 * threads (a sync's end), so no view is read here: the current activity may still be starting,
	 * and reading its window's decor view would build the decor on this thread as well.
	 */
	public static void postDelayed(Runnable runnable, long delayed) {
		Activity activity = AppUtils.getCurrentActivity();
		if (activity != null) {
			// The activity check only decides whether to post; TaskManager does the scheduling
			// itself.
			TaskManager.postDelayed(runnable, delayed);
		}
	}

	public static void runOnMainThread (Runnable runnable) {
		Activity activity = AppUtils.getCurrentActivity();
		if (activity != null) {
			activity.runOnUiThread(runnable);
		}
	}

	/**
	 * Each char's code is turned into Integer.toBinaryString, which has no leading zeros, and
	 * compared with three fixed patterns; matching chars are dropped and all others are kept in
	 * order. For example, "ab" comes back as "ab". Null or empty input is returned as given.
	 */
	public static String stripUnsupportedChars(String uri) {
		if (!TextUtils.isEmpty(uri)) {
			char[] uri2ar = uri.toCharArray();
			String uri2 = "";
			for (int i=0;i<uri2ar.length;i++) {
				String temp = Integer.toBinaryString(uri2ar[i]);
				if (!temp.equals("1111111111111100") && !temp.equals("1010")
					&& !temp.equals("11000000000000") ) {
					uri2 += uri2ar[i];
			    }
			}
			return uri2;
		} else {
			return uri;
		}
    }

	public static WebView getWebView(Activity activity) {
		if (activity == null) {
			activity = AppUtils.getCurrentActivity();
		}
		WebView webview = null;
		if (activity != null) {

			// Returns null unless the activity implements WebViewProvider.
			if (activity instanceof WebViewProvider) {
				webview = WebViewProvider.class.cast(activity).getWebView();
			}
		}
		return webview;
	}
	public static boolean getBooleanPref(String pref, boolean def) {
		// Reads from the preferences that SharedPrefUtils gives for the application context.
		SharedPreferences prefs = SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext());
		return prefs.getBoolean(pref, def);
	}
}
