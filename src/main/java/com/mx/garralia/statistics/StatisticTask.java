/*
 * Reports that the app is online to a statistics server as an AsyncTask2. The constructor takes a
 * snapshot of device and app values from AppEnvironment. doTaskInBackground sends a signed GET up
 * to three times and, on a 200 reply, stores today's date in shared preferences. shouldSendToday
 * compares that date with today, so callers can send once per day. deviceType and onlineSent are
 * static and shared by all instances.
 */
package com.mx.garralia.statistics;

import android.content.Context;
import android.os.Handler;

import com.mx.garralia.config.AppEnvironment;
import com.mx.brisarex.async.AsyncTask2;
import com.mx.brisarex.codec.CryptoUtils;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;
import com.mx.brisarex.network.HttpClient;
import com.mx.brisarex.network.NetworkUtils;
import com.mx.brisarex.text.DateUtils;
import com.squareup.okhttp.Response;

/**
 * 用户在线统计
 * 
 */
public class StatisticTask extends AsyncTask2 {
	private static final String LOGTAG = "MxStatisticTask";
	public static final String SEND_STATISTICS_ONLINE_DATE = "send_statistics_online_date";

	/**
	 * Set after a successful send and kept for the life of the process.
	 */
	private static boolean onlineSent = false;

	private final String urlCn = "https://stats-cn.example/phone-1/online?";
	private final String urlCom = "https://stats-global.example/phone-1/online?";
	private final String protocolVersion = "1.2";
	private Context context;

	private final String imei;
	private final String appVersion;
	private final String language;
	private final String location;
	private final String packageName;
	private final String systemVersion;
	private final String statVersion;
	private final String sourceTag;
	private final String signKey = "STATS_SIGN_KEY_PLACEHOLDER";
	private final int successCode = 200;

	/**
	 * Static, so each constructor call rewrites it for every instance.
	 */
	private static int deviceType = 1;// 5:平板，其余为1

	public StatisticTask(Context context, Handler handler, int priority) {
		super(handler, priority);
		this.context = context;
		this.imei = AppEnvironment.imei;
		// Spaces become underscores because the value is appended to the query string without
		// encoding.
		this.appVersion = AppEnvironment.appVersionName.replaceAll(" ", "_");
		this.language = AppEnvironment.language;
		this.location = AppEnvironment.country;
		this.packageName = AppEnvironment.channelId;
		this.systemVersion = AppEnvironment.SYSTEM_VERSION;
		this.statVersion = protocolVersion;
		this.sourceTag = AppEnvironment.simSerialNumber;
		updateDeviceType();
	}
	
	private void updateDeviceType()
	{
		if(AppEnvironment.getInstance().isTablet())
			deviceType = 5;
		else
			deviceType = 1;
	}

	@Override
	protected void doTaskInBackground() {
		// 仅在该优先级且网络可用时发送，最多尝试 3 次
		if (getPriority() != 8388611 || !NetworkUtils.isNetworkAvailable()) {
			return;
		}

		int response = -1;
		int count = 3;
		// With count 3: first send, --count gives 2; if not 200, second send, gives 1; third send,
		// gives 0 and the loop stops, so there are at most three sends.
		do {
			response = sendOnlineRequest();
		} while ((--count > 0) && (response != successCode));

		if (successCode == response) {
			onlineSent = true;
			String date = DateUtils.formatNow("yyyyMMdd");
			SharedPrefUtils.putStringAsync(context, SEND_STATISTICS_ONLINE_DATE, date);
			LogUtils.warn(LOGTAG, "send online data success");
		}

	}
	
	public static boolean shouldSendToday(Context context ) {
		String currentDate = DateUtils.formatNow("yyyyMMdd");
		// The empty default means no send was ever recorded, so it never matches today and the
		// method returns true.
		String lastDate = SharedPrefUtils.getPreferences(context).getString(SEND_STATISTICS_ONLINE_DATE, "");
		boolean sendForToday = !lastDate.equals(currentDate);
		return sendForToday;
	}

	private int sendOnlineRequest() {
		StringBuilder url = new StringBuilder();

		// A country code of cn, in any case, selects the CN endpoint; all others use the global
		// one.
		if (AppEnvironment.getInstance().getCountry().equalsIgnoreCase("cn")) {
			url.append(urlCn);
		} else {
			url.append(urlCom);
		}

		url.append("imie=").append(imei).append("&ver=").append(appVersion).append("&lan=").append(language).append("&loc=").append(location).append("&pn=").append(packageName).append("&sys=").append(systemVersion).append(
				"&devid=").append(deviceType).append("&vv=").append(statVersion).append("&ss=").append(sourceTag).append("&local_mac_address=").append(AppEnvironment.macAddress).append("&android_id=").append(AppEnvironment.androidId).append("&first_install_time=").append(AppEnvironment.firstInstallTime)
				.append("&last_update_time=").append(AppEnvironment.lastUpdateTime).append("&current_apk_channelid=").append(AppEnvironment.metaChannelId);
		
		// The signature is the MD5 hex of the full URL plus signKey, added as vrf; only the hash
		// is sent, and the server can check it only if vrf stays last and the URL is unchanged.
		StringBuilder md5Url = new StringBuilder(url).append(signKey);
		url.append("&vrf=").append(CryptoUtils.md5Hex(md5Url.toString()));
		Response mResponse;
		mResponse = HttpClient.get(url.toString(), "");
		// Only the text before '?' is logged, so device identifiers from the query are not written
		// to the log.
		LogUtils.warn(LOGTAG, "MxStatisticsTask online url = " + url.substring(0, url.indexOf("?")));

		// Returns the HTTP status, or -1 when there is no response; only 200 counts as success in
		// doTaskInBackground.
		return (mResponse != null ? mResponse.code() : -1);
	}
}
