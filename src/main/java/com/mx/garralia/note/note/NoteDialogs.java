/*
 * Shows bottom-sheet confirmation and info dialogs for notes and folders, and runs the database
 * work that follows a confirmation. The entry points confirmDelete and confirmClear route on
 * filterType to a folder variant or a note variant. A confirmed action calls deleteNote (move to
 * trash) or deleteNoteRecord (permanent delete). Both run on AsyncExecutor and post an
 * OperationResult back through MainThreadRunner, so the caller's ResultCallback fires on the main
 * thread. showConfirmDialog builds a two-button dialog from a layout and reports the user's choice
 * as a ConfirmResult. Every dialog casts the Context to Activity to size itself, so callers must
 * pass an Activity or get a ClassCastException.
 */
package com.mx.garralia.note.note;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.NoteLauncher;
import com.mx.garralia.note.db.NoteDatabaseUtils;
import com.mx.garralia.note.db.NoteDbHelper;
import com.mx.garralia.note.db.TrashDbHelper;
import com.mx.garralia.note.note.listener.ConfirmResult;
import com.mx.garralia.note.note.listener.MainThreadRunner;
import com.mx.garralia.note.note.listener.OperationResult;
import com.mx.garralia.note.note.listener.ResultCallback;
import com.mx.garralia.note.utils.NoteCacheManager;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.widget.MxAlertDialog;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.codec.FileUtils;
import com.mx.brisarex.text.DateUtils;

public class NoteDialogs {
    /**
     * Routes on filterType: 0 goes to the folder dialog and any other value goes to the
     * move-to-trash confirmation. In both cases the callback later receives the OperationResult of
     * the database step.
     */
    public static void confirmDelete(final Context context, final Note note, final ResultCallback callback) {
        if (note.filterType == 0) {
            confirmDeleteFolder(context, note, callback);
        } else {
            confirmMoveToTrash(context, note, callback);
        }
    }

