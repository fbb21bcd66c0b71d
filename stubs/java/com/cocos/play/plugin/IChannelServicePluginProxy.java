// Stand-in for the CocosPlay SDK interface com.cocos.play.plugin.IChannelServicePluginProxy (vendor SDK).
package com.cocos.play.plugin;

import android.webkit.ValueCallback;

import java.util.Map;

import org.json.JSONObject;

public interface IChannelServicePluginProxy {
    void login(JSONObject params, ValueCallback<JSONObject> callback);

    void logout(JSONObject params, ValueCallback<JSONObject> callback);

    void refreshToken(JSONObject params, ValueCallback<JSONObject> callback);

    void getFriends(JSONObject params, ValueCallback<JSONObject> callback);

    void share(JSONObject params, ValueCallback<JSONObject> callback);

    void sendToDesktop(JSONObject params, ValueCallback<JSONObject> callback);

    void openTopicCircle(JSONObject params, ValueCallback<JSONObject> callback);

    void queryVirtualCurrency(JSONObject params, ValueCallback<JSONObject> callback);

    void getUserInfo(JSONObject params, ValueCallback<JSONObject> callback);

    void pay(JSONObject params, ValueCallback<JSONObject> callback);

    Object invokeMethodSync(String method, Map<String, Object> params);

    void invokeMethodAsync(String method, Map<String, Object> params, IChannelServicePluginCallback callback);
}
