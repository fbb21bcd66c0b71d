/*
 * Keeps a registry of named syncers and runs a syncer's version-compare sync as a background task
 * when that syncer is not already syncing. startSync and startSyncDelayed post to AsyncExecutor;
 * startSyncNow then skips when offline, runs an idle syncer through runSyncer, or puts a busy one
 * on waitingQueue. A busy syncer also gets a DelayedSyncTask on syncTimer, whose message to
 * waitHandler retries it after DELAY_TIME. runSyncer calls the syncer's startSync and executes a
 * SyncTask, whose background loop compares server and local versions and always ends with stopSync
 * and removal from runningSyncers. Syncers must be registered, for example through
 * registerDefaultSyncers, before startSync, which throws for unknown names.
 */
package com.mx.garralia.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.event.AccountChangeEvent;
import com.mx.garralia.event.ImportEvent;
import com.mx.garralia.event.NetworkEvent;
import com.mx.garralia.homepage.news.channel.NewsChannelSyncer;
import com.mx.garralia.note.sync.NoteSync;
import com.mx.garralia.quickdial.sync.QuickDialSync;
import com.mx.garralia.space.SpaceManager;
import com.mx.garralia.f.pwdsync.AccountInfoSync;
import com.mx.garralia.f.pwdsync.AutoFillSync;
import com.mx.garralia.f.pwdsync.PrivateInfoSync;
import com.mx.garralia.utils.ActivityUtils;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.async.AsyncTask2;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.network.NetworkUtils;
import com.squareup.otto.Subscribe;

import hugo.weaving.DebugLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * use SyncManager startSync to sync
 */
public class SyncManager {

    public static final String TAG = "SyncManager";

    /**
     * quickdail syncer name
     */
    public static final String QUICK_DIAL_SYNC = "quickdial_sync";

    public static final String NOTE_SYNC = "note_sync";

    /**
     * account info syncer name
     */
    public static final String ACCOUNT_INFO_SYNCER = "account_info_syncer";

    /**
     * private info syncer name
     */
    public static final String PRIVATE_INFO_SYNCER = "private_info_syncer";

    /**
     * autofill syncer name
     */
    public static final String AUTO_FILL_SYNCER = "auto_fill_syncer";

    /**
     * 新闻频道的同步
     */
    public static final String NEWS_CHANNEL_SYNC = "news_channel_sync";

    public static final long DEFAULT_DELAY_TIME = 30000;
    /**
     * 延迟启动同步的时间
     */
    private final static int DELAY_TIME = 1000;

    /**
     * Lazily created without locking; the constructor registers it on the bus.
     */
    private static SyncManager instance;
    /**
     * Syncers whose SyncTask is inside doTaskInBackground. The list is public and synchronized, so
     * iteration must hold its lock, as onAccountChanggeEvent does.
     */
    public List<AbstractSync> runningSyncers = Collections.synchronizedList(new ArrayList<AbstractSync>());
    /**
     * Maps each name to its syncer; as a HashMap it has no fixed order, so onNetworkEvent visits
     * syncers in no particular sequence.
     */
    private Map<String, AbstractSync> syncerMap = new HashMap<String, AbstractSync>();
    /**
     * Created on demand when a busy syncer is queued. unregisterAllSyncers cancels and nulls it,
     * since a cancelled Timer cannot schedule again.
     */
    private Timer syncTimer;

    /**
     * Names of busy syncers waiting for a retry; each name appears at most once because
     * startSyncNow checks contains before adding.
     */
    private List<String> waitingQueue = new ArrayList<String>();

    /**
     * Registers on the bus so network and account-change events reach this manager.
     */
    private SyncManager() {
        BusProvider.getInstance().register(this);
    }

