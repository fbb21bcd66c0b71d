// Stand-in for the CocosPlay SDK interface com.cocos.play.plugin.IChannelServicePlugin (vendor SDK).
package com.cocos.play.plugin;

public interface IChannelServicePlugin {
    void setProxy(IChannelServicePluginProxy proxy);
}
