/*
 * Static helpers around Android intents, package queries and configuration: sharing, copying and
 * opening content, finding which package handles a URL, checking foreground state, and reading
 * locale, package and signature details. Several helpers ignore any passed context and use
 * ApplicationHolder's application instead. isAppForeground reaches ActivityTracker through
 * getCurrentActivity. shareText and openFile catch ActivityNotFoundException and print it instead
 * of throwing.
 */
package com.mx.brisarex.log;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;

import com.mx.brisarex.codec.CryptoUtils;

import java.io.File;
import java.util.List;
import java.util.Locale;

public final class AppUtils {

	private static final String LOG_TAG = "AppUtils";

	/**
	 * 分享文本内容
	 */
	public static final void shareFormattedText(Context context, String subjectText, String content, String appDownloadUrl) {
		StringBuffer text = new StringBuffer();
		// Joins subject, space-newline, content, newline-space and URL: "Hi", "body", "u" gives
		// "Hi \nbody\n u". The subject is also passed on as the chooser title.
		text.append(subjectText).append(" \n").append(content).append("\n ").append(appDownloadUrl);
		shareText(context, subjectText, text.toString());
	}

	public static void shareText(Context appContext, String header, String text) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		try {
			Intent chooser = Intent.createChooser(shareIntent, header);
			// 在没有activity的上下文中启动activity
			chooser.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
			appContext.startActivity(chooser);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 拷贝到剪贴板
	 */
	@SuppressWarnings("deprecation")
	public static final void copyToClipboard(Context context, CharSequence text) {
		// The CLIPBOARD_SERVICE object is cast to the older text ClipboardManager type, whose
		// setText replaces the current clip.
		android.text.ClipboardManager clip = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clip.setText(text);
	}

	/**
	 * 判断是否为竖屏模式
	 */
	public static boolean isPortrait(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * Resolves the default handler of a VIEW intent for the URL. When a handler is found, its
	 * package is appended to proStr if one is given, then compared with this app's package. When
	 * nothing resolves, it returns false and proStr is left untouched.
	 */
	public static boolean isUrlHandledByThisApp(Context context, String url, StringBuffer proStr) {
		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		ResolveInfo resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (resolveInfo == null) {
			return false;
		}
		if (proStr != null) {
			proStr.append(resolveInfo.activityInfo.packageName);
		}
		return resolveInfo.activityInfo.packageName.equals(context.getPackageName());
	}

	public static String getUrlHandlerPackage(Context context, String url) {
		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		ResolveInfo resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		// Returns an empty string, not null, when no activity resolves the URL.
		return resolveInfo == null ? "" : resolveInfo.activityInfo.packageName;
	}

	/**
	 * 判断当前应用进程是否在前台
	 */
	private static boolean isProcessForeground(Context context) {
		boolean isForeground = false;
		ActivityManager activityManager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> lists = activityManager.getRunningAppProcesses();
		if (lists != null && lists.size() != 0) {
			for (int i = 0; i < lists.size(); i++) {
				RunningAppProcessInfo info = lists.get(i);
				// Counts only a process named exactly like the package, i.e. the main process, and
				// only at IMPORTANCE_FOREGROUND; visible or service importance reads as not
				// foreground.
				if (info.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND && info.processName.equals(context.getPackageName())) {
					isForeground = true;
					break;
				}
			}
		}
		return isForeground;
	}

	public static boolean isAppForeground() {
		Activity activity = getCurrentActivity();
		// The tracked activity serves only as a source of context; with no activity found the
		// answer is false without querying ActivityManager.
		return activity == null ? false : isProcessForeground(activity.getApplicationContext());
	}

	public static boolean isTopActivityPackage(Context context, String checkPackageName) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for just the most recent task. An empty list yields "", so the check fails unless
		// checkPackageName is empty. The comparison ignores case.
		List<RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		String topPackageName = taskInfo.size() > 0 ? taskInfo.get(0).topActivity.getPackageName() : "";
		LogUtils.warn(LOG_TAG, "topPackageName:"+topPackageName);
		return checkPackageName.equalsIgnoreCase(topPackageName);
	}

	public static Activity getCurrentActivity() {
		return ActivityTracker.getInstance().getActivity();
	}

	public static boolean isNumeric(String str) {
		// Null or empty input is false; otherwise every character must be a digit, so "007" is
		// true while "-1" and "1.5" are false.
		if (!TextUtils.isEmpty(str)) {
			return TextUtils.isDigitsOnly(str);
		}
		return false;
	}

	public static boolean openFile(Context context, String filePath) {
		boolean ret = false;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String mimetype = com.mx.brisarex.codec.FileUtils.getMimeType(filePath);
		// The MIME type comes from FileUtils by path, and the data is a file: Uri built straight
		// from the path.
		intent.setDataAndType(Uri.fromFile(new File(filePath)), mimetype);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
			ret = true;
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			ret = false;
		}
		// True only means some activity was started for the intent, not that it could read the
		// file.
		return ret;
	}

