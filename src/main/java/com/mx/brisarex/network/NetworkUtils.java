/*
 * Caches the device's connectivity state in static fields and answers queries about it.
 * resolveNetwork, called directly or through refreshAndCheckAvailable, reads the active
 * NetworkInfo, sets available, cmWap and roaming, then derives networkType from them. The wifi,
 * mobile, CMWap, availability and roaming checks only read these cached fields, so they reflect
 * the last resolve, and before the first one they report disconnected. isNetworkChangeAction
 * matches an action string against the Wi-Fi P2P, Wi-Fi and connectivity change actions.
 * isMobileConnected and getNetworkTypeName skip the cache and query the system on each call
 * through the application context.
 */
package com.mx.brisarex.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.telephony.TelephonyManager;

import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.text.DebugUtils;

/**
 * 网络工具类
 */

public final class NetworkUtils {
	private static final String LOGTAG = "NetworkUtils";
	/** 未连接网络,Constant Value: -1 */
	private static final int TYPE_DISCONNECTED = -1;
	/** Wifi网络连接,Constant Value: 1 */
	private static final int TYPE_WIFI = 1;
	/** 移动网络连接,Constant Value: 0 */
	private static final int TYPE_MOBILE = 0;

	/**
	 * Written only by resolveNetwork; all are false until its first call.
	 */
	private static boolean available;
	private static boolean cmWap;
	private static boolean roaming;


	/**
	 * TYPE_WIFI and TYPE_MOBILE equal ConnectivityManager's TYPE_WIFI and TYPE_MOBILE, so raw
	 * getType() values compare directly against them.
	 */
	private static int networkType = TYPE_DISCONNECTED;
	/**
	 * 网络状态变化的Action
	 */
	private static String[] NETWORK_CHANGE_ACTIONS = {
			WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION,
			WifiManager.NETWORK_STATE_CHANGED_ACTION,
			ConnectivityManager.CONNECTIVITY_ACTION };

	/**
	 * 是否是网络切换的Action
	 */
	public static boolean isNetworkChangeAction(String action) {
		// Matching is exact and case-sensitive; a null action gives false because equals is called
		// on the array item.
		for (String item : NETWORK_CHANGE_ACTIONS) {
			if (item.equals(action)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 重新获取当前网络状态
	 */
	public static void resolveNetwork(Context context) {
		// getActiveNetworkInfo returns null when no network is active.
		NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		LogUtils.warn(LOGTAG, "resolveNetwork activeNetworkInfo=" + networkInfo);
		if (networkInfo != null) {
			networkInfo.isAvailable();
			available = networkInfo.isAvailable();
			// A null extra info gives false here.
			cmWap = "cmwap".equalsIgnoreCase(networkInfo.getExtraInfo());
			roaming = networkInfo.isRoaming();
		} else {
			// Only available is cleared; cmWap and roaming keep the values from the last non-null
			// read.
			available = false;
		}
		// Must come after the assignments above, since updateNetworkType reads the freshly set
		// available flag.
		updateNetworkType(networkInfo);
		dumpDebugLog();
	}

	private static void updateNetworkType(NetworkInfo networkInfo) {
		// An active but unavailable network also counts as disconnected; other types are stored
		// raw, so they make both the wifi and mobile checks false.
		if (available && networkInfo != null) {
			networkType = networkInfo.getType();
		} else {
			networkType = TYPE_DISCONNECTED;
		}
	}

	/**
	 * 是否是wifi网络
	 * @return 是否是wifi网络
	 */
	public static boolean isWifiNetwork() {
		return TYPE_WIFI == networkType;
	}

	/**
	 * 是否是Mobile网络
	 * @return 是否是Mobile网络
	 */
	public static boolean isMobileNetwork() {
		return TYPE_MOBILE == networkType;
	}

	/**
	 * 是否是CMWap网络
	 * @return 是否为CMWap网络
	 */
	public static boolean isCmWap() {
		return cmWap;
	}

	/**
	 * 重新请当前网络的状态,并判定网络的可用性
	 * @return 网络是否可用
	 */
	public static boolean refreshAndCheckAvailable(Context context) {
		// Refreshes the cache first, so the result reflects the current active network.
		resolveNetwork(context);
		return isNetworkAvailable();
	}

	/**
	 * 网络是否可用
	 * @return 网络是否可用
	 */
	public static boolean isNetworkAvailable() {
		return available;
	}

	/**
	 * 是否是在漫游
	 * @return 是否网络在漫游中
	 */
	public static boolean isRoaming() {
		return roaming;
	}

	/**
	 * Debug log
	 */
	private static void dumpDebugLog() {
		if (DebugUtils.isEnabled()) {
			LogUtils.info(LOGTAG, "dumpDebugLog isNetworkAvailable="
					+ isNetworkAvailable() + ";isWifiNetwork="
					+ isWifiNetwork() + ";isMobileNetwork="
					+ isMobileNetwork() + ";isCmWap=" + isCmWap());
		}
	}


	/**
	 * 是否已连接移动网络
	 * @return 是否已连接移动网络
	 */
	public static boolean isMobileConnected() {
		ConnectivityManager connectivity = (ConnectivityManager) ApplicationHolder.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		// Needs a connected state, not just availability, and ignores the cached fields.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/**
	 * 获取网络类型
	 * @return 网络类型
	 */
	public static String getNetworkTypeName() {
		ConnectivityManager connectivity = (ConnectivityManager) ApplicationHolder.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		// No active network, not connected, or a type other than wifi or mobile falls through to
		// an empty string.
		if (info != null && info.isConnected()) {
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				return "wifi";
			} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				String typeName = info.getSubtypeName();
				// Example: an LTE subtype gives "4G"; an unlisted subtype named WCDMA gives "3G";
				// any other unlisted one returns its raw subtype name.
				switch (info.getSubtype()) {
					case TelephonyManager.NETWORK_TYPE_1xRTT:
					case TelephonyManager.NETWORK_TYPE_CDMA:
					case TelephonyManager.NETWORK_TYPE_EDGE:
					case TelephonyManager.NETWORK_TYPE_GPRS:
					case TelephonyManager.NETWORK_TYPE_IDEN:
						return "2G";
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
					case TelephonyManager.NETWORK_TYPE_HSDPA:
					case TelephonyManager.NETWORK_TYPE_HSPA:
					case TelephonyManager.NETWORK_TYPE_HSPAP:
					case TelephonyManager.NETWORK_TYPE_HSUPA:
					case TelephonyManager.NETWORK_TYPE_EHRPD:
					case TelephonyManager.NETWORK_TYPE_UMTS:
						return "3G";
					case TelephonyManager.NETWORK_TYPE_LTE:
						return "4G";
					default:
						// 这些子类型名称按3G网络处理,其余直接返回子类型名称
						if (typeName.equalsIgnoreCase("TD-SCDMA")
								|| typeName.equalsIgnoreCase("WCDMA")
								|| typeName.equalsIgnoreCase("CDMA2000")) {
							return "3G";
						} else {
							return typeName;
						}
				}
			}

		}
		return "";
	}
}
