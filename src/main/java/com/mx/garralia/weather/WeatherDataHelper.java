/*
 * Fetches current weather for the device's area, turns the response into a WeatherInfo and reports
 * each stage to a Handler as Message codes. refresh() chooses between cached data, a cached city
 * woeid and a full relocation, based on network state, a per-locale "located today" date and flag,
 * and a shared 30-minute save timestamp. Network work runs on TaskManager through runOnWorker,
 * which dispatches to fetchByLocation, loadByLocalWoeid or loadWeatherByWoeid. Those all end in
 * parseAndCache or loadFromHistory, which parse with the China or overseas parser depending on
 * AppUtils.isChineseLocale() and persist JSON, woeid and time in the shared preferences. A static
 * part maps a packed icon code to drawable resources through two lazily built tables.
 */
package com.mx.garralia.weather;

import android.content.Context;
import android.location.Criteria;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Xml;

import com.mx.garralia.R;
import com.mx.garralia.config.AppEnvironment;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.log.AppUtils;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.network.HttpClient;
import com.mx.brisarex.network.NetworkUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@SuppressWarnings("deprecation")
public class WeatherDataHelper {

    /**
     * The "@" is replaced with the woeid in parseChinaWeather to build the page link stored in
     * WeatherInfo.url.
     */
    private static final String BASE_CN_URL = "http://m.weather.com.cn/mweather/@.shtml";

    public static final String WEATHER_SUNNY = "sunny";

    public static final String WEATHER_CLOUDY = "cloudy";

    public static final String WEATHER_RAINY = "rainy";

    public static final String WEATHER_WINDY = "windy";

    public static final String WEATHER_SANDSTORM = "sandstorm";

    public static final String WEATHER_SNOWY = "snowy";

    /**
     * Prefixes that come before the slash in an icon string such as "tianqi/7". parseResourceCode
     * uses them to tell China codes from overseas codes.
     */
    private static final String FLAG_CHINA_WEATHER = "tianqi";
    private static final String FLAG_OVERSEAS_WETHER = "yahoo";

    /**
     * These FUNC_ ints have two jobs: they are task types for runOnWorker and "what" codes in
     * Messages sent to the handler. For example, 1 starts a coordinate-based fetch as a task and
     * carries a parsed WeatherInfo as a message.
     */
    private static final int FUNC_GET_WEATHER_DATA_FROM_REMOTE = 3;

    /**
     * 通过本地的woeid去网络去获取天气信息
     */
    public static final int FUNC_GET_WEATHER_DATA_BY_SELECTED_WOEID = 4;

    public static final int FUNC_GET_WEATHER_DATA_FROM_LOCAL_ADDRESS = 2;

    private static final int FUNC_GET_WEATHER_DATA_BY_OVERSEAS_LOCATION = 1;

    private static final int FUNC_GET_WEATHER_DATA_BY_ADDRESS_FROM_REMOTE = 5;

    /**
     * Ordered Sunday through Saturday, so index 0 is the Sunday string.
     */
    public static final int[] weekdayNameIds = new int[] {
            R.string.weather_sunday, R.string.weather_monday,
            R.string.weather_tuesday, R.string.weather_wednesday,
            R.string.weather_thursday, R.string.weather_friday,
            R.string.weather_saturday };

    private static final String KEY_PREF_DEFAULT_CITY_DATA = "weahter_china_default_cities";

    /**
     * Cached JSON and woeid are kept per locale. saveWeatherCache writes them, and loadFromHistory
     * and loadByLocalWoeid read them.
     */
    private static final String KEY_CN_PREF_WEATHER_DATA = "weather_cn_data";

    private static final String KEY_CN_PREF_CITY_WOEID = "weahter_cn_city_woeid";

    private static final String KEY_FR_PREF_WEATHER_DATA = "weather_fr_data";

    /**
     * These hold the "yyyy-MM-dd" date of the last successful location fetch for each locale.
     * needsLocation compares it with today.
     */
    private static final String KEY_PREF_LOCATION_DATE_INLAND = "weahter_location_date_inland";

    private static final String KEY_PREF_LOCATION_DATE_OVERSEAS = "weahter_location_date_overseas";

    /**
     * The per-locale force-relocate flag reads as true until parseAndCache first stores false.
     */
    private static final String KEY_PREF_TODAY_FIRST_LOCATION_INLAND = "weahter_today_first_location_inland";

    private static final String KEY_PREF_TODAY_FIRST_LOCATION_OVERSEAS = "weahter_today_first_location_overseas";

    private static final String KEY_FR_PREF_CITY_WOEID = "weahter_fr_city_woeid";

