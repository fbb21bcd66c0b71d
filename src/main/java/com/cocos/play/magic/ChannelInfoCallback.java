/*
 * Handles the channel-info response: a parsed result goes into the manager's shared channelInfo
 * and the flow moves on to the local file check, while a null parse is reported as a download
 * error.
 */
package com.cocos.play.magic;

class ChannelInfoCallback implements NetworkClient.ResponseCallback {

    final PluginsManager manager;

    ChannelInfoCallback(PluginsManager manager) {
        this.manager = manager;
    }

    @Override
    public void onFailure() {
        manager.onDownloadError();
    }

    @Override
    public void onSuccess(String result) {
        PluginsManager.channelInfo = PluginsManager.parseChannelInfo(result);
        if (PluginsManager.channelInfo == null) {
            onFailure();
        } else {
            manager.dispatchState(PluginsManager.STATE_CHECK_LOCAL_FILES);
        }
    }
}
