/*
 * Synchronises device records with a remote record service through JSON POST requests in both
 * directions. syncDeviceRecords pushes the rows exported by DeviceRecordDbWrapper on a background
 * task. When the server answers ret 0, it clears both the rows' pending flag and the modified flag
 * in AppEnvironment. fetchServerRecords pulls the last thirty days on the calling thread, parses
 * the "data" array into DeviceRecord objects and writes the raw response to the per-user cache
 * file in the background. Both directions share the endpoint logic in buildRequestUrl and the same
 * base identity block.
 */
package com.mx.garralia.pwdmaster.securityinfo;

import android.os.Build;
import android.text.TextUtils;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.config.AppEnvironment;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.codec.FileUtils;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.network.HttpClient;
import com.mx.brisarex.text.DateUtils;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceRecordUploader {
    private static final String TAG = "DeviceRecordUploader";
    private static final String BASE_URL = "https://record.example.";
    private static final String APP_STR = "/appsrv/record/v1/";
    private static final String CONTENT_TYPE_JSON = "application/json";
    /**
     * Thirty days counted in seconds: 86400 × 30 = 2,592,000. buildRequestBody subtracts this from
     * a seconds timestamp.
     */
    private static final long LAST_MONTH_MILLS = 86400 * 30;
    /**
     * PUSH and PULL only choose the endpoint suffix in buildRequestUrl; any other value makes it
     * throw.
     */
    private static final int PUSH = 2;
    private static final int PULL = 1;

    /**
     * Runs on a TaskManager thread and does nothing when there is no network or exportToJson
     * returns null. Errors are printed and swallowed, so a failed push leaves every row pending
     * for the next call.
     */
    public static void syncDeviceRecords() {
        TaskManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (com.mx.brisarex.network.NetworkUtils.isNetworkAvailable()) {
                    // The cutoff is taken in seconds before exporting and posting, and is later
                    // handed to clearExtraData as the updated_time limit for clearing flags.
                    long time = DateUtils.currentTimeMillis() / 1000;
                    String reqBody = DeviceRecordDbWrapper.getInstance().exportToJson();
                    if (!TextUtils.isEmpty(reqBody)) {
                        try {
                            String url = buildRequestUrl(PUSH);
                            log("getServerVersion request url: " + url);
                            Response response = HttpClient.post(url, CONTENT_TYPE_JSON,
                                    reqBody.getBytes());
                            if (response != null && response.body() != null) {
                                String result = response.body().string();
                                log("getServerVersion result :" + result);
                                if (result != null) {
                                    JSONObject obj = new JSONObject(result);
                                    // Only ret 0 changes any state. The codes 1, 6 and 11 are just
                                    // logged, and any other value is ignored, so the rows stay
                                    // flagged.
                                    if (obj.optInt("ret") == 0) { // success
                                        DeviceRecordDbWrapper.getInstance().clearExtraData(time);
                                        // This is the same flag isDeviceRecordEnabled reads, so it
                                        // reports false after a successful push.
                                        AppEnvironment.getInstance().setPwdDataModified(false);
                                    } else if (obj.optInt("ret") == 1) {// invalid token
                                        log("invalid token");
                                    } else if (obj.optInt("ret") == 6) {// system busy
                                        log("system busy");
                                    } else if (obj.optInt("ret") == 11) {// json error
                                        log("json error");
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    private static void log(String msg) {
        LogUtils.warn(TAG, msg);
    }

    private static final String JSON_IP_ADDRESS = "ip";
    private static final String JSON_ADDRESS = "addr";
    private static final String JSON_UPDATE_TIME = "_t";
    private static final String JSON_LOCAL_TIME = "l_t";
    private static final String JSON_DEVICE_TYPE = "app";
    private static final String JSON_DEVICE_NAME = "cver";

    /**
     * Performs the request on the caller's thread. It always returns a list, never null: the list
     * is empty when the body is empty, on a non-zero ret, or on a JSON or IO failure.
     */
    public static List<DeviceRecord> fetchServerRecords() {
        List<DeviceRecord> records = new ArrayList<DeviceRecord>();
        String reqBody = buildRequestBody();
        if (!TextUtils.isEmpty(reqBody)) {
            try {
                String url = buildRequestUrl(PULL);
                log("getServerVersion request url: " + url);
                Response response = HttpClient.post(url, CONTENT_TYPE_JSON,
                        reqBody.getBytes());
                if (response != null && response.body() != null) {
                    String result = response.body().string();
                    log("getServerVersion result :" + result);
                    if (result != null) {
                        JSONObject obj = new JSONObject(result);
                        if (obj.optInt("ret") == 0) { // success
                            // The response string is parsed a second time here to extract the
                            // record array.
                            records = parseRecords(result);
                            // The raw response is written to the cache off the caller's thread, so
                            // file IO does not delay the returned list.
                            AsyncExecutor.getInstance().execute(new Runnable() {
                                @Override
                                public void run() {
                                    DeviceRecordUploader.saveRecordCache(result);
                                }
                            });
                        } else if (obj.optInt("ret") == 1) {// invalid token
                            log("invalid token");
                        } else if (obj.optInt("ret") == 6) {// system busy
                            log("system busy");
                        } else if (obj.optInt("ret") == 11) {// json error
                            log("json error");
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return records;
    }

    public static void saveRecordCache(String content) {
        FileUtils.writeFile(content, getCacheFilePath());
    }

    private static String getCacheFilePath() {
        return AppEnvironment.getInstance().getCacheDirPath() + File.separator
                + AccountManager.getInstance().getUserId() + "_device_record_cache.json";
    }

    /**
     * Expects {"data":[...]}. A missing data key gives an empty list. A bad element ends the loop
     * but keeps the earlier ones: if the third entry is not an object, the first two are returned.
     */
    public static List<DeviceRecord> parseRecords(String data) {
        List<DeviceRecord> records = new ArrayList<DeviceRecord>();
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONArray records_array = new JSONObject(data).getJSONArray("data");
                int length = records_array.length();
                for (int i = 0; i < length; i++) {
                    records.add(parseRecord(records_array.getJSONObject(i)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return records;
    }

    /**
     * Missing keys become "" or 0. Device name is read from "cver", the key recordToJson uploads
     * it under.
     */
    private static DeviceRecord parseRecord(JSONObject json) {
        DeviceRecord record = new DeviceRecord();
        record.localTime = json.optString(JSON_LOCAL_TIME);
        record.updatedTime = json.optLong(JSON_UPDATE_TIME);
        record.ipAddress = json.optString(JSON_IP_ADDRESS);
        record.deviceName = json.optString(JSON_DEVICE_NAME);
        record.address = json.optString(JSON_ADDRESS);
        record.deviceType = json.optString(JSON_DEVICE_TYPE);
        // Online status comes from whether an ip value arrived, not from a server online key. For
        // example, ip "" gives false.
        record.online = !TextUtils.isEmpty(record.ipAddress);
        return record;
    }

    /**
     * Uses the online user's domain, or "cn" when it is empty, then appends "set" or "get". For
     * example, domain "us" with PULL gives BASE_URL + "us" + APP_STR + "get".
     */
    private static String buildRequestUrl(int type) {
        String requestUrl;
        String domain = AccountManager.getInstance().getOnlineUser().domain;
        if (!TextUtils.isEmpty(domain)) {
            requestUrl = BASE_URL + domain + APP_STR;
        } else {
            requestUrl = BASE_URL + "cn" + APP_STR;
        }

        if (type == PUSH) {
            requestUrl += "set";
        } else if (type == PULL) {
            requestUrl += "get";
        } else {
            throw new NoSuchElementException("disable value");
        }
        return requestUrl;
    }

    /**
     * Returns AppEnvironment's pwd-data-modified flag, which a successful push in
     * syncDeviceRecords resets to false.
     */
    public static boolean isDeviceRecordEnabled() {
        return AppEnvironment.getInstance().isPwdDataModified();
    }

    /**
     * Writes the same flag and passes back AppEnvironment's boolean result.
     */
    public static boolean setDeviceRecordEnabled(boolean enabled) {
        return AppEnvironment.getInstance().setPwdDataModified(enabled);
    }

    /**
     * Uses the same base block as exportToJson, plus a param window of begin and end in seconds.
     * For example, end 3,000,000 gives begin 3,000,000 − 2,592,000 = 408,000. On a JSONException
     * it returns "", which makes fetchServerRecords skip the request.
     */
    private static String buildRequestBody() {
        JSONObject json = new JSONObject();
        String result;
        try {
            JSONObject baseJson = new JSONObject();
            baseJson.put("uid", AccountManager.getInstance().getOnlineUser().uid);
            baseJson.put("did", AccountManager.getInstance().getOnlineUser().deviceId);
            baseJson.put("token", AccountManager.getInstance().getOnlineUser().token);
            baseJson.put("app", "mxa");
            baseJson.put("cver", Build.VERSION.RELEASE);
            json.put("base", baseJson);
            JSONObject paramJson = new JSONObject();
            long endTime = DateUtils.currentTimeMillis() / 1000;
            long beginTime = endTime - LAST_MONTH_MILLS;
            paramJson.put("begin", beginTime);
            paramJson.put("end", endTime);
            json.put("param", paramJson);
            log(paramJson.toString());
            result = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }
}
