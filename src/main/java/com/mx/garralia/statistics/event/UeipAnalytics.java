/*
 * Lazily created singleton that forwards analytics events to a native library through
 * MxComponentsUeip. The static block loads the library once; the constructor then builds a JSON
 * configuration of device and account details and initialises the native side, but only if the
 * library loaded and the user preference allows it. Module timing keeps one start time per module
 * name in startTimes: trackModuleResume records it, and trackModuleLeave or trackModuleDuration
 * remove it and send the elapsed time. Every send goes through sendEvent.
 */
package com.mx.garralia.statistics.event;

import android.text.TextUtils;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.config.AppEnvironment;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;
import com.mx.dorvetro.MxComponentsUeip;

import hugo.weaving.DebugLog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UeipAnalytics {
	private static UeipAnalytics instance;

	private HashMap<String, String> startTimes;
	private static final String UEIP_NATIVE_LIB = "mx-service";

	private static final String TAG = "MxUeipAnalytics";

	private static final String UEIP_NATIVE_CONFIG_FILE = "ms.config";

	static{
		// Both Exception and Error are caught because a missing or incompatible library surfaces
		// as an Error such as UnsatisfiedLinkError. Either way the class still loads, with sending
		// switched off.
		boolean status = true;
		try {
			System.loadLibrary(UEIP_NATIVE_LIB);
		} catch (Exception e) {
			e.printStackTrace();
			status = false;
		} catch (Error e) {
			e.printStackTrace();
			status = false;
		}
		enabled = status;
		nativeLoaded = status;

	}

	/**
	 * The first call creates the instance and so runs initUeip.
	 */
	public static UeipAnalytics getInstance() {
		if (instance == null) {
			instance = new UeipAnalytics();
		}
		return instance;
	}
	
	// Set by the static block above, according to whether the native library loaded
	private static boolean enabled;
	private static boolean nativeLoaded;
	private UeipAnalytics(){
		initUeip();
	}
	
	@DebugLog
	boolean initUeip(){
		// Sending needs both a loaded library and the experience preference, which counts as true
		// when it is unset.
		enabled = nativeLoaded && SharedPrefUtils.getPreferences(AppEnvironment.getInstance().getContext()).getBoolean(AppEnvironment.getInstance().getContext().getString(R.string.pref_key_improve_experience), true);
		LogUtils.error(TAG, "UeipEnable:"+enabled);
		startTimes = new HashMap<String, String>();
		
		// ret stays true when sending is off or the native call throws, so false can only come
		// from MxUeipInit itself.
		boolean ret = true;
		String config = UeipConfig.create().toString();
		LogUtils.error(TAG, "config="+config);

		if (enabled) {
			try {
				ret = MxComponentsUeip.MxUeipInit(config);
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}
		}
		return ret;
	}




	public void onModuleResume (String module) {
		trackModuleResume(module, true);
	}


	public void trackModuleResume(String module, final boolean sendEvent) {
		// Only the first resume stores a time. A later resume without a leave keeps the original
		// start, so the duration covers the whole span.
		if (!startTimes.containsKey(module)) {
			startTimes.put(module, System.currentTimeMillis() + "");
		}
		if (sendEvent) {
			JSONObject moduleInfoJson = new JSONObject();
			try {
				moduleInfoJson.put("module_name", module);
				moduleInfoJson.put("status", "resume");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			EventBuilder builder = EventBuilder.create()
					.withPageType(UeipConstants.PT_GLOBAL)
					.withModule(UeipConstants.M_ACTION_SESSION)
					.withDataType(UeipConstants.DATA_FROM_UI)
					.setExtraData(moduleInfoJson.toString());
			sendEvent(builder);
		}
	}
	
	/**
	 * Nothing happens for a module with no recorded start, so a leave without a matching resume
	 * sends no event.
	 */
	public void trackModuleLeave(String module, boolean homeBack) {
		if (startTimes.containsKey(module)) {
			JSONObject fromInfo = new JSONObject();
			String leaveReason = UeipConstants.DATA_LEAVE_ACTIVITY_CHANGED;
			if(homeBack)
				leaveReason = UeipConstants.DATA_LEAVE_HOMEBACK;
			try {
				fromInfo.put(UeipConstants.M_ACTION_LEAVE, module);
				fromInfo.put("leaveresion", leaveReason);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			EventBuilder builder = EventBuilder.create()
					.withPageType(UeipConstants.PT_GLOBAL)
					.withModule(UeipConstants.M_ACTION_SESSION)
					.withDataType(UeipConstants.DATA_FROM_UI)
					.setExtraData(fromInfo.toString());
			
			this.trackModuleDuration(module, builder);
		}
	}
	
	
	@DebugLog
	public void trackModuleDuration(String module, EventBuilder builder) {
			// Removing the entry ends the timing, so a second call for the same module finds
			// nothing and sends nothing.
			String startTime = startTimes.remove(module);
			if (!TextUtils.isEmpty(startTime)) {
				long end = System.currentTimeMillis();
				// The range is "start:end" in epoch milliseconds, and the enable flag carries the
				// length. For example, a start of 1000 and an end of 4500 give "1000:4500" and
				// "3500ms".
				String timeDuration = startTime + UeipConstants.TIME_DURATION_SEPARATOR + System.currentTimeMillis()+"";
				
				long duration = end - Long.parseLong(startTime);
				
				sendEvent(builder.setTimeRange(timeDuration).setEnableFlag(duration + "ms"));
			}
	}
	
	// A module resumed less than 5 seconds ago is forgotten; otherwise it counts as idle too long
	public boolean isIdleTooLong(String module) {
		// When a fresh entry is removed here, a later leave for that module sends nothing.
		if(startTimes.containsKey(module)) {
			long tmp = Long.valueOf(startTimes.get(module));
			if(System.currentTimeMillis() - tmp < 5000) {
				startTimes.remove(module);
			} else {
				return true;
			}
		}
		return false;
	}
	

	
	/**
	 * The type string becomes the event's data value; every other fixed key except the platform is
	 * "".
	 */
	public void sendSimpleEvent(String type){
		EventBuilder builder = EventBuilder.create().setExtraData(type);
		sendEvent(builder);
	}
	
	@DebugLog
	public void sendEvent(EventBuilder builder){		
		String params = builder.toString();
		// The flag is recomputed on every send, so a change to the preference applies to the next
		// event.
		enabled = nativeLoaded && SharedPrefUtils.getPreferences(AppEnvironment.getInstance().getContext()).getBoolean(AppEnvironment.getInstance().getContext().getString(R.string.pref_key_improve_experience), true);
		LogUtils.error(TAG, "UeipEnable:"+enabled);
		if(enabled){
			try {
				LogUtils.error(TAG, "sendtype="+builder.getAction()+",params="+params);
				MxComponentsUeip.MxUeipRunCommand(builder.getAction(), params);
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * toString takes a snapshot of account and device data each time it runs, and returns null if
	 * any put fails.
	 */
	static class UeipConfig {

		boolean enabled = UeipConstants.enabled;
		boolean directSend = false;

		private UeipConfig() {
		}

		public static UeipConfig create() {
			return new UeipConfig();
		}

		@Override
		public String toString() {
			JSONObject configJson = new JSONObject();
			String config = null;
			try {
				configJson.put(UeipConstants.KEY_USERNAME,
						AccountManager.getInstance().getOnlineUser().userName);
				configJson.put(UeipConstants.KEY_TAKE_PART_IN_UEIP, enabled);
				configJson.put(UeipConstants.KEY_OS_VERSION,
						AppEnvironment.ANDROID_VERSION);
				configJson.put(UeipConstants.KEY_USER_ID, AccountManager
						.getInstance().getUserId());
				configJson.put(UeipConstants.KEY_DEVICE_ID, DeviceInfo.getDeviceId());
				configJson.put(UeipConstants.KEY_LANGUAGE, AppEnvironment
						.getSystemLanguage());
				configJson.put(UeipConstants.KEY_SCREEN, DeviceInfo.getScreenSize());
				configJson.put(UeipConstants.KEY_VERSION,
						AppEnvironment.appVersionName);
				configJson.put(UeipConstants.KEY_PRODUCT_NUMBER, AppEnvironment.channelId);
				configJson.put(UeipConstants.KEY_DB_FOLDER, DeviceInfo.getDbFolder());
				configJson.put(UeipConstants.KEY_SET_URL,
						UeipConstants.UEIP_INIT_URL);
				configJson.put(UeipConstants.KEY_HANDE_SHAKE_URL,
						UeipConstants.UEIP_CONFIG_URL);
				configJson.put(UeipConstants.KEY_PLATFORM, DeviceInfo.getPlatformType());
				configJson.put(UeipConstants.KEY_UEIP_MESSAGE_SEND_TYPE, directSend);
				configJson.put(UeipConstants.KEY_USER_OPTIONS, buildUserOptions());
				config = configJson.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			LogUtils.error(TAG, "config.data=" + config);
			return config;
		}

		private JSONObject buildUserOptions() throws JSONException {
			JSONObject userOptions = new JSONObject();
			userOptions.put("browser.ueip.maxthon_usage", true);
			userOptions.put("browser.ueip.enable_smart_address", true);
			userOptions.put("browser.ueip.url_security_check", true);
			userOptions.put("browser.ueip.smart_core", true);
			userOptions.put("browser.ueip.software_compatibility", true);

			return userOptions;
		}

	}


}
