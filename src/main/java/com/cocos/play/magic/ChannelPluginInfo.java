package com.cocos.play.magic;

/** Version, download URL and size of the channel plugin jar, as the server's channelres reply gives them. */
class ChannelPluginInfo {
    int version;
    String downloadUrl;
    long size;
}
