/*
 * Shared helpers for the sync flow: per-user preference flags keyed by user id plus a type string,
 * the account JSON sent with requests, parsing of the "retmsg" result code, and endpoint URLs
 * built from a syncer's host.
 */
package com.mx.garralia.sync;

import android.text.TextUtils;

import com.mx.garralia.account.AccountInfo2;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.config.AppEnvironment;
import com.mx.brisarex.log.SharedPrefUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同步流程公用方法
 */
public class SyncUtils {

    /**
     * The key is the current user id followed by type; for example, user "u1" and type "_qd" give
     * "u1_qd". An empty or null type stores nothing and returns false.
     */
    public static boolean setSyncFlag(boolean value, String type) {
        boolean isSaved = false;
        if (!TextUtils.isEmpty(type)) {
            String userId = AccountManager.getInstance().getUserId();
            isSaved = SharedPrefUtils.putBoolean(AppEnvironment.getInstance().getContext(), userId + type, value);
        }
        return isSaved;
    }

    /**
     * Unlike setSyncFlag, the key uses the given userId rather than the current user; an empty
     * type returns false without writing.
     */
    public static boolean setSyncIntFlag(String type, int value, String userId) {
        boolean set = false;
        if (!TextUtils.isEmpty(type)) {
            String id = userId;
            set = SharedPrefUtils.putInt(AppEnvironment.getInstance().getContext(), id + type, value);
        }
        return set;
    }

    /**
     * Returns 0 when the key was never written; the key matches setSyncIntFlag for the same userId
     * and type.
     */
    public static int getSyncInt(String type, String userId) {
        return SharedPrefUtils.getPreferences(AppEnvironment.getInstance().getContext()).getInt(userId + type, 0);
    }

    /**
     * Defaults to false when the key is missing, with the same userId + type key as the setters.
     */
    public static boolean getSyncBoolean(String type, String userId) {
        return SharedPrefUtils.getPreferences(AppEnvironment.getInstance().getContext()).getBoolean(userId + type,
                false);
    }

    /**
     * 根据账户信息构建json对象
     * <p/>
     * <code><pre>
     * {
     *      "uid"://用户id
     *      "did"://设备id
     *      "token":// 用户token
     *      "app":// 应用名称
     *      "cver":// 版本号
     *      "ut":// 账户类型
     * }
     * </code></pre>
     */
    public static JSONObject buildAccountJson(AccountInfo2 account) throws JSONException {
        // "ut" is always the string "1"; the account fields are written as given.
        JSONObject js = new JSONObject();
        js.put("uid", account.userId);
        js.put("did", account.deviceId);
        js.put("token", account.token);
        js.put("app", AppEnvironment.productCode);
        js.put("cver", AppEnvironment.getInstance().getVersionName());
        js.put("ut", "1");
        return js;
    }

    /**
     * 同步请求解析保护的result内容
     * <tt>{"retmsg":{"ret":1}} </tt>
     *
     * @param responseResult 同步请求返回的结果
     * @throws JSONException
     */
    public static void parseRetMessage(JSONObject responseResult, SyncResult syncResult) throws JSONException {
        // Leaves syncResult unchanged when "retmsg" or its "ret" is missing. A "ret" that is not a
        // number makes getInt throw JSONException to the caller.
        if (responseResult.has("retmsg")) {
            JSONObject retMsg = responseResult.getJSONObject("retmsg");
            if (retMsg.has("ret")) {
                syncResult.setResult(retMsg.getInt("ret"));
            }
        }
    }

    /**
     * 构建同步请求接口
     */
    public static String buildSyncUrl(AbstractSync syncer, int urlEnum) {
        // Codes 0 to 6 select the endpoint path; for example, code 4 with host "h" gives
        // "h/v1/pre_dl/". Any other code returns null.
        String syncUrl = null;
        String host = syncer.getSyncHost();

        switch (urlEnum) {
            case 0:
                syncUrl = host + "/v1/ver/";
                break;
            case 1:
                syncUrl = host + "/v1/pre_up/";
                break;
            case 2:
                syncUrl = host + "/v1/up_blk/";
                break;
            case 3:
                syncUrl = host + "/v1/end_up/";
                break;
            case 4:
                syncUrl = host + "/v1/pre_dl/";
                break;
            case 5:
                syncUrl = host + "/v1/dl_blk/";
                break;
            case 6:
                syncUrl = host + "/v1/end_dl/";
                break;
            default:
                break;
        }
        return syncUrl;
    }
}