    public static SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
        }
        return instance;
    }

    /**
     * 注册默认的同步器
     */
    public void registerDefaultSyncers() {
        // Each syncer is stored under its name constant and registered on the bus. Calling this
        // again adds nothing, because registerSyncer keeps the first syncer for each name.
        registerSyncer(new AutoFillSync(), AUTO_FILL_SYNCER);
        registerSyncer(new PrivateInfoSync(), PRIVATE_INFO_SYNCER);
        registerSyncer(new AccountInfoSync(), ACCOUNT_INFO_SYNCER);
        registerSyncer(new NoteSync(), NOTE_SYNC);
        registerSyncer(new QuickDialSync(), QUICK_DIAL_SYNC);
        registerSyncer(new NewsChannelSyncer(), NEWS_CHANNEL_SYNC);
    }

    public void setSyncEnabled(boolean enabled, String syncerName) {
        AbstractSync syncer = getSyncer(syncerName);
        if (syncer == null) {
            // Throws for an unregistered name. The flag is stored under the current user id + the
            // syncer's modifiedFlagKey.
            throw new IllegalArgumentException("sync:" + syncerName + "has not registered yet");
        }
        SyncUtils.setSyncFlag(enabled, syncer.modifiedFlagKey);
    }

    /**
     * Returns null for any name that is not registered; same lookup as getSyncer.
     */
    public AbstractSync findSyncer(String syncerName) {
        return syncerMap != null && syncerMap.containsKey(syncerName) ? syncerMap.get(syncerName) : null;
    }

    /**
     * A duplicate name returns false, and the new syncer is neither stored nor registered on the
     * bus.
     */
    private boolean registerSyncer(AbstractSync syncer, String name) {
        boolean flag = false;
        if (syncerMap != null && !syncerMap.containsKey(name)) {
            syncerMap.put(name, syncer);
            BusProvider.getInstance().register(syncer);
            flag = true;
        }
        return flag;
    }

    /**
     * Afterwards startSync throws for every name until syncers are registered again; cancelling
     * the timer discards pending DelayedSyncTasks.
     */
    public void unregisterAllSyncers() {
        LogUtils.warn(TAG, "unRegisterAllSyncers");
        if (syncerMap != null) {
            Collection<AbstractSync> syncers = syncerMap.values();
            Iterator<AbstractSync> it = syncers.iterator();
            while (it.hasNext()) {
                AbstractSync syncer = it.next();
                BusProvider.getInstance().unregister(syncer);
            }
            syncerMap.clear();
        }
        if (waitingQueue != null) {
            waitingQueue.clear();
        }
        if (syncTimer != null) {
            syncTimer.cancel();
            syncTimer.purge();
            syncTimer = null;
        }
    }

    /**
     * start syncing after delay time
     *
     * @param syncName
     * @param delay
     */
    @DebugLog
    public void startSyncDelayed(final String syncName, long delay) {
        // For online anonymous users the call returns without checking the name. The name is
        // checked now, but the network and busy checks run only when the posted runnable fires
        // after the delay.
        if (!AccountManager.getInstance().isOnlineAnonymous()) {
            if (findSyncer(syncName) == null) {
                throw new IllegalArgumentException(
                        "illegal argument syncName:" + syncName + " , you should register first");
            }
            AsyncExecutor.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startSyncNow(syncName);
                }
            }, delay);
        }
    }

    /**
     * start syncing immediately
     *
     * @param syncName
     */
    public void startSync(String syncName) {
        // A delay of 0 still posts through AsyncExecutor rather than calling startSyncNow
        // directly.
        startSyncDelayed(syncName, 0);
    }

    private void startSyncNow(String syncName) {
        AbstractSync syncer = getSyncer(syncName);
        // Without network the request is dropped, not queued; onNetworkEvent starts the syncers
        // again when connectivity returns.
        if (!NetworkUtils.isNetworkAvailable()) {
            if (syncer != null) {
                syncer.logMessage("network is not available");
            }
            return;
        }

        if (syncer != null) {
            // A busy syncer is queued once, and repeated requests while its name is queued are
            // ignored; for example, three startSync calls during one run yield a single retry 1000
            // ms later.
            if (syncer.isSyncing()) {
                //if not in queue, add to queue
                if (!waitingQueue.contains(syncName)) {
                    syncer.logMessage("add " + syncName + " to waiting queue");
                    waitingQueue.add(syncName);
                    if (syncTimer == null) {
                        syncTimer = new Timer();
                    }
                    syncTimer.schedule(new DelayedSyncTask(syncName), DELAY_TIME);
                }
            } else {
                runSyncer(syncer);
            }
        }
    }

    public AbstractSync getSyncer(String syncerName) {
        return syncerMap != null && syncerMap.containsKey(syncerName) ? syncerMap.get(syncerName) : null;
    }

    /**
     * On the network-enabled action, every registered syncer except NOTE_SYNC is started through
     * startSync. The note syncer is only removed from the waiting queue, so a queued note sync is
     * dropped rather than started. Nothing happens for online anonymous users.
     */
    @Subscribe
    public void onNetworkEvent(NetworkEvent event) {
        if (!AccountManager.getInstance().isOnlineAnonymous()) {
            if ("com.mx.action.network.enabled".equals(event.getAction())) {
                LogUtils.warn(TAG, "network recover, begin to sync all modules");
                Set<String> keys = syncerMap.keySet();
                for (String syncerName : keys) {
                    if (syncerName.equals(NOTE_SYNC)) {
                        waitingQueue.remove(syncerName);
                    } else {
                        startSync(syncerName);
                    }
                }
            }
        }
    }

    /**
     * isSyncing is checked again here, so a syncer that is already running is left alone. If
     * startSync or executeTask throws IllegalStateException, the syncer is removed from
     * runningSyncers; other exceptions reach the caller.
     */
    private void runSyncer(AbstractSync syncer) {
        syncer.logMessage("innerStartSync");
        if (!syncer.isSyncing()) {
            try {
                syncer.startSync();
                // Context and handler are passed as null, and the syncer's sync type becomes
                // AsyncTask2's progress tip argument.
                TaskManager.getInstance().executeTask(new SyncTask(null, null, syncer.getSyncType(), syncer));
            } catch (IllegalStateException e) {
                e.printStackTrace();
                runningSyncers.remove(syncer);
            }
        }
    }

    /**
     * Drops running syncers that belong to another user, or all of them when the new uid is
     * "anonymous". It then clears the waiting queue so no queued retry starts for the old account.
     * The list lock is held because removal goes through the list's own iterator.
     */
    @Subscribe
    public void onAccountChanggeEvent(AccountChangeEvent event) {
        if (event != null) {
            String uid = event.mUid;
            synchronized (runningSyncers) {
                ListIterator<AbstractSync> it = runningSyncers.listIterator();
                while (it.hasNext()) {
                    AbstractSync syncer = (AbstractSync) it.next();
                    if (syncer != null) {
                        if (!uid.equals(syncer.getUserId()) || uid.equals("anonymous")) {
                            it.remove();
                        }
                    }
                }
            }
            waitingQueue.clear();
            LogUtils.warn(TAG, event.mUid + " dbName:" + event.mDbName);
        }
    }

    /**
     * Maps the syncer class to an import source: AutoFillSync gives "pwd_master", NoteSync
     * "infobox" and QuickDialSync "quickdial"; any other syncer posts nothing. The failed
     * ImportEvent carries the current user id, which ImportAlertController2 compares with its own
     * account.
     */
    private void postImportEvent(AbstractSync syncer) {
        if (syncer != null) {
            String importModule = null;
            if (syncer instanceof AutoFillSync) {
                importModule = "pwd_master";
            } else if (syncer instanceof NoteSync) {
                importModule = "infobox";
            } else if (syncer instanceof QuickDialSync) {
                importModule = "quickdial";
            }
            if (!TextUtils.isEmpty(importModule)) {
                BusProvider.getInstance().post(
                        new ImportEvent(AccountManager.getInstance().getUserId(), importModule, ImportEvent.IMPORT_STATE_FAIL));
            }
        }
    }

    /**
     * AsyncTask Implemented for synchronize data task.
     */
    class SyncTask extends AsyncTask2 {
        /**
         * Set when a push fails and the sync result reports cancelled; it is the only thing that
         * makes doTaskInBackground run another pass.
         */
        boolean serverUpdated = false;
        /**
         * Passed to onSyncSuccess; true when server data was pulled or local changes had to be
         * pushed.
         */
        boolean versionChanged = false;
        AbstractSync syncer;

        public SyncTask(Context context, Handler handler, int progerssTip, AbstractSync syncer) {
            super(handler, progerssTip);
            this.syncer = syncer;
        }

        /**
         * 向服务器推送本地修改
         */
        private boolean pushLocalChanges() {
            // Returns false on a failed push and records whether the result says cancelled, which
            // triggers another pass of the version loop.
            if (!syncer.pushNewDataToServer()) {
                if (syncer.getSyncResult() != null) {
                    serverUpdated = syncer.getSyncResult().isCancelled();
                }
                return false;
            }
            return true;
        }

        @Override
        @DebugLog
        protected void doTaskInBackground() {
            // Stays false unless a branch below sets it, so a cancel before any branch ends on the
            // failure path.
            boolean doSync = false;

            // Added before the try, so the removal in the finally block always pairs with it.
            runningSyncers.add(syncer);
            try {
                syncer.logMessage("begin doTaskInBackground");

                // Each pass compares versions, and a new pass starts only when a push failed with
                // a cancelled result. Example: locVer 7 and serverVer 7 with local edits, and the
                // push succeeds; this gives doSync true, versionChanged true and serverUpdated
                // false, so the loop ends after one pass.
                for (; ; ) {
                    if (syncer.isCancelled()) {
                        break;
                    }
                    serverUpdated = false;
                    versionChanged = false;
                    int serverVer = syncer.fetchServerVersion();
                    int locVer = syncer.getLocalVersion();
                    syncer.logMessage("locVer:" + locVer + " " + "serVer:" + serverVer);
                    // The sync result is read right after fetchServerVersion, so a failed version
                    // fetch ends the loop with doSync false.
                    if (!syncer.getSyncResult().isFailed()) {
                        syncer.setServerVersion(serverVer);
                        if (syncer.isCancelled()) {
                            break;
                        }
                        // Equal versions: done if there are no local changes, otherwise mark the
                        // version changed and push them.
                        if (locVer == serverVer) {
                            syncer.afterPullServerData();
                            if (syncer.isCancelled()) {
                                break;
                            }
                            if (syncer.hasLocalChanges()) {
                                versionChanged = true;
                                if (syncer.isCancelled()) {
                                    break;
                                }
                                doSync = pushLocalChanges();
                            } else {
                                syncer.logMessage("no need to sync");
                                doSync = true;
                            }
                        } else if (locVer < serverVer) { //服务器版本>客户端版本, 要同步前更新本地数据版本
                            versionChanged = true;
                            if (syncer.isCancelled()) {
                                break;
                            }
                            if (syncer.pullServerData()) {
                                if (syncer.isCancelled()) {
                                    break;
                                }
                                if (syncer.hasLocalChanges()) {
                                    if (syncer.isCancelled()) {
                                        break;
                                    }
                                    doSync = pushLocalChanges();
                                } else {
                                    doSync = true;
                                }
                            } else {
                                doSync = false;
                            }
                        } else { //locVer>server, anomaly. server data lost.
                            // doSync is always false here: it starts false, and a later pass only
                            // happens after pushLocalChanges returned false. This pass therefore
                            // ends on the failure path.
                            syncer.dealServerAbnormal();
                        }
                    } else {
                        syncer.logMessage("getServerVersion failed: " + syncer.getSyncResult().toString());
                        doSync = false;
                        break;
                    }
                    // serverUpdated is reset at the top of each pass, so only a cancelled push in
                    // this pass causes another one.
                    if (!serverUpdated) {
                        break;
                    }
                }

            } catch (Exception e) {
                doSync = false;
                e.printStackTrace();
                versionChanged = false;
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                syncer.logMessage("sync exception " + cause.getMessage());
            } finally {
                // Always stops the syncer and removes it from runningSyncers, even after an
                // exception, once the sync step below has run with the syncer's user and
                // database. A failed sync posts a failed import event after 200 ms.
                if (doSync) {
                    syncer.onSyncSuccess(versionChanged);
                    if (syncer.needsSpaceInfoRefresh()) {
                        SpaceManager.getInstance().fetchSpaceInfo();
                    }
                    syncer.logMessage("sync success");
                } else {
                    syncer.logMessage("sync failed");
                    syncer.onSyncFailed();
                    ActivityUtils.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            postImportEvent(syncer);
                        }
                    }, 200);
                }
                syncer.stopSync();
                runningSyncers.remove(syncer);
            }
        }
    }

    /**
     * Runs on the Timer thread and only hands the name to waitHandler, so the queue check and
     * runSyncer run on the handler's thread.
     */
    class DelayedSyncTask extends TimerTask {
        private String syncName;

        public DelayedSyncTask(String syncName) {
            this.syncName = syncName;
        }

        @Override
        public void run() {
            Message msg = waitHandler.obtainMessage();
            msg.obj = syncName;
            waitHandler.sendMessage(msg);
        }
    }

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that constructed SyncManager. Because dispatchMessage is overridden, every message goes
     * straight to this code.
     */
    private Handler waitHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            String syncName = (String) msg.obj;

            LogUtils.warn(TAG, syncName + "waiting time is up and try to start the syncer in the waiting queue");

            // An unknown name is dropped. An idle syncer runs only if its name is still queued, so
            // a queue cleared by an account change or unregisterAllSyncers means nothing starts. A
            // still-busy syncer waits another DELAY_TIME with its name left in the queue, and
            // retries continue until it goes idle.
            AbstractSync syncer = getSyncer(syncName);
            if (syncer != null) {
                if (!syncer.isSyncing()) {
                    syncer.logMessage(syncName + " has end, start waiting syncer if exist");
                    if (waitingQueue.contains(syncName)) {
                        SyncManager.this.runSyncer(syncer);
                        waitingQueue.remove(syncName);
                    }
                } else {
                    syncer.logMessage(syncName + " still running, wait until it end");
                    if (syncTimer == null) {
                        syncTimer = new Timer();
                    }
                    syncTimer.schedule(new DelayedSyncTask(syncName), DELAY_TIME);
                }
            }
        }

    };
}