    /**
     * Confirming moves the folder to trash through deleteNote. Cancel only dismisses the dialog,
     * so in that case the callback is never called.
     */
    public static void confirmDeleteFolder(final Context context, final Note note, final ResultCallback callback) {

        String titleHint = context.getString(R.string.note_delete_folder_msg_title);
        // The summary resource is a format string whose single argument is the folder title.
        String contentHint = String.format(context.getString(R.string.note_delete_folder_msg_summary), note.title);

        MxAlertDialog.Builder builder = new MxAlertDialog.Builder(context);
        Dialog dialog = builder.setTitle(titleHint, (int) context.getResources().getDimension(R.dimen.common_text_size_normal), SkinLoader.getInstance().getColor(R.color.common_text_black_dark))
                .setMessage(contentHint, (int) context.getResources().getDimension(R.dimen.common_text_size_small), SkinLoader.getInstance().getColor(R.color.common_text_black_caption))
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.common_confirm, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismisses first and then queues the background move, so the callback
                        // arrives later on the main thread.
                        dialog.dismiss();
                        deleteNote(note, callback);
                    }
                })
                .setCancelable(true)
                .setFlags(MxAlertDialog.FLAG_BOTTOM_SHEET)
                .setActivityWidth((Activity) context)
                .create();
        dialog.show();
    }

    /**
     * Uses the generic confirm dialog with the trash message as the confirm button label and the
     * layout's default cancel label. Only a ConfirmResult whose isConfirmed is true starts the
     * move; a false result does nothing.
     */
    public static void confirmMoveToTrash(Context context, final Note note, final ResultCallback callback) {
        showConfirmDialog(context, context.getString(R.string.note_move_trash_message), null, new ResultCallback() {
            @Override
            public void onResult(OperationResult result) {
                if (result instanceof ConfirmResult) {
                    ConfirmResult confirmResult = ConfirmResult.class.cast(result);
                    if (confirmResult.isConfirmed()) {
                        // deleteNote only queues background work, so the conflict updates below
                        // run right away on this thread and do not wait for the move to finish.
                        deleteNote(note, callback);
                        // conflictType 4 has its conflict state set to false and conflictType 3
                        // has its conflict pair cleared. Any other value gets no conflict update.
                        if (note.conflictType == 4) {
                            NoteDbHelper.setConflictState(BrowserDatabase.getInstance().getCurrentDatabase(), note, false);
                        } else if (note.conflictType == 3) {
                            NoteDbHelper.clearConflictPair(BrowserDatabase.getInstance().getCurrentDatabase(), note);
                        }
                    }
                }
            }
        });
    }

    /**
     * Uses the same filterType routing as confirmDelete, but both targets delete permanently
     * through deleteNoteRecord instead of moving to trash.
     */
    public static void confirmClear(Context context, final Note note, final ResultCallback callback) {
        if (note.filterType == 0) {
            confirmClearFolder(context, note, callback);
        } else {
            confirmClearTrash(context, note, callback);
        }
    }

    /**
     * Permanently deletes a single trashed note. On confirm, a background task first updates the
     * conflict bookkeeping and then calls deleteNoteRecord, which queues a second background task
     * for the delete itself.
     */
    public static void confirmClearTrash(Context context, final Note note, final ResultCallback callback) {
        String titleHint = context.getString(R.string.note_clear_note_dialog_title);
        String contentHint = context.getString(R.string.note_clear_trash_dialog_hint);
        new MxAlertDialog.Builder(context)
                .setTitle(titleHint,
                        (int) context.getResources().getDimension(R.dimen.common_text_size_normal),
                        SkinLoader.getInstance().getColor(R.color.common_text_black_dark))
                .setMessage(contentHint, (int) context.getResources().getDimension(R.dimen.common_text_size_small),
                        SkinLoader.getInstance().getColor(R.color.common_text_black_caption))
                .setCancelable(true)
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setNeutralButton(R.string.common_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AsyncExecutor.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                // Mirrors the conflict handling in confirmMoveToTrash, but here it
                                // runs off the main thread and before the delete is queued.
                                if (note.conflictType == 4) {
                                    NoteDbHelper.setConflictState(BrowserDatabase.getInstance().getCurrentDatabase(), note, false);
                                } else if (note.conflictType == 3) {
                                    NoteDbHelper.clearConflictPair(BrowserDatabase.getInstance().getCurrentDatabase(), note);
                                }
                                deleteNoteRecord(note, callback);
                            }
                        });
                    }
                })
                .setFlags(MxAlertDialog.FLAG_BOTTOM_SHEET)
                .setActivityWidth((Activity) context)
                .create()
                .show();
    }

    /**
     * Counts the folder's sub-folders and files on the calling thread to build the message, then
     * deletes the folder permanently on confirm.
     */
    private static void confirmClearFolder(Context context, final Note note, final ResultCallback callback) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        int folderCount = NoteDatabaseUtils.countSubFolders(db, note.noteId);
        int fileCount = NoteDatabaseUtils.countFilesRecursive(db, note.noteId);
        // Builds the count phrase. For example, fileCount 3 and folderCount 2 give the formatted
        // file phrase for 3, then the connector string, then the formatted folder phrase for 2.
        // The connector is added only when a file phrase comes before it.
        StringBuilder contextBuilder = new StringBuilder("");
        if (fileCount >= 0) {
            contextBuilder.append(String.format(context.getString(R.string.note_count_message), fileCount));
        }
        if (folderCount >= 0) {
            if (fileCount >= 0) {
                contextBuilder.append(context.getString(R.string.note_clear_trash_content_connector_message));
            }
            contextBuilder.append(String.format(context.getString(R.string.note_folder_count_message), folderCount));
        }

        // The dialog message takes two format arguments: the folder title and the count phrase
        // built above.
        String contentText = String.format(context.getString(R.string.note_clear_trash_dialog_folder), note.title, contextBuilder.toString());
        new MxAlertDialog.Builder(context)
                .setTitle(context.getString(R.string.note_clear_folder_dialog_title),
                        (int) context.getResources().getDimension(R.dimen.common_text_size_normal),
                        SkinLoader.getInstance().getColor(R.color.common_text_black_dark))
                .setMessage(contentText, (int) context.getResources().getDimension(R.dimen.common_text_size_small),
                        SkinLoader.getInstance().getColor(R.color.common_text_black_caption))
                .setCancelable(true)
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setNeutralButton(R.string.common_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // deleteNoteRecord queues its own background task, so this outer task only
                        // hands the work on.
                        AsyncExecutor.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                deleteNoteRecord(note, callback);
                            }
                        });
                    }
                })
                .setFlags(MxAlertDialog.FLAG_BOTTOM_SHEET)
                .setActivityWidth((Activity) context)
                .create()
                .show();
    }

    /**
     * On confirm, opens the note in the editor with the given target folder. No database change
     * happens in this method, and cancel does nothing.
     */
    public static void confirmRestore(final Context context, final Note note, final String folder) {
        showConfirmDialogWithColors(context, context.getString(R.string.note_restore_title), R.color.common_selector_btn_text, R.drawable.common_btn_bg, null, new ResultCallback() {

            @Override
            public void onResult(OperationResult result) {
                if (result instanceof ConfirmResult) {
                    ConfirmResult confirmResult = ConfirmResult.class.cast(result);
                    if (confirmResult.isConfirmed()) {
                        openNoteEditor(context, note, folder);
                    }
                }
            }
        });
    }

    /**
     * Passing 0 for both resource ids keeps the layout's default button text colour and
     * background.
     */
    public static void showConfirmDialog(Context context, String confirm, String cancel, ResultCallback result) {
        showConfirmDialogWithColors(context, confirm, 0, 0, cancel, result);
    }

    /**
     * Inflates the two-button layout into a bottom-sheet dialog with no top padding. Empty or null
     * labels and zero resource ids leave the layout defaults in place. Each button reports a
     * ConfirmResult, true for confirm and false for cancel, and then dismisses. Cancelling the
     * dialog any other way reports nothing.
     */
    public static void showConfirmDialogWithColors(Context context, String confirm, int confirmTxtBgId, int confirmBgId, String cancel, ResultCallback result) {
        MxAlertDialog.DialogParams params = new MxAlertDialog.DialogParams();
        params.setWidth(((Activity) context).getWindow().getAttributes().width);
        final Dialog dialog = new MxAlertDialog.Builder(context)
                .setCancelable(true)
                .setFlags(MxAlertDialog.FLAG_BOTTOM_SHEET | MxAlertDialog.FLAG_NO_TOP_PADDING)
                .setActivityWidth((Activity) context).create();
        View confirmView = View.inflate(context, R.layout.note_confirm_dialog_layout, null);
        Button confirmBtn = (Button) confirmView.findViewById(R.id.confirm_btn);
        if (!TextUtils.isEmpty(confirm)) {
            confirmBtn.setText(confirm);
        }
        if (confirmTxtBgId != 0) {
            confirmBtn.setTextColor(SkinLoader.getInstance().getColorStateList(confirmTxtBgId));
        }
        if (confirmBgId != 0) {
            confirmBtn.setBackgroundDrawable(SkinLoader.getInstance().getDrawable(confirmBgId));
        }
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null callback is allowed, and the button then only dismisses the dialog.
                if (result != null) {
                    result.onResult(new ConfirmResult(true));
                }
                dialog.dismiss();
            }
        });
        Button cancelBtn = (Button) confirmView.findViewById(R.id.cancel_btn);
        if (!TextUtils.isEmpty(cancel)) {
            cancelBtn.setText(cancel);
        }
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (result != null) {
                    result.onResult(new ConfirmResult(false));
                }
                dialog.dismiss();
            }
        });
        dialog.setContentView(confirmView);
        dialog.show();
    }

    /**
     * Moves the note to trash for the current user on a background thread and reports the boolean
     * outcome through MainThreadRunner, so the callback runs on the main thread. For an encrypted
     * entry with filterType 0, setOfFlag is then called with false, whether or not the move
     * succeeded.
     */
    public static void deleteNote(final Note note, final ResultCallback callback) {
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
                boolean result = TrashDbHelper.moveNoteToTrash(db, note, AccountManager.getInstance().getUserId());
                if (note.encrypted && note.filterType == 0) {
                    NoteDbHelper.setOfFlag(db, note.noteId, false);
                }
                MainThreadRunner.notifyResult(callback, new OperationResult(result));
            }
        });
    }

    /**
     * Deletes the note permanently for the current user on a background thread and posts the
     * boolean outcome to the callback on the main thread. A null callback just skips the
     * notification.
     */
    public static void deleteNoteRecord(final Note note, final ResultCallback callback) {
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
                boolean result = TrashDbHelper.deleteNotePermanently(db, AccountManager.getInstance().getUserId(), note);
                MainThreadRunner.notifyResult(callback, new OperationResult(result));
            }
        });
    }

    /**
     * A null note is ignored. Otherwise the editor opens in FolderChooserFragment.TYPE_EDIT mode
     * with the folder passed through and null as the third argument.
     */
    public static void openNoteEditor(Context context, Note note, String folder) {
        if (note != null) {
            NoteLauncher.openNoteEditor(context, note, null, folder, FolderChooserFragment.TYPE_EDIT);
        }
    }

    /**
     * Shows a read-only bottom sheet with the created and modified times, cached content size,
     * sync state and share state. A null note shows nothing.
     */
    public static void showNoteInfo(Context context, Note note) {
        if (note != null) {
            final Dialog dialog = new MxAlertDialog.Builder(context)
                    .setCancelable(true)
                    .setFlags(MxAlertDialog.FLAG_BOTTOM_SHEET | MxAlertDialog.FLAG_NO_TOP_PADDING)
                    .setActivityWidth((Activity) context).create();
            View confirmView = View.inflate(context, R.layout.note_info_layout, null);
            TextView.class.cast(confirmView.findViewById(R.id.note_create_time_tv)).setText(DateUtils.formatMinutes(note.createTime));
            TextView.class.cast(confirmView.findViewById(R.id.note_modify_time_tv)).setText(DateUtils.formatMinutes(note.updateTime));
            // The size comes from the cached content for the current user and note id, and
            // FileUtils formats it for display.
            long fileSize = NoteCacheManager.getInstance().getContentLength(AccountManager.getInstance().getUserId(), note.noteId);
            String size = FileUtils.formatFileSize(context, fileSize).toString();
            TextView.class.cast(confirmView.findViewById(R.id.note_filesize_tv)).setText(size);
            String syncStatus;
            // status 0 shows the synced label, and any other status shows the not-synced label.
            if (note.status == 0) {
                syncStatus = context.getString(R.string.common_sync_yet);
            } else {
                syncStatus = context.getString(R.string.common_sync_not);
            }
            TextView.class.cast(confirmView.findViewById(R.id.note_sync_status_tv)).setText(syncStatus);
            // The share row is hidden for an online anonymous account or when the parent is in
            // trash. Otherwise noteShare 1 shows the shared label and any other value shows the
            // not-shared label.
            if (AccountManager.getInstance().isOnlineAnonymous() || TrashDbHelper.isInTrash(note.parentId)) {
                confirmView.findViewById(R.id.note_share_status_layout).setVisibility(View.GONE);
            } else {
                TextView tv = (TextView) confirmView.findViewById(R.id.note_share_status_tv);
                tv.setText(note.noteShare == 1 ? context.getString(R.string.note_share_yet) : context.getString(R.string.note_share_not));
            }
            Button.class.cast(confirmView.findViewById(R.id.note_close_btn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setContentView(confirmView);
            dialog.show();

        }
    }

}
