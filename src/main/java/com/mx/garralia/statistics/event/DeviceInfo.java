/*
 * Static helpers that gather device facts for analytics payloads: phone or pad class, an
 * identifier derived from the MAC address, the app's files directory and the screen size.
 * initEventBuilder only triggers the active-user report.
 */
package com.mx.garralia.statistics.event;

import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.statistics.session.NewsStatistics;
import com.mx.brisarex.codec.CryptoUtils;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.view.ScreenUtils;

import hugo.weaving.DebugLog;

public class DeviceInfo {

	@DebugLog
	public static void initEventBuilder() {
		NewsStatistics.reportActiveUser();
	}

	public static String getPlatformType() {
		return AppEnvironment.getInstance().isPhone() ? UeipConstants.PLATFORM_ANDROID_PHONE
				: UeipConstants.PLATFORM_ANDROID_PAD;
	}

	/**
	 * The id is the MD5 hex digest of the MAC address followed by a fixed suffix chosen by device
	 * class.
	 */
	public static String getDeviceId() {
		return CryptoUtils.md5Hex(AppEnvironment.macAddress)
				+ (AppEnvironment.getInstance().isPhone() ? UeipConstants.D_ANDROID_PHONE
						: UeipConstants.D_ANDROID_PAD);
	}

	public static String getDbFolder() {
		return AppEnvironment.getInstance().getContext().getFilesDir()
				.getPath();
	}

	/**
	 * Width and height are joined by an asterisk; for example, 1080 and 1920 give "1080*1920".
	 */
	public static String getScreenSize() {
		return ScreenUtils.getScreenWidth(ApplicationHolder
				.getApplicationContext())
				+ "*"
				+ ScreenUtils.getScreenHeight(ApplicationHolder
						.getApplicationContext());
	}

}