    /**
     * There is one save timestamp for both locales, so expiry is measured from the most recent
     * save of either.
     */
    private static final String WEATHER_DATA_TIME = "weather_data_time";

    /**
     * -1 marks "no woeid" in preferences reads, lookups and parse failures.
     */
    private static final int ERROR_WOEID = -1;

    private static final int ERROR_WEATHER_CODE = -1;

    private static final String TAG = "MxWeatherDataHelper";

    public static final int FUTURE_WEATHER_COUNT = 4;

    /**
     * This is JSON mapping each category name to the China codes that use it. Lookups compare
     * against the low byte left by extractCode.
     */
    private static final String CHINA_WEATHER_RESOURCE_MAP = "{"
            + "\"snowy\":[6,13,14,15,16,17,26,27,28],\n"
            + "\"cloudy\":[1,2,18,53],\n"
            + "\"rainy\":[3,4,5,7,8,9,10,11,12,19,21,22,23,24,25],\n"
            + "\"windy\":[29],\n" + "\"sandstorm\":[20,30,31],\n"
            + "\"sunny\":[0]\n" + "}";

    /**
     * This is the same layout for overseas codes, which are stored in iconCode without a flag
     * byte.
     */
    private static final String OVERSEAS_WEATHER_RESOURCE_MAP = "{"
            + "\"snowy\":[5,6,7,13,14,15,16,18,41,42,43,46],\n"
            + "\"cloudy\":[20,21,25,26,27,28,29,30,44],\n"
            + "\"rainy\":[4,8,9,10,11,12,17,35,40,45,47],\n"
            + "\"windy\":[0, 1, 2, 3,23,24,37,38,39],\n"
            + "\"sandstorm\":[19,22],\n" + "\"sunny\":[31,32,33,34,36]\n"
            + "}";

    /**
     * The caller's context is held weakly. Only the application context below is used after
     * construction.
     */
    private WeakReference<Context> contextRef;

    private WeakReference<Handler> handlerRef;

    private Context context;

    /**
     * This holds the iconCode of the last WeatherInfo parsed from a fresh response, or -1 before
     * any succeeds.
     */
    private int weatherCode = ERROR_WEATHER_CODE;

    public WeatherDataHelper(final Context context, Handler handler) {
        this.contextRef = new WeakReference<Context>(context);
        // The passed context must be non-null here. Keeping the application context means this
        // helper does not hold an Activity alive.
        this.context = contextRef.get().getApplicationContext();
        // The handler is weak, so sendMessage quietly drops messages once the handler has been
        // collected.
        this.handlerRef = new WeakReference<Handler>(handler);
    }

    /**
     * The decision order is: no network → reparse the cache; location is stale for today → full
     * relocation on a worker; cache older than 30 minutes → reuse the stored woeid on a worker;
     * otherwise → reparse the cache.
     */
    public void refresh() {
        final boolean useChina = AppUtils.isChineseLocale();
        if (!NetworkUtils.isNetworkAvailable()) {
            loadFromHistory();
        } else if (needsLocation(useChina)) {
            log("need relocate, get weather data from remote");
            // fetchByLocation ignores the empty argument. It only fills the varargs.
            runOnWorker(FUNC_GET_WEATHER_DATA_FROM_REMOTE, "");
        } else {
            if (isDataExpired()) {
                runOnWorker(FUNC_GET_WEATHER_DATA_FROM_LOCAL_ADDRESS, "");
            } else {
                loadFromHistory();
            }
            log("no need to relocate, get weather data from local");
        }
    }

    private boolean isDataExpired() {
        long lastly = AppEnvironment.getInstance().getPreferences()
                .getLong(WEATHER_DATA_TIME, 0);
        // 1800000 ms is 30 minutes. With no saved time the default 0 makes any current clock count
        // as expired.
        return System.currentTimeMillis() >= lastly + 1800000;
    }

    /**
     * Example: "tianqi/7" packs to 0xFF07. The high byte is set, so the China table is used and
     * the key is 7 ("rainy"). "yahoo/32" stays 32 and goes to the overseas table, where it is
     * "sunny". With a non-Chinese locale even a China code is looked up in the overseas table by
     * its low byte. A code with no entry returns null.
     */
    public static WeatherResource getWeatherResource(int weatheroCode) {
        boolean isChindResource = isChinaCode(weatheroCode);
        boolean useChina = AppUtils.isChineseLocale();
        int code = extractCode(weatheroCode);
        if (useChina && isChindResource) {
            LogUtils.warn("devuser", "useChine , code is " + code);
            if (cnResourceCache == null) {
                cnResourceCache = createResourceMap(true);
            }
            return cnResourceCache.get(code);
        } else {
            LogUtils.warn("devuser", "useOverseas , code is " + code);
            if (overseasResourceCache == null) {
                overseasResourceCache = createResourceMap(false);
            }
            return overseasResourceCache.get(code);
        }
    }

