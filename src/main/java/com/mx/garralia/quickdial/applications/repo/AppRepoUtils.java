/*
 * Keeps the app-center catalogue in the quick_dial_apps table and reconciles it with the
 * quick-dial entries. Catalogue lists are grouped into a category-ordered map and flattened back
 * for saving. They are saved per locale by deleting that locale's rows and re-inserting every
 * entry in one transaction, and loaded back per locale with a zh or en fallback. AppCache holds
 * the live map beside a snapshot taken at set or refresh time so that subscription toggles can be
 * diffed by appId. applyChanges turns visible, toggled entries into quick-dial additions or
 * countByUrl calls, then posts UI events and starts a sync, while subscribe counts are reported to
 * a remote endpoint through a signed query on a background task.
 */
package com.mx.garralia.quickdial.applications.repo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.config.AppsFlyerManager;
import com.mx.garralia.config.GameEngineManager;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.event.QuickDialPageSkipEvent;
import com.mx.garralia.quickdial.QuickDialDbUtils;
import com.mx.garralia.quickdial.QuickDialEvent;
import com.mx.garralia.quickdial.applications.AppEntry;
import com.mx.garralia.quickdial.core.QuickDialConfig;
import com.mx.garralia.quickdial.sync.QuickDialSync;
import com.mx.garralia.utils.ActivityUtils;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.codec.CryptoUtils;
import com.mx.brisarex.codec.IoUtils;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.AppUtils;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.network.HttpClient;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AppRepoUtils {
    private static final String LOG_TAG = "AppRepoUtils";

    /**
     * Base endpoint that already ends with '?', so the signed query string is appended directly
     * with no separator.
     */
    public static final String SUBSCRIBE_API = "http://mm.appcenter.example/webapp/addtimes.php?";
    /**
     * Sent as the "op" parameter: doSubscribeRequest picks 1 when isAdd is true and 2 otherwise.
     */
    private static final int SUBSCRIBE_OP_ADD = 1;
    private static final int SUBSCRIBE_OP_REMOVE = 2;

    /**
     * limitPreview keeps up to 8 entries for the first category in map order and up to 4 for each
     * later category.
     */
    private static final int PREVIEW_RECOMMEND_COUNT = 8;
    private static final int PREVIEW_OTHER_COUNT = 4;

    /**
     * Keys are sorted with String.compareTo, so the pair order is fixed whatever the put order:
     * aid, cid, did, op, os, t. Values are not URL-encoded. For example, categoryId 3, appId 17
     * and op 1 give "aid=17&cid=3&did=<device>&op=1&os=android&t=<seconds>". The fixed order
     * matters because this exact string is hashed into the signature.
     */
    private static String buildSubscribeQuery(int categoryId, int appId, int op) {
        Map<String, String> map = new TreeMap<>(new Comparator<String>() {
            @Override
            public int compare(String obj1, String obj2) {
                return compareKeys(obj1, obj2);
            }

            public int compareKeys(String str1, String str2) {
                return str1.compareTo(str2);
            }
        });

        map.put("cid", String.valueOf(categoryId));
        map.put("aid", String.valueOf(appId));
        map.put("os", "android");
        map.put("op", String.valueOf(op));
        // Timestamp in whole seconds, so two requests for the same app and op within one second
        // produce identical queries and signatures.
        map.put("t", String.valueOf(System.currentTimeMillis() / 1000));
        map.put("did", AppEnvironment.getCloudDeviceId());

        // The first pair gets no leading '&' and every later pair gets one; the counter i is what
        // tells them apart.
        StringBuffer buffer = new StringBuffer();
        int i = 0;
        for (String key : map.keySet()) {
            if (i == 0) {
                buffer.append(key + "=" + map.get(key));
            } else {
                buffer.append("&" + key + "=" + map.get(key));
            }
            i++;
        }

        return buffer.toString();
    }

    /**
     * Builds and signs the query on the caller's thread, then posts it on a TaskManager task so
     * the caller never waits on the network. The outcome is only logged; errors and thrown
     * exceptions do not reach the caller.
     */
    public static void doSubscribeRequest(int categoryId, int appId, boolean isAdd) {
        int op = isAdd ? SUBSCRIBE_OP_ADD : SUBSCRIBE_OP_REMOVE;
        final String query = buildSubscribeQuery(categoryId, appId, op);
        LogUtils.info(LOG_TAG, "doSubscribeRequest, md5 source = " + query);
        // The MD5 hex digest of the query plus a fixed suffix is sent as "fp". The suffix itself
        // is never part of the URL.
        String key = CryptoUtils.md5Hex(query + "SIGN_SALT_PLACEHOLDER");

        final String url = SUBSCRIBE_API + query + "&fp=" + key;
        LogUtils.info(LOG_TAG, "doSubscribeRequest, post url = " + url);
        TaskManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = HttpClient.post(url);
                    // On success, reading the body into a string also consumes it. On a non-null
                    // failure response, the body is closed explicitly instead.
                    if (response != null && response.isSuccessful()) {
                        LogUtils.info(LOG_TAG, "data=" + response.body().string());
                    } else {
                        LogUtils.info(LOG_TAG, "doSubscribeRequest, post response not successful");
                        if (response != null) {
                            response.body().close();
                        }
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * 保存应用
     */
    public static synchronized boolean insertApp(AppEntry app) {
        // Adds one new row and returns true only when insert gives a row id; a null app or an
        // insert result of -1 gives false. Existing rows are not replaced, which is why
        // saveCacheForLocale deletes the locale's rows first. The boolean flags are read back by
        // the loaders as the integer 1.
        boolean ret = false;
        if (app != null) {
            SQLiteDatabase database = BrowserDatabase.getInstance().getCommonDatabase();
            ContentValues cv = new ContentValues();
            cv.put("cat_id", app.categoryId);
            cv.put("app_id", app.appId);
            cv.put("category", app.category);
            cv.put("app_name", app.appName);
            cv.put("image_url", app.iconUrl);
            cv.put("cache_path", app.cachePath);
            cv.put("subscribe_count", app.addTimes);
            cv.put("is_recommended", app.recommended);
            cv.put("is_new", app.isNew);
            cv.put("url", app.appUrl);
            cv.put("locale", app.locale);
            cv.put("has_subscribed", app.subscribed);
            cv.put("show_in_quick_dial", app.showInQuickDial);
            if (database.insert("quick_dial_apps", null, cv) != -1) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * 从数据库获取应用
     *
     * @param locale 语言
     */
    public static synchronized Map<String, List<AppEntry>> loadAppsByLocale(String locale) {
        // Returns null when the database is missing, the locale is empty, the cursor is null, an
        // SQLException occurs, or no row survives the filter. The last case happens because
        // groupByCategory maps an empty list to null.
        Map<String, List<AppEntry>> categoryToApps = null;

        SQLiteDatabase database = BrowserDatabase.getInstance().getCommonDatabase();
        if (database != null && !TextUtils.isEmpty(locale)) {
            String sql = "select * from quick_dial_apps where locale = ?";
            Cursor cursor = database.rawQuery(sql, new String[]{locale});

            List<AppEntry> apps = new ArrayList<>();
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        // 过滤掉内置游戏链接
                        String appUrl = cursor.getString(cursor.getColumnIndex("url"));
                        // Rows with no url or with a built-in game link are dropped before any
                        // other column is read. show_in_quick_dial is not read here, so those
                        // entries keep the AppEntry default for it.
                        if (appUrl == null || GameEngineManager.isMxGameUri(appUrl)) {
                            continue;
                        }

                        AppEntry app = new AppEntry();
                        app.categoryId = cursor.getInt(cursor.getColumnIndex("cat_id"));
                        app.appId = cursor.getInt(cursor.getColumnIndex("app_id"));
                        app.appName = cursor.getString(cursor.getColumnIndex("app_name"));
                        app.cachePath = cursor.getString(cursor.getColumnIndex("cache_path"));
                        app.appUrl = appUrl;
                        app.category = cursor.getString(cursor.getColumnIndex("category"));
                        app.iconUrl = cursor.getString(cursor.getColumnIndex("image_url"));
                        app.addTimes = cursor.getInt(cursor.getColumnIndex("subscribe_count"));
                        // Flags are stored as integers, and only exactly 1 counts as true.
                        app.recommended = cursor.getInt(cursor.getColumnIndex("is_recommended")) == 1;
                        app.isNew = cursor.getInt(cursor.getColumnIndex("is_new")) == 1;
                        app.subscribed = cursor.getInt(cursor.getColumnIndex("has_subscribed")) == 1;
                        app.locale = cursor.getString(cursor.getColumnIndex("locale"));

                        apps.add(app);
                    }

                    // Grouping keeps categories in the order the rows came back from the query.
                    categoryToApps = groupByCategory(apps);
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    // Closed in finally, so the cursor is released even when an SQLException stops
                    // the loop.
                    cursor.close();
                }
            }
        }

        return categoryToApps;
    }

    /**
     * 对应用进行分类
     */
    public static Map<String, List<AppEntry>> groupByCategory(List<AppEntry> apps) {
        // Null or empty input gives null, not an empty map. LinkedHashMap keeps categories in
        // first-appearance order: entries with categories A, B, A give {A: [1st, 3rd], B: [2nd]}.
        // A null category is kept as an ordinary key.
        Map<String, List<AppEntry>> categoryToApps = null;

        if (apps != null && apps.size() > 0) {
            categoryToApps = new LinkedHashMap<>();
            for (int i = 0; i < apps.size(); i++) {
                AppEntry app = apps.get(i);
                String category = app.category;
                if (!categoryToApps.containsKey(category)) {
                    List<AppEntry> appsInCategory = new ArrayList<>();
                    appsInCategory.add(app);
                    categoryToApps.put(category, appsInCategory);
                } else {
                    List<AppEntry> appsInCategory = categoryToApps.get(category);
                    appsInCategory.add(app);
                }
            }
        }

        return categoryToApps;
    }

    /**
     * 获取平铺应用
     */
    public static List<AppEntry> flattenApps(Map<String, List<AppEntry>> apps) {
        // A null map gives null, and an empty map gives an empty list. The output follows the
        // map's value order, so a map from groupByCategory flattens back into its grouped order.
        List<AppEntry> flattenApps = null;

        if (apps != null) {
            flattenApps = new ArrayList<>();
            for (List<AppEntry> appsInCategory : apps.values()) {
                flattenApps.addAll(appsInCategory);
            }
        }

        return flattenApps;
    }

    /**
     * Saves under the current app language. Returns false when the map is null or
     * saveCacheForLocale reports a failure.
     */
    public static boolean saveCache(Map<String, List<AppEntry>> categoryToApps) {
        List<AppEntry> apps = AppRepoUtils.flattenApps(categoryToApps);
        String locale = AppEnvironment.getInstance().getLanguage();
        boolean result = apps != null && saveCacheForLocale(apps, locale);
        return result;
    }

    /**
     * Returns false without touching the database for a null or empty list or an empty locale. The
     * delete and all inserts run in one transaction.
     */
    private static boolean saveCacheForLocale(List<AppEntry> apps, String locale) {
        boolean result = false;

        if (apps != null && apps.size() > 0 && !TextUtils.isEmpty(locale)) {
            LogUtils.info(LOG_TAG, "save cache");
            SQLiteDatabase db = BrowserDatabase.getInstance().getCommonDatabase();
            db.beginTransaction();
            //删除旧数据
            db.execSQL("delete from quick_dial_apps where locale = ?", new Object[]{locale});
            // Starts optimistic and flips to false if any single insert fails. The transaction is
            // still marked successful, so the rows that did insert are committed.
            result = true;
            for (int i = 0; i < apps.size(); i++) {
                if (!AppRepoUtils.insertApp(apps.get(i))) {
                    result = false;
                }
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        return result;
    }

    /**
     * flags is not read, so this behaves exactly like saveCacheForLocale for the given locale.
     */
    public static boolean saveCacheWithFlag(List<AppEntry> apps, int flags, String locale) {
        return saveCacheForLocale(apps, locale);
    }

    /**
     * The fallback runs only when the lookup returns null, meaning no database, an empty language,
     * a null cursor or an SQLException. A language with no rows yields an empty list, which is
     * returned as is without falling back. For example, a device language with no cached rows
     * returns [] rather than the zh or en set.
     */
    public static List<AppEntry> loadCachedApps() {
        List<AppEntry> apps = loadQuickDialApps(AppEnvironment.getInstance().getLanguage());

        boolean isChineseLanguage = AppUtils.isSimplifiedChinese();

        //当前语言没有数据时，回退到中文或英文
        if (apps == null) {
            if (isChineseLanguage) {
                apps = loadQuickDialApps("zh");
            } else {
                apps = loadQuickDialApps("en");
            }
        }

        return apps;
    }

    /**
     * 读取指定语言下显示在快速拨号中的应用
     */
    private static List<AppEntry> loadQuickDialApps(String locale) {
        // Only rows flagged show_in_quick_dial = 1 are read, and only name, url, category, icon
        // url and locale are filled in; other fields keep their AppEntry defaults. The list is
        // returned from inside try, and finally still closes the cursor first.
        SQLiteDatabase database = BrowserDatabase.getInstance().getCommonDatabase();

        if (database != null && !TextUtils.isEmpty(locale)) {
            String sql = "select * from quick_dial_apps where locale = ? and show_in_quick_dial = 1";
            Cursor cursor = database.rawQuery(sql, new String[]{locale});

            List<AppEntry> apps = new ArrayList<>();
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        AppEntry app = new AppEntry();

                        app.appName = cursor.getString(cursor.getColumnIndex("app_name"));
                        app.appUrl = cursor.getString(cursor.getColumnIndex("url"));
                        app.category = cursor.getString(cursor.getColumnIndex("category"));
                        app.iconUrl = cursor.getString(cursor.getColumnIndex("image_url"));
                        app.locale = cursor.getString(cursor.getColumnIndex("locale"));

                        apps.add(app);
                    }

                    return apps;
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    IoUtils.closeCursor(cursor);
                }
            }
        }

        return null;
    }

    /**
     * i counts categories in the map's key order, so "first" depends on how the map was built.
     * Categories holding 10, 6 and 2 entries give previews of 8, 4 and 2. Empty categories are
     * still added as empty lists, and null input gives an empty map rather than null.
     */
    public static Map<String, List<AppEntry>> limitPreview(Map<String, List<AppEntry>> appCenterApps) {
        Map<String, List<AppEntry>> previewApps = new LinkedHashMap<>();

        if (appCenterApps != null) {
            int i = 0;
            for (String category : appCenterApps.keySet()) {
                List<AppEntry> appCenterAppsInCategory = appCenterApps.get(category);
                List<AppEntry> previewAppsInCategory = new ArrayList<>();
                for (int k = 0; k < appCenterAppsInCategory.size(); k++) {
                    if ((i == 0 && k < PREVIEW_RECOMMEND_COUNT)
                            || (i > 0 && k < PREVIEW_OTHER_COUNT)) {
                        previewAppsInCategory.add(appCenterAppsInCategory.get(k));
                    }
                }
                previewApps.put(category, previewAppsInCategory);
                i++;
            }
        }

        return previewApps;
    }

    /**
     * Collects entries whose visible flag is set, in category order. Never returns null; null maps
     * and null category lists just contribute nothing.
     */
    public static List<AppEntry> getSelectedApps(Map<String, List<AppEntry>> categoryToApps) {
        List<AppEntry> selectedApps = new ArrayList<>();
        if (categoryToApps != null) {
            for (String category : categoryToApps.keySet()) {
                List<AppEntry> appsInCategory = categoryToApps.get(category);
                if (appsInCategory != null) {
                    for (AppEntry app : appsInCategory) {
                        if (app.visible) {
                            selectedApps.add(app);
                        }
                    }
                }
            }
        }

        return selectedApps;
    }

    /**
     * The map must not be null. When two entries share an appId, the later one in iteration order
     * overwrites the earlier in the index.
     */
    public static Map<Integer, AppEntry> indexByAppId(Map<String, List<AppEntry>> categoryToApps) {
        Map<Integer, AppEntry> index = new HashMap<>();
        for (String category : categoryToApps.keySet()) {
            List<AppEntry> apps = categoryToApps.get(category);
            for (AppEntry app : apps) {
                int appId = app.appId;
                index.put(appId, app);
            }
        }

        return index;
    }

    /**
     * 与快速拨号库同步订阅状态
     */
    public static void syncWithQuickDial(final List<AppEntry> apps) {
        // Runs on AsyncExecutor and updates the subscribed flag on the caller's own entry objects
        // from that background thread. Nothing changes when the list is empty or getAllUrls
        // returns null.
        AsyncExecutor.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (apps != null && apps.size() > 0) {
                    LogUtils.info(LOG_TAG, "syncWithQuickDial app");
                    List<String> urls = QuickDialDbUtils.getAllUrls();
                    if (urls != null) {
                        for (AppEntry app : apps) {
                            updateSubscribed(app, urls);
                        }
                    }
                }
            }
        });
    }

    /**
     * Matches urls case-insensitively and skips empty ones. An entry with a null appUrl never
     * matches.
     */
    private static boolean isSubscribed(AppEntry app, Collection<String> urls) {
        // Returns false for a null app or a null url collection, and stops at the first match.
        boolean subscribed = false;

        if (app != null && urls != null) {
            for (String url : urls) {
                if (!TextUtils.isEmpty(url)) {
                    subscribed = url.equalsIgnoreCase(app.appUrl);
                    if (subscribed) {
                        break;
                    }
                }
            }
        }

        return subscribed;
    }

    /**
     * Overwrites the flag in both directions, so an entry whose url is no longer in quick dial
     * goes back to false.
     */
    private static void updateSubscribed(AppEntry app, Collection<String> urls) {
        app.subscribed = isSubscribed(app, urls);
    }

    /**
     * 应用仓库缓存
     */
    public static class AppCache {
        /**
         * apps is the live map that callers edit. snapshot is rebuilt from it in the constructor,
         * setApps and refresh, and serves as the baseline for getChanges.
         */
        private Map<String, List<AppEntry>> apps;
        private Map<String, List<AppEntry>> snapshot;

        public AppCache(Map<String, List<AppEntry>> apps) {
            this.apps = apps;
            this.snapshot = copyApps(this.apps);
        }

        public void setApps(Map<String, List<AppEntry>> apps) {
            this.apps = apps;
            this.snapshot = copyApps(this.apps);
        }

        /**
         * Call after the current changes have been applied, so that the next getChanges compares
         * against this state.
         */
        public void refresh() {
            this.snapshot = copyApps(this.apps);
        }

        /**
         * Matches live entries to snapshot entries by appId and skips ids absent from the
         * snapshot. Returns null when nothing differs, otherwise a map from category to live
         * entries whose subscribed flag changed. If the snapshot has app 5 unsubscribed and the
         * live map has it subscribed under "tools", the result is {tools: [live app 5]}.
         */
        public Map<String, List<AppEntry>> getChanges() {
            Map<String, List<AppEntry>> changes = null;

            if (this.apps != null && this.snapshot != null && this.apps != null) {
                Map<Integer, AppEntry> index = AppRepoUtils.indexByAppId(this.snapshot);
                for (String category : this.apps.keySet()) {
                    List<AppEntry> apps = this.apps.get(category);
                    for (AppEntry app : apps) {
                        int appId = app.appId;
                        AppEntry oldApp = index.get(appId);
                        if (oldApp == null) {
                            continue;
                        }

                        boolean isChecked = app.subscribed;
                        boolean wasChecked = oldApp.subscribed;

                        if (wasChecked != isChecked) {
                            if (changes == null) {
                                changes = new HashMap<>();
                            }

                            List<AppEntry> changedAppsInCategory;
                            if (!changes.containsKey(category)) {
                                changedAppsInCategory = new ArrayList<>();
                                changedAppsInCategory.add(app);
                                changes.put(category, changedAppsInCategory);
                            } else {
                                changedAppsInCategory = changes.get(category);
                                changedAppsInCategory.add(app);
                            }
                        }
                    }
                }
            }

            return changes;
        }

        /**
         * Builds a fresh HashMap and fresh lists, passing each entry to the AppEntry constructor,
         * so the snapshot holds its own objects rather than the live ones. Category order is not
         * kept, which getChanges does not need. Null input gives null.
         */
        private Map<String, List<AppEntry>> copyApps(Map<String, List<AppEntry>> apps) {
            Map<String, List<AppEntry>> copy = null;

            if (apps != null) {
                copy = new HashMap<>();
                for (String category : apps.keySet()) {
                    List<AppEntry> appsInCategory = new ArrayList<>();
                    for (AppEntry app : apps.get(category)) {
                        appsInCategory.add(new AppEntry(app));
                    }
                    copy.put(category, appsInCategory);
                }
            }

            return copy;
        }
    }

    /**
     * 把选中应用的订阅状态同步到快速拨号：
     * 订阅的应用添加到快速拨号，取消订阅的应用从快速拨号移除
     */
    public static void applyChanges(Map<String, List<AppEntry>> categoryToApps) {
        // Only entries marked visible are considered, and the list is never null. Each entry's
        // subscribed flag is compared with whether its url is already in quick dial, and nothing
        // is done when the two agree.
        List<AppEntry> selectedApps = AppRepoUtils.getSelectedApps(categoryToApps);
        boolean scrollTo = false;

        if (selectedApps != null) {
            // Read once before the loop, so additions made during this pass are not reflected in
            // the list.
            List<String> quickDialUrls = QuickDialDbUtils.getAllUrls();

            for (AppEntry selectedApp : selectedApps) {
                boolean inQuickDial = isSubscribed(selectedApp, quickDialUrls);
                boolean isChecked = selectedApp.subscribed;

                if (isChecked == inQuickDial) {
                    continue;
                }

                if (isChecked) {
                    LogUtils.info(LOG_TAG, "add app : " + selectedApp.appName);
                    AppsFlyerManager.getInstance().trackFirstClickEvent("appsflyer_tag_first_add_quick_dial_from_app_plus_success");

                    // loadIcon waits for the download, so this call blocks the current thread
                    // until the icon arrives or fails. If both this and the cache path are
                    // unavailable, nothing is added.
                    Bitmap bitmap = loadIcon(selectedApp);
                    if (bitmap != null) {
                        QuickDialDbUtils.addQuickDialWithIcon(
                                selectedApp.appName, selectedApp.appUrl, selectedApp.iconUrl,
                                bitmap
                        );

                        // 跳到最后一个元素
                        if (!scrollTo) {
                            QuickDialPageSkipEvent pageSkipEvent = new QuickDialPageSkipEvent();
                            pageSkipEvent.setNeedScrollToLastQuickDial(true);
                            ActivityUtils.postEvent(pageSkipEvent);
                            scrollTo = true;
                        }
                    } else if (!TextUtils.isEmpty(selectedApp.cachePath)) {
                        // decodeFile returns null for an unreadable file, and that value is passed
                        // on as the icon.
                        Bitmap cacheBitmap = BitmapFactory.decodeFile(selectedApp.cachePath);
                        QuickDialDbUtils.addQuickDialWithIcon(
                                selectedApp.appName, selectedApp.appUrl, selectedApp.iconUrl,
                                cacheBitmap
                        );

                        // 跳到最后一个元素
                        if (!scrollTo) {
                            QuickDialPageSkipEvent pageSkipEvent = new QuickDialPageSkipEvent();
                            pageSkipEvent.setNeedScrollToLastQuickDial(true);
                            ActivityUtils.postEvent(pageSkipEvent);
                            scrollTo = true;
                        }
                    }
                } else {
                    LogUtils.info(LOG_TAG, "delete app : " + selectedApp.appName);
                    // Entries unchecked in the catalogue but present in quick dial reach this call
                    // with their url.
                    QuickDialDbUtils.countByUrl(selectedApp.appUrl);
                }

                // Every entry that reached this point is cleared from the selection, so calling
                // applyChanges again skips it.
                selectedApp.visible = false;
                selectedApp.enabled = false;
            }

            //发送更新快速拨号的通知
            ActivityUtils.postEvent(new QuickDialEvent(QuickDialEvent.EVENT_QUICKDIAL_DATA_UI));

            // The size counts every visible entry, including unchanged ones, so a sync starts
            // whenever anything was selected.
            if (selectedApps.size() > 0) {
                QuickDialSync.startSync(0, false);
            }
        }
    }

    /**
     * Requests a square bitmap whose side is the quick-dial page height. Returns null when there
     * is no application context or the Glide load throws.
     */
    private static Bitmap loadIcon(AppEntry entry) {
        Context context = ApplicationHolder.getApplicationContext();

        if (context != null) {
            int iconSize = QuickDialConfig.getInstance().getPageHeight();
            try {
                Bitmap bitmap = (Bitmap) Glide.with(context)
                        .load(entry.iconUrl)
                        .asBitmap()
                        .into(iconSize, iconSize)
                        .get();
                return bitmap;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }
}
