package com.mx.garralia.account;

import android.text.TextUtils;

import com.mx.garralia.config.CacheDirs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One saved user: the identity the servers gave at login plus the profile fields the user centre
 * shows. AccountManager keeps these records (the saved-user store) and hands out the online one.
 * userId and uid hold the same value; the guest user has uid "anonymous".
 */
public class AccountInfo2 implements Cloneable {

    public String userId = "";
    public String uid = "";
    /** The name the user logs in with (phone number or e-mail), as shown in the account list. */
    public String accountName = "";
    public String account = "";
    public String userName = "";
    public String nickname = "";
    /** The login password, kept for the saved-account login and the password master. */
    public String password = "";
    public String token = "";
    public String sessionToken = "";
    public String deviceId = "";
    /** Host of the user's data servers (notes sync). */
    public String domain = "";
    /** Region suffix of the user's cloud servers, e.g. "com" or "cn". */
    public String regionDomain = "";
    public String region = "";
    public String level = "0";
    public int userLevel = 0;
    public int vipLevel = 0;
    public String pointText = "";
    public long lastLoginTime = 0;
    public String loginExtra = "";
    public String spaceInfo = "";
    public long noteSpaceUsed = 0;
    public String hashKey = "";
    public String avatarUrl = "";
    public String phone = "";
    public String areaCode = "";
    public String email = "";
    /** 0 unknown, 1 male, 2 female. */
    public int gender = 0;
    /** yyyy-MM-dd, or empty. */
    public String birthday = "";
    /** 0 registered by e-mail, 1 by phone, -1 unknown (guest, SNS). */
    public int registerType = -1;
    /** E-mail verification state as the profile server sends it ("2" not verified, "3" verified). */
    public String status = "";

    public String getAvatarUrl() {
        return TextUtils.isEmpty(avatarUrl) ? null : avatarUrl;
    }

    /**
     * Where the downloaded avatar of this user is kept.
     */
    public String getAvatarPath() {
        return CacheDirs.getCacheDir("avatar") + "/" + uid + ".jpg";
    }

    public String getAvatarFilePath() {
        return getAvatarPath();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uid", uid);
        json.put("account_name", accountName);
        json.put("account", account);
        json.put("user_name", userName);
        json.put("nickname", nickname);
        json.put("password", password);
        json.put("token", token);
        json.put("session_token", sessionToken);
        json.put("device_id", deviceId);
        json.put("domain", domain);
        json.put("region_domain", regionDomain);
        json.put("region", region);
        json.put("level", level);
        json.put("user_level", userLevel);
        json.put("vip_level", vipLevel);
        json.put("point_text", pointText);
        json.put("last_login_time", lastLoginTime);
        json.put("login_extra", loginExtra);
        json.put("space_info", spaceInfo);
        json.put("note_space_used", noteSpaceUsed);
        json.put("hash_key", hashKey);
        json.put("avatar_url", avatarUrl);
        json.put("phone", phone);
        json.put("area_code", areaCode);
        json.put("email", email);
        json.put("gender", gender);
        json.put("birthday", birthday);
        json.put("register_type", registerType);
        json.put("status", status);
        return json;
    }

    static AccountInfo2 fromJson(JSONObject json) {
        AccountInfo2 info = new AccountInfo2();
        info.uid = json.optString("uid");
        info.userId = info.uid;
        info.accountName = json.optString("account_name");
        info.account = json.optString("account");
        info.userName = json.optString("user_name");
        info.nickname = json.optString("nickname");
        info.password = json.optString("password");
        info.token = json.optString("token");
        info.sessionToken = json.optString("session_token");
        info.deviceId = json.optString("device_id");
        info.domain = json.optString("domain");
        info.regionDomain = json.optString("region_domain");
        info.region = json.optString("region");
        info.level = json.optString("level", "0");
        info.userLevel = json.optInt("user_level");
        info.vipLevel = json.optInt("vip_level");
        info.pointText = json.optString("point_text");
        info.lastLoginTime = json.optLong("last_login_time");
        info.loginExtra = json.optString("login_extra");
        info.spaceInfo = json.optString("space_info");
        info.noteSpaceUsed = json.optLong("note_space_used");
        info.hashKey = json.optString("hash_key");
        info.avatarUrl = json.optString("avatar_url");
        info.phone = json.optString("phone");
        info.areaCode = json.optString("area_code");
        info.email = json.optString("email");
        info.gender = json.optInt("gender");
        info.birthday = json.optString("birthday");
        info.registerType = json.optInt("register_type", -1);
        info.status = json.optString("status");
        return info;
    }
}
