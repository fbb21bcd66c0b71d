/*
 * Base for the note view and edit screen. It inflates a layout with a conflict label, an edit
 * container, a content container and a no-network container, then adds the subclass view from
 * createContentView and calls initToolbar. It also sets the folder bar label from note and
 * parentNote, downloads note content through NoteUtils and reports the outcome to
 * onDownloadSucceeded or onDownloadFailed, and shows a conflict message chosen by conflictType. It
 * forwards resume, pause and hidden changes to richEditor. The fields note, currentNote,
 * parentNote, folderBar and richEditor are filled in by subclasses. richEditor must be set before
 * the first onResume, which calls it without a null check.
 */
package com.mx.garralia.note.note;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.core.ToolbarBaseFragment;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.note.listener.OperationResult;
import com.mx.garralia.note.note.listener.ResultCallback;
import com.mx.garralia.note.ui.NoteEditorView;
import com.mx.garralia.note.ui.NoteRichEditor;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.widget.MxToolBar;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.codec.FileUtils;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;

public class NoteContentFragment extends ToolbarBaseFragment {
    protected Note currentNote = null;
    protected Note note;
    protected TextView conflictLabel;

    /**
     * Command ids are multiples of 16 from 16 to 112.
     */
    public static final int COMMAND_DOWNLOAD = 64;
    public static final int COMMAND_INIT_COMPLETED = 16;
    public static final int COMMAND_LOAD_NOTEBODY = 32;
    public static final int COMMAND_SAVE_NOTE = 48;
    public static final int COMMAND_MENU_MOVE_TRASH_ITEM = 1 << 14;
    public static final int COMMAND_REFERESH_NOTE = 96;
    public static final int COMMAND_CONFLICT = 80;
    public static final int COMMAND_SAVE_TEMP_NOTE = 112;

    /**
     * Menu ids are k << 12 for k from 1 to 8: 1 << 13 is 2 << 12 = 8192, and 1 << 14 (the trash
     * item above) is 4 << 12 = 16384. All eight are distinct and above 112, so they never collide
     * with the command ids.
     */
    public static final int COMMAND_MENU_NOTE_INFO_ITEM = 1 << 12;
    public static final int COMMAND_MENU_SEARCH_ITEM = 1 << 13;
    public static final int COMMAND_MENU_SET_QUICK_ITEM = 3 << 12;
    public static final int COMMAND_MENU_CREATE_NOTE_ITEM = 5 << 12;
    public static final int COMMAND_MENU_MOVE_FOLDER = 6 << 12;
    public static final int COMMAND_MENU_SET_LINK = 7 << 12;
    public static final int COMMAND_MENU_NOTE_SHARE = 1 << 15;

    protected ViewGroup contentContainer = null;
    protected ViewGroup noNetworkContainer = null;
    protected ViewGroup editContainer;

    public static final String KEY_NOTE = "note";
    public static final String KEY_PARENT_ID = "parent_id";
    public static final String KEY_SEARCH_KEYWORD = "search_keyword";

    public static final String KEY_ENTRY_TYPE = "entry_type";

