/*
 * Process-wide singleton that turns version-check results into update dialogs, reuse of an already
 * downloaded package, or a background download on Wi-Fi. A finished download's path is stored in
 * shared preferences under "update_<version>", and a per-version ignore flag keeps the automatic
 * dialog from repeating. The downloading and installAfterDownload flags stop a second download
 * from starting and decide whether a finished download is installed at once. init must run before
 * any method that reads appContext, and hideSettingProgress ends each flow by posting STATUS_END
 * on the bus from the main thread.
 */
package com.mx.garralia.update;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;

import com.mx.garralia.R;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.config.DialogFactory;
import com.mx.garralia.settings.FeatureManager;
import com.mx.garralia.settings.UITaskExecutor;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.codec.FileUtils;
import com.mx.brisarex.log.AppUtils;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;
import com.mx.brisarex.network.HttpClient;
import com.mx.brisarex.network.NetworkUtils;

import java.io.File;

public class MxVersionHandler {
    private final static String LOG_TAG = "MxVersionHandler";
    public static final String UPDATE_FILE_SUFFIX = ".mx_droid_update";
    public static final String UPDATE_IGNORE_PREFIX = "update_ignore.";
    private static volatile MxVersionHandler instance;
    private Context appContext;
    /**
     * Preference key of the version being handled, set by handleVersionCheck and read by
     * onUpdateDownloaded when it stores the downloaded path.
     */
    public String updateKey;
    private boolean downloading = false;
    private boolean installAfterDownload = false;

    private MxVersionHandler() {
    }

    public static MxVersionHandler getInstance() {
        if (instance == null) {
            synchronized (MxVersionHandler.class) {
                if (instance == null) {
                    instance = new MxVersionHandler();
                }
            }
        }
        return instance;
    }

    public final void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * For version 1234 this gives "mxbrowser_1234.apk.mx_droid_update", so update files are named
     * distinctly from plain APKs in the download folder.
     */
    private final String apkFileName(int versionCode) {
        return "mxbrowser_" + versionCode + ".apk" + UPDATE_FILE_SUFFIX;
    }

    private final String updateKey(int versionCode) {
        return "update_" + versionCode;
    }

