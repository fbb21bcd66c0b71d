// Stand-in for the CocosPlay SDK callback type com.cocos.play.plugin.IChannelServicePluginCallback (vendor SDK).
// The game centre only passes it through, so no member is called.
package com.cocos.play.plugin;

public interface IChannelServicePluginCallback {
}
