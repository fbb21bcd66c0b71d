/*
 * Runs APK game downloads and tracks their progress and results. startTask registers the observer,
 * then reuses a pending or running task for the package or queues a new one on a one-thread
 * executor; tasks report their status back through notifyObservers, which publishes it to that
 * package's observers. Download records are kept as Gson JSON in preferences, one key per package
 * id, and are checked against the files on disk. Game data left by the former launcher is copied
 * once per package into this app's external files folder.
 */
package com.calsano.mge;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.calsano.mge.json.GameItem;
import com.calsano.mge.json.MgeApkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * APK games: their download tasks (run one at a time, oldest first), one Observable per package
 * for the views following a download, and the record of the APKs installed in the virtual
 * environment.
 */
public class MgeApkManager {
    private static final String APK_INFO_PREFS = "mge_apk_info";
    private static final String IMPORTED_PREFS = "mge_apk_imported";
    /**
     * Package name whose external files folder holds the data to import; it replaces this app's
     * package name in the path.
     */
    private static final String OLD_LAUNCHER_PACKAGE = "com.calsano.mge";

    private static MgeApkManager sInstance;

    /**
     * One task per package id, guarded by synchronizing on the map; a finished task stays until
     * removeDownloadTask.
     */
    private final Map<String, MgeApkDownloadTask> mTasks = new HashMap<>();
    /**
     * One observable per package, created with its first observer and kept afterwards.
     */
    private final Map<String, TaskObservable> mObservables = new HashMap<>();
    /**
     * One thread and an unbounded queue: downloads run one after another and execute never rejects
     * a task. A priority queue needs the tasks to be comparable, which decides their order.
     */
    private final ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS,
            new PriorityBlockingQueue<Runnable>());
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static synchronized MgeApkManager getInstance() {
        if (sInstance == null) {
            sInstance = new MgeApkManager();
        }
        return sInstance;
    }

    public static boolean isApkGame(GameItem item) {
        return item != null && (GameDispatcher.GameType.APK.equals(item.getResource_type())
                || GameDispatcher.GameType.APK_WITH_ACTIVITY.equals(item.getResource_type()));
    }

    /** Installed: there is a record for the game and its APK is still on disk. */
    public static boolean isApkExist(Context context, String packageId) {
        MgeApkInfo info = getApkInfo(context, packageId);
        // A record whose file was deleted counts as not installed.
        return info != null && !TextUtils.isEmpty(info.getApk_path()) && new File(info.getApk_path()).exists();
    }

    public static boolean isApkNeedUpdate(Context context, GameItem item) {
        MgeApkInfo info = getApkInfo(context, item.getPackage_id());
        // Any difference in the version text counts, so a lower server version also asks for an
        // update; with no record the answer is false.
        return info != null && !TextUtils.equals(info.getVersion(), item.getVersion());
    }

    public static MgeApkInfo getApkInfo(Context context, String packageId) {
        String json = prefs(context, APK_INFO_PREFS).getString(packageId, "");
        return TextUtils.isEmpty(json) ? null : new Gson().fromJson(json, MgeApkInfo.class);
    }

    public static void addApkInfo(Context context, String packageId, MgeApkInfo info) {
        prefs(context, APK_INFO_PREFS).edit().putString(packageId, new Gson().toJson(info)).apply();
    }

    public static PackageInfo getInstalledPackageInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Not installed on the device itself, as opposed to the virtual environment's record.
            return null;
        }
    }

    private static SharedPreferences prefs(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void startTask(Context context, Observer observer, GameItem item) {
        startTask(context, observer, item, false);
    }

    /**
     * Queues a download of the game's APK, unless one is already pending or running; the observer
     * follows it either way. With startNow the game starts once installed.
     */
    public void startTask(Context context, Observer observer, GameItem item, boolean startNow) {
        String packageId = item.getPackage_id();
        // The observer is added first so it also follows a task that is already under way.
        addObserver(packageId, observer);
        MgeApkDownloadTask task;
        synchronized (mTasks) {
            task = mTasks.get(packageId);
            // Tasks that finished, failed or were cancelled are replaced by a new download.
            if (task != null && (task.getStatus().isPending() || task.getStatus().isDownloading())) {
                // Sends the current status at once, so a newly added observer does not wait for
                // the next change.
                task.notifyAllObservers();
                return;
            }
            // The application context keeps the task from holding the calling activity.
            task = new MgeApkDownloadTask(item, context.getApplicationContext(), startNow);
            mTasks.put(packageId, task);
        }
        // Queued outside the lock; the map entry already exists, so a second call meanwhile finds
        // this task pending.
        mExecutor.execute(task);
    }

    public void cancelTask(String packageId, boolean needNoNotify) {
        MgeApkDownloadTask task = getDownloadTask(packageId);
        if (task != null) {
            // Does nothing when the package has no task.
            task.cancel(needNoNotify);
        }
    }

    public MgeApkDownloadTask getDownloadTask(String packageId) {
        synchronized (mTasks) {
            return mTasks.get(packageId);
        }
    }

    public void removeDownloadTask(String packageId) {
        synchronized (mTasks) {
            mTasks.remove(packageId);
        }
    }

    public void addObserver(String packageId, Observer observer) {
        // A null observer is allowed and ignored, so startTask can be called without one.
        if (observer == null) {
            return;
        }
        synchronized (mObservables) {
            TaskObservable observable = mObservables.get(packageId);
            if (observable == null) {
                observable = new TaskObservable();
                mObservables.put(packageId, observable);
            }
            // Observable does not add the same observer twice.
            observable.addObserver(observer);
        }
    }

    public void deleteObserver(String packageId, Observer observer) {
        synchronized (mObservables) {
            TaskObservable observable = mObservables.get(packageId);
            if (observable != null) {
                observable.deleteObserver(observer);
            }
        }
    }

    public void notifyObservers(String packageId, MgeApkDownloadTask.TaskStatus status) {
        TaskObservable observable;
        synchronized (mObservables) {
            // Looked up under the lock but published outside it, so observer callbacks run on the
            // caller's thread without holding the map.
            observable = mObservables.get(packageId);
        }
        if (observable != null) {
            observable.publish(status);
        }
    }

    /**
     * After a forced download (a game opened by link) the installed game starts on the main thread.
     */
    public void autoStartGame(final Context context, final MgeApkDownloadTask task, boolean forceStart) {
        // Starts only when asked to and the download succeeded.
        if (forceStart && task.getStatus().isSuccess()) {
            // Posted to the main thread because the download task runs on the executor thread.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    GameDispatcher.startGame(context, task.getGameItem());
                }
            });
        }
    }

    /**
     * The former stand-alone game launcher (com.calsano.mge) kept game data under its external
     * files folder, share/data/<package>; it is copied once into this app's folder.
     */
    public void importDataFromApkLauncherIfNeeded(Context context, String packageName) {
        File ownFiles = context.getExternalFilesDir(null);
        // The marker stops repeat imports once one has succeeded.
        if (ownFiles == null || TextUtils.isEmpty(packageName)
                || prefs(context, IMPORTED_PREFS).getBoolean(packageName, false)) {
            return;
        }
        String dataPath = "share" + File.separator + "data" + File.separator + packageName;
        // With this app's external folder ending in <app package>/files, replacing the package
        // name gives the old launcher's folder, then share/data/<game package> is added.
        File oldData = new File(ownFiles.getAbsolutePath().replace(context.getPackageName(), OLD_LAUNCHER_PACKAGE), dataPath);
        if (!oldData.exists()) {
            // No old data: nothing is marked, so the check runs again on later calls.
            return;
        }
        try {
            copy(oldData, new File(ownFiles, dataPath));
            // Marked only after the whole copy succeeds; a failed copy is tried again next time.
            prefs(context, IMPORTED_PREFS).edit().putBoolean(packageName, true).apply();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            File[] children = from.listFiles();
            // The target folder is created even when the source folder cannot be listed, leaving
            // it empty.
            to.mkdirs();
            if (children != null) {
                for (File child : children) {
                    copy(child, new File(to, child.getName()));
                }
            }
            return;
        }
        // Existing target files are overwritten; both streams close even if a read or write fails.
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }

    /**
     * Observable's change flag is protected, so this subclass sets it; without it notifyObservers
     * reaches no one.
     */
    private static class TaskObservable extends Observable {
        void publish(MgeApkDownloadTask.TaskStatus status) {
            setChanged();
            notifyObservers(status);
        }
    }
}
