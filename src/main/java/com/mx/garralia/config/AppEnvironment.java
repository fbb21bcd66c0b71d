/*
 * Holds the browser's process-wide environment: device and build identifiers, channel and release
 * metadata, locale, service URLs and the storage directory layout, mostly as static fields that
 * other code reads directly. The single instance must be given a Context through init before the
 * context-based methods or the identifier fields are used. init fills the identity fields first,
 * then chooses and fills the URL templates from them, then picks internal or external storage and
 * creates each directory. Several values are cached in shared preferences so they stay stable
 * across launches, and the getters fall back to manifest meta-data or built-in defaults when a
 * stored value is missing.
 */
package com.mx.garralia.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.brisarex.codec.AppFileUtil;
import com.mx.brisarex.codec.CryptoUtils;
import com.mx.brisarex.log.AppUtils;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;
import com.mx.brisarex.network.NetworkUtils;
import com.mx.brisarex.view.ScreenUtils;

import java.io.File;
import java.util.Locale;

public class AppEnvironment {
	private static final String LOGTAG = AppEnvironment.class.getSimpleName();
	/**
	 * Created on first use by getInstance and kept for the life of the process.
	 */
	private static AppEnvironment instance = null;
	public final static boolean enableLogFlag = false;
	public final static boolean enableShowSplashFlag = true;
	public final static boolean enableMTKTrackFlag = true;
	public final static boolean enableUle88TrackFlag = false;
	public final static boolean enableAnonymityConnPush = true;
	public final static boolean enableBackgroundPushService = true;
	public final static boolean enablePlayAudioVideoDirectlyFlag = true;

	public final static boolean sShouldRemoveAutoUpdateOption = false;
	public final static int SDK_VER = android.os.Build.VERSION.SDK_INT;
	public final static String SYSTEM_VERSION = android.os.Build.VERSION.RELEASE;
	public final static String DEV_MANUFACTURER = android.os.Build.MANUFACTURER;
	public final static String PREF_USER_HAS_LOGIN = "pref_user_has_login";

	public final static String sUserAgentBuiltin = null;
	
	public final static String UNKNOWN = "UNKNOWN";
	public static String androidId;
	/**
	 * Stays UNKNOWN until init runs; afterwards it holds the stored or manifest channel with any
	 * "max" prefix removed.
	 */
	public static String channelId = AppEnvironment.UNKNOWN;
	public static String adChannelId = AppEnvironment.UNKNOWN;
	public static final String CHANNELIDPREFIX = "max";
	public static final String CHANNELKEY = "channelId";
	public static final String ADCHANNELKEY = "_channelid";
	
	public static String releaseDate = AppEnvironment.UNKNOWN;
	public static final String RELEASEKEY = "releaseDate";
	
	public static String revision = "";
	public static int versionCode = 0;
	public final static String PHONE_MODEL = android.os.Build.MODEL;
	public final static String ANDROID_VERSION = android.os.Build.VERSION.RELEASE;
	/**
	 * Filled from the Context's configuration locale during init; language also decides which
	 * server URLs are used.
	 */
	public static String language="",country="",simSerialNumber="";
	public static String macAddress="";
	public static String simOperator="";
	/**
	 * Empty means not yet loaded; getCloudDeviceId fills it on the first call and keeps it for
	 * later calls.
	 */
	public static String cloudDeviceId = "";
	/**
	 * Set to -1 by their getters when the package lookup fails.
	 */
	public static long firstInstallTime = 0,lastUpdateTime=0;
	public static String metaChannelId="";
	public static String packageName;
	public  static String appVersionName;
	public static String imei ;
	public static boolean initialized = false;
	public static final String PREF_LAST_VERSION_CODE = "last_version_code";
	public static final String PREF_LAST_COMMON_DB_VERSION_CODE = "last_common_db_version_code";
	public static String productCode ="mxa";

	public static String updateUrlCn = "https://mm.acmebrowser-cn.example/mxbrowser/update.jsp?source_type=%source_type%&channelid=%channelid%&revision=%revision%&version_code="
							+ "%version_code%&language=%language%&country=%country%&update_version=1&imei=%imei%";
	public static String updateUrlCom = "https://mm.acmebrowser-com.example/mxbrowser/update.jsp?source_type=%source_type%&channelid=%channelid%&revision=%revision%&version_code="
			+ "%version_code%&language=%language%&country=%country%&update_version=1&imei=%imei%";
	/**
	 * Starts as the unfilled template; init replaces it with a copy whose placeholders are already
	 * filled in.
	 */
	public static String updateUrl = updateUrlCn;