    /**
     * Static caches are built on first use by getWeatherResource and shared by every instance.
     */
    private static Map<Integer, WeatherResource> cnResourceCache;

    private static Map<Integer, WeatherResource> overseasResourceCache;

    /**
     * The matching static field is assigned before filling, because fillResourceMap finds its
     * target map through that field and does nothing when it is null.
     */
    private static Map<Integer, WeatherResource> createResourceMap(boolean isChina) {
        if (isChina) {
            cnResourceCache = new HashMap<Integer, WeatherDataHelper.WeatherResource>();
            fillResourceMap(isChina);
            return cnResourceCache;
        } else {
            overseasResourceCache = new HashMap<Integer, WeatherDataHelper.WeatherResource>();
            fillResourceMap(isChina);
            return overseasResourceCache;
        }
    }

    /**
     * If a JSON error occurs mid-way, the exception is printed and the map keeps whatever entries
     * were already added.
     */
    private static void fillResourceMap(boolean isChina) {
        Map<Integer, WeatherResource> enventualMap = isChina ? cnResourceCache
                : overseasResourceCache;
        if (enventualMap != null) {
            try {
                String jsonTxt = isChina ? CHINA_WEATHER_RESOURCE_MAP
                        : OVERSEAS_WEATHER_RESOURCE_MAP;
                if (jsonTxt != null) {
                    JSONObject jo = new JSONObject(jsonTxt);
                    Iterator<String> types = jo.keys();
                    while (types.hasNext()) {
                        String type = types.next();
                        // One WeatherResource object is built per category and shared by every
                        // code listed under it.
                        WeatherResource res = buildResource(type);
                        JSONArray ja = jo.getJSONArray(type);
                        int size = ja.length();
                        for (int i = 0; i < size; i++) {
                            // A code listed under two categories would end up with the one whose
                            // key the iterator visits last.
                            enventualMap.put(ja.getInt(i), res);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any category name not matched below falls back to the sunny drawables.
     */
    private static WeatherResource buildResource(String type) {
        WeatherResource res = new WeatherResource();
        res.name = type;
        if (WEATHER_CLOUDY.equals(type)) {
            res.animRes = R.drawable.weather_anim_cloudy;
            res.grayAnimRes = R.drawable.weather_anim_cloudy_gray;
            res.backgroundRes = R.drawable.weather_cloudy_bg;
        } else if (WEATHER_RAINY.equals(type)) {
            res.animRes = R.drawable.weather_anim_rainy;
            res.grayAnimRes = R.drawable.weather_anim_rainy_gray;
            res.backgroundRes = R.drawable.weather_rain_bg;
        } else if (WEATHER_SUNNY.equals(type)) {
            // 晴
            res.animRes = R.drawable.weather_anim_sunny;
            res.grayAnimRes = R.drawable.weather_anim_sunny_gray;
            res.backgroundRes = R.drawable.weather_sunshine_bg;
        } else if (WEATHER_SANDSTORM.equals(type)) {
            res.animRes = R.drawable.weather_anim_sandstorm;
            res.grayAnimRes = R.drawable.weather_anim_sandstorm_gray;
            res.backgroundRes = R.drawable.weather_sandstorm_bg;
        } else if (WEATHER_SNOWY.equals(type)) {
            res.animRes = R.drawable.weather_anim_snow;
            res.grayAnimRes = R.drawable.weather_anim_snowy_gray;
            res.backgroundRes = R.drawable.weather_snow_bg;
        } else if (WEATHER_WINDY.equals(type)) {
            res.animRes = R.drawable.weather_anim_windy;
            res.grayAnimRes = R.drawable.weather_anim_windy_gray;
            res.backgroundRes = R.drawable.weather_wind_bg;
        } else {
            // 默认
            res.animRes = R.drawable.weather_anim_sunny;
            res.grayAnimRes = R.drawable.weather_anim_sunny_gray;
            res.backgroundRes = R.drawable.weather_sunshine_bg;
        }
        return res;
    }

    /**
     * This is a drawable bundle for one weather category: an animation, a gray animation variant
     * and a background.
     */
    static class WeatherResource {
        String name;

        int animRes;

        int grayAnimRes;

        int backgroundRes;
    }

    /**
     * The stored date is null on first use and the force flag defaults to true, so both make this
     * return true until a response has been received today.
     */
    private boolean needsLocation(boolean useChina) {
        String key = useChina ? KEY_PREF_LOCATION_DATE_INLAND
                : KEY_PREF_LOCATION_DATE_OVERSEAS;
        String lastDate = AppEnvironment.getInstance().getPreferences()
                .getString(key, null);
        String key2 = useChina ? KEY_PREF_TODAY_FIRST_LOCATION_INLAND
                : KEY_PREF_TODAY_FIRST_LOCATION_OVERSEAS;
        boolean needForceRelocate = AppEnvironment.getInstance()
                .getPreferences()
                .getBoolean(key2, true);
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date())
                .toString();
        boolean today_is_date_location = today.equals(lastDate);
        // This equals "date is not today OR force flag still set". It returns false only when
        // today's date is stored and the flag has been cleared.
        boolean needRelocate = !(today_is_date_location && !needForceRelocate);
        if (needRelocate) {
            log("get weather data need location");
        }
        return needRelocate;
    }

    private void fetchByLocation() {
        // The handler is told a woeid-based load has started before any network call is made.
        sendMessage(FUNC_GET_WEATHER_DATA_BY_SELECTED_WOEID, null);
        // 1. 根据本地定位 获取最新的位置（经纬度）
        final boolean useChina = AppUtils.isChineseLocale();
        int woeid = ERROR_WOEID;
        // China resolves the woeid from the IP lookup. Overseas first finds coordinates, then asks
        // the geo service for the woeid.
        if (useChina) {
            woeid = fetchChinaWoeid(); // by ip
        } else {
            sendMessage(FUNC_GET_WEATHER_DATA_BY_ADDRESS_FROM_REMOTE, null);
            LatLng latLng = getOverseasLocation();
            // 2.2 通过经纬度获取位置信息
            woeid = fetchWoeidByLocation(latLng);// by ll
        }
        // 3. 根据woeid参数获取天气信息
        loadWeatherByWoeid(woeid, true);
    }

    /**
     * With useRemote false, a save newer than 30 minutes is served from the cache instead of the
     * network. With true, the network is always asked. An invalid woeid only sends the failure
     * code 2 with no data.
     */
    public void loadWeatherByWoeid(int woeid, boolean useRemote) {
        final boolean useChina = AppUtils.isChineseLocale();
        String json = null;
        if (woeid != ERROR_WOEID) {
            if (!useRemote) { // 判断woeid 是否过期，如果过期请求网络 如果没有使用缓存
                long lastly = AppEnvironment.getInstance().getPreferences()
                        .getLong(WEATHER_DATA_TIME, 0);
                if (System.currentTimeMillis() >= lastly + 1800000) {
                    // 3. 根据woeid参数获取天气信息
                    json = requestWeatherJson(useChina, woeid);
                    parseAndCache(useChina, json, woeid);
                } else {
                    loadFromHistory();
                }
            } else {
                // 3. 根据woeid参数获取天气信息
                json = requestWeatherJson(useChina, woeid);
                parseAndCache(useChina, json, woeid);
            }
        } else {
            sendMessage(FUNC_GET_WEATHER_DATA_FROM_LOCAL_ADDRESS, null);
        }

    }

    /**
     * A null json, from a network or IO failure, sends the failure toast signal and changes no
     * stored state.
     */
    private void parseAndCache(final boolean useChina, String json, int woeid) {
        if (json != null) {
            // 2.1 把今日第一次定位存入SP
            String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date())
                    .toString();
            String key2 = useChina ? KEY_PREF_TODAY_FIRST_LOCATION_INLAND
                    : KEY_PREF_TODAY_FIRST_LOCATION_OVERSEAS;
            // The date and cleared flag are written before parsing, so a response that fails to
            // parse still counts as today's location.
            AppEnvironment.getInstance().getPreferences().edit()
                    .putBoolean(key2, false).commit();
            AppEnvironment
                    .getInstance()
                    .getPreferences()
                    .edit()
                    .putString(
                            useChina ? KEY_PREF_LOCATION_DATE_INLAND
                                    : KEY_PREF_LOCATION_DATE_OVERSEAS,
                            today).commit();
            // 4. 保存woeid, weather json, current timestamp
            WeatherInfo info = null;
            if (useChina) {
                info = parseChinaWeather(woeid, json);
            } else {
                info = parseOverseasWeather(woeid, json);
            }
            log(info != null ? "weather data parser ok"
                    : "weather data parser failed");
            // The handler gets code 1 with the WeatherInfo on success, or code 2 with null when
            // parsing failed. Only a successful parse is cached and updates weatherCode.
            sendMessage(info != null
                    ? FUNC_GET_WEATHER_DATA_BY_OVERSEAS_LOCATION
                    : FUNC_GET_WEATHER_DATA_FROM_LOCAL_ADDRESS, info);
            if (info != null) {
                saveWeatherCache(useChina, info.woeid, json);
                weatherCode = info.iconCode;
            }
        } else {
            // no weather data was received
            sendMessage(MxWeatherLayout.SIGNAL_GET_WEATHER_DATA_FAILED_TOAST, null);
        }
    }

    /**
     * Needs both a stored woeid and stored JSON for the current locale. The JSON is parsed again
     * rather than kept as an object.
     */
    private void loadFromHistory() {
        log("get weather data from local history");
        final boolean useChina = AppUtils.isChineseLocale();
        int woeid = ERROR_WOEID;
        String json = null;
        if (useChina) {
            woeid = AppEnvironment.getInstance().getPreferences()
                    .getInt(KEY_CN_PREF_CITY_WOEID, ERROR_WOEID);
            json = AppEnvironment.getInstance().getPreferences()
                    .getString(KEY_CN_PREF_WEATHER_DATA, null);
        } else {
            woeid = AppEnvironment.getInstance().getPreferences()
                    .getInt(KEY_FR_PREF_CITY_WOEID, ERROR_WOEID);
            json = AppEnvironment.getInstance().getPreferences()
                    .getString(KEY_FR_PREF_WEATHER_DATA, null);
        }
        if (woeid != ERROR_WOEID && json != null) {
            WeatherInfo info = null;
            if (useChina) {
                info = parseChinaWeather(woeid, json);
            } else {
                info = parseOverseasWeather(woeid, json);
            }
            // Messages from the cache carry arg1 = 1, while network results use sendMessage with
            // arg1 = 0, so the handler can tell them apart.
            sendMessageWithFlag(info != null
                    ? FUNC_GET_WEATHER_DATA_BY_OVERSEAS_LOCATION
                    : FUNC_GET_WEATHER_DATA_FROM_LOCAL_ADDRESS, info);
        } else {
            sendMessageWithFlag(FUNC_GET_WEATHER_DATA_FROM_LOCAL_ADDRESS, null);
        }
    }

    // 2.获取海外用户定位信息
    private LatLng getOverseasLocation() {
        log("getting overseas location...");
        // 2.1 获取定位信息 经纬度
        Location location = getLocationFromService();
        LatLng latLng = null;
        if (location != null) {
            // LatLng takes longitude first, matching its constructor.
            latLng = new LatLng(location.getLongitude(), location.getLatitude());
        } else {
            // A null location also covers the case where getLocationFromService registered the
            // satellite callback. The IP lookup runs now, and the callback may start a second
            // fetch later through onGpsFixed.
            latLng = fetchLocationByIp();
            // 2.2.1 通过IP获取经纬度
        }
        return latLng;
    }

    /**
     * Returns null on an IO error, a null body or a body missing numeric "lon"/"lat".
     * fetchWoeidByLocation then yields -1.
     */
    private LatLng fetchLocationByIp() {
        log("get overseas location by examplecorp");
        String json = null;
        try {
            json = HttpClient.fetch("http://i.examplecorp.example/api/weather/latitude.php",
                    4);
            if (json != null) {
                try {
                    JSONObject jo = new JSONObject(json);
                    Double longitude = jo.getDouble("lon");
                    Double latitude = jo.getDouble("lat");
                    return new LatLng(longitude, latitude);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    // Satellite status comes through GnssStatus: the GpsStatus calls throw on Android 12 and later.
    GnssStatus.Callback gpsStatusListener = new GnssStatus.Callback() {
        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            // Every satellite status update retries the last-known lookup. onGpsFixed unregisters
            // this callback only once a location is available.
            onGpsFixed();
        }
    };

    // 2.2 如果最佳provider不存在，采用ip定位
    private Location getLocationFromService() {
        // This prefers coarse, low-power providers and passes true to getBestProvider, so only
        // enabled providers are considered. If none is enabled, it returns null at once.
        Location location = null;
        // The GpsStatus listener is delivered on the main Looper, because this thread never loops.
        // This runs on a worker thread that may not have one.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        log("begin to get location by localation service");
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        String provider = locationManager.getBestProvider(criteria, true);
        if (provider == null) {
            return null;
        }

        location = locationManager.getLastKnownLocation(provider);
        // With no cached fix, the callback is registered and null is still returned immediately.
        // The caller does not wait for it.
        if (location == null) {
            // 等待回调 GPS的回调
            locationManager.registerGnssStatusCallback(gpsStatusListener,
                    new Handler(Looper.getMainLooper()));
        }
        return location;
    }

    /**
     * This repeats the provider choice from getLocationFromService. When a fix exists, the
     * callback is removed and a coordinate-based fetch is queued on a worker as longitude and
     * latitude strings.
     */
    private void onGpsFixed() {
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        String provider = locationManager.getBestProvider(criteria, true);
        if (provider != null) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                locationManager.unregisterGnssStatusCallback(gpsStatusListener);
                runOnWorker(FUNC_GET_WEATHER_DATA_BY_OVERSEAS_LOCATION,
                        String.valueOf(location.getLongitude()),
                        String.valueOf(location.getLatitude()));
            }
        }
    }

    /**
     * Loads by the saved woeid without relocating. The overseas path falls back to the China
     * woeid. Freshness is left to loadWeatherByWoeid, which may serve the cache.
     */
    public void loadByLocalWoeid() {
        log("get weather data by loca weeId");
        sendMessage(FUNC_GET_WEATHER_DATA_BY_SELECTED_WOEID, null);
        final boolean useChina = AppUtils.isChineseLocale();
        int woeid = ERROR_WOEID;
        if (useChina) {
            woeid = AppEnvironment.getInstance().getPreferences()
                    .getInt(KEY_CN_PREF_CITY_WOEID, ERROR_WOEID);
        } else {
            woeid = AppEnvironment.getInstance().getPreferences()
                    .getInt(KEY_FR_PREF_CITY_WOEID, ERROR_WOEID);
            if (woeid == ERROR_WOEID) {// 如果英文版woeid不存在，尝试使用中文woeid
                woeid = AppEnvironment.getInstance().getPreferences()
                        .getInt(KEY_CN_PREF_CITY_WOEID, ERROR_WOEID);
            }
        }
        if (woeid != ERROR_WOEID) {
            loadWeatherByWoeid(woeid, false);
        } else {
            sendMessage(FUNC_GET_WEATHER_DATA_FROM_LOCAL_ADDRESS, null);
        }
    }

    /**
     * Argument contract: type 1 needs longitude then latitude as decimal strings, and type 4 needs
     * a woeid string. Types 2 and 3 ignore args, and any other type does nothing. A malformed
     * number throws inside the worker task.
     */
    public void runOnWorker(final int type, final String... args) {
        TaskManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                switch (type) {
                case FUNC_GET_WEATHER_DATA_BY_OVERSEAS_LOCATION:
                    // args[0] is longitude and args[1] is latitude, matching the order onGpsFixed
                    // passes.
                    int woeid = fetchWoeidByLocation(new LatLng(Double.valueOf(args[0]),
                        Double.valueOf(args[1])));
                    loadWeatherByWoeid(woeid, true);
                    break;
                case FUNC_GET_WEATHER_DATA_FROM_LOCAL_ADDRESS:
                    loadByLocalWoeid();
                    break;
                case FUNC_GET_WEATHER_DATA_FROM_REMOTE:
                    fetchByLocation();
                    break;
                case FUNC_GET_WEATHER_DATA_BY_SELECTED_WOEID:
                    woeid = Integer.valueOf(args[0]);
                    loadWeatherByWoeid(woeid, true);
                    break;
                }
            }
        });
    }

    /**
     * The endpoint comes from a string resource. The woeid is the integer "_weather_cityid" field,
     * and every failure path returns -1.
     */
    private int fetchChinaWoeid() {
        log("begin get woeid by china ip");
        String json = null;
        try {
            json = HttpClient.fetch(
                    getString(R.string.mx_url_get_china_city_woeid),
                    4);
            if (json != null) {
                try {
                    JSONObject jo = new JSONObject(json);
                    return jo.getInt("_weather_cityid");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return ERROR_WOEID;
                }
            } else {
                return ERROR_WOEID;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return ERROR_WOEID;
        }
    }

    private String requestWeatherJson(boolean useChina, int woeid) {
        String woeid_s = String.valueOf(woeid);
        log("begin get weather data by woeid, the woeid is " + woeid_s);
        // The China URL is a formatted string resource with the woeid as its argument. The
        // overseas URL embeds the woeid in a URL-encoded query.
        String url = useChina
                ? context.getResources()
                        .getString(R.string.mx_weather_api, woeid_s)
                : "http://query.yahooapis.com/v1/public/yql?format=json&q=select%20*%20from%20weather.forecast%20where%20woeid=%20"
                        + woeid_s + "%20&u%20=%20%E2%80%9Cf%22";
        try {
            // Returns null on IOException, which parseAndCache turns into the failure toast
            // signal.
            String json = HttpClient.fetch(url, 4);
            return json;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private WeatherInfo parseChinaWeather(int woeid, String json) {
        if (json != null) {
            log("begin to parser china weather data :\n " + json + "\n");
            try {
                JSONObject jo = new JSONObject(json);
                final int RESULT_OK = 1;
                // Only a top-level "code" of 1 is accepted. Any other value returns null without
                // an exception.
                if (jo.getInt("code") == RESULT_OK) {
                    WeatherInfo info = new WeatherInfo();
                    JSONObject data = jo.getJSONObject("data");
                    info.woeid = woeid;
                    info.city = data.getString("city");
                    info.tempText = data.getString("a_temp");
                    // Produces the packed code through parseResourceCode, for example "tianqi/7"
                    // becomes 0xFF07, or -1 if the string is malformed.
                    info.iconCode = parseResourceCode(data.getString("a_icon"));
                    // "aqi" is optional. When it is absent, airQuality keeps its default of -1.
                    if (data.optJSONObject("aqi") != null) {
                        info.airQuality = data.optJSONObject("aqi")
                                .optInt("aqi", -1);
                    }
                    // getJSONObject throws when "sk" is missing, so a response without it ends in
                    // the JSONException handler and returns null.
                    if (data.getJSONObject("sk") != null) {
                        info.currentTemp = data.getJSONObject("sk")
                                .optInt("temp");
                    }
                    info.windSpeed = data.getInt("a_speed");
                    info.weatherText = data.getString("a_weather");
                    info.url = BASE_CN_URL.replace("@", woeid + "");
                    log("after parser china weather data");
                    return info;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Every field except "link" is required. A missing key or non-numeric value throws
     * JSONException and returns null. The icon code is stored as received, with no flag byte.
     */
    private WeatherInfo parseOverseasWeather(int woeid, String json) {
        log("begin to parser overseas weather data :\n " + json + "\n");
        try {
            JSONObject jo = new JSONObject(json);
            WeatherInfo info = new WeatherInfo();
            JSONObject channel = jo.getJSONObject("query")
                    .getJSONObject("results").getJSONObject("channel");
            info.woeid = woeid;
            info.city = channel.getJSONObject("location").getString("city");
            JSONObject condition = channel.getJSONObject("item").getJSONObject(
                    "condition");
            // The response temperature is taken as Fahrenheit and converted before storing.
            info.currentTemp = fahrenheitToCelsius(condition.getInt("temp"));
            info.iconCode = condition.getInt("code");
            info.windSpeed = channel.getJSONObject("wind").getInt("speed");
            info.weatherText = condition.getString("text");
            info.airQuality = -1;
            info.url = channel.optString("link");
            log("after parser overseas weather data");
            return info;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each value is committed separately. The shared timestamp is written last, after the
     * locale-specific JSON and woeid.
     */
    private void saveWeatherCache(boolean useChina, int woeid, String json) {
        if (useChina) {
            AppEnvironment.getInstance().getPreferences().edit()
                    .putString(KEY_CN_PREF_WEATHER_DATA, json).commit();
            AppEnvironment.getInstance().getPreferences().edit()
                    .putInt(KEY_CN_PREF_CITY_WOEID, woeid).commit();
        } else {
            AppEnvironment.getInstance().getPreferences().edit()
                    .putString(KEY_FR_PREF_WEATHER_DATA, json).commit();
            AppEnvironment.getInstance().getPreferences().edit()
                    .putInt(KEY_FR_PREF_CITY_WOEID, woeid).commit();
        }
        AppEnvironment.getInstance().getPreferences().edit()
                .putLong(WEATHER_DATA_TIME, System.currentTimeMillis()).commit();
    }

    /**
     * This is the parsed result sent to the handler. currentTemp is in Celsius for both sources,
     * and iconCode is the packed form that getWeatherResource expects.
     */
    class WeatherInfo {
        int woeid;
        String city;
        String tempText;
        int currentTemp;
        int iconCode;
        int windSpeed;
        /**
         * -1 means no air quality value was available.
         */
        int airQuality = ERROR_WEATHER_CODE;
        String weatherText;
        ForecastDay[] forecasts;
        String url;
    }

    /**
     * This holds one forecast entry: a temperature, a day label and a condition text.
     */
    class ForecastDay {
        int temperature;
        String day;
        String condition;
    }

    /**
     * The int cast truncates toward zero: 70°F gives 38 / 1.8 = 21.1, so 21, and 0°F gives -17.8,
     * so -17.
     */
    private int fahrenheitToCelsius(int fh) {
        return (int) ((fh - 32) / 1.8);
    }

    /**
     * The response is read as XML despite the variable name. The text of the first woeid element
     * is returned, an empty element gives -1, and a document with no such element falls through to
     * -1.
     */
    private int fetchWoeidByLocation(LatLng latLng) {
        log("begin to get overseas woeid by location...");
        if (latLng != null) {
            double lng = latLng.longitude;
            double lat = latLng.latitude;
            // The place text is "(lat,lng)", with latitude first, inside an encoded quoted string
            // limited to one result.
            String url = "https://query.yahooapis.com/v1/public/yql?q=select%20woeid%20from%20geo.places%20where%20text%3D%22"
                    + "("
                    + lat
                    + ","
                    + lng
                    + ")"
                    + "%22%20limit%201&diagnostics=false";
            try {
                String json = HttpClient.fetch(url, 4);
                if (json != null) {
                    log(json);
                    // The string is turned back into bytes so the pull parser can read it as a
                    // stream. finally closes that stream on every path.
                    InputStream inputStream = toStream(json);
                    XmlPullParser parser = Xml.newPullParser();
                    try {
                        parser.setInput(inputStream, "utf-8");
                        int eventType = parser.getEventType();
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            switch (eventType) {
                                case XmlPullParser.START_TAG:
                                    // Returning from inside the loop stops parsing at the first
                                    // matching tag. finally still closes the stream.
                                    if (parser.getName().equals("woeid")) {
                                        String woeidStr = parser.nextText();
                                        int woeid = ERROR_WOEID;
                                        if (!TextUtils.isEmpty(woeidStr)) {
                                            woeid = Integer
                                                    .parseInt(woeidStr);
                                        }
                                        return woeid;
                                    }
                                    break;
                            }
                            eventType = parser.next();
                        }
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return ERROR_WOEID;
    }

    /**
     * Converts with the platform default charset, while the parser is told to read UTF-8.
     */
    private InputStream toStream(String text) {
        ByteArrayInputStream bais = new ByteArrayInputStream(text.getBytes());
        return bais;
    }

    /**
     * Plain coordinate pair. The constructor takes longitude before latitude.
     */
    class LatLng {
        public LatLng(double lng, double lat) {
            this.longitude = lng;
            this.latitude = lat;
        }

        double longitude;
        double latitude;
    }

    // ------------
    // helpers

    private void sendMessage(final int what, Object obj) {
        // arg1 = 0 marks a message from a live fetch.
        if (handlerRef.get() != null) {
            Message.obtain(handlerRef.get(), what, 0, 0, obj).sendToTarget();
        }
    }

    private void sendMessageWithFlag(final int what, Object obj) {
        if (handlerRef.get() != null) {
            // arg1 = 1 marks a message produced from cached data.
            Message.obtain(handlerRef.get(), what, 1, 0, obj).sendToTarget();
        }
    }

    private void log(String msg) {
        LogUtils.warn(TAG, msg);
    }

    private String getString(int id) {
        return context.getResources().getString(id);
    }

    /**
     * 是否是国内定义的编码标示
     */
    private static boolean isChinaCode(int weatherCode) {
        // True when any bit in the second byte is set. parseResourceCode sets all of them for
        // China codes, and -1 also passes this test.
        return (weatherCode & 0xFF00) > 0;
    }

    /**
     * 提取码值
     */
    private static int extractCode(int weatherCode) {
        // Keeps only the low 8 bits, so the lookup key is 0 to 255.
        return weatherCode & 0x00FF;
    }

    // [tianqi/yahoo]/CODE
    private static int parseResourceCode(String rawString) {
        // Splits at the first slash and parses the trimmed remainder as an int. Example: "tianqi/
        // 7" gives 7 and then 0xFF07. A null string, a missing slash, a non-numeric code or an
        // unknown prefix all return -1.
        int index;
        String subString;
        if (rawString != null
                && (index = rawString.indexOf('/')) != -1
                && (subString = rawString.substring(index + 1, rawString
                        .length()).trim()) != null) {
            int targetInt;
            try {
                targetInt = Integer.valueOf(subString);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return ERROR_WEATHER_CODE;
            }
            // The prefix is compared exactly, without trimming, so " tianqi/7" is not recognized.
            String flag = rawString.substring(0, index);
            if (FLAG_CHINA_WEATHER.equals(flag)) {
                // Marks China codes by setting the high byte, leaving the code in the low byte for
                // extractCode.
                return 0xFF00 | targetInt;
            } else if (FLAG_OVERSEAS_WETHER.equals(flag)) {
                return 0x0000 | targetInt;
            }
        }
        return ERROR_WEATHER_CODE;
    }
}
