/*
 * Tracks, per online user, importing three kinds of local data: notes, quick dial entries and
 * auto-fill entries, keyed "infobox", "quickdial" and "pwd_master". On construction it counts each
 * type's rows in the default database and derives a starting status for each. Per-type results and
 * two first-import flags are kept in shared preferences under keys that include the online user's
 * id, so answers change with that user. A typical flow is shouldPromptContinue or
 * showConfirmDialog, then performImport, then updateRecordStatus for each type, then isFinished
 * and checkImportResult. ImportDialogs draws the records and the loading bar.
 */
package com.mx.garralia.sync;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.note.db.NoteDatabaseUtils;
import com.mx.garralia.note.sync.NoteSync;
import com.mx.garralia.quickdial.sync.QuickDialSync;
import com.mx.garralia.utils.ActivityUtils;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImportAlertController {

    public static final String LOG_CAT = "ImportAlertController";
    /**
     * Serves two roles: prefKey puts it in front of every key, and it is also the key for the
     * first-import flag, so that flag's full key is this prefix, the user id, then this prefix
     * again.
     */
    private static final String MX_IMPORT_KEY = "mx_import_";
    /**
     * Stores whether the user accepted an import. Until it is true, resolveStatus reports
     * IMPORT_NONE and ignores the per-type failure flags.
     */
    private static final String MX_HAS_FIRST_START_IMPORT = "mx_has_first_start_import";
    /**
     * Insertion-ordered, so records stay in the order note, quick dial, auto fill, and dialog
     * lines follow that order. Records are changed in place here and also by
     * ImportDialogs.getStatusText.
     */
    private Map<String, ImportRecord> importRecords;

    /**
     * Holds the showToast value from the last confirm-dialog import. When it is true, the cancel
     * button in checkImportResult skips the reimport hint.
     */
    private boolean importRequested;

    /**
     * These three values are the record keys, the dataType strings that ImportDialogs matches, and
     * the per-type failure flag keys.
     */
    private static final String IMPORT_STATUS_NOTE = "infobox";
    private static final String IMPORT_STATUS_QUICK_DIAL = "quickdial";
    private static final String IMPORT_STATUS_AUTO_FILL = "pwd_master";

    public ImportAlertController() {
        importRequested = false;
        importRecords = createImportRecords();
    }

    private static Map<String, ImportRecord> createImportRecords() {
        Map<String, ImportRecord> importer = new LinkedHashMap<>();
        // getOnlineUser() is dereferenced directly, here and in prefKey, so an online user must
        // exist before construction.
        log("user = " + AccountManager.getInstance().getOnlineUser().account);
        ImportRecord noteRecord = createRecord(IMPORT_STATUS_NOTE);
        importer.put(IMPORT_STATUS_NOTE, noteRecord);
        log(noteRecord.toString());
        ImportRecord quickDialRecord = createRecord(IMPORT_STATUS_QUICK_DIAL);
        importer.put(IMPORT_STATUS_QUICK_DIAL, quickDialRecord);
        log(quickDialRecord.toString());
        ImportRecord autoFillRecord = createRecord(IMPORT_STATUS_AUTO_FILL);
        importer.put(IMPORT_STATUS_AUTO_FILL, autoFillRecord);
        log(autoFillRecord.toString());
        return importer;
    }

    private static ImportRecord createRecord(String type) {
        // Counts come from the default database here, while refreshCounts reads the current
        // database.
        int count = countRows(BrowserDatabase.getInstance().getDefaultDatabase(), type);
        return new ImportRecord(type, count, resolveStatus(type, count));
    }

    /**
     * Updates only the counts; each record's status stays as it was.
     */
    public void refreshCounts() {
        if (importRecords != null) {
            for (ImportRecord record : importRecords.values()) {
                record.count = countRows(BrowserDatabase.getInstance().getCurrentDatabase(), record.dataType);
            }
        }
    }

    /**
     * Never returns IMPORT_IMPORTING. For example, count 5 with the has-first-start flag true and
     * a stored failure flag gives IMPORT_FAIL; count 0 gives IMPORT_NONE whatever the flags say.
     */
    private static ImportStatus resolveStatus(String type, int count) {
        if (count == 0) {
            return ImportStatus.IMPORT_NONE;
        }

        if (!hasFirstStartImport()) {
            return ImportStatus.IMPORT_NONE;
        }

        return getSharedFlag(type) ? ImportStatus.IMPORT_FAIL : ImportStatus.IMPORT_COMPLETE;
    }

    /**
     * Any type other than auto fill or note reads the quick dial table. On an exception the stack
     * trace is printed and the count stays 0 unless a cursor was already obtained.
     */
    private static int countRows(SQLiteDatabase db, String type) {
        int count = 0;
        Cursor cursor = null;
        try {
            if (IMPORT_STATUS_AUTO_FILL.equals(type)) {
                cursor = db.rawQuery("select * from mxmagicfill", null);
            }
            else if (IMPORT_STATUS_NOTE.equals(type)) {
                // The note count is the recursive file count under one fixed folder id plus the
                // subfolder count of another. It returns without using a cursor.
                int fileCount = NoteDatabaseUtils.countFilesRecursive(db, "00000001-0000-0000-0000-000000000000");
                count = NoteDatabaseUtils.countSubFolders(db, "00000002-0000-0000-0000-000000000000") + fileCount;
                return count;
            }
            else {
                cursor = db.rawQuery("select * from mxquickdial", null);
            }

            if (cursor == null) {
                return count;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                count = cursor.getCount();
                cursor.close();
            }
        }
        return count;
    }

    public boolean hasFailed() {
        if (importRecords != null) {
            for (ImportRecord record : importRecords.values()) {
                if (record.status == ImportStatus.IMPORT_FAIL) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Defaults to true, so it stays true for each user until clearFirstImport stores false.
     */
    public static boolean isFirstImport() {
        SharedPreferences preferences = SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext());
        return preferences.getBoolean(prefKey(MX_IMPORT_KEY), true);
    }

    public void clearFirstImport() {
        log("set first import false");
        SharedPrefUtils.putBoolean(ApplicationHolder.getApplicationContext(), prefKey(MX_IMPORT_KEY), false);
    }

    public void setHasFirstImport(boolean hasFirstImport) {
        log("set has first import = " + hasFirstImport);
        SharedPrefUtils.putBoolean(ApplicationHolder.getApplicationContext(), prefKey(MX_HAS_FIRST_START_IMPORT), hasFirstImport);
    }

    private static boolean hasFirstStartImport() {
        SharedPreferences preferences = SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext());
        return preferences.getBoolean(prefKey(MX_HAS_FIRST_START_IMPORT), false);
    }

    public synchronized boolean isImporting() {
        if (importRecords != null) {
            for (ImportRecord record : importRecords.values()) {
                if (ImportStatus.IMPORT_IMPORTING == record.status) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For example, user id "42" and key "quickdial" give "mx_import_42quickdial".
     */
    private static String prefKey(String key) {
        String userId = AccountManager.getInstance().getOnlineUser().userId;
        return MX_IMPORT_KEY + userId + key;
    }

    public synchronized static boolean getSharedFlag(String type) {
        return SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext()).getBoolean(prefKey(type), false);
    }

    // The stored flag is true when the import of this type failed.
    public synchronized static void setSharePreference(String type, boolean importResult) {
        // The log shows importResult, but the stored value is its negation, as the comment above
        // notes.
        log("set import share preference " + type + " " + ((importResult) ? "success" : "fail"));
        SharedPrefUtils.putBoolean(ApplicationHolder.getApplicationContext(), prefKey(type), !importResult);
    }

    /**
     * Passing false stores true for every type, so each type reads as failed until
     * setImportResult(type, true) is called for it.
     */
    public synchronized void resetSharedFlags() {
        if (importRecords != null) {
            for (ImportRecord record : importRecords.values()) {
                setSharePreference(record.dataType, false);
            }
        }
    }

    public boolean hasImportedItems() {
        if (importRecords != null) {
            int count = 0;
            for (ImportRecord record : importRecords.values()) {
                count += record.count;
            }

            // An empty map, or all counts at zero, gives false; a null map also gives false.
            return count > 0;
        }
        return false;
    }

    /**
     * A zero-count type resolves to IMPORT_NONE, which is not COMPLETE. Example: first import,
     * signed-in user, notes COMPLETE with 3 rows and quick dial NONE with 0 rows give
     * allImportCompleted false and a total of 3, so the method returns true.
     */
    public boolean shouldPromptContinue() {
        boolean isUserOnline = !AccountManager.getInstance().isOnlineAnonymous();
        boolean allImportCompleted = true;
        int totalCount = 0;
        if (importRecords != null) {
            for (ImportRecord record : importRecords.values()) {
                boolean localImportCompleted = (record.status == ImportStatus.IMPORT_COMPLETE);
                totalCount += record.count;
                allImportCompleted = localImportCompleted ? allImportCompleted : false;
            }
        }
        boolean firstImport = isFirstImport();
        log("isFirstImport = " + firstImport + " isUserOnline = " + isUserOnline
                + " allImportCompleted = " + allImportCompleted + " totalCount = " + totalCount);

        return firstImport && isUserOnline && !allImportCompleted && totalCount > 0;
    }

    /**
     * Persists the result only. Each record's in-memory status changes only through
     * updateRecordStatus.
     */
    public synchronized void setImportResult(String dataType, boolean result) {
        setSharePreference(dataType, result);
    }

    /**
     * The import button starts the import and may show a snackbar. Cancel shows the reimport hint
     * only when showToast is false, then clears the first-import flag so isFirstImport returns
     * false afterwards.
     */
    public void showConfirmDialog(final boolean showToast, boolean is_mx5) {
        if (importRecords != null) {
            ImportDialogs.showImportDialog(importRecords, R.string.import_title_guest_data_tip, false, R.string.import_button_import,
                    R.string.common_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ImportAlertController.this.performImport(true);
                            if (showToast) {
                                SnackbarManager.getInstance().makeTextFromResource(R.string.import_status_importing, 0).show();
                            }
                            ImportAlertController.this.importRequested = showToast;
                            dialog.dismiss();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (!showToast) {
                                showReimportHint(is_mx5);
                            }
                            clearFirstImport();
                        }
                    }, is_mx5);
        }
    }

    public void performImport(boolean hasImported) {
        // Flags are reset before the syncs start, so any type whose result is never stored still
        // reads as failed.
        resetSharedFlags();
        QuickDialSync.startSync(0, true);
        NoteSync.startSync(0, true);
        SyncManager.getInstance().startSync("auto_fill_syncer");
        clearFirstImport();
        // hasImported is stored as the has-first-start flag; resolveStatus needs it true to report
        // anything but IMPORT_NONE.
        setHasFirstImport(hasImported);
        // After this, isImporting returns true and isFinished returns false until every type is
        // updated.
        markAllImporting();
        ImportAlertController2.getInstance().setManualImporting(true);
        ImportDialogs.showLoadingBar(View.VISIBLE);
    }

    private void showReimportHint(boolean is_mx5) {
        ImportDialogs.showMessageDialog(null, R.string.import_title_tip, ApplicationHolder.getString(R.string.import_core_msg_reimport_hint),
                R.string.common_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming stores false, so controllers built later resolve every type
                        // as IMPORT_NONE.
                        setHasFirstImport(false);
                        dialog.dismiss();
                    }
                }, is_mx5);
    }

    /**
     * A record still in IMPORT_NONE or IMPORT_IMPORTING makes this false; a null map gives true.
     */
    public boolean isFinished() {
        if (importRecords != null) {
            for (ImportRecord record : importRecords.values()) {
                if (ImportStatus.IMPORT_COMPLETE != record.status && ImportStatus.IMPORT_FAIL != record.status) {
                    return false;
                }
            }
        }

        return true;
    }

    public void showSuccessDialog() {
        ActivityUtils.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // No records are passed, so the dialog shows only a title and an OK button.
                ImportDialogs.showMessageDialog(null, R.string.import_title_success, null,
                        R.string.common_ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, false);
            }
        });
    }

    public void showContinueDialog(final boolean is_mx5) {
        // importRecords is passed without a null check; with showAll true, each line carries its
        // status.
        ImportDialogs.showImportDialog(importRecords, R.string.import_title_continue, true,
                R.string.import_button_continue, R.string.common_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        performImport(true);
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showReimportHint(is_mx5);
                        dialog.dismiss();
                    }
                }, is_mx5);
    }

    public void checkImportResult(final boolean is_mx5) {

        ActivityUtils.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The status is checked before the dialog text is built. Building that text
                    // sets any zero-count record to COMPLETE, which can change the result of a
                    // later check.
                    if (allHaveStatus(ImportStatus.IMPORT_COMPLETE)) {
                        ImportDialogs.showMessageDialog(importRecords, R.string.import_title_success, null,
                                R.string.common_ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }, is_mx5);
                    }
                    else {
                        ImportDialogs.showImportDialog(importRecords, R.string.import_title_fail, true,
                                R.string.import_button_reimport, R.string.common_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        performImport(true);
                                        dialog.dismiss();
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (!importRequested) {
                                            showReimportHint(is_mx5);
                                        }
                                        dialog.dismiss();
                                    }
                                }, is_mx5);
                    }
                } catch (Exception e) {
                    // Only the message is logged; no dialog is shown for this check.
                    log(e.getMessage());
                }
            }
        });
    }

    private void markAllImporting() {
        if (importRecords != null) {
            for (ImportRecord record : importRecords.values()) {
                record.status = ImportStatus.IMPORT_IMPORTING;
            }
        }
    }

    /**
     * A null map counts as every record having the status.
     */
    private boolean allHaveStatus(ImportStatus type) {
        if (importRecords != null) {
            for (ImportRecord record : importRecords.values()) {
                if (type != record.status) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Fields are package-private and changed directly by both classes; count and status are read
     * fresh each time a dialog is built.
     */
    static class ImportRecord {
        int count;
        String dataType;
        ImportStatus status;

        public ImportRecord(String dataType, int count, ImportStatus status) {
            super();
            this.dataType = dataType;
            this.count = count;
            this.status = status;
        }

        @Override
        public String toString() {
            return dataType + " count=" + count + " status=" + status;
        }
    }

    enum ImportStatus {
        IMPORT_NONE, IMPORT_COMPLETE, IMPORT_IMPORTING, IMPORT_FAIL
    }

    /**
     * Types not in the map are ignored, and nothing is saved to preferences here.
     */
    public void updateRecordStatus(String type, boolean success) {
        if (importRecords != null) {
            ImportRecord record = importRecords.get(type);
            if (record != null) {
                log("update import info " + record.dataType + (success ? " completed" : " failed"));
                record.status = success ? ImportStatus.IMPORT_COMPLETE : ImportStatus.IMPORT_FAIL;
            }
        }
    }

    static void log(String msg) {
        LogUtils.info(LOG_CAT, msg);
    }
}
