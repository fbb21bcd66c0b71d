/*
 * Forwards SDK jar download events to its PluginsManager, reporting progress as previously saved
 * bytes plus the current file's bytes against the manager's total.
 */
package com.cocos.play.magic;

class SdkDownloadListener implements NetworkClient.DownloadCallback {

    final PluginsManager manager;
    private final String path;
    private final String tempPath;

    SdkDownloadListener(PluginsManager manager, String path, String tempPath) {
        this.manager = manager;
        this.path = path;
        this.tempPath = tempPath;
    }

    @Override
    public void onProgress(long downloaded, long total) {
        manager.onDownloadProgress(manager.downloadedSize + downloaded, manager.totalSize);
    }

    @Override
    public void onComplete() {
        manager.onDownloadFinished();
    }

    @Override
    public void onError() {
        manager.onDownloadError();
    }

    @Override
    public void onSaved() {
        // downloadSdk passes the temporary path as path and the final jar path as tempPath; after
        // the move the SDK size is counted and the channel plugin step begins.
        FileHelper.moveFile(path, tempPath);
        manager.downloadedSize += PluginsManager.sdkInfo.size;
        manager.dispatchState(PluginsManager.STATE_DOWNLOAD_CHANNEL_PLUGIN);
    }
}
