/*
 * Handles the SDK-info response: a parsed result goes into the manager's shared sdkInfo and the
 * flow moves on to fetching channel info, while a null parse is reported as a download error.
 */
package com.cocos.play.magic;

class SdkInfoCallback implements NetworkClient.ResponseCallback {

    final PluginsManager manager;

    SdkInfoCallback(PluginsManager manager) {
        this.manager = manager;
    }

    @Override
    public void onFailure() {
        manager.onDownloadError();
    }

    @Override
    public void onSuccess(String result) {
        PluginsManager.sdkInfo = PluginsManager.parseSdkInfo(result);
        if (PluginsManager.sdkInfo == null) {
            onFailure();
        } else {
            manager.dispatchState(PluginsManager.STATE_FETCH_CHANNEL_INFO);
        }
    }
}
