/*
 * Runs note sync on a repeating timer. startAutoSync acts only when the auto-sync setting is on,
 * and it replaces any existing timer and task with fresh ones that fire at once and then every
 * five minutes. cancelAutoSync stops and clears both. On each tick, the stored sync setting
 * decides the flag passed to NoteSync.startSync.
 */
package com.mx.garralia.note.sync;

import com.mx.garralia.settings.SettingsHelper;
import com.mx.brisarex.log.LogUtils;

import java.util.Timer;
import java.util.TimerTask;

public class NoteAutoSync {
    private final String logTag = "NoteAutoSync";

    /**
     * Values of the sync setting: only NOTE_SYNC_ALONG makes the task pass true, and every other
     * value passes false.
     */
    public static final int NOTE_SYNC_ALONG = 0;
    public static final int NOTE_SYNC_WIFI = 1;

    private static NoteAutoSync instance = null;

    private NoteAutoSync() {

    }

    public static NoteAutoSync getInstance() {
        if (instance == null) {
            instance = new NoteAutoSync();
        }
        return instance;
    }

    TimerTask syncTask = null;
    Timer timer = null;

    public void startAutoSync() {
        if (SettingsHelper.getInstance().isMoleboxAutoSync()) {
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            if (syncTask == null) {
                syncTask = new AutoSyncTask();
            } else {
                // A TimerTask that has been scheduled cannot be scheduled again, so a new one is
                // always created.
                syncTask.cancel();
                syncTask = new AutoSyncTask();
            }
            // A delay of 0 with a period of 300000 ms means the first run is immediate, followed
            // by one run every five minutes.
            timer.schedule(syncTask, 0, 5 * 60 * 1000);
            LogUtils.info(logTag, "startAutoSync");
        }
    }

    public void cancelAutoSync() {
        if (syncTask != null) {
            syncTask.cancel();
            syncTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        LogUtils.info(logTag, "cancelAutoSync");
    }

    public class AutoSyncTask extends TimerTask {

        @Override
        public void run() {
            LogUtils.info(logTag, "auto sync");
            if (SettingsHelper.getInstance().getMoleboxSetting() == NoteAutoSync.NOTE_SYNC_ALONG) {
                NoteSync.startSync(0, true);
            } else {
                NoteSync.startSync(0, false);
            }

        }

    }
}
