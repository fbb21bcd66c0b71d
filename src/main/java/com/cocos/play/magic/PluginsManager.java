/*
 * Drives plugin preparation as a chain of states. dispatchState runs one step, and that step's
 * network callback or skip branch calls dispatchState with the next state: SDK info, then channel
 * info, then a local file check, then the SDK download, then the channel plugin download, and
 * finally installation. Parsed server info is kept in static fields, so the callback classes and
 * PluginJarLoader read the same values; download byte counts live on the instance. Outcomes are
 * posted as messages to a handler bound to the main looper, and a cancel flag stops further steps
 * once set.
 */
package com.cocos.play.magic;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.cocos.play.CocosPlay;
import com.cocos.play.callback.OnPreparePluginsListener;
import com.cocos.play.constants.CocosConstants;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginsManager {
    private static final String TAG = "CocosPluginsManager";

    private static final String SDK_INFO_PATH = "/capi/apiv5/channel_sdk_info";
    private static final String CHANNEL_INFO_PATH = "/capi/apiv5/channelres";

    // Message codes sent to the main thread handler
    static final int MSG_START = 0;
    /**
     * A progress message carries downloaded bytes in arg1 and total bytes in arg2; a failure
     * message carries the reason string in obj.
     */
    static final int MSG_PROGRESS = 1;
    static final int MSG_SUCCESS = 2;
    static final int MSG_FAILED = 3;
    static final int MSG_CANCELLED = 4;

    /**
     * Steps in their normal order; each value is handled by one case in dispatchState.
     */
    static final int STATE_FETCH_SDK_INFO = 1;
    static final int STATE_FETCH_CHANNEL_INFO = 2;
    static final int STATE_CHECK_LOCAL_FILES = 3;
    static final int STATE_DOWNLOAD_SDK = 4;
    static final int STATE_DOWNLOAD_CHANNEL_PLUGIN = 5;
    static final int STATE_INSTALL_PLUGINS = 6;

    /**
     * Set by cancelDownload and checked on every dispatch, so no later step starts once it is
     * true; onDownloadFinished and a dropped failure clear it.
     */
    private boolean cancelled;

    static OnPreparePluginsListener listener;

    /**
     * totalSize sums the sizes of files found missing at the local check, and downloadedSize sums
     * the sizes of files saved so far; both feed progress reports.
     */
    long totalSize = 0;
    long downloadedSize = 0;

    /**
     * Guards notifyFinished so MSG_START is posted at most once per instance.
     */
    private boolean completed = false;

    /**
     * Static so the info callbacks can assign them and PluginJarLoader can read the versions; each
     * stays null until its request succeeds.
     */
    static SdkVersionInfo sdkInfo = null;
    static ChannelPluginInfo channelInfo = null;


    private static final Handler handler = new MainThreadHandler(Looper.getMainLooper());

    public void setListener(OnPreparePluginsListener l) {
        listener = l;
    }

    public OnPreparePluginsListener getListener() {
        return listener;
    }

    public void start() {
        cancelled = false;
        dispatchState(STATE_FETCH_SDK_INFO);
    }

    /**
     * Returns without acting while cancelled; an unknown state is only logged, which also ends the
     * chain.
     */
    void dispatchState(int state) {
        if (cancelled) {
            return;
        }
        switch (state) {
            case STATE_FETCH_SDK_INFO: {
                requestSdkInfo();
                break;
            }
            case STATE_FETCH_CHANNEL_INFO: {
                requestChannelInfo();
                break;
            }
            case STATE_CHECK_LOCAL_FILES: {
                checkLocalFiles();
                break;
            }
            case STATE_DOWNLOAD_SDK: {
                downloadSdk();
                break;
            }
            case STATE_DOWNLOAD_CHANNEL_PLUGIN: {
                downloadChannelPlugin();
                break;
            }
            case STATE_INSTALL_PLUGINS: {
                finishPrepare();
                break;
            }
            default: {
                Log.e(TAG, "Unknown state");
                break;
            }
        }
    }

    private void requestSdkInfo() {
        String url = CocosConstants.getServerUrl() + SDK_INFO_PATH;
        // Both info endpoints receive the same channel id and SDK version query.
        url += "?chn=" + CocosPlay.channelId + "&ver=" + CocosPlay.getSDKVersion();
        NetworkClient.get(url, new SdkInfoCallback(this));
    }

    private void requestChannelInfo() {
        String url = CocosConstants.getServerUrl() + CHANNEL_INFO_PATH;
        url += "?chn=" + CocosPlay.channelId + "&ver=" + CocosPlay.getSDKVersion();
        NetworkClient.get(url, new ChannelInfoCallback(this));
    }

    /**
     * Example: with an SDK of size 300 and a plugin of size 200 both missing, totalSize becomes
     * 500, and progress 50 bytes into the plugin reads 350 of 500; a file already on disk adds
     * nothing.
     */
    private void checkLocalFiles() {
        String sdkJarPath = PathHelper.getSdkJarPath(sdkInfo.version);
        File sdkJarFile = new File(sdkJarPath);
        if (!sdkJarFile.exists()) {
            totalSize += sdkInfo.size;
        }
        String channelPluginPath = PathHelper.getChannelPluginPath(channelInfo.version);
        File channelPluginFile = new File(channelPluginPath);
        if (!channelPluginFile.exists()) {
            totalSize += channelInfo.size;
        }
        dispatchState(STATE_DOWNLOAD_SDK);
    }

    private void downloadSdk() {
        // With the debug real-SDK switch on and that directory present, the versioned SDK jar is
        // neither checked nor downloaded.
        if (CocosConstants.getDebugRealSDKEnabled()) {
            File sdkDir = new File(PathHelper.getRealSdkDirPath());
            if (sdkDir.exists()) {
                Log.d(TAG, "Use real sdk libcocosplay_xx.jar in cocosplay_real_sdk");
                dispatchState(STATE_DOWNLOAD_CHANNEL_PLUGIN);
                return;
            }
        }
        String sdkJarPath = PathHelper.getSdkJarPath(sdkInfo.version);
        File sdkJarFile = new File(sdkJarPath);
        // The download goes to a temporary path; SdkDownloadListener moves it to the jar path once
        // saved and then dispatches the channel plugin step.
        if (!sdkJarFile.exists()) {
            String sdkTempPath = PathHelper.getSdkTempPath(sdkInfo.version);
            NetworkClient.download(sdkInfo.downloadUrl, sdkTempPath, new SdkDownloadListener(this, sdkTempPath, sdkJarPath));
        } else {
            //Skip download
            dispatchState(STATE_DOWNLOAD_CHANNEL_PLUGIN);
        }
    }

    private void downloadChannelPlugin() {
        // Same debug bypass as downloadSdk, here jumping straight to installation.
        if (CocosConstants.getDebugRealSDKEnabled()) {
            File channelPlugin = new File(PathHelper.getRealChannelPluginPath());
            if (channelPlugin.exists()) {
                Log.d(TAG, "Use channel plugin libchannelplugin_xx.jar in cocosplay_real_sdk");
                dispatchState(STATE_INSTALL_PLUGINS);
                return;
            }
        }
        String channelPluginPath = PathHelper.getChannelPluginPath(channelInfo.version);
        File channelPluginFile = new File(channelPluginPath);
        if (!channelPluginFile.exists()) {
            String channelTempPath = PathHelper.getChannelTempPath(channelInfo.version);
            NetworkClient.download(channelInfo.downloadUrl, channelTempPath, new ChannelDownloadListener(this, channelTempPath, channelPluginPath));
        } else {
            //Skip download
            dispatchState(STATE_INSTALL_PLUGINS);
        }

    }

    static SdkVersionInfo parseSdkInfo(String result) {
        SdkVersionInfo info = null;
        try {
            JSONObject json = new JSONObject(result);
            // Both keys must exist; a missing size defaults to 0, and a malformed body is caught,
            // so every failure returns null.
            if (!json.has("sdk_version") || !json.has("sdk_download_url")) {
                Log.e(TAG, "get sdk version info error : " + result);
            } else {
                info = new SdkVersionInfo();
                info.version = json.optInt("sdk_version");
                info.downloadUrl = json.optString("sdk_download_url");
                info.size = json.optLong("size");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }

    static ChannelPluginInfo parseChannelInfo(String result) {
        ChannelPluginInfo info = null;
        try {
            // The fields sit under a nested channelplugin object; if it is absent, getJSONObject
            // throws and the method returns null.
            JSONObject json = new JSONObject(result).getJSONObject("channelplugin");
            if (!json.has("ver") || !json.has("download_url")) {
                Log.e(TAG, "get channel plugin info error : " + result);
            } else {
                info = new ChannelPluginInfo();
                info.downloadUrl = json.optString("download_url");
                info.version = json.optInt("ver");
                info.size = json.optLong("size");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }

    final void onDownloadFinished() {
        cancelled = false;
        notifyFinished();
    }

    final void onDownloadProgress(long downloaded, long total) {
        notifyProgress(downloaded, total);
    }

    private void finishPrepare() {
        installPlugins();
    }

    /**
     * Every network or parse failure in the flow is reported with this same download error code.
     */
    final void onDownloadError() {
        onPrepareFailed(CocosConstants.PLUGIN_ERROR_DOWNLOAD);
    }


    private void onPrepareFailed(String reason) {
        Log.e(TAG, "onPrepareFailed : " + reason);
        notifyFailure(reason);
    }

    private void onPrepareCancelled() {
        Log.i(TAG, "onPrepareCancel");
        cancelled = true;
        notifyCancelled();
    }

    // Sent only once per manager instance
    private void notifyFinished() {
        if (handler != null && !completed) {
            Message message = new Message();
            message.what = MSG_START;
            handler.sendMessage(message);
            completed = true;
        }
    }

    /**
     * A failure that arrives while cancelled is dropped and clears the flag, so only failures
     * after it are reported.
     */
    private void notifyFailure(String reason) {
        if (cancelled) {
            cancelled = false;
            return;
        }
        if (handler != null) {
            Message message = new Message();
            message.what = MSG_FAILED;
            message.obj = reason;
            handler.sendMessage(message);
        }
    }

    /**
     * Skipped after a cancel; outside debug real-SDK mode, the current SDK and plugin versions are
     * passed to FileHelper.removeOldVersions before MSG_SUCCESS is posted.
     */
    private void installPlugins() {
        if (cancelled) {
            return;
        }
        if (!CocosConstants.getDebugRealSDKEnabled()) {
            FileHelper.removeOldVersions(sdkInfo.version, channelInfo.version);
        }
        if (handler != null) {
            Message message = new Message();
            message.what = MSG_SUCCESS;
            handler.sendMessage(message);
        }
    }

    private void notifyCancelled() {
        if (handler != null) {
            Message message = new Message();
            message.what = MSG_CANCELLED;
            handler.sendMessage(message);
        }
    }

    private void notifyProgress(long downloaded, long total) {
        if (handler != null) {
            Message message = new Message();
            message.what = MSG_PROGRESS;
            // Byte counts are narrowed to int to fit the message's integer arguments.
            message.arg1 = (int) downloaded;
            message.arg2 = (int) total;
            handler.sendMessage(message);
        }
    }

    /**
     * The flag is set before network work is cancelled, so any step dispatched from a callback
     * during cancellation is ignored; MSG_CANCELLED is then posted.
     */
    public void cancelDownload() {
        Log.i(TAG, "cancelDownload");
        cancelled = true;
        NetworkClient.cancelAll();
        onPrepareCancelled();
    }
}
