// Stand-in for the CocosPlay SDK entry class com.cocos.play.CocosPlay (vendor SDK, served by no registry).
// Only the members the game centre calls; it drives the project's own loader (com.cocos.play.magic).
package com.cocos.play;

import android.app.Activity;

import com.cocos.play.callback.OnPreparePluginsListener;
import com.cocos.play.magic.PathHelper;
import com.cocos.play.magic.PluginJarLoader;
import com.cocos.play.magic.PluginsManager;
import com.cocos.play.plugin.IChannelServicePlugin;
import com.cocos.play.plugin.ICocosGameEnginePlugin;

public final class CocosPlay {

    private static final int SDK_VERSION = 5;

    public static String channelId;

    private static PluginsManager pluginsManager;

    public static void init(Activity activity, String channelId, String cacheDir) {
        CocosPlay.channelId = channelId;
        PathHelper.init(cacheDir);
    }

    public static void preparePlugins(OnPreparePluginsListener listener) {
        pluginsManager = new PluginsManager();
        pluginsManager.setListener(listener);
        pluginsManager.start();
    }

    public static void retryPreparePlugins() {
        if (pluginsManager != null) {
            pluginsManager.start();
        }
    }

    public static ICocosGameEnginePlugin getGameEnginePlugin() {
        return PluginJarLoader.getGameEnginePlugin();
    }

    public static IChannelServicePlugin getChannelServicePlugin() {
        return PluginJarLoader.getChannelServicePlugin();
    }

    public static int getSDKVersion() {
        return SDK_VERSION;
    }
}
