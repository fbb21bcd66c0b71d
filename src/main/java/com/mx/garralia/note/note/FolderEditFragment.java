/*
 * Creates a new folder or edits an existing one. loadArguments reads the mode and builds
 * workingNote, either a copy of the stored folder or a new folder, plus selectedParent. initViews
 * fills the form from them. Picking a parent opens the chooser with the tag logTag+editMode, and
 * the answer comes back as a ParentFolderEvent on the bus, which is accepted only when that tag
 * matches. Saving validates the name, copies the form into workingNote and runs the insert or
 * update on AsyncExecutor. The outcome is posted to ResultHandler, which on success notifies the
 * host and posts DismissEvent so the chooser reloads.
 */
package com.mx.garralia.note.note;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.core.Interface.PageCallback;
import com.mx.garralia.core.ToolbarBaseFragment;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.NoteLauncher;
import com.mx.garralia.note.db.NoteDatabaseUtils;
import com.mx.garralia.note.db.NoteDbHelper;
import com.mx.garralia.note.db.LinkDbHelper;
import com.mx.garralia.note.db.TrashDbHelper;
import com.mx.garralia.widget.MxToolBar;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.text.IdGenerator;
import com.mx.brisarex.view.ViewUtils;
import com.squareup.otto.Subscribe;

public class FolderEditFragment extends ToolbarBaseFragment implements View.OnClickListener {
    private final String logTag = "FolderEditFragment";
    public static final String KEY_PARENT_NOTE_ID = "parent_note_id";
    public static final String KEY_NOTE_ID = "note_id";
    public static final String KEY_MODE = "edit_mode";
    public static final int FOLDER_MODE_CREATE = 16;//创建文件夹
    public static final int FOLDER_MODE_EDIT = 32;//修改文件夹


    private EditText nameEdit = null;

    private SwitchCompat linkSwitch = null;

    private TextView parentTitle = null;

    private SwitchCompat offlineSwitch = null;

    /**
     * Created in onCreate through loadArguments, so it delivers messages on the main thread's
     * looper. The background saves post their outcome here.
     */
    private Handler resultHandler;

    private int editMode;

