// Stand-in for the CocosPlay SDK interface com.cocos.play.plugin.ICocosGameEnginePluginProxy (vendor SDK).
package com.cocos.play.plugin;

public interface ICocosGameEnginePluginProxy {
    void onDownloadGameStart();

    void onDownloadGameProgress(int progress, int max);

    void onDownloadGameSuccess(String path);

    void onDownloadGameFailure(String errorMsg);

    void onMessage(String response);

    void onGameEnter();

    void onGameExit(String extra);
}