    /**
     * Captured once in createContentView2 from the application configuration.
     */
    protected int orientation = 0;
    /**
     * Cleared in the download callback whatever the result.
     */
    protected boolean downloading = false;
    private final String tag = "NoteContentFragment";
    protected Note parentNote;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BusProvider.getInstance().register(this);
    }

    @Override
    public View createContentView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = View.inflate(getActivity(), R.layout.note_type_new_edit_layout, null);
        conflictLabel = (TextView) contentView.findViewById(R.id.note_conflict_label_tv);
        editContainer = (ViewGroup) contentView.findViewById(R.id.note_edit_container);
        contentContainer = (ViewGroup) contentView.findViewById(R.id.note_container_id);
        noNetworkContainer = (ViewGroup) contentView.findViewById(R.id.no_network_container_id);
        orientation = getActivity().getApplicationContext().getResources().getConfiguration().orientation;

        View createdView = createContentView();
        if (createdView != null) {
            // The subclass view fills editContainer in both directions.
            editContainer.addView(createdView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Runs after every container exists, so toolbar setup can reference them.
        initToolbar();

        return contentView;
    }

    protected void initToolbar() {

    }


    protected NoteEditorView folderBar = null;

    @Override
    public void onToolbarCreated(MxToolBar toolbar) {
        super.onToolbarCreated(toolbar);
    }

    @Override
    public void onToolbarItemClick(int itemId, View view) {
        super.onToolbarItemClick(itemId, view);
    }

    /**
     * Does nothing when note is null, and requires folderBar to be set. When note's id equals the
     * fixed id checked first, the label comes from parentNote. If parentNote is missing or has
     * status 3, the label is note_parent_folder_clear_message. Otherwise, the label is
     * note_folder_all when parentNote's id matches the default parent id used elsewhere, or else
     * parentNote's title. For any other note, the same default-id test is applied to note itself.
     */
    protected void updateFolderName() {
        if (note != null) {
            if ("00000002-0000-0000-0000-000000000000".equals(note.noteId)) {
                if (parentNote != null && parentNote.status != 3){
                    if (parentNote.noteId.equals("00000001-0000-0000-0000-000000000000")){
                        folderBar.setFolderName(ApplicationHolder.getString(R.string.note_folder_all));
                    }else{
                        folderBar.setFolderName(parentNote.title);
                    }
                }else{
                    folderBar.setFolderName(ApplicationHolder.getString(R.string.note_parent_folder_clear_message));
                }
            } else {
                if (note.noteId.equals("00000001-0000-0000-0000-000000000000")) {
                    folderBar.setFolderName(ApplicationHolder.getString(R.string.note_folder_all));
                } else {
                    folderBar.setFolderName(note.title);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    protected View createContentView() {
        return null;
    }

    protected void downloadNoteContent() {
        // If canMoveNote is false for the current user, nothing is downloaded and neither hook
        // runs.
        if (NoteUtils.canMoveNote(currentNote, AccountManager.getInstance().getUserId())) {
            NoteUtils.downloadNote(currentNote, new ResultCallback() {
                @Override
                public void onResult(OperationResult result) {
                    // contentContainer is shown before either hook runs, so both hooks see it
                    // visible.
                    contentContainer.setVisibility(View.VISIBLE);
                    downloading = false;
                    if (result.isSuccess()) {
                        onDownloadSucceeded();
                    } else {
                        LogUtils.warn(tag, "downloadNoteContent failed");
                        onDownloadFailed();
                    }

                    LogUtils.info(tag, "downloadNoteContent" + result.getCode());
                }
            });
        }
    }

    protected void onDownloadSucceeded() {

    }

    protected void onDownloadFailed() {
        // Runs the success hook first, so subclasses get the same view update, and then adds the
        // failure snackbar.
        onDownloadSucceeded();
        SnackbarManager.getInstance().showTextResource(R.string.note_download_failed);
    }

    @Override
    public void onDetach() {
        LogUtils.info(tag, "onDetach");
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so the fragment stays subscribed across view
        // recreation.
        BusProvider.getInstance().unregister(this);
        LogUtils.info(tag, "onDestroy");
        super.onDestroy();
    }

    /**
     * resolveType 0 hides the label and saves nothing. Any other value sets the label for
     * conflictType 1, 2, 4, 5 or 3 (hidden for 3), leaves it unchanged for other types, and then
     * always saves the pending change to the current database.
     */
    protected void updateConflictView(int resolveType) {
        if (resolveType != 0) {
            if (currentNote.conflictType == 1) {
                conflictLabel.setVisibility(View.VISIBLE);
                conflictLabel.setText(getString(R.string.note_conflict_local_delete_message));
            } else if (currentNote.conflictType == 2) {
                conflictLabel.setVisibility(View.VISIBLE);
                conflictLabel.setText(getString(R.string.note_conflict_server_delete_message));
            } else if (currentNote.conflictType == 4) {
                conflictLabel.setVisibility(View.VISIBLE);
                conflictLabel.setText(getString(R.string.note_conflict_redundancy_message));
            } else if (currentNote.conflictType == 5) {
                // Formats the extra size computed from the online user's noteSpaceUsed into
                // note_size_extra_confilct. This requires an online user.
                String extraStr = FileUtils.formatFileSize(getContext(), NoteUtils.getExtraSize(AccountManager.getInstance().getOnlineUser().noteSpaceUsed)).toString();
                conflictLabel.setVisibility(View.VISIBLE);
                conflictLabel.setText(String.format(getString(R.string.note_size_extra_confilct), extraStr));
            }else if(currentNote.conflictType == 3){
                conflictLabel.setVisibility(View.GONE);
            }
            saveNote(BrowserDatabase.getInstance().getCurrentDatabase());
        } else {
            conflictLabel.setVisibility(View.GONE);
        }

    }

    protected void hideConflictLabel() {
        conflictLabel.setVisibility(View.GONE);
    }


    protected void saveNote(SQLiteDatabase db) {
        NoteUtils.applyPendingChange(db, currentNote);
    }

    protected void showFolderBar() {
        // Toggles the lock icon on folderBar, not the visibility of the bar itself.
        folderBar.showLockIcon();
    }

    protected void hideFolderBar() {
        folderBar.hideLockIcon();
    }

    /**
     * Resets the conflict on the in-memory object only. A null note is ignored, and the database
     * is untouched until saveNote runs.
     */
    protected void clearConflict(Note tempNote) {
        if (tempNote != null) {
            tempNote.conflictType = 0;
            tempNote.conflictSrcId = "";
        }
    }

    protected NoteRichEditor richEditor = null;

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (richEditor != null) {
            richEditor.onHiddenChanged(hidden);
        }

        LogUtils.warn(tag, "onHiddenChanged:" + hidden);
    }

    /**
     * When set, the next onResume skips richEditor.onResume and clears the flag. Any onPause
     * before that also skips richEditor.onPause. For example, setting it before leaving skips one
     * pause and one resume, and the editor gets both calls again from then on.
     */
    protected boolean skipNextResume = false;

    @Override
    public void onResume() {
        super.onResume();
        if (!skipNextResume) {
            richEditor.onResume();
        } else {
            skipNextResume = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!skipNextResume) {
            richEditor.onPause();
        }
    }
}