	private static String unusedCache = null;

	public static final String PREF_IS_INIT_NEWS_CHANNEL = "is_init_news_info";
	public static final String PREF_IS_FIRST_USE = "is_first_use";
	public static String bugReportUrlTemplate = "http://www.acmebrowser-%domain%.example/mx/bug/post";
	public static String feedbackListUrl = "http://mm.acmebrowser-cn.example/feedback/feedback-list.php";
	public static String bugCollectUrl = "http://mm.acmebrowser-cn.example/bugcollect/bugreport.php";
	public static String filesDirPath = "";
	/**
	 * Set by init; every instance method that touches preferences, resources or system services
	 * needs it to be non-null.
	 */
	private Context context = null;
	public boolean autoSyncEnabled = false;
	public static String deviceType = "phone";
	public boolean enableDefault = true;
	private static final String PHONE = "phone";
	private static final String TABLET10 = "tablet10";
	private static final String TABLET7 = "tablet7";
	
	public static String voteUrl="http://mm.acmebrowser-cn.example/mxbrowser/vote.php?imei=%imei%";
	public static String voteStatusUrl = "http://mm.acmebrowser-cn.example/mxbrowser/vote.php?imei=%imei%&status=%status%";
	public final static String AES_KEY = "YOUR_AES_KEY";
	public static final String PREF_KEY_CLOUD_DEVICE_ID = "cldd";
	public static final String PREF_PWD_AUTO_FILL_DATA_IMPORT = "pref_pwd_auto_fill_data_import";
	public static final String DEFAULT_FAVORITES_BOOKMARK_CURRENT_FLODER_ID = "default_favorites_bookmark_current_floder_id";
	public static final String PREF_LAST_UPDATE_TIME = "last_update_time";
	public static final String PREF_QUICK_DIAL_APPS_VERSION = "pref_apps_plus_version";
	public static final String PREF_PWD_DEVICE_RECORD_DATA_MODIFIED = "pref_pwd_device_record_data_modified";

	public static String quickDialUrl = "http://mm.acmebrowser-cn.example/quickdialext/getexturl.php";
	public static String quickDialUrlCom = "http://mm.acmebrowser-com.example/quickdialext/getexturl.php";
	public static String quickDialCurrentUrl = quickDialUrl;

	/**
	 * These external-storage defaults are overwritten by initDirectories, which chooses
	 * app-private paths when external storage is unavailable.
	 */
	public static String skinNoMediaDir = "/sdcard/MxBrowser/Data/Skin/.nomedia/";
	public static String tempNoMediaDir = "/sdcard/MxBrowser/Temp/.nomedia/";
	public static String bannerSubDir = "/banners/";
	public static String dataDir="/sdcard/MxBrowser/Data/";
	public static String skinDir="/sdcard/MxBrowser/Data/Skin/";
	public static String downloadsDir="/sdcard/MxBrowser/Downloads/";
	/**
	 * The folder downloads actually go to; it can be changed by the user, while downloadsDir stays
	 * the default it falls back to.
	 */
	public static String downloadPath=downloadsDir;
	public static final String MX_DOWNLOADS_DIR_OLD = "/sdcard/MxBrowser/Downloads/";
	public static String tempDir="/sdcard/MxBrowser/Temp/";
	public static String statisticDir="/sdcard/MxBrowser/Data/Statistic/";
	public static String pwdImageDir="/sdcard/MxBrowser/Data/PwdWebsitesImage/";
	public static String pwdIconDir = "/sdcard/MxBrowser/Data/PwdWebsitesIcon/";
	public static String crawlerDir="/sdcard/MxBrowser/Data/Crawler/";

