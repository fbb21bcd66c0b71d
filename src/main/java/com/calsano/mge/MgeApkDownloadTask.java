/*
 * Downloads a game's APK, checks its MD5 against the game item and installs it into the
 * VirtualCore container, reporting status through MgeApkManager observers. As a Runnable, run()
 * first tries two shortcuts: reinstalling an app already on the host for the weixin id, or reusing
 * a cached APK from a shared games directory. It downloads only when both return false. Progress
 * climbs in fixed steps: 0–70 while downloading, 80 once the hash matches, 85 after install, 90
 * after pre-optimisation and 100 on success. The finished task is handed to MgeApkManager to
 * auto-start the game and, unless it failed, to drop the task.
 */
package com.calsano.mge;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;

import com.lody.virtual.client.core.VirtualCore;
import com.lody.virtual.helper.proto.InstallResult;
import com.calsano.mge.json.GameItem;
import com.calsano.mge.json.MgeApkInfo;
import com.calsano.mge.utils.LogUtils;
import com.calsano.mge.utils.MDUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

/**
 * 游戏下载类
 * 用于下载游戏apk并进行安装
 */
public class MgeApkDownloadTask implements Comparable<MgeApkDownloadTask>, Runnable {

    /**
     * Log tag for the download and install trace messages.
     */
    private static final  String TAG = "----------Task";

    /**
     * 游戏信息
     */
    private GameItem mGameItem;

    /**
     * 上下文用于下载和安装
     */
    private Context mContext;

    /**
     * 任务添加时间
     */
    private long mTimeAdded;

    /**
     * 任务状态
     */
    private TaskStatus mStatus;

    /**
     * 是否需要强制启动游戏
     */
    private boolean mForceStart = false;

    /**
     * 下载类构造函数
     * @param gameItem 游戏条目信息
     * @param context 上下文
     * @param startImmediately 是否需要强制启动游戏
     */
    public MgeApkDownloadTask(GameItem gameItem, Context context, boolean startImmediately) {
        // The TaskStatus created here is the single status object for the task's whole life.
        // getStatus and the observers all receive this same instance.
        mGameItem = gameItem;
        mContext = context;
        mTimeAdded = System.currentTimeMillis();
        mStatus = new TaskStatus(mGameItem.getPackage_id());
        mForceStart = startImmediately;
        // Observers hear of the task at once, while it is still PENDING with progress 0.
        notifyAllObservers();
    }

    /**
     * 停止当前下载任务
     * true 不需要触发通知
     * false 触发通知
     */
    public void cancel(boolean needNoNotify) {
        // Only the flag is set here. The worker sees it at its next isCancel check, so a cancel
        // during a blocking read takes effect after that read returns.
        mStatus.setCancel();
        if (!needNoNotify) {
            notifyAllObservers();
        }
    }

    /**
     * 获取当前任务状态
     * @return 当前任务状态
     */
    public TaskStatus getStatus() {
        return mStatus;
    }

    /**
     * 获取当前游戏信息
     * @return 当前游戏信息
     */
    public GameItem getGameItem() {
        return mGameItem;
    }

