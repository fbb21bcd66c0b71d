// Stand-in for the CocosPlay SDK interface com.cocos.play.plugin.ICocosGameEnginePlugin (vendor SDK).
package com.cocos.play.plugin;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

public interface ICocosGameEnginePlugin {
    void init(Activity activity, String channelId, String cacheDir);

    void setGameEngineProxy(ICocosGameEnginePluginProxy proxy);

    void downloadGameRes(Activity activity, String gameKey);

    void retryDownloadGameRes(String gameKey);

    void cancelDownloadGameRes();

    void closeGame();

    void setOption(String key, String value);

    void initRuntime(Activity activity, String resPath);

    View getGameView();

    void onNewIntent(Intent intent);

    void onPause();

    void onResume();

    void onStop();

    void onDestroy();

    void destroy();

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
