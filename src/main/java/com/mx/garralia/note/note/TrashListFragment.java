/*
 * Lists the trash on top of MultiLayerListFragment. At the trash root, loadData reads trashed
 * notes and regroups conflict pairs; inside a trashed folder it reads that folder's children. Row
 * buttons and toolbar items clear or restore entries through NoteDialogs. A chosen destination
 * folder arrives as a ParentFolderEvent and is used only when its tag matches this fragment's;
 * restoreNote then writes on a background thread, and a callback updates the list on the main
 * thread. Clearing the whole trash counts entries off the main thread, confirms in a bottom-sheet
 * dialog, then empties both the database and the adapter.
 */
package com.mx.garralia.note.note;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.core.Interface.PageCallback;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.event.SyncEvent;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.NoteLauncher;
import com.mx.garralia.note.db.NoteDbHelper;
import com.mx.garralia.note.db.TrashDbHelper;
import com.mx.garralia.note.note.listener.MainThreadRunner;
import com.mx.garralia.note.note.listener.OperationResult;
import com.mx.garralia.note.note.listener.ResultCallback;
import com.mx.garralia.note.utils.FolderDepthStore;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.utils.ActivityUtils;
import com.mx.garralia.widget.MxAlertDialog;
import com.mx.garralia.widget.MxToolBar;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.log.LogUtils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class TrashListFragment extends MultiLayerListFragment {
    private TrashListAdapter adapter;
    /**
     * Serves as both the log tag and the event tag; ParentFolderEvents are acted on only when
     * their tag equals this value.
     */
    private final String tag = "TrashListFragment";

    @Override
    public RecyclerView.Adapter getListAdapter() {
        if (adapter == null) {
            adapter = new TrashListAdapter(getActivity());
            adapter.setItemListener(this);
        }
        return adapter;
    }

    @Override
    public void onToolbarCreated(MxToolBar toolbar2) {
        setToolbarTitle(readArguments());
        getToolbar2().scheduleWidthCheck();
        // Item 1 is the clear action; onFolderOpened swaps its icon and adds item 2 for restoring
        // inside a folder.
        toolbar2.addMenuItem(1 ,R.drawable.note_clear_trash_img_selector,0);
        toolbar2.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The base class gets the first chance to consume the back press; only if it does
                // not does the activity, which must implement PageCallback, get asked to update.
                if (!consumeBackPress()) {
                    PageCallback callback = (PageCallback) getActivity();
                    callback.notifyUpdate();
                }
            }
        });
    }

    @Override
    public void onToolbarItemClick(int position, View v) {
        super.onToolbarItemClick(position, v);
        switch (position) {
            case 1:
                // At the trash root, which has this fixed id, item 1 counts and then empties the
                // whole trash; inside a folder it clears just that folder and leaves it on
                // success.
                if ("00000002-0000-0000-0000-000000000000".equals(parentId)) {
                    loadTrashCount(BrowserDatabase.getInstance().getCurrentDatabase());
                } else {
                    NoteDialogs.confirmClear(getActivity(), parentNote, new ResultCallback() {
                        @Override
                        public void onResult(OperationResult result) {
                            if (result.isSuccess()) {
                                getActivity().onBackPressed();
                            }
                        }
                    });
                }
                adapter.closeOpenItem();
                break;
            case 2:
                // Item 2 restores the opened folder itself, passing the tag that
                // onParentFolderSelected matches.
                NoteDialogs.confirmRestore(getActivity(), parentNote, tag);
                adapter.closeOpenItem();
                break;
        }
    }

    @Override
    public int getBottomLayoutRes() {
        return super.getBottomLayoutRes();
    }

    @Override
    public void onBottomViewInflated(View view) {
        super.onBottomViewInflated(view);
    }

    @Override
    public View createEmptyView() {
        TextView tv = new TextView(getActivity());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.note_empty_margin_top);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        tv.setText(R.string.note_empty_hint_msg);
        tv.setLayoutParams(params);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setTextColor(SkinLoader.getInstance().getColor(R.color.common_text_black_caption));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.common_text_size_small));
        return tv;
    }

    @Override
    public void loadData() {
        final SQLiteDatabase database = BrowserDatabase.getInstance().getCurrentDatabase();
        // A folder on the stack other than the fixed root id lists its children. An empty stack or
        // the root lists the trash itself, where conflict pairs get regrouped.
        if (folderStack != null && !folderStack.isEmpty() && !folderStack.peek().equals("00000002-0000-0000-0000-000000000000")) {
            notes = NoteDbHelper.getChildNotes(database, folderStack.peek());
        } else {
            notes = TrashDbHelper.getTrashNotes(database);
            arrangeNotes(notes);
        }
    }

    /*
    * Places each conflict copy (conflict type 4) right after the note (conflict type 3)
    * whose conflictSrcId is the copy's id.
    */
    private void arrangeNotes(List<Note> notes) {
        List<Note> conflictNotes = new ArrayList<>();
        for (Note note : notes) {
            if (!TextUtils.isEmpty(note.conflictSrcId)
                    && note.conflictType == 4
                    && note.conflictSrcId.contains("***")) {
                conflictNotes.add(note);
            }
        }

        // Each copy is removed where it sits and re-inserted by iterator.add right after its type
        // 3 partner. next() does not return the added element, so the order of the query does not
        // matter. A copy with no partner in the list ends up left out.
        ListIterator<Note> iterator = notes.listIterator();
        while (iterator.hasNext()) {
            Note note = iterator.next();
            if (conflictNotes.contains(note)) {
                iterator.remove();
            } else {
                if (!TextUtils.isEmpty(note.conflictSrcId)
                        && note.conflictType == 3) {
                    for (Note conflictNote: conflictNotes) {
                        if (conflictNote.noteId.equals(note.conflictSrcId)) {
                            iterator.add(conflictNote);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void refreshEmptyView() {
        // The loaded list reaches the adapter before the base class decides whether to show the
        // empty view.
        adapter.setNotes(notes);
        super.refreshEmptyView();
    }

    @Override
    public void onItemClick(Note note, View view) {
        if (null != note) {
            // Folders open in place. A note with entry type 1 applies its pending change and opens
            // its summary as a URL, and other notes open in the default note view.
            if (note.filterType == 0) {
                openFolder(note.noteId);
            } else if (note.filterType == 1) {
                if (note.entryType == 1) {
                    NoteUtils.applyPendingChange(BrowserDatabase.getInstance().getCurrentDatabase(),note);
                    ActivityUtils.openUrl(note.summary, getActivity());
                } else {
                    NoteLauncher.openNoteDefault(getActivity(), note);
                }
            }
        }
    }

    @Override
    public void onItemLongClick(final Note note, View view, final int position) {
        switch (view.getId()) {
            case R.id.folder_del_btn://删除文件夹
            case R.id.note_del_btn://删除笔记
                final int conflictType = note.conflictType;
                NoteDialogs.confirmClear(getActivity(), note, new ResultCallback() {
                    @Override
                    public void onResult(OperationResult result) {
                        if (result.isSuccess()) {
                            if (isDetached()) return;
                               // Deleting either side of a conflict pair reloads the whole list so
                               // that arrangeNotes rebuilds the pairing; other deletions drop just
                               // that row.
                               if (conflictType == 3 || conflictType == 4) {
                                    loadNotes();
                                } else {
                                    adapter.removeNote(note);
                                    adapter.notifyDataSetChanged();
                                }
                        }
                    }
                });
                adapter.closeOpenItem();
                break;
            case R.id.folder_edit_btn://还原文件夹
            case R.id.note_edit_btn://还原笔记
                // A conflict copy (type 4) is restored through processNote instead of the restore
                // dialog.
                if (note.conflictType == 4) {
                    adapter.closeOpenItem();
                    processNote(position, note);
                } else {
                    NoteDialogs.confirmRestore(getActivity(), note, tag);
                }
                adapter.closeOpenItem();
                break;
        }
    }

    @Subscribe
    public void onTrashListRemoveItem(NoteEvents.RemoveItemEvent event) {
        // Removes the adapter row with this id, whichever screen posted the event.
        String id = event.getId();
        adapter.removeNoteById(id);
    }

    /**
     * Restores the event's target note into the folder given as its source note.
     *
     * @param event tag: tag value
     *              sourceNote: the selected folder
     *              targetNote: the note to restore
     */
    @Subscribe
    public void onParentFolderSelected(NoteEvents.ParentFolderEvent event) {
        // Events that arrive after the fragment has left its activity are dropped.
        if (getActivity() == null || isDetached()) return;

        LogUtils.info(tag, "onParentFolderSelected:" + isHidden() + " tag:" + event.getTag());
        if (event.getTag().equals(tag)) {
            NoteEvents.ParentFolderEvent folderEvent = event;
            final Note noteSource = folderEvent.getSourceNote();
            final Note noteTarget = folderEvent.getTargetNote();
            if (noteSource == null || noteTarget == null) return;

            // The chosen destination is stored as the trash's last parent before the restore
            // starts.
            NoteUtils.saveTrashLastParentId(noteSource.noteId);
            ResultCallback callback;
            // Restoring the open folder itself (the same object as parentNote) leaves the folder
            // on success. Otherwise the row position is looked up now, before the background
            // restore runs, and that row is removed on success.
            if (noteTarget == parentNote) {
                callback = new ResultCallback() {
                    @Override
                    public void onResult(OperationResult result) {
                        if (result.isSuccess()) {
                            if (isDetached() || getActivity() == null) return;
                            getActivity().onBackPressed();
                            LogUtils.info(tag, "restore success");
                        }
                    }
                };
            } else {
                final int position = adapter.findPosition(noteTarget);
                callback = new ResultCallback() {
                    @Override
                    public void onResult(OperationResult result) {
                        if (result.isSuccess()) {
                            if (isDetached()) return;
                            adapter.removeItem(position);
                            LogUtils.info(tag, "restore success");
                        }
                    }
                };
            }

            restoreNote(noteTarget, noteSource.noteId, callback);
        }
    }

    /**
     * Counts trashed folders and notes, then shows the clear trash dialog.
     */
    private void loadTrashCount(final SQLiteDatabase database) {
        // Both counts are read off the main thread, and the dialog is shown back on it.
        AsyncExecutor.getInstance()
                .execute(new Runnable() {
                    @Override
                    public void run() {
                        final int folderCount = TrashDbHelper.getTrashSize(database);
                        final int noteCount = TrashDbHelper.getTrashCount(database);
                        MainThreadRunner.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                showClearTrashDialog(folderCount, noteCount);
                            }
                        });
                    }
                });
    }

    private void showClearTrashDialog(int folderCount, int noteCount) {
        // With 3 notes and 2 folders, the message joins the note count text, the connector and the
        // folder count text; with notes only, it holds just the first part. With both counts zero,
        // a snackbar says there is nothing to clear.
        if (folderCount > 0 || noteCount > 0) {
            String numberMessage = "";
            if (noteCount > 0) {
                numberMessage = String.format(getString(R.string.note_count_message),
                        noteCount);
            }
            if (folderCount > 0) {
                if (noteCount > 0) {
                    numberMessage += getString(R.string.note_clear_trash_content_connector_message);
                }
                numberMessage += String.format(getString(R.string.note_folder_count_message),
                        folderCount);
            }
            String message = String.format(getString(R.string.note_clear_trash_dialog), numberMessage)
                    + getString(R.string.note_clear_trash_dialog_hint);
            new MxAlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.note_clear_trash_dialog_title),
                            (int) getResources().getDimension(R.dimen.common_text_size_normal),
                            SkinLoader.getInstance().getColor(R.color.common_text_black_dark))
                    .setMessage(message, (int) getResources().getDimension(R.dimen.common_text_size_small),
                            SkinLoader.getInstance().getColor(R.color.common_text_black_caption))
                    .setCancelable(true)
                    .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setNeutralButton(R.string.note_clear, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Emptying runs in the background for the current user id. The adapter
                            // is then cleared on the UI thread unless the fragment is detached.
                            AsyncExecutor.getInstance()
                                    .execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            TrashDbHelper.emptyTrash(BrowserDatabase.getInstance().getCurrentDatabase(),
                                                    AccountManager.getInstance().getUserId());
                                            TaskManager.getInstance().runOnUiThread(getActivity(), new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!isDetached()) {
                                                        adapter.setNotes(null);
                                                    }
                                                    LogUtils.info(tag, " trash clear success");
                                                }
                                            });
                                        }
                                    });
                        }
                    })
                    .setFlags(MxAlertDialog.FLAG_BOTTOM_SHEET)
                    .setActivityWidth(getActivity())
                    .create()
                    .show();
        } else {
            SnackbarManager.getInstance().showTextResource(R.string.note_clear_empty);
        }
    }

    @Override
    public void onFolderOpened(Note parentNote) {
        adapter.setNotes(notes);
        // Inside a titled folder, the toolbar gains restore item 2 and the right icon becomes
        // delete; at the root, item 2 is removed and the clear icon returns.
        if(parentNote != null && !TextUtils.isEmpty(parentNote.title)) {
            getToolbar2().addMenuItem(2,R.drawable.note_sideslip_trash_restore_img_selector,0);
            getToolbar2().getRightMenu().setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sideslip_trash_delete_img_selector));
        } else {
            getToolbar2().removeMenuItem(2);
            getToolbar2().getRightMenu().setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_clear_trash_img_selector));
        }

        super.onFolderOpened(parentNote);
    }

    @Override
    public String readArguments() {
        // The toolbar title is always the trash string, whatever arguments were passed.
        return getString(R.string.note_trash);
    }

    /**
     * 子线程中执行还原操作，成功后通知回调
     */
    private void restoreNote(final Note targetNote, final String sourceNodeId, final ResultCallback callback) {
        AsyncExecutor.getInstance()
        .execute(new Runnable() {
            @Override
            public void run() {
                // The folder-depth record flag is set before restoring, and only when the stored
                // last folder no longer exists or is in the trash.
                if (FolderDepthStore.hasInvalidLastFolder()) {
                    FolderDepthStore.setFirstEnterRecordRequired(true);
                }
                // Conflict records are cleared only for notes (filterType 1). A failed restore
                // posts no result, so the list stays as it is.
                final boolean restoreResult = TrashDbHelper.restoreNote(BrowserDatabase.getInstance().getCurrentDatabase(), targetNote, sourceNodeId);
                if (restoreResult) {
                    if (targetNote.filterType == 1) {
                        NoteDbHelper.clearConflictPair(BrowserDatabase.getInstance().getCurrentDatabase(), targetNote);
                    }
                    MainThreadRunner.notifyResult(callback, new OperationResult(restoreResult));
                }
            }
        });
    }

    @Subscribe
    public void onSyncEvent(SyncEvent event) {
        if(event != null){
            LogUtils.info("NoteBaseListFragment","SyncEvent:"+event.toString());
            // Only a successful sync with this id reloads the list.
            if (event.getSyncId()==8388632 && event.getStatus()==SyncEvent.SYNC_SUCCESS) {
                loadNotes();
            }
        }
    }
}
