/*
 * Tracks whether a data import is running for the current account and decides when to show import
 * dialogs and the loading bar. One instance is registered on the bus and listens for
 * account-change and import events. onImportEvent forwards each matching event to a lazily created
 * ImportAlertController worker; once that worker reports it is finished, the handler clears the
 * auto or manual flag and hands off to retryShowDialog, which waits for a suitable activity. The
 * flags autoImporting, manualImporting and anonymousImporting, plus accountUid, are shared between
 * delayed runnables and bus callbacks, so getInstance must be called before events can arrive.
 */
package com.mx.garralia.sync;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.event.AccountChangeEvent;
import com.mx.garralia.event.ImportEvent;
import com.mx.garralia.guide.GuideManager;
import com.mx.garralia.quickdial.QuickDialEvent;
import com.mx.garralia.utils.ActivityUtils;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.AppUtils;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;
import com.squareup.otto.Subscribe;

public class ImportAlertController2 {
    private static final String LOG_TAG = "ImportAlertController";
    /**
     * Created and registered on the bus by getInstance and cleared by destroy; the next
     * getInstance then builds and registers a fresh instance.
     */
    private static ImportAlertController2 instance = null;
    /**
     * Set by shouldImport or markAutoImport when isAutoImport holds, and cleared in onImportEvent
     * once the worker finishes; volatile so posted runnables read the latest value.
     */
    private volatile boolean autoImporting = false;
    private volatile boolean manualImporting = false;
    /**
     * Set to true when an auto import finishes; from then on shouldImport returns true for every
     * name for the life of this instance.
     */
    private boolean firstLaunchAfterAutoImport = false;
    /**
     * Set after a successful quick dial import, which lets canProceed allow actions while other
     * sources are still importing.
     */
    private boolean quickDialImported = false;
    /**
     * Created lazily by ensureImportWorker and dropped on account change or destroy, so every
     * access goes through ensureImportWorker or a null check.
     */
    private ImportAlertController importWorker;
    /**
     * Account whose import events are accepted; set by shouldImport and onAccountChangeEvent and
     * compared with each event's uid.
     */
    private String accountUid;
    private volatile boolean anonymousImporting = false;
    /**
     * Reset to false when the worker finishes and set to true by the refresh runnable posted from
     * retryShowDialog; the result dialog is shown only after it turns true.
     */
    private boolean importCompleted = false;
    private static final String FIRST_IMPORT = "first_import";
    /**
     * 0x0BB8 is 3000; the delay that startAutoImport and resumeImport pass to
     * AsyncExecutor.postDelayed.
     */
    private static final long DELAY = 0x0BB8L;
    /**
     * 当前导入状态
     */
    public enum ImportState {
        IMPORTING_NONE, IMPORTING_FOR_UPGRADE, IMPORTING_FOR_ACCOUNT_CHANGE,
    }

    private ImportAlertController2() {
    }

    public static void setFirstImport(boolean value) {
        SharedPrefUtils.putBoolean(ApplicationHolder.getApplicationContext(), FIRST_IMPORT, value);
    }

