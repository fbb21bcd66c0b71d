package com.mx.garralia.website;

import android.text.TextUtils;

import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.event.AccountChangeEvent;
import com.mx.garralia.event.ClientViewActiveEvent;
import com.mx.garralia.event.OpenUrlEvent;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.utils.ActivityUtils;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;
import com.squareup.otto.Subscribe;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebViewGroup的管理类，恢复，添加，删除，清空
 */
public class WebViewGroupManager {

    // 记录用户访问的页面
    private Map<String, WebsiteItem> websites;
    /**
     * toJson and parseData share this layout: an object with key_active_index and a key_data array
     * of {key_url, key_group_id} entries.
     */
    private static final String KEY_DATA = "key_data";
    private static final String KEY_URL = "key_url";
    private static final String KEY_GROUP_ID = "key_group_id";
    private static final String KEY_ACTIVE_INDEX = "key_active_index";
    private static final String LOG_CAT = "WebsiteRecorder";
    /**
     * The uid is appended to this prefix, so each user has a separate saved record.
     */
    private static final String PREF_LAST_OPEN_WEBSITES = "pref_last_open_websites_";

    /**
     * Created lazily by getInstance. The constructor reads the current user id and registers on
     * the bus so account changes reach onAccountChangeEvent.
     */
    private static WebViewGroupManager instance;
    private String uid;
    /**
     * Stays -1 until addWebsite, refreshUrl or parseData sets it, and it is saved along with the
     * pages.
     */
    private int activeIndex = -1;
    /**
     * One thread, so the saves land in the order they were made.
     */
    private static final Executor saveExecutor = Executors.newSingleThreadExecutor();

    private WebViewGroupManager() {
        uid = AccountManager.getInstance().getUserId();
        // A LinkedHashMap keeps insertion order, and re-putting an existing id keeps its slot, so
        // pages are saved and replayed in the order they first appeared.
        websites = new LinkedHashMap<>();
        BusProvider.getInstance().register(this);
    }

    public static WebViewGroupManager getInstance() {
        if (instance == null) {
            instance = new WebViewGroupManager();
        }
        return instance;
    }

    /**
     * When startRedoPage is off, nothing is loaded, though tablets still open the home page.
     * Parsed entries are merged into whatever the map already holds.
     */
    public void restore() {

        boolean openUrl = false;
        if (!BrowserSettings.getInstance().startRedoPage) {
            if (AppEnvironment.getInstance().isTablet()) {
                BusProvider.getInstance().post(new OpenUrlEvent("mx://home", true));
            }
            return;
        }
        if (websites != null) {
            parseData(loadData(uid));
            // Phones reactivate the saved index, while tablets use the page count left after home
            // entries are removed. For example, saved [home, a, b] reopens a and b, and a tablet
            // posts 2.
            int sourcIndex = activeIndex;
            if (websites.size() > 0) {
                Iterator<WebsiteItem> iterator = websites.values().iterator();
                while (iterator.hasNext()) {
                    WebsiteItem item = iterator.next();
                    if (!"mx://home".equals(item.url)) {
                        postOpenUrl(item);
                        openUrl = true;
                    } else {
                        // Home entries are dropped from the map, not reopened.
                        iterator.remove();
                    }
                }
                LogUtils.warn(LOG_CAT,"restore send Event, active index = " + activeIndex + " websites size = " + websites.size());
                if (openUrl) {
                    if (AppEnvironment.getInstance().isTablet()) {
                        ActivityUtils.postEvent(new ClientViewActiveEvent(websites.size()));
                    } else {
                        ActivityUtils.postEvent(new ClientViewActiveEvent(sourcIndex));
                    }
                }
            }
        }
        if (AppEnvironment.getInstance().isTablet() && !openUrl) {
            BusProvider.getInstance().post(new OpenUrlEvent("mx://home", true));
        }

    }

    /**
     * 订阅账号切换消息，如果账号有变，则切换Preference
     */
    @Subscribe
    public void onAccountChangeEvent(AccountChangeEvent event) {
        // The old uid is cleared first so the empty record is saved under the previous user's key
        // before the switch.
        clearWebsites(uid);
        uid = event.mUid;
    }