    public final void handleVersionCheck(boolean hasNewVersion, int version, final String url, final String changelog, final boolean manualCheck, final boolean showFilePath) {
        LogUtils.warn(LOG_TAG, "handleVersionCheckIntent hasNewVersion=" + hasNewVersion + ";manualCheck=" + manualCheck);

        if (hasNewVersion) {
            this.updateKey = updateKey(version);
            final String finalFileName = apkFileName(version);
            // A stored path exists only after onUpdateDownloaded ran. Without one, any file at the
            // default location is deleted unless a download is running, so only recorded files
            // count as downloaded.
            String path = SharedPrefUtils.getPreferences(appContext).getString(updateKey, null);
            if (TextUtils.isEmpty(path)) {
                File f = new File(AppEnvironment.getInstance().getDownloadPath());
                path = f.getPath() + File.separator + finalFileName;
                File file = new File(path);
                if (file.exists() && !downloading) {
                    file.delete();
                }
            }
            final String localPath = path;
            // Manual checks always show the update dialog with a changelog; with an empty
            // changelog nothing is shown.
            if (manualCheck) {
                if (!TextUtils.isEmpty(changelog)) {
                    UITaskExecutor.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            DialogFactory.getInstance().showUpdateDialog(AppUtils.getCurrentActivity(), changelog, url, localPath);
                            hideSettingProgress();
                        }
                    });
                }
            } else {
                LogUtils.warn(LOG_TAG, "handleVersionCheckIntent localPath=" + localPath + ";fileName=" + finalFileName);
                // 更新包已经下载，直接提示更新弹窗
                if (FileUtils.exists(localPath)) {
                    final boolean shouldIgnore = SharedPrefUtils.getPreferences(appContext).getBoolean(UPDATE_IGNORE_PREFIX + version, false);
                    LogUtils.warn(LOG_TAG, "handleVersionCheckIntent file already exists should ignore popup=" + shouldIgnore);
                    // Automatic checks show the downloaded-package dialog once per version: the
                    // ignore flag set after showing suppresses later popups unless showFilePath is
                    // true.
                    if (!showFilePath && shouldIgnore) {
                        hideSettingProgress();
                        return;
                    }
                    // Shown after a 4000 ms delay on the UI executor, using whatever activity is
                    // current at that time.
                    UITaskExecutor.getInstance().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DialogFactory.getInstance().showDownloadedUpdateDialog(AppUtils.getCurrentActivity(), changelog, version, localPath);
                            SharedPrefUtils.putBoolean(appContext, UPDATE_IGNORE_PREFIX + version, true);
                            hideSettingProgress();
                        }
                    }, 4 * 1000);
                } else if (NetworkUtils.isWifiNetwork()) {
                    LogUtils.warn(LOG_TAG, "handleVersionCheckIntent under WIFI network need download finalFileName=" + finalFileName);
                    downloadUpdate(url, localPath, false);
                    hideSettingProgress();
                }
            }
        } else if (manualCheck) {
            UITaskExecutor.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    DialogFactory.getInstance().showAlert(appContext,
                            appContext.getResources().getString(R.string.new_version_message));
                    hideSettingProgress();
                }
            });
        } else {
            hideSettingProgress();
        }
    }

    /**
     * Runs only when offline; online, the next version check decides what to show. It reuses the
     * stored version, path and changelog, and skips versions already marked as ignored.
     */
    public final void showPendingUpdate(Activity activity) {
        //网络可用时依赖网络刷新结果，否则主动弹窗更新提示信息
        if (!NetworkUtils.isNetworkAvailable()) {
            int version = SharedPrefUtils.getPreferences(activity).getInt("new_version", 0);

            String updateKey = updateKey(version);
            String localPath = SharedPrefUtils.getPreferences(activity).getString(updateKey, null);
            if (FileUtils.exists(localPath) && !SharedPrefUtils.getPreferences(activity).getBoolean(UPDATE_IGNORE_PREFIX + version, false)) {
                String changelog = SharedPrefUtils.getPreferences(activity).getString("new_version_changelog", null);
                DialogFactory.getInstance().showDownloadedUpdateDialog(activity, changelog, version, localPath);
            }

        }
    }

    /**
     * A stored version above the installed versionCode reuses a downloaded file or offers a
     * download from the stored URL. Otherwise it reports the network as unavailable, or asks
     * UpdateManager to query the server.
     */
    public final void checkUpdate(Activity activity) {
        int version = SharedPrefUtils.getPreferences(activity).getInt("new_version", 0);
        LogUtils.warn(LOG_TAG, "checkUpdate - 1");
        if (version > AppEnvironment.versionCode) {
            LogUtils.warn(LOG_TAG, "checkUpdate - 2");
            String updateKey = updateKey(version);
            String fileName = apkFileName(version);
            String localPath = SharedPrefUtils.getPreferences(activity).getString(updateKey, null);
            // Same stale-file rule as in handleVersionCheck: without a recorded path, a file at
            // the default location is removed unless a download is in progress.
            if (TextUtils.isEmpty(localPath)) {
                LogUtils.warn(LOG_TAG, "checkUpdate - 3");
                File f = new File(AppEnvironment.getInstance().getDownloadPath());
                localPath = f.getPath() + File.separator + fileName;
                if (FileUtils.exists(localPath)) {
                    LogUtils.warn(LOG_TAG, "checkUpdate - 4");
                    if (!downloading) {
                        LogUtils.warn(LOG_TAG, "checkUpdate - 5");
                        File file = new File(localPath);
                        file.delete();
                    }
                }
            }

            String changelog = SharedPrefUtils.getPreferences(activity).getString("new_version_changelog", null);
            if (FileUtils.exists(localPath)) {
                LogUtils.warn(LOG_TAG, "checkUpdate - 7");
                // already downloaded
                DialogFactory.getInstance().showDownloadedUpdateDialog(activity, changelog, version, localPath);
            } else {
                LogUtils.warn(LOG_TAG, "checkUpdate - 8");
                String url = SharedPrefUtils.getPreferences(activity).getString("new_version_url", null);
                if (url != null) {
                    LogUtils.warn(LOG_TAG, "checkUpdate - 9");
                    DialogFactory.getInstance().showUpdateDialog(activity, changelog, url, localPath);
                }
            }

        } else {
            LogUtils.warn(LOG_TAG, "checkUpdate - 10");
            if (!NetworkUtils.isNetworkAvailable()) {
                LogUtils.warn(LOG_TAG, "checkUpdate - 11");
                SnackbarManager.getInstance().showTextResource(R.string.network_unavailable);
            } else {
                LogUtils.warn(LOG_TAG, "checkUpdate - 12");
                UpdateManager.getInstance().checkServerConf(AppEnvironment.updateUrl, false, AppEnvironment.getInstance().getSystemLanguage(), true);
            }
        }
    }

    /**
     * Only one download runs at a time: the file is fetched on a TaskManager thread and completion
     * is handled on the main handler. A true installAfterDownload is stored even when a download
     * is already running, so that download installs once it finishes.
     */
    public void downloadUpdate(final String url, final String localPath, boolean installAfterDownload) {
        if (!downloading) {
            onUpdateDownloadStart();
            TaskManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    HttpClient.downloadFile(url, localPath);
                    TaskManager.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            onUpdateDownloaded(localPath);
                        }
                    });

                }
            });
        } else {
            LogUtils.warn(LOG_TAG, "正在下载中");
        }

        if (installAfterDownload) {
            setInstallAfterDownload(installAfterDownload);
        }
    }

    private void onUpdateDownloadStart() {
        setDownloading(true);
    }

    /**
     * Records the path under updateKey, then either launches the installer or registers the
     * check-update preference as a feature under the About header. Both flags are cleared last.
     */
    private void onUpdateDownloaded(String fileName) {
        LogUtils.warn(LOG_TAG, "onReceiveAction update downloaded fileName=" + fileName);
        SharedPrefUtils.putStringAsync(appContext, updateKey, fileName);
        if (installAfterDownload) {
            installApk(null, fileName);
        } else {
            FeatureManager.getInstance(appContext).registerFeature(appContext.getString(R.string.pref_key_check_update), appContext.getString(R.string.pref_key_header_about));
        }
        setDownloading(false);
        setInstallAfterDownload(false);
    }

    /**
     * Opens the package installer with a file URI and the APK MIME type. A null activity falls
     * back to the current one, and a missing handler is only printed to the log.
     */
    public void installApk(Activity contextActivity, String fileName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromFile(new File(fileName));
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        try {
            Activity activity = contextActivity == null ? AppUtils.getCurrentActivity() : contextActivity;
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void setDownloading(boolean downloading) {
        // Both flags are written under the singleton's monitor, since downloads start and finish
        // on different threads.
        synchronized (instance) {
            this.downloading = downloading;
        }
    }

    private void setInstallAfterDownload(boolean installAfterDownload) {
        synchronized (instance) {
            this.installAfterDownload = installAfterDownload;
        }
    }

    /**
     * Posts STATUS_END, which also clears UpdateStatus's busy flag; it runs immediately on the
     * main thread and is posted there from any other thread.
     */
    public void hideSettingProgress() {
        LogUtils.warn(LOG_TAG, "hideSettingProgressbar");
        Runnable action = new Runnable() {
            @Override
            public void run() {
                BusProvider.getInstance().post(UpdateStatus.getInstance().setStatus(UpdateStatus.STATUS_END));
            }
        };
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            action.run();
        } else {
            TaskManager.postToMainThread(action);
        }
    }
}
