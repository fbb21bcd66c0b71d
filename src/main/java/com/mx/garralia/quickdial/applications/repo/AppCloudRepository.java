/*
 * Fetches the app list from a web service, keeps it in a static map keyed by category title, and
 * serves the query methods from that map. hasError posts a request carrying the local data
 * version, language, device type and SDK level, either on a background task or on the calling
 * worker thread. When the server version is newer, applyUpdate has parseApps rebuild the map,
 * passes the entries to syncWithQuickDial, saves them to cache and starts icon downloads. The
 * query methods return null until a fetch has filled the map, and because the map and success flag
 * are static, every instance shares the last fetched data.
 */
package com.mx.garralia.quickdial.applications.repo;

import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.config.GameEngineManager;
import com.mx.garralia.quickdial.applications.AppEntry;
import com.mx.garralia.quickdial.applications.task.AppRepository;
import com.mx.garralia.quickdial.core.QuickDialConfig;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.codec.CryptoUtils;
import com.mx.brisarex.codec.FileUtils;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.network.HttpClient;
import com.mx.brisarex.network.NetworkUtils;
import com.squareup.okhttp.Response;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppCloudRepository implements AppRepository {
    private static final String LOG_TAG = "AppCloudRepository";
    /**
     * Static, so a new instance made by the delegate still sees data from an earlier fetch;
     * parseApps builds it insertion-ordered, so category names come back in server order.
     */
    private static Map<String, List<AppEntry>> appsByCategory;
    private final static String BASE_REQUEST_URL = "https://apps.example/webapp/applist.php?os=android&app=mx5";

    /**
     * Written by the fetch runnable, possibly on a background thread, and read by hasError after
     * it starts or runs that fetch.
     */
    private static boolean updateSucceeded = false;

    private static final int DEVICE_TYPE_PHONE = 1;
    private static final int DEVICE_TYPE_TABLET = 2;
    @Override
    public boolean isLoaded() {
        // An empty map counts as not loaded, which makes the delegate's selectRepo swap to the
        // local store.
        return appsByCategory != null && appsByCategory.size() > 0;
    }

    @Override
    public List<AppEntry> getRecommendApps() {
        return appsByCategory != null ? AppRepoUtils.flattenApps(appsByCategory) : null;
    }

    @Override
    public List<String> getCategoryNames() {
        return appsByCategory != null ? new ArrayList<>(appsByCategory.keySet()) : null;
    }

    @Override
    public Map<String, List<AppEntry>> getCategoryMap() {
        return appsByCategory != null ? AppRepoUtils.limitPreview(appsByCategory) : null;
    }

    @Override
    public List<AppEntry> getLatestApps(String category) {
        if (appsByCategory != null){
             // Copies before sorting so the shared category list keeps its server order; the copy
             // comes back largest appId first.
             List<AppEntry> entries = new ArrayList<>(appsByCategory.get(category));
             Collections.sort(entries);
            return entries;
        }
        return null;
    }

    @Override
    public List<AppEntry> getHotApps(String category) {
        if (appsByCategory != null){
            // Returns the stored list itself in server order, so changes made by the caller alter
            // the shared data.
            return appsByCategory.get(category);
        }
        return null;
    }

    @Override
    public void refresh() {
        // Before any fetch has filled the map, nothing is sent.
        if (appsByCategory != null){
            List<AppEntry> updateList = AppRepoUtils.getSelectedApps(appsByCategory);
            // One subscribe request per selected app, carrying that app's current subscribed flag.
            for (AppEntry entry : updateList) {
                LogUtils.info(AppRepoDelegate.LOG_TAG, "send subscribe to server app=" + entry.appName);
                AppRepoUtils.doSubscribeRequest(entry.categoryId, entry.appId, entry.subscribed);
            }
        }
    }

    @Override
    public void clearCache() {
        // Writes the whole map to cache only when a map exists and a selection list was produced.
        if (appsByCategory != null && AppRepoUtils.getSelectedApps(appsByCategory) != null){
            AppRepoUtils.saveCache(appsByCategory);
        }

    }

    @Override
    public void load() {
        if (appsByCategory != null) {
            AppRepoUtils.applyChanges(appsByCategory);
        }
    }

    private static String buildRequestUrl(int localVersion) {
        // The language comes first, then the version. For localVersion 3 on a phone, the query
        // ends with "&lv=3&dev=1&apl=" followed by the SDK level.
        String url = BASE_REQUEST_URL +
        "&lang=" + AppEnvironment.getInstance().getLanguage() +
        "&lv=" + localVersion +
        "&dev=" + getDeviceType() +
        "&apl=" + Build.VERSION.SDK_INT;

        return url;
    }

    public static int getDeviceType() {
        boolean isTablet = AppEnvironment.getInstance().isTablet();
        // Tablets send 2, every other device 1.
        return isTablet ? DEVICE_TYPE_TABLET : DEVICE_TYPE_PHONE;
    }

    /**
     * Returns false at once when offline, without starting a request. Called on the main thread, it
     * starts a background fetch and returns whatever the previous fetch stored, which is false before
     * any fetch has finished; called on a worker thread (a load that found no data), it fetches there
     * and returns this fetch's result.
     */
    @Override
    public boolean hasError() {
        if (!NetworkUtils.isNetworkAvailable()) {
            return false;
        }

        int localVersion = AppEnvironment.getInstance().getAppsPlusVersion();

        final String url = buildRequestUrl(localVersion);
        LogUtils.info(LOG_TAG, "checkAppsUpdate, post url = " + url);

        Runnable fetch = new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = HttpClient.post(url);
                    if (response != null && response.isSuccessful()) {
                        // The body is URL-decoded as UTF-8 before it is parsed as JSON.
                        String data = new String(URLDecoder.decode(response.body().string(), "utf-8"));
                        LogUtils.info(LOG_TAG, "data=" + data);
                        updateSucceeded = applyUpdate(localVersion, data);
                    } else {
                        LogUtils.info(LOG_TAG, "checkAppsUpdate, post response not successful");
                        if (response != null) {
                            response.body().close();
                        }
                        updateSucceeded = false;
                    }
                } catch (Exception e) {
                    updateSucceeded = false;
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            //网络请求在后台执行，这里返回的是上一次更新的结果
            TaskManager.getInstance().execute(fetch);
        } else {
            fetch.run();
        }

        return updateSucceeded;
    }

    /**
     * Returns true only when the server version is newer, the data array is non-empty and saving
     * the cache reports success. Empty data, equal versions, an empty array, a JSON or other
     * exception, and a local version above the server's all give false. The last case throws
     * IllegalStateException, which the catch below turns into false.
     */
    private static boolean applyUpdate(int localVersion, String data) {
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject content = new JSONObject(data);
                int serverVersion = content.optInt("version");

                boolean result = false;
                // Example: local 5 and server 5 leave the map untouched and return false, so the
                // caller sees the same result as a failed fetch.
                if (localVersion == serverVersion) {
                    LogUtils.info(LOG_TAG, "no need to update app data");
                } else if (localVersion < serverVersion) {
                    JSONArray dataArray = content.getJSONArray("data");
                    if (dataArray != null && dataArray.length() > 0) {
                        LogUtils.info(LOG_TAG, "handleUpdateData, local version = " + localVersion + " serVer = " + serverVersion);
                        // Replaces the shared map wholesale; the previous entries and any flags
                        // changed on them are dropped.
                        appsByCategory = parseApps(dataArray);

                        List<AppEntry> apps = AppRepoUtils.flattenApps(appsByCategory);
                        AppRepoUtils.syncWithQuickDial(apps);
                        result = AppRepoUtils.saveCacheWithFlag(apps, serverVersion,
                                AppEnvironment.getInstance().getLanguage());
                    } else {
                        LogUtils.info(LOG_TAG, "handleUpdateData failed, local version = " + localVersion
                                + " serVer = " + serverVersion);
                    }
                } else {
                    throw new IllegalStateException("locVer > serVer, please check your code"
                            + "locVer = " + localVersion + " " + "serVer = " + serverVersion);
                }

                if (result) {
                    // save icon
                    List<AppEntry> iconList = AppRepoUtils.loadCachedApps();
                    if (iconList != null) {
                        TaskManager.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                for (AppEntry item : iconList) {
                                    HttpClient.downloadFile(item.iconUrl, item.cachePath);
                                }
                            }
                        });
                    }
                }

                return result;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Builds an insertion-ordered map from category title to its apps. A category with an empty
     * title or no subapp array is skipped, while a bad app object is skipped and the rest of its
     * category kept. A title seen twice keeps only the later category's list.
     */
    private static Map<String, List<AppEntry>> parseApps(JSONArray dataArray) {
        Map<String, List<AppEntry>> apps = new LinkedHashMap<>();

        if (dataArray != null && dataArray.length() > 0) {
            int itemCount = 0;
            // itemCount runs across all categories, so only the first pageCapacity apps overall
            // get showInQuickDial. Example: capacity 8 with categories of 5 and 6 apps marks all 5
            // of the first and the first 3 of the second.
            int pageCapacity = QuickDialConfig.getInstance().getPageCapacity();

            for (int i = 0; i < dataArray.length(); ++i){
                String title = null;
                int categoryId = 0;
                JSONArray subapps = null;
                try {
                    JSONObject categoryObject = dataArray.getJSONObject(i);

                    title = categoryObject.optString("title");
                    categoryId = categoryObject.optInt("category_id");
                    subapps = categoryObject.getJSONArray("subapp");
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // The finally block runs even after a JSONException. A failed read leaves
                    // title or subapps at their defaults, so the check below skips that category.
                    boolean needDiscard = false;

                    if (!TextUtils.isEmpty(title) && subapps != null) {
                        List<AppEntry> items = new ArrayList<>();
                        for (int j = 0; j < subapps.length(); ++j) {
                            try {
                                JSONObject item = subapps.getJSONObject(j);
                                AppEntry app = new AppEntry();
                                app.appUrl = item.optString("url");
                                //底层不支持MGE时，则过滤掉游戏引擎的资源
                                if (app.appUrl != null && !GameEngineManager.getInstance().isMgeSupported() && GameEngineManager.isMxGameUri(app.appUrl)) {
                                    // One engine link discards the whole category. The entry put
                                    // by earlier iterations is removed, as is any earlier category
                                    // with the same title, and the flag stops the final put from
                                    // restoring it.
                                    needDiscard = true;
                                    apps.remove(title);
                                    break;
                                }
                                app.appId = item.optInt("app_id");
                                app.category = title;
                                app.categoryId = categoryId;
                                app.appName = item.optString("appname");
                                app.iconUrl = item.optString("icon");
                                app.addTimes = item.optInt("add_times");
                                app.recommended = item.optBoolean("iscommend");
                                app.isNew = item.optBoolean("isnew");
                                // The same url and name always give the same file name, so
                                // repeated fetches reuse one icon path.
                                app.cachePath = AppEnvironment.appsImageDir + File.separator + CryptoUtils.md5Hex(app.appUrl + app.appName);
                                app.locale = AppEnvironment.getInstance().getLanguage();
                                app.showInQuickDial = itemCount < pageCapacity;
                                ++itemCount;
                                items.add(app);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Runs after every item, so the map already holds this category when a
                            // later engine link has to remove it.
                            apps.put(title, items);
                        }
                        if (!needDiscard) {
                            apps.put(title, items);
                        }
                    }
                }
            }
        }

        return apps;
    }

    @Override
    public void release() {
        // Passes every entry, with its current flags, to syncWithQuickDial; before any data exists
        // nothing happens.
        if (appsByCategory != null) {
            List<AppEntry> selected = AppRepoUtils.flattenApps(appsByCategory);
            AppRepoUtils.syncWithQuickDial(selected);
        }
    }
}
