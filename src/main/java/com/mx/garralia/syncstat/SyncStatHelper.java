/*
 * Talks to a regional sync-stat service and caches per-user status values in SharedPreferences.
 * fetchVersions queries statuses for a list of app and version records, and uploadStat sends one
 * record with its time and status. Both post a JSON body with account data under "base" and the
 * payload under "param", then parse the reply into a SyncStatResult. Each record in a reply is
 * saved to preferences as well as added to the result, so getSavedValue can read it back later.
 * addStat saves a status without any network call.
 */
package com.mx.garralia.syncstat;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.mx.garralia.account.AccountInfo2;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.sync.SyncUtils;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;
import com.mx.brisarex.network.HttpClient;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncStatHelper {
    private static final String LOG_TAG = "SyncStatHelper";

    /**
     * Uses the online user's regionDomain as the host label after sync-stat and falls back to cn
     * when it is empty; getOnlineUser must not return null.
     */
    private static String getBaseUrl() {
        String regionDomain = AccountManager.getInstance().getOnlineUser().regionDomain;
        String result;
        if (!TextUtils.isEmpty(regionDomain)) {
            result = "https://sync-stat." + regionDomain + ".example/sync-stat/sync/v1/";
        } else {
            result = "https://sync-stat." + "cn" + ".example/sync-stat/sync/v1/";
        }
        return result;
    }

    private static String getUpUrl() {
        return getBaseUrl() + "up";
    }

    private static String getQueryUrl() {
        return getBaseUrl() + "get";
    }

    public static SyncStatResult fetchVersion(StatRecord record, AccountInfo2 user) {
        List<StatRecord> records = new ArrayList<>();
        records.add(record);
        return fetchVersions(records, user);
    }

    public static SyncStatResult fetchVersions(List<StatRecord> records, AccountInfo2 user) {
        // -1000 stays as the result whenever no reply is parsed: after a JSON error while building
        // the body, a null response or body, or an IOException while reading it.
        SyncStatResult result = new SyncStatResult();
        result.setResult(-1000);

        JSONObject body = new JSONObject();
        try {
            body.put("base", SyncUtils.buildAccountJson(user));

            JSONObject liList = new JSONObject();
            // Query shape: param holds b_list, an array with platform, app and version for each
            // record.
            liList.put("b_list", toJsonArray(records));
            body.put("param", liList);

            String url = getQueryUrl();
            // Logs the full request, including the account JSON, as a curl command at warn level.
            LogUtils.warn(LOG_TAG, "curl -d '" + body.toString() + "' '" + url + "'");
            Response response = HttpClient.post(url, "application/json", body.toString());

            if (response != null) {
                try {
                    if (response.body() != null) {
                        // body().string() reads the whole response and can be called only once.
                        String responseBody = response.body().string();
                        LogUtils.info(LOG_TAG, "getServerVersion response body : " + responseBody);
                        parseResponse(responseBody, result);
                        LogUtils.info(LOG_TAG, "getServerVersion result : " + result.toString());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static SyncStatResult uploadStat(StatRecord record, AccountInfo2 user) {
        SyncStatResult result = new SyncStatResult();
        result.setResult(-1000);

        JSONObject body = new JSONObject();
        try {
            body.put("base", SyncUtils.buildAccountJson(user));
            // Unlike the query, param here is a single object that also carries time and status.
            body.put("param", toJson(record));

            String url = getUpUrl();
            LogUtils.warn(LOG_TAG, "curl -d '" + body.toString() + "' '" + url + "'");
            Response response = HttpClient.post(url, "application/json", body.toString());

            if (response != null) {
                try {
                    if (response.body() != null) {
                        String responseBody = response.body().string();
                        LogUtils.info(LOG_TAG, "getServerVersion response body : " + responseBody);
                        parseResponse(responseBody, result);
                        LogUtils.info(LOG_TAG, "getServerVersion result : " + result.toString());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * s_plat is always 1. The try wraps the whole loop, so a JSONException drops that record and
     * every later one, and the records already added are returned.
     */
    private static JSONArray toJsonArray(List<StatRecord> records) {
        JSONArray array = new JSONArray();
        try {
            for (StatRecord record : records) {
                JSONObject element = new JSONObject();
                element.put("s_plat", 1);
                element.put("s_app", record.appId);
                element.put("s_ver", record.version);

                array.put(element);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return array;
    }

    private static JSONObject toJson(StatRecord record) {
        JSONObject object = new JSONObject();
        try {
            object.put("s_plat", 1);
            object.put("s_app", record.appId);
            object.put("s_ver", record.version);
            object.put("s_t", record.time);
            object.put("s_stat", record.status);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }

    private static void parseResponse(String body, SyncStatResult result) {
        try {
            JSONObject responseJson = new JSONObject(body);
            // Reply status handling is left to SyncUtils.parseRetMessage; records come only from
            // an optional data array.
            SyncUtils.parseRetMessage(responseJson, result);

            if (responseJson.has("data")) {
                JSONArray dataArray = responseJson.getJSONArray("data");

                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject item = dataArray.getJSONObject(i);
                    // Fields absent from an item keep Java defaults: appId 0, version null and
                    // status 0. Time is never read from the reply.
                    StatRecord record = new StatRecord();
                    if (item.has("s_app")) {
                        record.appId = item.getInt("s_app");
                    }
                    if (item.has("s_ver")) {
                        record.version = item.getString("s_ver");
                    }
                    if (item.has("s_stat")) {
                        record.status = item.getInt("s_stat");
                    }

                    // Each record is written to preferences before it is added, so an exception on
                    // a later item leaves earlier ones both saved and collected.
                    saveStat(record);
                    result.addRecord(record);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void addStat(int appId, String version, int status) {
        StatRecord record = new StatRecord();
        record.appId = appId;
        record.version = version;
        record.status = status;
        // The time is set, but saveStat stores only the status, so the time is not kept.
        record.time = System.currentTimeMillis();

        saveStat(record);
    }

    public static void saveStat(StatRecord record) {
        // Overwrites any earlier status for the same user, app and version.
        SharedPrefUtils.putInt(AppEnvironment.getInstance().getContext(), buildPrefKey(record.appId, record.version), record.status);
    }

    public static int getSavedValue(int appId, String version) {
        String key = buildPrefKey(appId, version);
        SharedPreferences preferences = SharedPrefUtils.getPreferences(AppEnvironment.getInstance().getContext());
        // Returns -1 when no status was saved for this user, app and version.
        return preferences.getInt(key, -1);
    }

    /**
     * The key is scoped to the current user; for example, user 42, app 3 and version 5.0 give
     * pref_key42_3_5.0.
     */
    private static String buildPrefKey(int appId, String version) {
        return "pref_key" + AccountManager.getInstance().getUserId() + "_" + appId + "_" + version;
    }

    public static class StatRecord {
        public int appId;
        public String version;
        public int status;
        public long time;

        /**
         * Fills version with the fixed string 5.0; status and time stay 0.
         */
        public static StatRecord ofAppId(int appId) {
            StatRecord record = new StatRecord();
            record.version = "5.0";
            record.appId = appId;
            return record;
        }
    }
}
