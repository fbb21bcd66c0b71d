// Stand-in for org.egret.egretruntimelauncher.utils.EgretUtils (Egret SDK, served by no registry). It wires the
// host's options and Nest plugins into the stand-in runtime and shows what the game would run with.
package org.egret.egretruntimelauncher.utils;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.egret.egretframeworknative.engine.EgretGameEngine;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.TreeMap;

public class EgretUtils {
    private static final String TAG = "EgretStandIn";
    private static EgretGameEngine engine;

    public static void init(Object gameEngine) {
        engine = (EgretGameEngine) gameEngine;
    }

    public static void registerPlugin(String name, Object plugin) {
        engine.plugins.put(name, plugin);
    }

    public static void setOption(HashMap options) {
        engine.options.putAll(options);
    }

    public static void setLoadingView(Activity activity) {
        Log.i(TAG, "loading view of " + activity);
    }

    public static void initRuntime(Activity activity) {
        engine.state = "running";
    }

    /** Puts the game view into the host's container and shows it. */
    public static void setRuntimeView(Activity activity, View container) {
        TextView gameView = new TextView(activity);
        String text = "Egret engine stand-in\noptions: " + new TreeMap<>(engine.options)
                + "\nplugins: " + engine.plugins.keySet();
        gameView.setText(text);
        Log.i(TAG, text);
        ((ViewGroup) container).addView(gameView);
        activity.setContentView(container);
    }

    public static void setRuntimeInterface(Activity activity) {
        Log.i(TAG, "runtime interface " + activity);
    }

    /** The parameters of a Nest call; the stand-in runtime passes them as the proxy itself. */
    public static JSONObject getNestProxyParam(Object proxy) {
        return proxy instanceof JSONObject ? (JSONObject) proxy : new JSONObject();
    }

    public static void invockNestProxyCallback(Object proxy, JSONObject result) {
        Log.i(TAG, "nest callback " + result);
    }
}