	public static String statisticsUiDir="/sdcard/MxBrowser/Data/StatisticsUi/";
	public static String dirtyUrlDir="/sdcard/MxBrowser/Data/DirtyUrl/";
	public static String newsImageDir="/sdcard/MxBrowser/Data/NewsImage/";
	public static String appsImageDir="/sdcard/MxBrowser/Data/AppsImage/";
	public static String diySkinNoMediaDir = "/sdcard/MxBrowser/diySKin/.nomedia/";
	public static String cloudDir="/sdcard/MxBrowser/.Cloud/";
	public static String adDir="/sdcard/MxBrowser/.ad/";
	public static String autofillDir="/sdcard/MxBrowser/.autofill/";
	public static String adPortraitDir="/sdcard/MxBrowser/.ad/portrait/";
	public static String adLandscapeDir="/sdcard/MxBrowser/.ad/landscape/";
	public static String tabsDir="/sdcard/MxBrowser/.Cloud/tabs/";
	public static String cloudFileDownloadDir="/sdcard/MxBrowser/Downloads/cloudFile/";
	public static String cloudDiskDir = "/sdcard/MxBrowser/.Cloud/disk/";
	public static String readerDir = "/sdcard/MxBrowser/.reader/";
	public static String quickDialDir = "/sdcard/MXBrowser/.quickdial/";
	
	/**
	 * Not synchronized, so the first call should come from a single thread, usually during
	 * application startup.
	 */
	public static AppEnvironment getInstance(){
		if(instance == null){
			instance = new AppEnvironment();
		}
		return instance;
	}
	
