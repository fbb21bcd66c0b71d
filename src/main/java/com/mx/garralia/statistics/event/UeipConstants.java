/*
 * Shared keys and values for the analytics layer. They cover the keys of the native configuration
 * JSON built in UeipAnalytics, the short keys of each event JSON built in EventBuilder, the page,
 * module and data-source names used in events, and the phone and pad identifiers. The only
 * non-final field is enabled, which is read whenever a configuration object is created.
 */
package com.mx.garralia.statistics.event;

public class UeipConstants {
	
	/**
	 * Package-visible and mutable; UeipConfig copies it into the is_enable_ueip flag each time a
	 * configuration is created.
	 */
	static boolean enabled = true;
	
	public static final String KEY_TAKE_PART_IN_UEIP = "is_enable_ueip";
	public static final String KEY_OS_VERSION = "os_version";
	public static final String KEY_LANGUAGE = "language";
	public static final String KEY_SCREEN = "screen";
	public static final String KEY_VERSION = "version";
	public static final String KEY_PRODUCT_NUMBER = "pn";
	public static final String KEY_DB_FOLDER = "db_folder";
	public static final String KEY_SET_URL = "set_url";
	public static final String KEY_HANDE_SHAKE_URL = "hande_shake_url";
	public static final String KEY_PLATFORM = "p";
	public static final String KEY_USERNAME = "username";
	public static final String KEY_USER_ID = "uid";
	public static final String KEY_DEVICE_ID = "device_id";
	public static final String KEY_UEIP_MESSAGE_SEND_TYPE = "direct";
	public static final String KEY_USER_OPTIONS = "ueip_user_options";
	
	static final String UEIP_INIT_URL=  "http://u.telemetry.example/stats/enc";
	static final String UEIP_CONFIG_URL=  "http://c.telemetry.example/stats/config/";

	static final boolean UEIP_PER_DAY = false;
	static final boolean UEIP_DIRECT = false;
	
	/**
	 * EventBuilder writes every one of these event keys except readdepth and extend_data on each
	 * event, together with p, using "" for unset values.
	 */
	public static final String KEY_MODULE_NAME = "pt";
	public static final String KEY_ANCHOR_TAG = "m";
	public static final String KEY_TIME_RANGE = "dr";
	public static final String KEY_DATA_TYPE = "dt";
	public static final String KEY_DATA = "data";
	public static final String KEY_EXTEND_DATA = "extend_data";
	public static final String KEY_O = "o";
	public static final String KEY_ENABLE="n";
	public static final String KEY_VALUE="v";
	public static final String KEY_NEWS_READ_DEPTH = "readdepth";
	
	/**
	 * EventBuilder defaults an event's action to 1, which equals UEIP_ACTION_SET.
	 */
	public static final int UEIP_ACTION_SET = 1;
	public static final int UEIP_ACTION_UPDATE_CONFIG = 2;
	public static final int UEIP_ACTION_DIRECT_SET = 3;
	
	/**
	 * Suffixes that DeviceInfo.getDeviceId appends after the MAC hash, one per device class.
	 */
	public static final String D_ANDROID_PAD ="4ee80000";
	public static final String D_ANDROID_PHONE ="75f80000";
	
	/**
	 * Values of the p key, chosen by AppEnvironment.isPhone.
	 */
	public static final String PLATFORM_ANDROID_PAD = "anpad";
	public static final String PLATFORM_ANDROID_PHONE = "anphone";
	

	/**
	 * Joins the start and end milliseconds in the dr value.
	 */
	public static final String TIME_DURATION_SEPARATOR = ":";
	
	/**
	 * Reasons written by trackModuleLeave: homeback when the caller passes homeBack, otherwise
	 * activity_changed.
	 */
	public static final String DATA_LEAVE_HOMEBACK = "homeback";
	public static final String DATA_LEAVE_ACTIVITY_CHANGED = "activity_changed";

	
	// Page type
	public static final String PT_GLOBAL = "global";
	public static final String PT_REGISTER_LOGIN = "Registerlogin";
	public static final String PT_NEWS= "news";

	
	// Moles box module
	public static final String MODULE_MOLE_BOX = "molebox";
	
	// Main pages
	public static final String MODULE_MAIN = "main";
	public static final String MODULE_SETTING = "settings";
	public static final String MODULE_DOWNLOAD = "download";
	public static final String MODULE_HISTORY = "history";
	public static final String MODULE_ACCOUNT = "account";
	
	public static final String MODULE_ACCOUNT_SPLASH = "splashscreen";
	public static final String MODULE_ACCOUNT_SWIPEPAGE = "swipepage";
	
	
	public static final String MODULE_MAIN_WEBPAGE = "webpage";
	public static final String MODULE_MAIN_HOMEPAGE = "homepage";
	public static final String MODULE_MAIN_USERCENTER = "usercenter";
	public static final String MODULE_MAIN_NOTE = "note";
	

	
	/**
	 * Module resume and leave events use session as their module and ui as their data type.
	 */
	public static final String M_ACTION_SESSION = "session";
	public static final String M_ACTION_BROWSER_INFO = "browser_info";
	public static final String M_ACTION_ENTER = "enter";
	public static final String M_ACTION_LEAVE = "leave";
	

	public static final String DATA_FROM_UI = "ui";
	public static final String DATA_FROM_CONTENT = "content";
	public static final String DATA_FROM_USER = "users";

	
	public static final String PREF_KEY_NEWS_LOG_DAY_ACTIVE_USER_TIME_MILLS = "news_log_day_active_user_time";
}
