/*
 * Fills the plugin table once from a bundled JSON asset, chosen by the account region or the
 * system language, and records that it finished in a boolean preference. startImport opens the
 * common database and calls importDefaults, which returns early when the flag is already set or
 * the asset is empty. Otherwise it parses each entry of the "data" array with parsePluginInfo and
 * inserts it through PluginDao, unless a row with that name exists or a URL-based rule skips it.
 * After the loop it may raise the red-point preference keys, marks the import done, requests
 * favicon downloads and posts a finish event.
 */
package com.mx.garralia.plugin.db;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mx.garralia.account.AccountInfo2;
import com.mx.garralia.adblock.AdBlockManager;
import com.mx.garralia.config.FaviconManager;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.event.PluginEvent;
import com.mx.garralia.plugin.PluginConstants;
import com.mx.garralia.plugin.PluginInfo;
import com.mx.garralia.utils.ActivityUtils;
import com.mx.brisarex.codec.FileUtils;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.AppUtils;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;
import com.mx.brisarex.text.DebugUtils;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultPluginImporter {
    private static final String LOG_TAG = "ImportDefaultPlugin";
    public static final String PREF_KEY_PLUGIN_IMORT_DEFAULT_DATA = "import_plugin_default_data";
    /**
     * getRegionFolder dereferences the account and its region and userId, so these must be
     * non-null before importDefaults runs.
     */
    private AccountInfo2 account = null;

    public DefaultPluginImporter(AccountInfo2 account) {
        this.account = account;
    }

    public static boolean startImport(AccountInfo2 account) {
        DefaultPluginImporter importer = new DefaultPluginImporter(account);
        SQLiteDatabase db = BrowserDatabase.getInstance().getCommonDatabase();
        return importer.importDefaults(db);
    }

    /**
     * The key does not include any account detail, so one flag covers the whole device: after one
     * account imports, later calls for other accounts return false at once.
     */
    private String getImportFlagKey() {
        return PREF_KEY_PLUGIN_IMORT_DEFAULT_DATA;
    }

    private boolean isImported() {
        return SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext()).getBoolean(getImportFlagKey(), false);
    }

    private void setImported(boolean flag) {
        LogUtils.warn(LOG_TAG, "setHashImport:" + flag + "   " + getImportFlagKey());
        SharedPrefUtils.putBoolean(ApplicationHolder.getApplicationContext(), getImportFlagKey(), flag);
    }

    /**
     * Signed-in accounts with a non-empty region map "com" to plugin/com and any other region,
     * such as "jp", to plugin/cn. An empty region or the "anonymous" user falls back to the
     * language: simplified Chinese gives plugin/cn, anything else plugin/com.
     */
    private String getRegionFolder() {
        String region = account.region;
        if (!region.isEmpty() && !account.userId.equals("anonymous")) {
            if (region.equals("com")) {
                return "plugin/com";
            } else if (region.equals("cn")) {
                return "plugin/cn";
            } else {
                return "plugin/cn";
            }
        } else {
            if (AppUtils.isSimplifiedChinese()) {
                return "plugin/cn";
            } else {
                return "plugin/com";
            }
        }
    }

    /**
     * For example, the "com" region resolves to the asset path plugin/com/plugin.json; an empty
     * result is handled by importDefaults.
     */
    private String readDefaultJson() {
        String folder = getRegionFolder();
        String path = folder + "/plugin.json";
        String value = FileUtils.readAsset(ApplicationHolder.getApplicationContext(), path);
        return value;
    }

    /**
     * Returns false only when the flag was already set or the asset was empty, and true otherwise,
     * including when parsing throws. In that case the flag stays unset, so the next call tries
     * again.
     */
    public boolean importDefaults(SQLiteDatabase db) {
        boolean imported = isImported();
        if (imported) {
            return false;
        }

        LogUtils.warn(LOG_TAG, "begin startImport: " + isImported());
        String defaultData = readDefaultJson();
        if (TextUtils.isEmpty(defaultData)) {
            // 没有默认插件导入，所以不需要设标记为“导入完成”
            return false;
        }

        try {
            JSONObject jsonObject = new JSONObject(defaultData);
            LogUtils.warn(LOG_TAG, "defaultData:" + defaultData);
            // The list only ever holds the single root object, so the branch below always runs
            // once per import.
            List<JSONObject> folderJsonList = new LinkedList<JSONObject>();
            folderJsonList.add(jsonObject);
            LogUtils.warn(LOG_TAG, "folderJsonList size:" + folderJsonList.size());
            // 预计只会有一个json要去解析吧？
            boolean needShowRedPoint = false;
            if (folderJsonList.size() > 0) {
                JSONObject json = folderJsonList.remove(0);
                // A missing "data" key throws JSONException here, which skips the loop and leaves
                // the import flag unset.
                JSONArray subPluginArray = json.getJSONArray("data");
                for (int i = 0; i < subPluginArray.length(); i++) {
                    PluginInfo info = parsePluginInfo(subPluginArray.getJSONObject(i));
                    //检查是否导入过该插件
                    PluginInfo oldInfo = PluginDao.findByName(db, info.name);
                    if (oldInfo != null) {
                        continue;
                    }
                    // The WeChat entry is only imported when debug mode is on.
                    if (PluginConstants.WECHAT_URL.equals(info.url) && !DebugUtils.isEnabled()) {
                        continue;
                    }
                    // The ad entry is skipped unless debug mode is on or the ad blocker reports
                    // ARM support.
                    if (PluginConstants.AD_URL.equals(info.url) && !DebugUtils.isEnabled() && !AdBlockManager.getInstance().isArmSupported()) {
                        continue;
                    }
                    // When ad blocking is already enabled, the ad plugin is stored as active
                    // regardless of the "enable" value read from the asset.
                    if (PluginConstants.AD_URL.equals(info.url) && AdBlockManager.getInstance().isEnabled()) {
                        info.status = PluginConstants.STATUS_ACTIVE;
                    }
                    // Both timestamps share one value; the listing queries sort by the update
                    // time, newest first.
                    info.createTime = info.updateTime = System.currentTimeMillis();
                    // 有新插件时需要显示红点
                    if (info.isNew()) {
                        needShowRedPoint = true;
                    }
                    // A failed insert stops the loop, so the remaining entries are not inserted,
                    // yet the flag is still set below and this importer will not retry them.
                    boolean ok = PluginDao.insert(db, info);
                    if (!ok) {
                        LogUtils.error(LOG_TAG, "import default: insertNote: failed");
                        break;
                    } else {
                        LogUtils.error(LOG_TAG, "import success," + info.toString());
                    }
                }
                if (needShowRedPoint) {
                    SharedPrefUtils.putBoolean(ApplicationHolder.getApplicationContext(), PluginConstants.PLUGIN_KEY_ACCOUNT_CENTER_NEW, true);
                    SharedPrefUtils.putBoolean(ApplicationHolder.getApplicationContext(), PluginConstants.PLUGIN_KEY_PLUGIN_MANAGER_NEW, true);
                }
                setImported(true);
                FaviconManager.getInstance().requestFaviconDownload();
                ActivityUtils.postEvent(new PluginEvent.ImportDefaultFinishEvent());
            }
        } catch (JSONException e) {
            // parse json error
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Fields absent from the object keep the defaults of a new PluginInfo. A value of the wrong
     * type throws, and the caught exception returns the object with only the fields read before
     * it. For example, "new": 1 sets the PLUGIN_FLAG_NEW bit, while "new": 0 leaves flag
     * unchanged.
     */
    public static PluginInfo parsePluginInfo(JSONObject object) {
        PluginInfo info = new PluginInfo();

        try {
            if (object.has("name")) {
                info.name = object.getString("name");
            }

            if (object.has("title")) {
                info.title = object.getString("title");
            }

            if (object.has("url")) {
                info.url = object.getString("url");
            }

            if (object.has("path")) {
                info.path = object.getString("path");
            }

            if (object.has("icon_url")) {
                info.iconUrl = object.getString("icon_url");
            }

            if (object.has("support_sdk")) {
                info.supportSdk = object.getInt("support_sdk");
            }

            if (object.has("support_version")) {
                info.supportVersion = object.getInt("support_version");
            }

            if (object.has("plugin_version")) {
                info.pluginVersion = object.getInt("plugin_version");
            }

            if (object.has("enable")) {
                info.status = object.getInt("enable");
            }
            if (object.has("show")) {
                info.show = object.getInt("show");
            }
            if (object.has("show_location")) {
                info.showLocation = object.getInt("show_location");
            }

            if(object.has("new")) {
                int isNew = object.getInt("new");
                if (isNew == PluginConstants.NEW_TRUE) {
                    info.flag |= PluginConstants.PLUGIN_FLAG_NEW;
                }
            }

        } catch (JSONException e) {
            // parse json error
            e.printStackTrace();
        }

        return info;
    }

}
