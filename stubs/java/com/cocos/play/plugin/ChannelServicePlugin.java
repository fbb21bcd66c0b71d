// Stand-in for com.cocos.play.plugin.ChannelServicePlugin, the channel service class inside the channel plugin
// jar the loader downloads (vendor code). It keeps the host's proxy, through which a game would log in and pay.
package com.cocos.play.plugin;

import android.util.Log;

public class ChannelServicePlugin implements IChannelServicePlugin {
    private IChannelServicePluginProxy proxy;

    @Override
    public void setProxy(IChannelServicePluginProxy proxy) {
        this.proxy = proxy;
        Log.i("CocosPlayStandIn", "channel service proxy " + proxy);
    }
}
