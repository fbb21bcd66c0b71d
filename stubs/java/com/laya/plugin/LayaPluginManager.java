// Stand-in for the Laya plugin manager com.laya.plugin.LayaPluginManager (vendor SDK, served by no registry).
// It runs no game: start() walks the loading view through its callbacks and shows the settings the game
// would run with.
package com.laya.plugin;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.laya.iexternalinterface.ILoadingView;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class LayaPluginManager {
    private static final String TAG = "LayaStandIn";
    private static LayaPluginManager instance;

    private Activity activity;
    private ILoadingView loadingView;
    private PluginListener listener;
    private JSONObject config;
    private final Map<String, String> options = new LinkedHashMap<>();
    private String orientation;
    private boolean fullScreen;
    private String state = "idle";

    public static synchronized LayaPluginManager getInstance() {
        if (instance == null) {
            instance = new LayaPluginManager();
        }
        return instance;
    }

    public void initialize(Activity activity, ILoadingView loadingView, PluginListener listener, JSONObject config) {
        this.activity = activity;
        this.loadingView = loadingView;
        this.listener = listener;
        this.config = config;
        options.clear();
    }

    public void setOption(String key, String value) {
        options.put(key, value);
    }

    public void setScreenOrientation(String orientation) {
        this.orientation = orientation;
        activity.setRequestedOrientation("landscape".equalsIgnoreCase(orientation)
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        if (fullScreen) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public void start(String plugin) {
        FrameLayout root = new FrameLayout(activity);
        root.addView((View) loadingView);
        activity.setContentView(root);
        loadingView.LoadingStart();
        loadingView.LoadingProgress(100);
        loadingView.LoadingFinish();
        TextView gameView = new TextView(activity);
        String text = "Laya engine stand-in\nplugin: " + plugin + "\noptions: " + options
                + "\norientation: " + orientation + "\nfull screen: " + fullScreen + "\nconfig: " + config;
        gameView.setText(text);
        root.addView(gameView);
        Log.i(TAG, text);
        state = "running";
        listener.onStarted(plugin);
    }

    public void onPause() {
        state = "paused";
    }

    public void onResume() {
        state = "running";
    }

    public void onDestroy() {
        state = "destroyed";
        Log.i(TAG, state);
    }

    public void onConfigurationChanged(Configuration configuration) {
        Log.i(TAG, "configuration " + configuration.orientation + ", " + state);
    }
}