    /**
     * originalNote is the stored folder in edit mode and is never modified, so updateFolder can
     * compare against it. workingNote is the copy or new folder that the form writes into.
     * selectedParent is the chosen destination, with null meaning the top-level id.
     */
    private Note originalNote;
    private Note originalParent;
    private Note workingNote;
    private Note selectedParent;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDetach, so ParentFolderEvent from the chooser
        // reaches this fragment while it is attached.
        BusProvider.getInstance().register(this);
        loadArguments();
    }

    @Override
    public View createContentView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.folder_edit_page, null);
        initViews(root);
        return root;
    }

    private void initViews(View root) {
        String title = "";
        if (editMode == FOLDER_MODE_EDIT) {
            title = originalNote.title;
        }
        nameEdit = (EditText) root.findViewById(R.id.folder_title_edittext_id);
        nameEdit.setText(title);

        parentTitle = (TextView) root.findViewById(R.id.parent_title_tv);
        updateParentTitle();

        root.findViewById(R.id.folder_change_parent_id).setOnClickListener(this);

        if (editMode == FOLDER_MODE_EDIT) {
            root.findViewById(R.id.folder_del_btn).setOnClickListener(this);
            root.findViewById(R.id.folder_create_btn).setOnClickListener(this);

        } else {
            root.findViewById(R.id.folder_edit_btn_container_id).setVisibility(View.GONE);
        }

        boolean hasLink = false;
        if (editMode == FOLDER_MODE_EDIT && !TextUtils.isEmpty(originalNote.linkId)) {
            hasLink = true;
        }
        linkSwitch = (SwitchCompat) root.findViewById(R.id.link_switch_id);
        // The listener is attached before setChecked, so a checked initial state also updates the
        // label; an unchecked start fires nothing and keeps the layout's text.
        linkSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    buttonView.setText(R.string.note_cancel_quick_msg);
                } else {
                    buttonView.setText(R.string.note_add_quick_msg);
                }
            }
        });
        linkSwitch.setChecked(hasLink);

        // The offline switch is bound only for accounts that are not online-anonymous. Otherwise
        // offlineSwitch stays null, which saveFolder reads as not encrypted.
        if (!AccountManager.getInstance().isOnlineAnonymous()) {
            boolean hasOf = false;
            offlineSwitch = (SwitchCompat) root.findViewById(R.id.offline_switch_id);

            if (editMode == FOLDER_MODE_EDIT) {
                hasOf = originalNote.encrypted;
            }
            offlineSwitch.setChecked(hasOf);
            offlineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                }
            });
            root.findViewById(R.id.folder_offline_container_id).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Focus and the keyboard are requested once the views exist.
        setEditFocus(nameEdit, true);
    }

    @Override
    public void onToolbarCreated(MxToolBar toolbar) {
        toolbar.getNavigationView().setText(getString(R.string.common_cancel));
        if (editMode == FOLDER_MODE_CREATE) {
            setToolbarTitle(getString(R.string.note_create_folder));
            toolbar.addMenuItem(1, 0, R.string.common_finish);

        } else if (editMode == FOLDER_MODE_EDIT) {
            setToolbarTitle(getString(R.string.note_edit_folder));
            toolbar.addMenuItem(1, 0, R.string.common_save);
        }

        // Cancel goes back through the host's notifyUpdate without saving and hides the keyboard.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PageCallback) getActivity()).notifyUpdate();
                setEditFocus(nameEdit, false);

            }
        });
    }

    @Override
    public void onToolbarItemClick(int itemId, View v) {
        confirm();
    }

    @Override
    public void onDetach() {
        LogUtils.warn("fragment", "onDetach -- NoteEditFragment");
        BusProvider.getInstance().unregister(this);
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.folder_change_parent_id:
                // The tag, for example "FolderEditFragment16" in create mode, goes to the chooser
                // and must come back unchanged in the ParentFolderEvent. Create mode passes
                // workingNote as the source note; edit mode passes originalNote as the source and
                // workingNote as the note being edited.
                if (editMode == FOLDER_MODE_CREATE) {
                    NoteLauncher.openNoteEditor(getActivity(), workingNote, null, logTag + editMode, FolderChooserFragment.TYPE_CREATE);
                } else if (editMode == FOLDER_MODE_EDIT) {
                    NoteLauncher.openNoteEditor(getActivity(), originalNote, workingNote, logTag + editMode, FolderChooserFragment
                            .TYPE_EDIT);
                }
                setEditFocus(nameEdit, false);
                break;
            case R.id.folder_del_btn:

                // Moves the stored folder to the trash and clears its encrypted flag if it was
                // set. It then posts DismissEvent so the chooser reloads, and lets the host
                // update.
                SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
                TrashDbHelper.moveNoteToTrash(db, originalNote, AccountManager.getInstance()
                        .getUserId());

                if (originalNote.encrypted) {
                    NoteDbHelper.setOfFlag(db, originalNote.noteId, false);
                }
                setEditFocus(nameEdit, false);
                BusProvider.getInstance().post(new NoteEvents.DismissEvent());
                ((PageCallback) getActivity()).notifyUpdate();

                break;
            case R.id.folder_create_btn:
                // Opens a create page whose parent is this folder. Without workingNote the parent
                // key is absent, and loadArguments falls back to the top-level id.
                Bundle bundle = new Bundle();
                bundle.putInt(FolderEditFragment.KEY_MODE, FolderEditFragment.FOLDER_MODE_CREATE);
                if (workingNote != null) {
                    bundle.putString(FolderEditFragment.KEY_PARENT_NOTE_ID, workingNote.noteId);
                }
                ((PageCallback) getActivity()).handleAction(96, bundle);

                break;
            default:
                break;
        }
    }


    @Subscribe
    public void onParentFolderChanged(NoteEvents.ParentFolderEvent eve) {
        // Events that arrive after the fragment is detached, or while it has no activity, are
        // ignored.
        if (getActivity() == null || isDetached()) {
            return;
        }
        LogUtils.info(logTag, "onParentFolderSelected:" + isHidden() + " tag:" + eve.getTag
                ());
        // Only the answer to this fragment's own request is applied; a null source note means the
        // top-level id. workingNote.parentId is updated at once and the label is refreshed.
        if (eve.getTag().equals(logTag + editMode)) {
            selectedParent = eve.getSourceNote();
            if (selectedParent != null) {
                if (workingNote != null) {
                    workingNote.parentId = selectedParent.noteId;
                }
            } else {
                if (workingNote != null) {
                    workingNote.parentId = "00000001-0000-0000-0000-000000000000";
                }
            }
            updateParentTitle();
        }
    }


    private void confirm() {
        saveFolder();
    }

    private void saveFolder() {
        // A name that is empty after trimming shows a message and saves nothing.
        String folderName = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(folderName)) {
            SnackbarManager.getInstance().showTextResource(R.string.note_folder_name_isnull_msg);
        } else {

            workingNote.title = folderName;

            // offlineSwitch is null for online-anonymous accounts, so the flag is forced off.
            if (offlineSwitch == null) {
                workingNote.encrypted = false;
            } else {
                workingNote.encrypted = offlineSwitch.isChecked();
            }

            // The parent is taken from selectedParent again here, so a null selection always saves
            // under the top-level id.
            if (selectedParent != null) {
                workingNote.parentId = (selectedParent.noteId);
            } else {
                workingNote.parentId = "00000001-0000-0000-0000-000000000000";
            }

            boolean createLink = linkSwitch.isChecked();

            if (editMode == FOLDER_MODE_CREATE) {
                insertFolder(createLink);
            } else {
                updateFolder(createLink);
            }
        }
    }

    /**
     * Message codes sent from the background save to ResultHandler.
     */
    public static final int EDIT_COMMIT_SUCCESS = 0x100;
    public static final int EDIT_COMMIT_FAILURE = 0x200;

    /**
     * Runs on the looper resultHandler was created on. msg.obj carries the text to show, and an
     * empty string, as on success, shows nothing. Success also drops focus, notifies the host if
     * it is still attached and posts DismissEvent; failure only shows the text.
     */
    class ResultHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            String t = null;
            if (msg.obj != null) {
                if (msg.obj instanceof String) {
                    t = String.class.cast(msg.obj);
                }
            }
            switch (what) {
                case EDIT_COMMIT_SUCCESS: {
                    if (!TextUtils.isEmpty(t)) {
                        SnackbarManager.getInstance().showText(t);
                    }
                    setEditFocus(nameEdit, false);
                    if (getActivity() != null) {
                        ((PageCallback) getActivity()).notifyUpdate();
                    }
                    BusProvider.getInstance().post(new NoteEvents.DismissEvent());
                }
                break;
                case EDIT_COMMIT_FAILURE: {
                    if (!TextUtils.isEmpty(t)) {
                        SnackbarManager.getInstance().showText(t);
                    }
                }
                break;
            }

        }

    }


    private void loadArguments() {
        resultHandler = new ResultHandler();
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing mode defaults to create.
            editMode = bundle.getInt(KEY_MODE, FOLDER_MODE_CREATE);
            if (editMode == FOLDER_MODE_EDIT) {
                String noteId = bundle.getString(KEY_NOTE_ID);
                // workingNote is a copy, so edits leave originalNote untouched for updateFolder's
                // comparisons. If the lookup fails, workingNote stays null.
                originalNote = NoteDatabaseUtils.queryNoteById(db, noteId);
                if (originalNote != null) {
                    workingNote = originalNote.copy();
                    originalParent = NoteDatabaseUtils.queryNoteById(db, originalNote.parentId);
                    if (originalParent != null) {
                        selectedParent = originalParent.copy();
                    }
                }
            } else if (editMode == FOLDER_MODE_CREATE) {
                // The parent id defaults to the top-level id. If its lookup fails, selectedParent
                // stays null, which updateParentTitle and saveFolder also treat as the top-level
                // id. The new folder gets a generated id and an empty title that saveFolder fills
                // in.
                String parentNoteId = bundle.getString(KEY_PARENT_NOTE_ID, "00000001-0000-0000-0000-000000000000");
                originalParent = NoteDatabaseUtils.queryNoteById(db, parentNoteId);
                if (originalParent != null) {
                    selectedParent = originalParent.copy();
                }
                workingNote = Note.createFolder(IdGenerator.generateId(), parentNoteId, "", 0);

            }
        }
    }

    /**
     * Both the top-level id and a null parent show the all-folders string; any other parent shows
     * its title.
     */
    private void updateParentTitle() {
        String parentTitleStr = "";

        if (selectedParent != null) {
            if ("00000001-0000-0000-0000-000000000000".equals(selectedParent.noteId)) {
                parentTitleStr = getString(R.string.note_folder_all);
            } else {
                parentTitleStr = selectedParent.title;
            }
        } else {
            parentTitleStr = getString(R.string.note_folder_all);
        }
        parentTitle.setText(parentTitleStr);
    }


    /**
     * Runs off the main thread. The title must be unique among the parent's children, excluding
     * this note's own id. On success the folder is saved and, if the link switch was on, also
     * passed to LinkDbHelper.insertNote. On a conflict nothing is written and the conflict message
     * goes back with EDIT_COMMIT_FAILURE.
     */
    private void insertFolder(final boolean createLink) {
        AsyncExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                int what = EDIT_COMMIT_SUCCESS;
                String t = "";
                SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();

                if (!NoteDatabaseUtils.hasDuplicateTitle(db, workingNote.title, workingNote.parentId,
                        workingNote.noteId)) {
                    NoteDbHelper.saveNote(db, workingNote);

                    if (createLink) {
                        LinkDbHelper.insertNote(db, workingNote, false);
                    }
                } else {
                    what = EDIT_COMMIT_FAILURE;
                    t = getString(R.string.note_folder_name_conflict_msg);
                }

                Message msg = Message.obtain();
                msg.what = what;
                msg.obj = t;
                resultHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Writes only what changed against originalNote, after the same duplicate-title check. Turning
     * the link switch on for a folder without a link inserts one and stores the returned id;
     * turning it off for a linked folder calls attachNote and clears linkId. Then a parent change
     * calls moveNoteToFolder with the old and new parents, a title change calls renameNote and an
     * encrypted change calls setOfFlag. Example: renaming "Work" to "Jobs" with the same parent
     * and switches runs only renameNote.
     */
    private void updateFolder(final boolean createLink) {
        AsyncExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
                int what = EDIT_COMMIT_SUCCESS;
                String t = "";
                if (!NoteDatabaseUtils.hasDuplicateTitle(db, workingNote.title, workingNote.parentId,
                        workingNote.noteId)) {
                    if (createLink) {
                        if (TextUtils.isEmpty(originalNote.linkId)) {
                            String linkId = LinkDbHelper.insertNote(db, workingNote, false);
                            if (!TextUtils.isEmpty(linkId)) {
                                workingNote.linkId = linkId;
                            }
                        }
                    } else {
                        if (!TextUtils.isEmpty(originalNote.linkId)) {
                            LinkDbHelper.attachNote(db, workingNote, AccountManager.getInstance().getUserId());
                            workingNote.linkId = null;
                        }
                    }

                    if (!originalNote.parentId.equals(workingNote.parentId)) {
                        NoteDbHelper.moveNoteToFolder(db, workingNote.noteId, originalNote.parentId, workingNote.parentId, 0);
                    }

                    if (!originalNote.title.equals(workingNote.title)) {
                        NoteDbHelper.renameNote(db, workingNote.noteId, workingNote.status, workingNote.title, workingNote.modifyCol);
                    }

                    if (originalNote.encrypted != workingNote.encrypted) {
                        NoteDbHelper.setOfFlag(db, workingNote.noteId, workingNote.encrypted);
                    }
                } else {
                    what = EDIT_COMMIT_FAILURE;
                    t = getString(R.string.note_folder_name_conflict_msg);
                }

                Message msg = Message.obtain();
                msg.what = what;
                msg.obj = t;
                resultHandler.sendMessage(msg);
            }
        });
    }

    /**
     * true makes the field focusable, focuses it and shows the soft keyboard; false clears focus
     * and hides the keyboard.
     */
    public void setEditFocus(EditText et, boolean b) {
        if (b) {
            et.setFocusable(true);
            et.setFocusableInTouchMode(true);
            et.requestFocus();
            ViewUtils.showSoftInput(et);
        } else {
            et.clearFocus();
            ViewUtils.hideSoftInput(et);
        }
    }
}
