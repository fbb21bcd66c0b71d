package com.mx.brisarex.text;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import com.mx.brisarex.log.LogUtils;

import java.util.HashMap;

/**
 * Android调时辅助工具
 */
public class DebugUtils {

	public static void init(Context context) {
		// Until init runs, every debug helper stays disabled.
		DebugUtils.enabled = isDebuggable(context);		
	}

	public static void logException(final Throwable cause) {
		if (isEnabled()) {
			cause.printStackTrace();
		}
	}

	private static boolean enabled = false;

	/**
	 * Returns true if debugging is enabled.
	 */
	public static boolean isEnabled() {
		return DebugUtils.enabled;
	}

	/**
	 * Checks the big "debuggable" attribute and returns true if it is true.
	 */
	private static boolean isDebuggable(final Context context) {
		boolean debuggable = false;
		try {
			// FLAG_DEBUGGABLE mirrors the manifest's android:debuggable attribute.
			if ((context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				debuggable = true;
			}
		} catch (final Exception e) {
			e.printStackTrace();
			// failed to determine 'debuggable' status - ignore
		}
		return debuggable;
	}

	/**
	 * Enables web contents debugging for the app's WebViews when debugging is
	 * enabled. Use this to connect to web views within your app from Chrome's
	 * developer tools.
	 */
	public static void enableWebDebugging(final WebView webView) {
		if (!isEnabled()) {
			return;
		}
		// The setting is static and exists from API 19 (KITKAT); it applies to every WebView in
		// the process, not only the one passed in.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
	}

	private static final String LOG_TAG = "DebugUtils";
	private static final String TAG_COST_TIME_ = "cost_time";

	public static void startTimer(final String flag) {
		if (isEnabled()) {
			long cost = System.currentTimeMillis();
			// Starting the same flag again overwrites its start time; endTimer removes the entry.
			timers.put(flag, cost);
		}
	}

	public static void endTimer(final String flag) {
		if (isEnabled()) {
			long end = System.currentTimeMillis();
			Long start = timers.get(flag);
			// endTimer without a matching startTimer logs nothing.
			if (start != null) {
				long cost = end - start;
				timers.remove(flag);
				LogUtils.info(TAG_COST_TIME_, flag + "$" + ">>>>>>>>>>>>>>"
						+ cost + " (ms)");
			}
		}
	}

	private static HashMap<String, Long> timers = new HashMap<String, Long>();
}