    /**
     * The finally block runs aboutToStartGame on every path after the shortcuts, including the
     * early returns on cancel and on a non-200 response.
     */
    @Override
    public void run() {
        // This notice goes out before any work starts, so observers see the task begin while it is
        // still pending.
        notifyAllObservers();
        // Either shortcut does its own install and hand-off to the manager. Returning here skips
        // the download entirely.
        if (installWeiXinDirectlyFromSys() || checkOldApk()) {
            return;
        }

        // The stored URL is percent-encoded and is decoded before use.
        String urlStr = URLDecoder.decode(mGameItem.getDownload_url());
        final String md5 = mGameItem.getMd5();

        // The file name joins package id and version. For example, id abc and version 3 give
        // abc3.apk in the app's external Downloads directory.
        String apkPath = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator
                + mGameItem.getPackage_id() + mGameItem.getVersion() + ".apk";
        // In the test environment the download host is swapped for another address.
        if (GameSettingsManager.TEST_ENV) {
            urlStr = urlStr.replace("dl.vendor.example", "10.100.15.31");
        }
        LogUtils.d(TAG, urlStr);
        HttpURLConnection conn = null;
        FileOutputStream fos = null;
        BufferedInputStream bis = null;
        File file = null;

        try {
            URL url = new URL(urlStr);

            // Cancel is checked between the blocking steps, so a cancel that arrives while
            // connecting stops the task before the body is read.
            if (mStatus.isCancel()) {
                return;
            }

            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.connect();

            if (mStatus.isCancel()) {
                return;
            }

            int respCode = conn.getResponseCode();
            LogUtils.d(TAG, "response code: " + respCode);
            // Any status other than 200 fails the task. The finally block then notifies observers
            // of the failure.
            if (respCode != HttpURLConnection.HTTP_OK) {
                mStatus.setFailure();
                return;
            }

            // getContentLength gives -1 when the length is unknown. In that case the totalSize > 0
            // guard keeps progress at 0 for the whole download.
            long totalSize = conn.getContentLength();
            bis = new BufferedInputStream(conn.getInputStream());
            file = new File(apkPath);
            // An existing file from an earlier attempt is replaced. If the delete or the create
            // fails, the else branch fails the task.
            if (!file.exists() || (file.exists() && file.delete() && file.createNewFile())) {
                mStatus.setDownloading();
                fos = new FileOutputStream(file);
                byte[] buf = new byte[1024];
                long downloadSize = 0;
                int readLength;
                while ((readLength = bis.read(buf)) != -1) {

                    // Returning here leaves the partial file behind. aboutToStartGame deletes it
                    // because the status is CANCEL.
                    if (mStatus.isCancel()) {
                        return;
                    }

                    fos.write(buf, 0, readLength);
                    downloadSize += readLength;
                    if (totalSize > 0) {
                        // 下载阶段占总进度的70%
                        int newProgress = (int) (downloadSize * 70 / totalSize);
                        // Observers are notified only when the integer value rises, so the
                        // download sends at most 70 progress updates.
                        if (newProgress > mStatus.getProgress()) {
                            mStatus.setProgress(newProgress);
                            notifyAllObservers();
                            LogUtils.d(TAG, "progress: " + newProgress + " item: " + mGameItem.getPackage_id());
                        }
                    }
                }
                // The streams are closed before hashing so the whole file is on disk when MDUtils
                // reads it.
                fos.flush();
                fos.close();
                bis.close();

                String fileMd5 = MDUtils.md5File(apkPath);
                // The comparison ignores case, so an upper-case hex digest in the game item still
                // matches.
                if (fileMd5.equalsIgnoreCase(md5)) {
                    // Hashing can take a while, so cancel is checked again before installing.
                    if (mStatus.isCancel() || mStatus.isFailure()) {
                        return;
                    }
                    mStatus.setProgress(80);
                    notifyAllObservers();
                    if (!installApk(file)) {
                        mStatus.setFailure();
                        LogUtils.d(TAG, "apk install failed");
                    }
                } else {
                    mStatus.setFailure();
                    LogUtils.d(TAG, "apk md5 failed");
                }
            } else {
                mStatus.setFailure();
                LogUtils.d(TAG, "create file failed");
            }
        } catch (IOException e) {
            mStatus.setFailure();
            e.printStackTrace();
        } finally {
            try {
                if (conn != null) conn.disconnect();
                if (fos != null) fos.close();
                if (bis != null) bis.close();
            } catch (IOException e){
                mStatus.setFailure();
                e.printStackTrace();
            }

            // The file is null if the task returned before the file was opened. aboutToStartGame
            // checks for null before deleting.
            aboutToStartGame(file);
        }
    }