    public static boolean isFirstImport() {
        SharedPreferences sp = SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext());
        // Defaults to true when the key has never been written, so a fresh install counts as a
        // first import until setFirstImport(false) runs in destroy or after an auto import
        // completes.
        return sp.getBoolean(FIRST_IMPORT, true);
    }

    /**
     * 得到单例对象
     *
     * @return the instance
     */
    public static ImportAlertController2 getInstance() {
        // Lazy creation without locking; bus registration happens only on the call that creates
        // the instance.
        if (instance == null) {
            instance = new ImportAlertController2();
            BusProvider.getInstance().register(instance);
        }
        return instance;
    }

    public synchronized boolean isImporting() {
        return autoImporting || manualImporting;
    }

    private boolean isNotAutoImporting() {
        return !autoImporting;
    }

    /**
     * 显示导入告警
     *
     * @return true if importing otherwise return false
     */
    public boolean showImportAlert(final Activity activity) {
        // The return value is this first isImporting() snapshot, so an import that is only
        // anonymous shows the hint but still returns false. The flag handed to the dialog is true
        // only when neither an anonymous nor an auto import is active; for example, a manual
        // import alone gives true and an auto import gives false.
        boolean importing = isImporting();
        if (isImporting() || isAnonymousImporting()) {
            final boolean isAnonymousImporting = !isAnonymousImporting() && isNotAutoImporting();
            ActivityUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ImportDialogs.showImportHintDialog(isAnonymousImporting, activity);
                }
            }, 100);
        }
        return importing;
    }

    public boolean showImportAlertWithoutActivity() {
        return showImportAlert(null);
    }

    /**
     * 获取当前导入的状态
     *
     * @return 状态
     */
    public ImportState getImportState() {
        // The worker's own state wins: if the worker is importing the result is
        // IMPORTING_FOR_ACCOUNT_CHANGE, otherwise autoImporting gives IMPORTING_FOR_UPGRADE,
        // otherwise IMPORTING_NONE. Both at once throws IllegalStateException.
        ensureImportWorker();
        if (autoImporting && importWorker.isImporting()) {
            throw new IllegalStateException("auto import and alert import can't happen at the same time");
        }
        return importWorker.isImporting() ? ImportState.IMPORTING_FOR_ACCOUNT_CHANGE
                : autoImporting ? ImportState.IMPORTING_FOR_UPGRADE : ImportState.IMPORTING_NONE;
    }

    /**
     * 判定软件当前是否可以进行操作
     *
     * @return true if no importing otherwise return false
     */
    public boolean canProceed() {
        // True when nothing is importing, or once handleQuickDialImport has run after a successful
        // quick dial import, even while other sources still import.
        return !isImporting() || quickDialImported;
    }

    public void startAutoImport() {
        // Does nothing for anonymous users. After the delay, the continue dialog appears only when
        // the worker's first-import flag is already cleared and the worker reports a failure.
        // importWorker is checked again on the main thread because an account change or destroy
        // may have dropped it in between.
        if (AccountManager.getInstance().hasNonAnonymousUser()) {
            AsyncExecutor.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ensureImportWorker();
                    final ImportAlertController worker = importWorker;
                    if (worker != null && !ImportAlertController.isFirstImport() && worker.hasFailed()) {
                        ActivityUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (importWorker != null) {
                                    importWorker.showContinueDialog(isNotAutoImporting());
                                }
                            }
                        });
                    }
                }
            }, DELAY);
        }
    }

    public void resumeImport() {
        // Mirror of startAutoImport with the opposite first-import condition. After the delay it
        // asks for confirmation on the main thread, but only while the worker's first-import flag
        // is still set, no auto import runs and the worker says a continue prompt is due.
        if (AccountManager.getInstance().hasNonAnonymousUser()) {
            AsyncExecutor.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ensureImportWorker();
                    ActivityUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ImportAlertController.isFirstImport() && !autoImporting && importWorker != null) {
                                if (importWorker.shouldPromptContinue()) {
                                    importWorker.showConfirmDialog(false, isNotAutoImporting());
                                }
                            }
                        }
                    });
                }
            }, DELAY);
        }
    }

    public void setManualImporting(boolean importing) {
        manualImporting = importing;
    }

    private void ensureImportWorker() {
        if (importWorker == null) {
            importWorker = new ImportAlertController();
        }
    }

    /**
     * 触发导入
     */
    public void triggerImport() {
        // Only for non-anonymous users. With no import of any kind a confirm dialog opens;
        // otherwise a short snackbar reports that an import is already running.
        if (AccountManager.getInstance().hasNonAnonymousUser()) {
            ensureImportWorker();

            if (ImportAlertController2.ImportState.IMPORTING_NONE == getImportState()) {
                importWorker.showConfirmDialog(true, isNotAutoImporting());
            } else {
                SnackbarManager.getInstance().makeTextFromResource(R.string.import_status_importing,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    public boolean shouldImport(String name) {
        boolean imported = false;
        // Recording the uid here is what makes onImportEvent accept events for this user.
        accountUid = AccountManager.getInstance().getUserId();
        // isAutoImport is read several times, but only this first read decides whether
        // autoImporting is set and the loading bar shown.
        imported = isAutoImport();
        LogUtils.info(LOG_TAG, name + " should import=" + (isAutoImport() || ImportAlertController.getSharedFlag(name)
                || firstLaunchAfterAutoImport));
        LogUtils.info(LOG_TAG, "isAutoImport = " + imported + " shouldImportAnonymous = "
                + ImportAlertController.getSharedFlag(name) + " mFirstLaunchAfterAutoImportCompleted = "
                + firstLaunchAfterAutoImport);
        if (imported) {
            autoImporting = true;
            ImportDialogs.showLoadingBar(View.VISIBLE);
        }
        // True when an auto import is due, the per-name shared flag is set, or an auto import has
        // already finished during this instance; after completion, that last flag alone makes
        // every name return true.
        return isAutoImport() || ImportAlertController.getSharedFlag(name) || firstLaunchAfterAutoImport;
    }

    public void markAutoImport() {
        LogUtils.info("hello_world", "" + AppEnvironment.getInstance().isCommonDbUpToDate());
        // Unlike shouldImport, this leaves the loading bar alone and skips online anonymous users.
        if (isAutoImport() && !AccountManager.getInstance().isOnlineAnonymous()) {
            this.autoImporting = true;
        }
    }

    private boolean isAutoImport() {
        // Auto import applies only while the common database is not up to date and the
        // first_import preference is still true; once setFirstImport(false) has run, this stays
        // false.
        return !AppEnvironment.getInstance().isCommonDbUpToDate() && isFirstImport();
    }

    public void destroy() {
        LogUtils.info(LOG_TAG, "destroy");
        // Clearing the singleton means a later getInstance builds and registers a new controller.
        // Because first_import is persisted as false, isAutoImport returns false afterwards.
        instance = null;
        if (importWorker != null) {
            importWorker = null;
        }
        setFirstImport(false);
        importCompleted = false;
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Requests a quick dial download once the quick dial import has succeeded.
     */
    private void handleQuickDialImport(ImportEvent event) {
        // Only a successful event from the "quickdial" source triggers this; quickDialImported is
        // set in the same runnable, right after QuickDialEvent(1) is posted.
        if (event.mImportState == ImportEvent.IMPORT_STATE_SUCCESS &&
                "quickdial".equals(event.mImportSource)) {
            ActivityUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    BusProvider.getInstance().post(new QuickDialEvent(1));
                    quickDialImported = true;
                }
            }, 100);
        }
    }

    private void recordImportState(ImportEvent event) {
        ensureImportWorker();
        // Success is true only for IMPORT_STATE_SUCCESS; every other state counts as a failure for
        // that source.
        importWorker.setImportResult(event.mImportSource, event.mImportState == ImportEvent.IMPORT_STATE_SUCCESS);
    }

    private void recordImportProgress(ImportEvent event) {
        ensureImportWorker();
        // onImportEvent calls this before recordImportState, with the same source and success
        // value.
        importWorker.updateRecordStatus(event.mImportSource, (event.mImportState == ImportEvent.IMPORT_STATE_SUCCESS));
    }

    private synchronized boolean isAnonymousImporting() {
        return anonymousImporting;
    }

    public synchronized void setAnonymousImporting(boolean importing) {
        // Logs only when the value actually changes.
        if (anonymousImporting != importing) {
            anonymousImporting = importing;
            LogUtils.info(LOG_TAG, "set anonymous importing = " + anonymousImporting);
        }
    }

    public void showImportDialog() {
        ActivityUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                ensureImportWorker();
                // Visibility follows isImporting when the runnable runs, 100 after the call, not
                // when showImportDialog was called.
                ImportDialogs.showLoadingBar(isImporting() ? View.VISIBLE : View.GONE);
            }
        }, 100);
    }

    public void startQuickDialImport() {
        ensureImportWorker();
        // Posts the quick dial event only when no auto or manual import runs and the worker
        // reports all imports finished.
        if (!isImporting() && importWorker.isFinished()) {
            ActivityUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    BusProvider.getInstance().post(new QuickDialEvent(1));
                }
            });
        }
    }

    @Subscribe
    public void onAccountChangeEvent(AccountChangeEvent event) {
        // An empty event uid falls back to the current user id. Dropping the worker means the next
        // ensureImportWorker starts fresh import records for the new account.
        accountUid = TextUtils.isEmpty(event.mUid) ? AccountManager.getInstance().getUserId() : event.mUid;
        if (importWorker != null) {
            LogUtils.info(LOG_TAG, "account change reset import info");
            importWorker = null;
        }
    }

    @Subscribe
    public void onImportEvent(ImportEvent event) {
        ensureImportWorker();
        // Events are ignored unless an auto or manual import is active and the event uid equals
        // accountUid; TextUtils.equals treats two nulls as equal.
        if (!isImporting() || !TextUtils.equals(accountUid, event.mUid)) {
            return;
        }
        LogUtils.info(LOG_TAG, " isAutoImporting = " + autoImporting + " manually import = " + manualImporting);
        recordImportProgress(event);
        recordImportState(event);
        handleQuickDialImport(event);

        // Completion is judged from the records updated just above. In the auto branch,
        // retryShowDialog gets autoImport true before the flag is cleared, so checkImportResult
        // later receives false. In the manual branch it gets false, so checkImportResult receives
        // true.
        if (importWorker.isFinished()) {
            LogUtils.info(LOG_TAG, "----> all Import Completed");
            ImportDialogs.showLoadingBar(View.GONE);
            importCompleted = false;
            if (autoImporting) {
                LogUtils.info(LOG_TAG, "----> autoImport Completed, set auto import false");
                retryShowDialog(200L, event, autoImporting);
                LogUtils.info(LOG_TAG, "auto import show dialog");
                autoImporting = false;
                // Clearing first_import makes isAutoImport false from now on, while
                // firstLaunchAfterAutoImport keeps shouldImport returning true.
                setFirstImport(false);
                firstLaunchAfterAutoImport = true;
            } else {
                LogUtils.info(LOG_TAG, "manually import show dialog");
                manualImporting = false;
                retryShowDialog(200L, event, autoImporting);
            }
        }
    }

    private void retryShowDialog(final long delay, final ImportEvent event, final boolean autoImport) {
        // Runs only while the account is unchanged, so an account change stops pending retries.
        if (TextUtils.equals(accountUid, event.mUid)) {
            TaskManager.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    ensureImportWorker();
                    importWorker.refreshCounts();
                    importCompleted = true;
                }
            });
            // onImportEvent has just set importCompleted to false, so the first check fails unless
            // the posted refresh has already run. The method then retries every delay (200 from
            // both callers) until the current activity is an MxBrowserActivity, the first inner
            // guide page has been shown and the refresh has run. With no current activity, nothing
            // is shown and no retry is scheduled.
            Activity activity = AppUtils.getCurrentActivity();
            if (activity != null) {
                if ((activity instanceof MxBrowserActivity) && GuideManager.hasShownFirstInnerPage()
                        && importCompleted) {
                    ensureImportWorker();
                    // When items were imported, checkImportResult gets true for manual and false
                    // for auto imports; with no items, a plain success dialog is shown.
                    if (importWorker.hasImportedItems()) {
                        importWorker.checkImportResult(!autoImport);
                    } else {
                        importWorker.showSuccessDialog();
                    }

                } else {
                    ActivityUtils.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            retryShowDialog(delay, event, autoImport);
                        }
                    }, delay);
                }
            }
        }
    }
}
