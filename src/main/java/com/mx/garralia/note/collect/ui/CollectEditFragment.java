/*
 * Shows a full-screen dialog for editing a note's title, URL, quick switch and folder before it is
 * saved through a collector from CollectHelper. onCreateView first runs initData, which creates
 * the handler, copies the note passed in the arguments, and starts a background lookup of its
 * folder. That lookup posts message 1 so the form can be filled. Finish checks the fields, writes
 * them into the copy and runs the collector, whose result comes back as message 1000 on the same
 * handler. The fragment is registered on the bus from onCreate to onDestroy so that read-mode
 * content and folder choices reach it.
 */
package com.mx.garralia.note.collect.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.config.FaviconManager;
import com.mx.garralia.core.ToolbarBaseDialogFragment;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.event.ReadModeEvent;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.NoteLauncher;
import com.mx.garralia.note.collect.CollectHelper;
import com.mx.garralia.note.collect.impl.CollectAbstract;
import com.mx.garralia.note.db.NoteDatabaseUtils;
import com.mx.garralia.note.note.FolderChooserFragment;
import com.mx.garralia.note.note.NoteEvents;
import com.mx.garralia.note.sync.NoteSync;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.tablet.DialogWindowUtils;
import com.mx.garralia.widget.MxToolBar;
import com.mx.garralia.widget.RippleView;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.view.ViewUtils;
import com.squareup.otto.Subscribe;

public class CollectEditFragment  extends ToolbarBaseDialogFragment {

    private static final String LOG_TAG = "CollectEditFragment";

    private EditText titleEdit;
    private RippleView titleClearButton;
    private EditText urlEdit;
    private SwitchCompat quickSwitch;
    private TextView folderNameView;

    /**
     * Read from the note argument and only read after that; edits go to editingNote.
     */
    private Note originalNote;
    /**
     * Either the note's own parent folder or, failing that, the default folder, looked up off the
     * UI thread in initData.
     */
    private Note defaultFolder;
    /**
     * The object returned by originalNote.copy(). validateInput and folder choices write into it,
     * and it is handed to the collector.
     */
    private Note editingNote;
    /**
     * Set by the background lookup or by a chooser reply; message 1 shows its title.
     */
    private Note selectedFolder;

    private CollectAbstract saveTask = null;

    public CollectEditFragment() {
    }

    /**
     * Assigned in initData before any background work can post to it.
     */
    private Handler handler;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen style; on tablets onCreateView also resizes the dialog window.
        setStyle(STYLE_NO_TITLE, R.style.MxFullScreenStyle);
        BusProvider.getInstance().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setupToolbar();
        // Runs before initViews because initViews reads originalNote. Message 1 posted by its
        // background task is handled on this thread only after onCreateView returns, by which time
        // the views it touches exist.
        initData();
        View content = View.inflate(getActivity(), R.layout.note_type_url_edit_layout, null);
        addContentView(content);
        initViews(content);