	/**
	 * Both steps share one try block, so an exception in initCommonInfo skips initDirectories and
	 * the directory fields keep their static defaults.
	 */
	public void init(Context ctx){
		context = ctx;
		try {
			initCommonInfo();
			initDirectories();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public Context getContext(){
		return context;
	}

	public String getOsArch() {
		return System.getProperty("os.arch");
	}

	/**
	 * The id is built once and then kept in both the static field and preferences, so it stays the
	 * same across launches; it reads imei, so init must have run first.
	 */
	public static String getCloudDeviceId() {
		if (cloudDeviceId.length() == 0) {
			cloudDeviceId = AppEnvironment.getInstance().getPreferences().getString(PREF_KEY_CLOUD_DEVICE_ID, null);
			if (TextUtils.isEmpty(cloudDeviceId)) {
				// hash of the imei, hex version code and padding
				cloudDeviceId = CryptoUtils.md5HexBytes(imei.getBytes()) +
						Integer.toHexString(30200) +
						"0000";
				SharedPrefUtils.putString(
						AppEnvironment.getInstance().getContext(), PREF_KEY_CLOUD_DEVICE_ID,
						cloudDeviceId);
			}
		}
			return cloudDeviceId;
	}

	public String normalizeUrl( String urlString )
	{
		if( TextUtils.isEmpty( urlString ) )
		{
			urlString = "mx://home";
		}
		else if( ! ( urlString.startsWith( "http://" ) 
				|| urlString.startsWith( "mx://" ) 
				|| urlString.startsWith( "https://" ) 
				|| urlString.startsWith( "ftp://" ) 
				|| urlString.startsWith( "mms://" ) 
				|| urlString.startsWith( "stp://" )
				|| urlString.startsWith( "about:" ) ) )
		{
			urlString = "http://" + urlString;
		}	    	
		return urlString;
	}
	
	/**
	 * The stored preference wins; manifest meta-data is read only when the preference is missing
	 * or empty, and null is returned if that lookup throws.
	 */
	public String getCustomHomeUrl(){
		String result = null;
		try {
			result = SharedPrefUtils.getPreferences(context).getString(
					"custom_home_url", "");
			if(result==null || result.equals(""))
				result=readMetaData("custom_home_url");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private long getFirstInstallTime(){
	    long firstInstallTime = -1;
	    try {
	        PackageManager pm = getContext().getPackageManager();
	        PackageInfo packageInfo = pm.getPackageInfo(getContext().getPackageName(), 0);
	        firstInstallTime = packageInfo.firstInstallTime;
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return firstInstallTime;
	}
	/**
	 * Besides returning the package's update time, it detects a new install or update: when the
	 * stored time differs from the package's, it clears the online-statistics date and stores the
	 * new time.
	 */
	private long getLastUpdateTime(){
		long lastUpdateTime = -1;
		try {
			PackageManager pm = getContext().getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(getContext().getPackageName(), 0);
			String local_time = SharedPrefUtils.getPreferences(context).getString(AppEnvironment.PREF_LAST_UPDATE_TIME, "");
			long current_time = packageInfo.lastUpdateTime;
			LogUtils.error(LOGTAG,"local_time="+local_time+",current_time="+current_time);
            // The time is compared as text, so a first run with nothing stored always counts as
            // changed.
            if (!local_time.equals(Long.toString(current_time))){
                SharedPrefUtils.putStringAsync(context,"send_statistics_online_date", "");
                SharedPrefUtils.putStringAsync(context, AppEnvironment.PREF_LAST_UPDATE_TIME, Long.toString(current_time));
            }
			lastUpdateTime = packageInfo.lastUpdateTime;
		}catch (Exception e){
			e.printStackTrace();
		}
		return lastUpdateTime;
	}
	private String getMetaChannelId(){
	    return getChannelFromMeta(CHANNELKEY);
	}
	
	/**
	 * Fills every known %name% token from the static fields; imei and androidId must already be
	 * set, which is why initCommonInfo calls this only after filling them, and getCloudDeviceId
	 * may write preferences as a side effect.
	 */
	public String replaceUrlPlaceholders( String urlTemplate )
	{
		return 
				urlTemplate.replaceAll( "%source_type%", getDeviceTypeName() )
				.replaceAll( "%channelid%", channelId ).replaceAll( "%revision%", revision )
				.replaceAll( "%version_code%", versionCode + "" ).replaceAll( "%language%", language + "" )
				.replaceAll( "%country%", country ).replaceAll( "%devices%", DEV_MANUFACTURER )
				.replaceAll( "%imei%", imei ).replaceAll( "%lan%", language )
				.replaceAll( "%device_id%", getCloudDeviceId() ).replaceAll( "%sdk_version%", SDK_VER + "" )				
				.replace( "%aid%", androidId )
				.replaceAll( "%swi%", getConnectionFlag() + "" )
				.replaceAll( "%devicetype%", getDeviceTypeFlag() + "" );
	}
	
	/**
	 * The order matters: the MAC check runs before the IMEI lookup that may fall back to the MAC,
	 * and the identity and locale fields are set before the URL templates are filled from them.
	 */
	private void initCommonInfo ()
	{	    
	    ensureWifiMacAvailable();	    
		channelId = getChannelId();
		adChannelId = getChannelFromMeta(ADCHANNELKEY);
		releaseDate = readMetaDataSafe(RELEASEKEY);
		revision = getRevision();
		appVersionName = getVersionName();
		imei = getLocalImei();
		androidId = getAndroidId();
		versionCode = getVersionCode();
		saveLastVersionCode(versionCode);
		packageName = context.getPackageName();
		filesDirPath = context.getFilesDir().getAbsolutePath();
		language = getLanguage();
		country = getCountry();
		deviceType = context.getString(R.string.device_type);
		LogUtils.warn(LOGTAG, "initCommonInfo deviceType=" + deviceType);
		macAddress = getMacAddress();
		simOperator = getSimOperator(context);
		simSerialNumber = getSimSerialNumber(context);
		metaChannelId = getMetaChannelId();
		lastUpdateTime=getLastUpdateTime();
		firstInstallTime=getFirstInstallTime();
		// Any language other than "zh" selects the international update and quick-dial servers;
		// "zh" or a null language selects the Chinese ones.
		if(language!=null && !language.equals("zh")){
			updateUrl = updateUrlCom;
			quickDialCurrentUrl = quickDialUrlCom;
		}else{
			updateUrl = updateUrlCn;
			quickDialCurrentUrl = quickDialUrl;
		}
		updateUrl = this.replaceUrlPlaceholders(updateUrl);
		// Replacement removes the placeholder, so calling init a second time leaves these URLs
		// unchanged instead of inserting a new IMEI.
		voteUrl=voteUrl.replaceAll( "%imei%",imei);
		voteStatusUrl=voteStatusUrl.replaceAll( "%imei%",imei);

		bugCollectUrl = this.replaceUrlPlaceholders(bugCollectUrl);
		LogUtils.warn(LOGTAG,"config_url="+updateUrl+",trace_url="+bugCollectUrl);
	}
    /**
     * Returns "tablet10" whenever the resource value is a suffix of that word, so "10" gives
     * "tablet10"; any other value, such as "phone", is returned unchanged.
     */
    private String getDeviceTypeName(){
        String result;
        LogUtils.warn(LOGTAG, "getDeviceType type acquiring");
        result = context.getString(R.string.device_type);
        if(TABLET10.endsWith(result)){
            return TABLET10;
        }
        return result;
    }

	/**
	 * 7-inch tablets are treated as phones; only the 10-inch type counts as a tablet.
	 */
	public boolean isPhone() {
		return (deviceType.equals(PHONE) || deviceType.equals(TABLET7));
	}

	public boolean isTablet10() {
		return (deviceType.equals(TABLET10));
	}

	public boolean isTablet() {
		return isTablet10() ;
	}

	/**
	 * True while the immersive (full-screen) mode setting is on.
	 */
	public boolean isModeActive() {
		return com.mx.garralia.settings.BrowserSettings.getInstance().immersiveMode;
	}

	public SharedPreferences getPreferences() {
		return SharedPrefUtils.getPreferences(context);
	}
	
	/**
	 * When external storage is missing, every directory is placed under the app's private data
	 * folder; otherwise it is placed under the external storage root. Each path is created on disk
	 * right after it is assigned.
	 */
	private void initDirectories(){
		if(!AppFileUtil.isExternalStorageAvailable()){
			String app_data_path = "/data/data/" + context.getPackageName();
			dataDir = context.getDir("data", Context.MODE_PRIVATE).getAbsolutePath();
			downloadPath = Environment.getDownloadCacheDirectory().getAbsolutePath();
			File download_dir = new File(downloadPath);
			// Falls back to a download folder inside the app's data directory when the system
			// download cache is missing or read-only.
			if (download_dir == null || !download_dir.exists() || !download_dir.canWrite()) {
				downloadPath = app_data_path +"/download";
			}
			ensureDir(downloadPath);
			downloadsDir = downloadPath;
			tempDir = context.getCacheDir().getAbsolutePath();
			skinDir = app_data_path + "/files/Skin/";
			ensureDir(skinDir);
			statisticDir = app_data_path + "/Data/Statistic/";
			ensureDir(statisticDir);	
			
			statisticsUiDir = app_data_path + "/Data/StatisticsUi/";
			ensureDir(statisticsUiDir);
			
			dirtyUrlDir = app_data_path + "/Data/DirtyUrl/";
			ensureDir(dirtyUrlDir);
						
			newsImageDir = app_data_path + "/Data/NewsImage/";
			ensureDir(newsImageDir);
			appsImageDir = app_data_path + "/Data/AppsImage/";
			ensureDir(appsImageDir);
			
			pwdImageDir = app_data_path + "/Data/PwdWebsitesImage/";
			ensureDir(pwdImageDir);
			
			crawlerDir = app_data_path + "/Data/Crawler/";
			ensureDir(crawlerDir);
			
			skinNoMediaDir = skinDir + ".nomedia";
			ensureDir(skinNoMediaDir);
			
			tempNoMediaDir = skinDir + "Temp/.nomedia/";
			ensureDir(tempNoMediaDir);
			
			diySkinNoMediaDir = skinDir + "diy/.nomedia";
			ensureDir(diySkinNoMediaDir);

			cloudDir = app_data_path + "/.Cloud/";
			ensureDir(cloudDir);
			
			tabsDir = cloudDir + "tabs/";
			ensureDir(tabsDir);
			
			cloudFileDownloadDir = cloudDir + "Downloads/cloudFile/";
			ensureDir(cloudFileDownloadDir);
			cloudDiskDir = cloudDir + "disk/";
			ensureDir(cloudDiskDir);

			readerDir = app_data_path + "/.reader/";
			createNoMediaDir(readerDir);
			quickDialDir = app_data_path + "/.quickdial/";
			createNoMediaDir(quickDialDir);
		}else{
			String sdCardPath = AppFileUtil.getExternalStorageDir();
			dataDir = sdCardPath + "/MxBrowser/Data/";
			ensureDir(dataDir);
			downloadsDir = sdCardPath + "/MxBrowser/Downloads/";
			// Needs downloadsDir set on the line above, because it uses that as the fallback when
			// no download path has been saved.
			loadDownloadPath(getContext());
			ensureDir(downloadPath);
			tempDir = sdCardPath + "/MxBrowser/Temp/";
			ensureDir(tempDir);
			skinDir = sdCardPath + "/MxBrowser/Data/Skin/";
			ensureDir(skinDir);
			statisticDir = sdCardPath + "/MxBrowser/Data/Statistic/";
			ensureDir(statisticDir);	
			
			statisticsUiDir = sdCardPath + "/MxBrowser/Data/StatisticsUi/";
			ensureDir(statisticsUiDir);
			
			dirtyUrlDir = sdCardPath + "/MxBrowser/Data/DirtyUrl/";
			ensureDir(dirtyUrlDir);
						
			newsImageDir = sdCardPath + "/MxBrowser/Data/NewsImage/";
			ensureDir(newsImageDir);
			appsImageDir = sdCardPath + "/MxBrowser/Data/AppsImage/";
			ensureDir(appsImageDir);
			
			crawlerDir = sdCardPath + "/MxBrowser/Data/Crawler/";
			ensureDir(crawlerDir);
			
			skinNoMediaDir = sdCardPath + "/MxBrowser/Data/Skin/.nomedia/";
			ensureDir(skinNoMediaDir);
			
			tempNoMediaDir = sdCardPath + "/MxBrowser/Temp/.nomedia/";
			ensureDir(tempNoMediaDir);
			
			diySkinNoMediaDir = sdCardPath + "/MxBrowser/diySKin/.nomedia/";
			ensureDir(diySkinNoMediaDir);

			cloudDir = sdCardPath + "/MxBrowser/.Cloud/";
			ensureDir(cloudDir);
			
			tabsDir = cloudDir + "tabs/";
			ensureDir(tabsDir);
			
			cloudFileDownloadDir = sdCardPath + "/MxBrowser/Downloads/cloudFile/";
			ensureDir(cloudFileDownloadDir);
			cloudDiskDir = sdCardPath + "/MxBrowser/.Cloud/disk/";
			ensureDir(cloudDiskDir);

			readerDir = sdCardPath + "/MxBrowser/.reader/";
			createNoMediaDir(readerDir);

			quickDialDir = sdCardPath + "/.quickdial/";
			createNoMediaDir(quickDialDir);

			pwdImageDir = sdCardPath + "/MxBrowser/Data/PwdWebsitesImage/";
			ensureDir(pwdImageDir);

		}		
	}

	/**
	 * Creates the directory with an empty ".nomedia" subdirectory inside it, so the given folder
	 * gets created too.
	 */
	private void createNoMediaDir(String readerDir) {
		File readerFile = new File(readerDir +"/.nomedia");
		if (!readerFile.exists()) {
			readerFile.mkdirs();
		}
	}

	private void ensureDir(String dir) {
		File download_file_dir = new File(dir);
		if( download_file_dir.exists() == false )
		{
			download_file_dir.mkdirs();
		}
	}
	/**
	 * A stored value that is blank or equal to the built-in default name counts as missing; in
	 * that case the manifest channel is read and saved in the background so later calls use the
	 * stored value.
	 */
	public String getChannelId() {
		String result = getPreferences().getString(CHANNELKEY, "");
		if (result == null || result.trim().equals("") || result.trim().equals("acmebrowser")) {
			result = getChannelFromMeta(CHANNELKEY);
			SharedPrefUtils.putStringAsync(context, CHANNELKEY, result);
		}
		return result;	
	}
	
	/**
	 * Returns "" when the app's meta-data bundle is absent, but can still return null when the
	 * bundle lacks the key.
	 */
	private String readMetaDataSafe( final String key )
    {
	    String result = "";
	    try {
	        result = readMetaData(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            result = "";
        }
	    return result;	    
    }	

	public String getLanguage() {
		return getLanguageOf(context);
	}

	public String getLanguageOf( Context context )
	{
		// 当前系统的语言
		return context.getResources().getConfiguration().locale.getLanguage();
	}

	public Locale getLocale() {
		return context.getResources().getConfiguration().locale;
	}

	public String getCountryOf( Context context )
	{
		return context.getResources().getConfiguration().locale.getCountry();
	}
	
	public String getCountry() {
		return getCountryOf(context);
	}
	
	/**
	 * A value with the "max" prefix loses it, so "max123" becomes "123"; the default name is
	 * returned only when the meta-data bundle is missing, while a missing key gives null.
	 */
	private String getChannelFromMeta( final String key ) {
		String result = "acmebrowser";
		try {
			result = readMetaData(key);
			if (result != null && result.startsWith(CHANNELIDPREFIX)) {
				result = result.substring(CHANNELIDPREFIX.length());
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}	
		return result;
	}

	/**
	 * Throws when the app has no meta-data bundle at all; a bundle without the key yields null
	 * instead.
	 */
	private String readMetaData( final String key ) throws PackageManager.NameNotFoundException
	{
		PackageManager manager = context.getPackageManager();
		ApplicationInfo mApplicationInfo = manager.getApplicationInfo(context.getPackageName(),
				PackageManager.GET_META_DATA);
		Bundle metaData = mApplicationInfo.metaData;
		if (metaData == null) {
			throw (new PackageManager.NameNotFoundException());
		}
		return (metaData.getString(key));
	}
	
	private String getRevision() {
		String result = "";
		try {
			result = readMetaData("revision");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private int getVersionCode() {
		int result = 0; 
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES);
			result = packageInfo.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public String getVersionName()
	{
		return getVersionNameOf(context);
	}
	
	
	public String getVersionNameOf( Context context )
	{
		// "1.0" is returned only when the package lookup throws; otherwise versionName is returned
		// as the package reports it.
		String result = "1.0";
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES);
			result = packageInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * 获取系统语言
	 * @return
	 */
	public static String getSystemLanguage(){
		Locale locale = Locale.getDefault();
		return locale.getLanguage();
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// True only when there is an active network and it reports itself available.
		return !(activeNetworkInfo == null || !activeNetworkInfo.isAvailable());
	}

	/**
	 * 1 on Wi-Fi, 0 otherwise; this fills the %swi% placeholder.
	 */
	public int getConnectionFlag(){
		return NetworkUtils.isWifiNetwork()?1:0;
	}

	private int getDeviceTypeFlag(){
		return isTablet10()?1:0;
	}
	
	/**
	 * The MAC fallback comes from getMacAddress, so the result can be "0" when no Wi-Fi
	 * information is available.
	 */
	private String getDeviceIdOrMac(){
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String result = null;
		try {
			result = tm.getDeviceId();
		} catch (SecurityException e) {
			// no device id on API 29+: the MAC address stands in
		}
		if(result==null || result.equals(""))
			result=getMacAddress();
		return result;
	}

	/**
	 * The identifier is cached in the default shared preferences; "0" and empty results are not
	 * stored, so a later call tries the lookup again.
	 */
	private String getLocalImei() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String imei = prefs.getString("localimei", "");
		if (imei.equals("")) {
			imei = getDeviceIdOrMac();
			if (imei != null && !imei.equals("0") && !imei.equals("")) {
				SharedPrefUtils.putString(prefs, "localimei", imei);
			}
		}
		return imei;
	}
	
	private String getAndroidId(){
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	private String getSimOperator(Context context) {
		TelephonyManager tm = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
		String result = tm.getSimOperator();
		return result;
	}
	
	public String getSimSerialNumber(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String result = "";
		try {
			result = tm.getSimSerialNumber();
		} catch (SecurityException e) {
			// no SIM serial on API 29+
		}
		return result;
	}

	/**
	 * Reports true until markNotFirstUse has stored false.
	 */
	public boolean isFirstUse() {
		return SharedPrefUtils.getPreferences(context).getBoolean(PREF_IS_FIRST_USE, true);
	}
	
	public void markNotFirstUse() {
		SharedPrefUtils.putBoolean(context, PREF_IS_FIRST_USE, false);
	}

	/**
	 * When the MAC reads as "0" and Wi-Fi is off, briefly switching Wi-Fi on and off again may let
	 * the system report a real address for the later identity lookups.
	 */
	private void ensureWifiMacAvailable()
	{
		String mac_addr = getMacAddress();
		if (mac_addr.equals("0")) {
			//Try to enable wifi to avoid macaddress being 0
			android.net.wifi.WifiManager wimanager = (android.net.wifi.WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			if (!wimanager.isWifiEnabled()) {
				wimanager.setWifiEnabled(true);
				wimanager.setWifiEnabled(false);
			}
		}
	}
	
	/**
	 * Colons are removed, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff"; "0" means no connection
	 * info or no address was returned.
	 */
	public String getMacAddress() {
		android.net.wifi.WifiManager wimanager = (android.net.wifi.WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		android.net.wifi.WifiInfo wifiInfo = wimanager.getConnectionInfo();
		String result = "0";
		if (wifiInfo != null) {
			String mac = wifiInfo.getMacAddress();
			if (mac != null) {
				result = mac.replace(":", "");
			}
		}
		return result;
	}
	
	/**
	 * Builds a comma-separated summary such as
	 * "channelid=…,version_code=…,x=…,y=…,dip=…,imei=…,revision=…"; on any exception it returns an
	 * empty string.
	 */
	public String getDeviceInfoString()
	{
		String result = "";
		try {
			String channelId = AppEnvironment.channelId;
			int versionCode = AppEnvironment.versionCode;			
			int x = ScreenUtils.getScreenWidth(AppEnvironment.getInstance().getContext());
			int y = ScreenUtils.getScreenHeight(AppEnvironment.getInstance().getContext());

			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			String myImei = AppEnvironment.getInstance().getLocalImei();
	        
			result = "channelid=" + channelId + ",version_code=" + versionCode + ",x=" + x + ",y=" + y + ",dip="
					+ dm.density + ",imei=" + myImei + ",revision=" + this.getRevision();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}	

	/**
	 * "cn" goes into the template for Simplified Chinese and "com" for all other languages.
	 */
	public static String getBugReportUrl() {
		String chineseCode;
		if (AppUtils.isSimplifiedChinese())
			chineseCode = "cn";
		else
			chineseCode = "com";

		String finalUrl = bugReportUrlTemplate.replace("%domain%", chineseCode);
		return finalUrl;
	}
	
	public static String getDeviceLogUrl() {
		String urlStr = getBugReportUrl() + "?deviceid=" + imei + "&lang=" + language;
		return urlStr;
	}

	public void saveLastVersionCode(int versionCode) {
		SharedPrefUtils.putInt(context, PREF_LAST_VERSION_CODE, versionCode);
	}
	
	/**
	 * Defaults to the minimum common database version, so a device that has never saved a value
	 * counts as up to date.
	 */
	public int getLastCommonDbVersion(){
		return SharedPrefUtils.getPreferences(context).getInt(PREF_LAST_COMMON_DB_VERSION_CODE, BrowserDatabase.MX5_MIN_COMMON_DB_VERSION);
	}
	
	public void saveLastCommonDbVersion(int newVersionCode){
		SharedPrefUtils.putInt(context, PREF_LAST_COMMON_DB_VERSION_CODE, newVersionCode);
	}
	
	/**
	 * True when the saved version is at least the minimum supported common database version.
	 */
	public boolean isCommonDbUpToDate(){
		LogUtils.info("hello_world", "getLastCommonDBVersion" + getLastCommonDbVersion());
		if (getLastCommonDbVersion()>=BrowserDatabase.MX5_MIN_COMMON_DB_VERSION)
			return true;
		else
			return false;		
	}

	/**
	 * The preference key ends with the current language, so each language keeps its own apps-plus
	 * version, defaulting to 0.
	 */
	public int getAppsPlusVersion()
	{
		String language = getLanguage();
		return SharedPrefUtils.getPreferences(context).getInt(PREF_QUICK_DIAL_APPS_VERSION+language, 0);
	}


	public String getFilesDirPath() {
		String dirPath = context.getFilesDir().getPath();
		return dirPath;
	}
	
	public String getCacheDirPath() {
		String dirPath = context.getCacheDir().getPath();
		return dirPath;
	}
	public String getDirPath(String str) {
		String dirPath = context.getDir(str, Context.MODE_PRIVATE).getPath();
		return dirPath;
	}

	public final String getDownloadPath() {
		return downloadPath;
	}
	/**
	 * The new path is accepted only if it is non-empty, differs from the current one and already
	 * exists as a directory; otherwise the call does nothing.
	 */
	public final void setDownloadPath(Context context2 ,String path) {
		if (!TextUtils.isEmpty(path) && !path.equals(downloadPath)) {
			File filDir = new File(path);
			if (filDir.exists() && filDir.isDirectory()) {
				downloadPath = path;
				SharedPrefUtils.putString(context2, context
						.getString(R.string.pref_key_download_path), path);
			}
		}
	}

	/**
	 * Reads the key with the instance's context but reads preferences through the argument; an
	 * empty saved value falls back to downloadsDir.
	 */
	public void loadDownloadPath(final Context context) {
		final String downloadPathKey = this.context
				.getString(R.string.pref_key_download_path);
		downloadPath = SharedPrefUtils.getPreferences(context).getString(downloadPathKey,
				"");
		if (TextUtils.isEmpty(downloadPath))
			downloadPath = downloadsDir;
	}

	/**
	 * The flag is stored per account by putting the current user id in front of the key; it
	 * defaults to false.
	 */
	public boolean isPwdDataModified() {
		String userName = AccountManager.getInstance().getUserId();
		return SharedPrefUtils.getPreferences(context).getBoolean(
                userName
                        + AppEnvironment.PREF_PWD_DEVICE_RECORD_DATA_MODIFIED,
                false);
	}

	public boolean setPwdDataModified(boolean modified) {
		String userName = AccountManager.getInstance().getUserId();
		return SharedPrefUtils.putBoolean(
                context,
                userName
                        + AppEnvironment.PREF_PWD_DEVICE_RECORD_DATA_MODIFIED,
                modified);
	}
}
