/*
 * Answers the Egret Nest user plugin's calls by building a JSONObject and passing it back through
 * EgretUtils.invockNestProxyCallback with the given proxy. checkLogin and login both report the
 * game centre's current account through loginResult, adding the service id and language fixed at
 * construction. logout always answers 0 and does not touch the account.
 */
package com.calsano.mge.game.egret;

import com.calsano.mge.MgeAccount;
import com.calsano.mge.MgeAccountManager;

import org.egret.egretruntimelauncher.utils.EgretUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Egret Nest "user" plugin: the game's login is the game centre's signed-in account.
 * Result 0 means done, -1 not signed in.
 */
public class EgretNestLoginImpl {
    private final String mServiceId;
    private final String mLanguage;

    public EgretNestLoginImpl(String serviceId, String language) {
        mServiceId = serviceId;
        mLanguage = language;
    }

    public void isSupport(Object proxy) {
        JSONObject result = new JSONObject();
        try {
            result.put("result", 0);
            // An empty loginType array lists no login types for the game to offer.
            result.put("loginType", new org.json.JSONArray());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        EgretUtils.invockNestProxyCallback(proxy, result);
    }

    public void checkLogin(Object proxy) {
        EgretUtils.invockNestProxyCallback(proxy, loginResult());
    }

    public void login(Object proxy) {
        EgretUtils.invockNestProxyCallback(proxy, loginResult());
    }

    public void logout(Object proxy) {
        JSONObject result = new JSONObject();
        try {
            result.put("result", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        EgretUtils.invockNestProxyCallback(proxy, result);
    }

    /**
     * The current account is read before isLogin is checked, but it is only dereferenced inside
     * the signed-in branch, so a null account while signed out is never touched. A JSONException
     * keeps the keys already put, and the object is still returned.
     */
    private JSONObject loginResult() {
        JSONObject result = new JSONObject();
        MgeAccount account = MgeAccountManager.getCurrentAccount();
        try {
            if (MgeAccountManager.isLogin()) {
                result.put("result", 0);
                result.put("id", account.getUid());
                result.put("token", account.getSdk_authtoken());
                result.put("service_id", mServiceId);
                result.put("language", mLanguage);
            } else {
                result.put("result", -1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
