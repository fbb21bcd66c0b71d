// Stand-in for com.cocos.play.plugin.CocosGameEnginePlugin, the game engine class inside the CocosPlay SDK jar
// that the loader downloads (vendor code). It does not run a game: it shows and logs which game reached the
// engine, with its resource path and options.
package com.cocos.play.plugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class CocosGameEnginePlugin implements ICocosGameEnginePlugin {
    private static final String TAG = "CocosPlayStandIn";

    private ICocosGameEnginePluginProxy proxy;
    private String cacheDir;
    private String gameKey;
    private final Map<String, String> options = new LinkedHashMap<>();
    private TextView gameView;

    @Override
    public void init(Activity activity, String channelId, String cacheDir) {
        this.cacheDir = cacheDir;
        Log.i(TAG, "init channel " + channelId + ", cache " + cacheDir);
    }

    @Override
    public void setGameEngineProxy(ICocosGameEnginePluginProxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public void downloadGameRes(Activity activity, String gameKey) {
        this.gameKey = gameKey;
        Log.i(TAG, "downloadGameRes " + gameKey);
        // Nothing is downloaded, unlike the CocosPlay engine: start, progress 1 of 1 and success
        // are reported at once, before this call returns, with a path built from cacheDir and
        // gameKey.
        proxy.onDownloadGameStart();
        proxy.onDownloadGameProgress(1, 1);
        proxy.onDownloadGameSuccess(cacheDir + File.separator + "games" + File.separator + gameKey);
    }

    @Override
    public void retryDownloadGameRes(String gameKey) {
        downloadGameRes(null, gameKey);
    }

    @Override
    public void cancelDownloadGameRes() {
        Log.i(TAG, "cancelDownloadGameRes " + gameKey);
    }

    @Override
    public void closeGame() {
        Log.i(TAG, "closeGame " + gameKey);
    }

    @Override
    public void setOption(String key, String value) {
        options.put(key, value);
    }

    @Override
    public void initRuntime(Activity activity, String resPath) {
        String text = "CocosPlay engine stand-in\ngame: " + gameKey + "\nresources: " + resPath + "\noptions: " + options;
        Log.i(TAG, text);
        gameView = new TextView(activity);
        gameView.setText(text);
        proxy.onGameEnter();
    }

    @Override
    public View getGameView() {
        return gameView;
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void destroy() {
        Log.i(TAG, "destroy " + gameKey);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
