package com.mx.brisarex.log;

import java.io.InputStream;

/**
 * The name most callers use for {@link LogUtils}; every method hands over to it.
 */
public final class LogUtils2 {

	public static void verbose(String tag, String msg) {
		LogUtils.verbose(tag, msg);
	}

	public static void debug(String tag, String msg) {
		LogUtils.debug(tag, msg);
	}

	public static void info(String tag, String msg) {
		LogUtils.info(tag, msg);
	}

	/**
	 * Logs at info level.
	 */
	public static void log(String tag, String msg) {
		LogUtils.info(tag, msg);
	}

	public static void warn(String tag, String msg) {
		LogUtils.warn(tag, msg);
	}

	public static void warn(String tag, String msg, Throwable tr) {
		LogUtils.warn(tag, msg, tr);
	}

	public static void error(String tag, String msg) {
		LogUtils.error(tag, msg);
	}

	public static void writeToFile(String log, String name) {
		LogUtils.writeToFile(log, name);
	}

	public static void dumpLogcatToFile(InputStream is, String subFileName) {
		LogUtils.dumpLogcatToFile(is, subFileName);
	}
}