    private void scheduleSave(final String uid) {
        // The JSON is built now, so the write reflects the map at call time. The write is still
        // skipped if startRedoPage is off when the task runs.
        final String dataInJson = toJson();
        saveExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (BrowserSettings.getInstance().startRedoPage && websites != null) {
                    saveData(uid, dataInJson);
                }
            }
        });
    }

    /**
     * An existing id is replaced. Pages opened from outside post a ClientViewActiveEvent after 100
     * ms.
     */
    public void addWebsite(String id, String url, boolean isFromOutside, int index) {
        if (websites != null) {
            WebsiteItem item = new WebsiteItem(id, url, isFromOutside);
            websites.put(id, item);
            activeIndex = index;
            if (isFromOutside) {
                LogUtils.info(LOG_CAT,"add website send event, active index = " + index);
                ActivityUtils.postEventDelayed(100L, new ClientViewActiveEvent(activeIndex));
            }
            scheduleSave(uid);
            LogUtils.warn(LOG_CAT,"add website : " + item.toString());
        }
    }

    public void removeWebsite(String groupId) {
        if (websites != null && !TextUtils.isEmpty(groupId) && websites.get(groupId) != null) {
            LogUtils.warn(LOG_CAT,"remove website : " + websites.get(groupId).toString());
            websites.remove(groupId);
            scheduleSave(uid);
        }
    }

    /**
     * Updates the URL of a known group in place; an unknown id is added as a page not opened from
     * outside.
     */
    public void refreshUrl(String groupId, String url, int index) {
        if (websites != null) {
            if (websites.get(groupId) != null) {
                activeIndex = index;
                websites.get(groupId).url = url;
                LogUtils.warn(LOG_CAT,"refresh url = " + url + " index : " + index);
                scheduleSave(uid);
            } else {
                WebsiteItem item = new WebsiteItem(groupId, url, false);
                websites.put(groupId, item);
                activeIndex = index;
                LogUtils.warn(LOG_CAT ,"refresh url = " + url + " index : " + index);
                scheduleSave(uid);
            }
        }
    }

    /**
     * Saves under the uid passed in, not the field, which lets an account switch clear the
     * previous user's record.
     */
    public void clearWebsites(String uid) {
        if (websites != null) {
            LogUtils.warn(LOG_CAT ,"clear website map uid = " + uid);
            websites.clear();
            scheduleSave(uid);
        }
    }


    /**
     * Returns an empty string when nothing is saved, and parseData treats that as nothing to
     * restore.
     */
    private String loadData(String uid) {
        LogUtils.warn(LOG_CAT ,"get data from uid = " + uid);
        return SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext()).getString(
                PREF_LAST_OPEN_WEBSITES + uid, "");
    }

    private void saveData(String uid, String data) {
        LogUtils.warn(LOG_CAT ,"save data : uid = " + uid);
        SharedPrefUtils.putString(ApplicationHolder.getApplicationContext(), PREF_LAST_OPEN_WEBSITES
                + uid, data);
    }

    /**
     * If building the JSON throws, the partly filled object is still returned.
     */
    private String toJson() {
        if (websites != null) {
            int i = 0;
            JSONObject obj = new JSONObject();
            try {
                obj.put(KEY_ACTIVE_INDEX, activeIndex);
                JSONArray array = new JSONArray();
                for (WebsiteItem item : websites.values()) {
                    JSONObject object = new JSONObject();
                    object.put(KEY_URL, item.url);
                    object.put(KEY_GROUP_ID, item.groupId);
                    array.put(i, object);
                    i++;
                }
                obj.put(KEY_DATA, array);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return obj.toString();
        }
        return null;
    }

    /**
     * A missing key or malformed entry stops parsing, but entries already read stay in the map.
     */
    private void parseData(String data) {
        int i = 0;
        if (websites == null || TextUtils.isEmpty(data)) {
            return;
        }
        try {
            JSONObject object = new JSONObject(data);
            activeIndex = object.getInt(KEY_ACTIVE_INDEX);
            JSONArray array = object.getJSONArray(KEY_DATA);
            while (i < array.length()) {
                JSONObject json = array.getJSONObject(i);
                String url = json.getString(KEY_URL);
                String groupid = json.getString(KEY_GROUP_ID);
                WebsiteItem item = new WebsiteItem(groupid, url, false);
                websites.put(groupid, item);
                i++;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void postOpenUrl(WebsiteItem item) {
        if (item != null) {
            String url = item.url;
            LogUtils.warn(LOG_CAT,"post open url = " + url);
            ActivityUtils.postEvent(new OpenUrlEvent(url, item.groupId));
        }
    }

}