	/**
	 * 启动activity
	 */
	public static void startActivityWithUrl(String url, @SuppressWarnings("rawtypes") Class cls) {
		Intent i = new Intent();
		// Explicit intent to cls with the URL in the "url" extra; needs ApplicationHolder to yield
		// a non-null context.
		i.setClass(ApplicationHolder.getApplicationContext(), cls);
		i.setAction(Intent.ACTION_VIEW);
		i.putExtra("url", url);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ApplicationHolder.getApplicationContext().startActivity(i);
	}

	public static boolean isChineseLocale() {
		Context context = ApplicationHolder.getApplicationContext();
		Locale locale = context.getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		String country = locale.getCountry();
		// Requires language zh and a country containing CN, so zh_TW or a bare zh locale with no
		// country give false.
		if (language.contains("zh") && (country.contains("CN"))) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isSimplifiedChinese() {
		Context context = ApplicationHolder.getApplicationContext();
		Locale locale = context.getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		String country = locale.getCountry();
		// Any zh locale whose country is not TW counts, so zh_HK and a bare zh count here, unlike
		// isChineseLocale.
		return language.contains("zh") && !country.contains("TW");
	}

	@SuppressWarnings("deprecation")
	public static void scanMediaFile(Context context, String path) {
		if (!TextUtils.isEmpty(path)) {
			File file = new File(path);
			// Asks the media scanner to index this single file; a null or empty path sends
			// nothing.
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
			// 发出广播通知去扫描该文件
			context.sendBroadcast(intent);
		}
	}

	/**
	 * 获取当前应用的PackageInfo对象，获取失败时返回空的PackageInfo
	 */
	public static PackageInfo getPackageInfo() {
		PackageInfo packageInfo = null;
		try {
			// Flags 0 means no optional sections such as signatures are filled in.
			packageInfo = ApplicationHolder.getApplication().getPackageManager().getPackageInfo(ApplicationHolder.getApplication().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace(System.err);
		}
		if (packageInfo == null) {
			// A freshly built PackageInfo has a null versionName and zero versionCode, so callers
			// never receive null.
			packageInfo = new PackageInfo();
		}
		return packageInfo;
	}

	/**
	 * Get the encoded signature of this app
	 */
	public static String getAppSignature() {
		PackageManager pm = ApplicationHolder.getApplication().getPackageManager();
		// Scans every installed package with signatures to find this app's own entry, then
		// MD5-hexes the bytes of its first signature; null if the entry is not listed.
		List<PackageInfo> packageInfos = pm.getInstalledPackages(PackageManager.GET_SIGNATURES);
		for (PackageInfo packageInfo : packageInfos) {
			if (packageInfo.packageName.equals(ApplicationHolder.getApplication().getPackageName())) {
				return CryptoUtils.md5HexBytes(packageInfo.signatures[0].toByteArray());
			}
		}
		return null;
	}

	public static final String getSystemVersion() {
		// SDK level followed by the release name, e.g. "19, 4.4.2".
		return android.os.Build.VERSION.SDK + ", " + android.os.Build.VERSION.RELEASE;
	}

}
