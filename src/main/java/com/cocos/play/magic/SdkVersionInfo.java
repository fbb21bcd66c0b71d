package com.cocos.play.magic;

/** Version, download URL and size of the CocosPlay SDK jar, as the server's channel_sdk_info reply gives them. */
class SdkVersionInfo {
    int version;
    String downloadUrl;
    long size;
}