        if (AppEnvironment.getInstance().isTablet()) {
            DialogWindowUtils.sizeDialogWindow(getDialog().getWindow());
        }
        return rootView;
    }

    private void initViews(View v) {
        setToolbarTitle(R.string.note_new);
        // The title and URL fields are found through rootView, while the switch and folder row are
        // found in the inflated content view.
        titleEdit = rootView.findViewById(R.id.note_title_et);
        titleClearButton = rootView.findViewById(R.id.note_title_clear_btn);
        urlEdit = rootView.findViewById(R.id.note_url_et);
        quickSwitch = v.findViewById(R.id.note_set_quick_switch);
        if(originalNote != null) {
            titleEdit.setText(originalNote.title);
            urlEdit.setText(originalNote.summary);
            // The switch starts from NoteUtils.isEncrypted for the passed note, and is off when
            // there is none.
            quickSwitch.setChecked(NoteUtils.isEncrypted(originalNote));
        } else {
            quickSwitch.setChecked(false);
        }

        // Waits 500 ms before focusing the title and opening the soft keyboard.
        titleEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                titleEdit.requestFocus();
                ViewUtils.showSoftInput(titleEdit);
            }
        }, 500);
        // Added after the starting setChecked call, so the starting state does not change the
        // switch text.
        quickSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    quickSwitch.setText(R.string.note_cancel_quick_msg);
                } else {
                    quickSwitch.setText(R.string.note_add_quick_msg);
                }
            }
        });
        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The clear button is visible only while the title holds text.
                if (charSequence != null) {
                    if (charSequence.toString().length() > 0) {
                        titleClearButton.setVisibility(View.VISIBLE);
                    } else {
                        titleClearButton.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        titleClearButton.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onRippleComplete(RippleView rippleView) {
                titleEdit.setText("");
            }
        });

        RippleView folderContainer =  v.findViewById(R.id.note_folder_container);
        folderContainer.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onRippleComplete(RippleView rippleView) {
                // Passes LOG_TAG as the chooser tag, which onParentFolderSelected checks for.
                NoteLauncher.openNoteEditor(getActivity(), editingNote, null, LOG_TAG, FolderChooserFragment.TYPE_CREATE);
            }
        });
        folderNameView = folderContainer.findViewById(R.id.note_folder_name_id);

        v.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onToolbarReady(MxToolBar toolbar) {
        super.onToolbarReady(toolbar);

        toolbar.getNavigationView().setText(R.string.common_cancel);
        // Menu item id 1 is the Finish action handled in onToolbarItemClick.
        toolbar.addMenuItem(1, 0, R.string.common_finish);

        setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.hideSoftInput(titleEdit);
                ViewUtils.hideSoftInput(urlEdit);
                dismiss();
            }
        });
    }

    @Override
    public void onToolbarItemClick(int itemId, View view) {
        super.onToolbarItemClick(itemId, view);

        switch (itemId) {
            case 1:
                if (validateInput()) {
                    // Finish stays disabled while saving. Result 512 enables it again and result
                    // 256 closes the dialog.
                    getToolbar().getRightMenu().setEnabled(false);
                    saveTask = null;
                    saveTask = CollectHelper.createCollector(editingNote);
                    saveTask.setHandler(handler)
                            .setDatabase(BrowserDatabase.getInstance().getCurrentDatabase())
                            .setAccountId(AccountManager.getInstance().getAccountId())
                            .setAutoSave(quickSwitch.isChecked()).execute();

                    ViewUtils.hideSoftInput(titleEdit);
                    ViewUtils.hideSoftInput(urlEdit);
                }
                break;
        }
    }

    /**
     * Trims the URL into editingNote.summary and returns false, with a message, when it is empty;
     * the title is then left untouched. When the URL is present, the trimmed title is stored, and
     * an empty title becomes the note_new_title_empty text. For example, a URL of "  " fails,
     * while a title of "   " with a real URL becomes the placeholder.
     */
    private boolean validateInput() {
        boolean res = false;
        editingNote.summary = urlEdit.getText().toString();
        editingNote.summary = editingNote.summary.trim();

        if (TextUtils.isEmpty(editingNote.summary)) {
            SnackbarManager.getInstance().showText(getString(R.string.note_url_no_empty));
        } else {
            res = true;
        }
        if (res) {
            editingNote.title = titleEdit.getText().toString();
            editingNote.title = editingNote.title.trim();

            if (TextUtils.isEmpty(editingNote.title)) {
                editingNote.title = getString(R.string.note_new_title_empty);
            }
        }

        return res;
    }

    @Subscribe
    public void onReadModeEvent(ReadModeEvent event) {
        LogUtils.info(LOG_TAG, "edit onReadModeEvent:" + event.getBodyType());
        // Same forwarding rule as CollectChooseFragment: body type 1 only, and only after Finish
        // has created a collector.
        if (event.getBodyType() == 1 && saveTask != null) {
            saveTask.executeForContent(event.getBody());
        }
    }

    @Subscribe
    public void onParentFolderSelected(NoteEvents.ParentFolderEvent event) {
        if (getActivity() == null || isDetached()) {
            return;
        }
        LogUtils.info(LOG_TAG, "onParentFolderSelected:" + this.isHidden() + " tag:" + event.getTag());
        if (event.getTag().equals(LOG_TAG)) {
            selectedFolder = event.getSourceNote();
            editingNote.parentId = selectedFolder.noteId;
            if (folderNameView != null) {
                // For this fixed folder id the label shows the note_folder_all string instead of
                // the folder's own title.
                if (selectedFolder.noteId.equals("00000001-0000-0000-0000-000000000000")) {
                    folderNameView.setText(ApplicationHolder.getString(R.string.note_folder_all));
                } else {
                    folderNameView.setText(selectedFolder.title);
                }
            }
            // Stored through CollectHelper so later collect dialogs start from this folder.
            CollectHelper.saveLastParentId(editingNote.parentId);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.warn(LOG_TAG, "onDestroy");
        // Pairs with the register call in onCreate; unlike CollectChooseFragment, this happens on
        // destroy rather than dismiss.
        BusProvider.getInstance().unregister(this);
    }

    private void initData() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        // Message 1 comes from the background lookup. It shows the folder title
                        // and refills both fields from editingNote, replacing anything typed
                        // before the lookup finished.
                        if (selectedFolder != null) {
                            folderNameView.setText(selectedFolder.title);
                        }
                        if (editingNote != null) {
                            titleEdit.setText(editingNote.title);
                            urlEdit.setText(editingNote.summary);
                        }
                        break;
                    case 1000:
                        // Results that arrive after the fragment is removed are dropped, since
                        // getString and dismiss need it attached.
                        if(isAdded()){
                            int collectRes = msg.arg1;
                            // On success (256) it shows the success text, starts note syncing,
                            // requests favicon downloads and closes the dialog.
                            if (collectRes == 256) {
                                SnackbarManager.getInstance().showText(getString(R.string.collect_save_success_message));
                                if(editingNote.entryType != 2){
                                    NoteSync.startSync(0, false);
                                }
                                NoteSync.startSync(0, false);
                                FaviconManager.getInstance().requestFaviconDownload();
                                dismiss();
                            } else if (collectRes == 512) {
                                // On failure (512), the text from msg.obj is shown when it is not
                                // empty; otherwise the generic failure text is shown.
                                String errMsg = msg.obj.toString();
                                if (!TextUtils.isEmpty(errMsg)) {
                                    SnackbarManager.getInstance().showText(errMsg);
                                } else {
                                    SnackbarManager.getInstance().showText(getString(R.string.collect_save_failure_message));
                                }
                                getToolbar().getRightMenu().setEnabled(true);
                            }
                        }
                        break;
                }
            }
        };

        // The note is read from the arguments under the key note, the same key
        // CollectChooseFragment writes.
        originalNote = (Note)getArguments().getParcelable("note");
        if(originalNote != null) {
            editingNote = originalNote.copy();
        }

        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Runs on a background thread. It queries the note's parent id when that is set,
                // and uses the default folder lookup when the id is empty or the query finds
                // nothing.
                if(originalNote != null && !TextUtils.isEmpty(originalNote.parentId))
                    defaultFolder = NoteDatabaseUtils.queryNoteById(BrowserDatabase.getInstance().getCurrentDatabase(), originalNote.parentId);
                if(defaultFolder == null)
                    defaultFolder =  NoteUtils.getNoteOrDefaultFolder(BrowserDatabase.getInstance().getCurrentDatabase(), null, true);

                if(defaultFolder != null) {
                    selectedFolder = defaultFolder.copy();
                    // editingNote.parentId is set here off the UI thread, before message 1 is
                    // sent.
                    editingNote.parentId = selectedFolder.noteId;
                }
                handler.sendEmptyMessage(1);
            }
        });
    }
}
