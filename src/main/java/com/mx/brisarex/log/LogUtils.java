/*
 * Log-style methods mirroring android.util.Log levels, all with empty bodies, so nothing is
 * printed. Two helpers work with files under the external storage directory: one appends a line to
 * a named file, the other replaces a named file with the contents of a stream. No method here
 * reads the level constants or the two flags.
 */
package com.mx.brisarex.log;

import android.widget.Toast;

import com.mx.brisarex.codec.AppFileUtil;
import com.mx.brisarex.codec.FileUtils;

import hugo.weaving.DebugLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/*
 * 仿android.util.Log格式日志记录
 * 日志输出已关闭，各输出方法均为空实现
 */
public final class LogUtils {
	public static final String LOG = "log";
	public static final int VERBOSE = 2;
	public static final int DEBUG = 3;
	public static final int INFO = 4;
	public static final int WARN = 5;
	public static final int ERROR = 6;
	public static final int ASSERT = 7;
	public final static boolean enableFileLog = false;
	public final static boolean flag = false;

	public static void verbose(String tag, String msg, Throwable tr) {
	}

	public static void verbose(String tag, String msg) {
	}

	public static void warn(String tag, String msg) {
	}

	public static void debug(String tag, String msg) {
	}

	public static void info(String tag, String msg) {
	}

	public static void info(String tag, String msg, Throwable tr) {
	}

	/**
	 * Logs at info level.
	 */
	public static void log(String tag, String msg) {
		// Forwards to info, whose body is empty, so log produces no output.
		info(tag, msg);
	}


	@DebugLog
	public static void error(String tag, String msg) {
	}

	public static void warn(String tag, String msg, Throwable tr) {
	}

	static public void writeToFile(String log, String name) {
		try {
			// write the log file to sdcard
			String path = AppFileUtil.getExternalStorageDir() + File.separator + name;
			error(LOG, "log=" + log + ",file=" + path);
			FileUtils.appendText(path, log + "\n");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	/**

	 * @param is 要保存的输入流
	 * @param subFileName 文件名
	 */
	static public void dumpLogcatToFile(InputStream is, String subFileName) {
		try {
			// Starts a logcat dump, then immediately destroys it and closes its streams; the bytes
			// saved below come from is.
			Process logcat = Runtime.getRuntime().exec("logcat -d");
			logcat.destroy();
			logcat.getOutputStream().close();
			logcat.getInputStream().close();
			logcat.getErrorStream().close();
			String filePath = AppFileUtil.getExternalStorageDir() + File.separator + subFileName;
			// An existing file is deleted first so the stream replaces it rather than adding to
			// it, and parent directories are then created.
			if (FileUtils.exists(filePath)) {
				FileUtils.delete(filePath);
			}
			FileUtils.makeDirs(new File(filePath).getParent());
			FileUtils.writeStreamToFile(is, filePath);
			// The toast context is whatever ActivityTracker finds, which can be null.
			Toast.makeText(ActivityTracker.getInstance().getActivity(), "save log to " + filePath, Toast.LENGTH_SHORT).show();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
