package com.calsano.mge.game.egret;

import org.egret.egretruntimelauncher.utils.EgretUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Egret Nest "social" plugin (friends, forum): the game centre offers none of these features, so the plugin
 * tells the game so (result -2) for every query.
 */
public class EgretNestSocialImpl {
    private static final int RESULT_NOT_SUPPORTED = -2;

    public void isSupport(Object proxy) {
        JSONObject result = new JSONObject();
        try {
            result.put("result", RESULT_NOT_SUPPORTED);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        EgretUtils.invockNestProxyCallback(proxy, result);
    }
}