    /**
     * Applies only to the weixin package id. If com.tencent.mm is installed on the host, its
     * installed APK is installed into VirtualCore instead of downloading one. It returns false
     * when the app is missing or the install fails, so run() falls back to downloading.
     */
    private boolean installWeiXinDirectlyFromSys() {
        boolean result = false;
        if ("weixin".equals(mGameItem.getPackage_id())) {
            // 安装已经存在的微信
            PackageInfo packageInfo = MgeApkManager.getInstalledPackageInfo(mContext, "com.tencent.mm");
            if (packageInfo != null) {
                InstallResult installResult = VirtualCore.get().installApp(packageInfo.applicationInfo.publicSourceDir, 40);
                if (installResult.isSuccess) {
                    result = true;
                    mStatus.setSuccess();
                    notifyAllObservers();
                    MgeApkInfo apkInfo = new MgeApkInfo();
                    apkInfo.setPackage_id("weixin");
                    apkInfo.setApk_path(packageInfo.applicationInfo.publicSourceDir);
                    apkInfo.setPackage_name("com.tencent.mm");
                    apkInfo.setVersion(mGameItem.getVersion());
                    apkInfo.setSize(new File(packageInfo.applicationInfo.publicSourceDir).length());
                    MgeApkManager.addApkInfo(mContext, "weixin", apkInfo);

                    // This repeats aboutToStartGame without deleting anything, because the APK
                    // belongs to the host's installed app.
                    MgeApkManager.getInstance().autoStartGame(mContext, this, mForceStart);
                    if (!mStatus.isFailure()) {
                        MgeApkManager.getInstance().removeDownloadTask(mGameItem.getPackage_id());
                    }
                }
            }
        }
        return result;
    }

    /**
     * 检测旧有缓存数据
     */
    private boolean checkOldApk() {
        boolean result = false;
        if (mContext.getExternalCacheDir() != null) {
            // The path goes from the external cache directory to its parent and then into
            // share/games. This app's package name in the path is swapped for com.calsano.mge, so
            // the lookup points at that package's directory.
            final String apkPath = (mContext.getExternalCacheDir().getParent() + File.separator + "share" + File.separator +
                    "games" + File.separator + mGameItem.getPackage_id() + mGameItem.getVersion() + ".apk")
                    .replace(mContext.getPackageName(), "com.calsano.mge");
            File localApk = new File(apkPath);
            if (localApk.exists()) {
                LogUtils.d(TAG, "old apk exists");
                mStatus.setDownloading();
                mStatus.setProgress(5);
                notifyAllObservers();
                String fileMd5 = MDUtils.md5File(apkPath);
                // On a hash mismatch or a failed install this returns false. run() then downloads
                // anyway, starting from the status already set to DOWNLOADING with progress 5 or
                // 80.
                if (fileMd5.equalsIgnoreCase(mGameItem.getMd5())) {
                    mStatus.setProgress(80);
                    if (installApk(localApk)) {
                        result = true;
                        aboutToStartGame(localApk);
                    }
                }
            }
        }
        return result;
    }

    /**
     * 安装已下载的apk文件
     * @param file apk文件对象
     */
    private boolean installApk(File file) {
        boolean result = false;
        // 执行安装
        InstallResult installResult = VirtualCore.get().installApp(file.getAbsolutePath(), 8);
        mStatus.setProgress(85);
        notifyAllObservers();

        // 安装后优化
        try {
            // If pre-optimisation throws, this returns false before the install result is even
            // checked.
            VirtualCore.get().preOpt(installResult.packageName);
            mStatus.setProgress(90);
            notifyAllObservers();
        } catch (Exception e) {
            LogUtils.d(TAG, "apk pre opt failed");
            e.printStackTrace();
            return result;
        }

        // A successful install and an update of an existing package both count as success.
        if (installResult.isSuccess || installResult.isUpdate) {
            LogUtils.d(TAG, "app installed");
            MgeApkManager.getInstance().importDataFromApkLauncherIfNeeded(mContext, installResult.packageName);
            mStatus.setProgress(100);
            notifyAllObservers();

            MgeApkInfo apkInfo = new MgeApkInfo();
            apkInfo.setPackage_id(mGameItem.getPackage_id());
            apkInfo.setPackage_name(installResult.packageName);
            apkInfo.setApk_path(file.getAbsolutePath());
            apkInfo.setVersion(mGameItem.getVersion());
            apkInfo.setSize(file.length());
            // The manager stores an MgeApkInfo record keyed by package id, holding the installed
            // package name, APK path, version and file size.
            MgeApkManager.addApkInfo(mContext, mGameItem.getPackage_id(), apkInfo);
            mStatus.setSuccess();
            notifyAllObservers();
            result = true;
        }

        return result;
    }

    /**
     * 将要启动游戏
     * @param apkFile 下载下来的文件
     */
    private void aboutToStartGame(File apkFile) {
        // Pushes the final status to observers. In run() a setFailure is not notified on its own,
        // so this is where the failure is reported.
        notifyAllObservers();
        if ((mStatus.isFailure() || mStatus.isCancel()) && apkFile != null) {
            apkFile.delete();
        }
        MgeApkManager.getInstance().autoStartGame(mContext, this, mForceStart);
        // Failed tasks stay registered with the manager. Successful and cancelled tasks are
        // removed.
        if (!mStatus.isFailure()) {
            MgeApkManager.getInstance().removeDownloadTask(mGameItem.getPackage_id());
        }
    }

    /**
     * 通知所有观察者
     */
    public void notifyAllObservers() {
        MgeApkManager.getInstance().notifyObservers(mGameItem.getPackage_id(), mStatus);
    }

    /**
     * 获取当前任务的创建时间
     * @return 任务创建时间
     */
    public long getTimeAdded() {
        return mTimeAdded;
    }

    @Override
    public int compareTo(MgeApkDownloadTask another) {
        // Tasks are ordered by creation time, so an earlier task compares as smaller.
        return (int)(this.getTimeAdded() - another.getTimeAdded());
    }

    /**
     * 下载类的状态类，用于记录当前记录状态和进度
     */
    public static class TaskStatus {
        /**
         * The flag values are distinct bits, but every setter replaces the whole flag. That means
         * at most one state is set at a time.
         */
        private static int PENDING = 0x1;
        private static int DOWNLOADING = 0x2;
        private static int SUCCESS = 0x4;
        private static int FAILURE = 0x8;
        private static int CANCEL = 0x10;

        /**
         * Being volatile, a cancel set from another thread is seen by the worker's next isCancel
         * check.
         */
        private volatile int mFlag;
        /**
         * Holds the 0–100 progress that run and installApk advance in their fixed steps.
         */
        public int mProgress;
        public String mPackageId;

        public TaskStatus(String packageId) {
            mFlag = PENDING;
            mProgress = 0;
            mPackageId = packageId;
        }

        public boolean isPending() {
            return (mFlag & PENDING) == PENDING;
        }

        public void setPending() {
            mFlag = PENDING;
        }

        public boolean isDownloading() {
            return (mFlag & DOWNLOADING) == DOWNLOADING;
        }

        /**
         * Synchronized together with setCancel. This way a cancel cannot be overwritten by the
         * move to DOWNLOADING.
         */
        public synchronized void setDownloading() {
            // a cancel that came while connecting stays
            if (!isCancel()) mFlag = DOWNLOADING;
        }

        public boolean isSuccess() {
            return (mFlag & SUCCESS) == SUCCESS;
        }

        public void setSuccess() {
            mFlag = SUCCESS;
        }

        public boolean isFailure() {
            return (mFlag & FAILURE) == FAILURE;
        }

        /**
         * Failure replaces any earlier flag, including CANCEL.
         */
        public void setFailure() {
            mFlag = FAILURE;
        }

        public boolean isCancel() {
            return (mFlag & CANCEL) == CANCEL;
        }

        public synchronized void setCancel() {
            mFlag = CANCEL;
        }

        public int getProgress() {
            return mProgress;
        }

        public void setProgress(int progress) {
            mProgress = progress;
        }

        @Override
        public String toString() {
            return "pending: " + isPending() + "  success: " + isSuccess() + "  downloading: " + isDownloading() +
                    "  failure: " + isFailure() + "  cancel: " + isCancel() + "  progress: " + mProgress + "  packageId: " + mPackageId;
        }
    }
}
