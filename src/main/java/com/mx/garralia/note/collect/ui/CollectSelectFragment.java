/*
 * Shows a bottom-sheet dialog that saves a web page, a piece of text or an image as a note in a
 * chosen folder. initData builds the note from the fragment arguments, and loadParentFolder then
 * resolves its folder in a task and shows the folder's name. The save button hands the note to a
 * collector from CollectHelper, which reports back to the handler with message 1000. On success
 * the dialog closes; on failure the button comes back so the user can try again. The fragment is
 * registered on the bus from onCreate until onDismiss so that it receives folder choices tagged
 * with logTag.
 */
package com.mx.garralia.note.collect.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.core.BaseDialogFragment;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.event.ReadModeEvent;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.NoteLauncher;
import com.mx.garralia.note.collect.CollectHelper;
import com.mx.garralia.note.collect.impl.CollectAbstract;
import com.mx.garralia.note.db.NoteDatabaseUtils;
import com.mx.garralia.note.note.FolderChooserFragment;
import com.mx.garralia.note.note.NoteEvents;
import com.mx.garralia.note.note.NoteSharedActivity;
import com.mx.garralia.note.sync.NoteSync;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.utils.ActivityUtils;
import com.mx.garralia.widget.MxAlertDialog;
import com.mx.garralia.widget.ProgressWheel;
import com.mx.garralia.widget.RippleView;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.LogUtils;
import com.squareup.otto.Subscribe;

public class CollectSelectFragment extends BaseDialogFragment {
    /**
     * Used both as the log tag and as the tag passed to the note editor; onParentFolderSelected
     * accepts only events that carry this tag.
     */
    private final String logTag = "CollectSelectFragment";
    /**
     * Read from the arguments, defaulting to 3, and copied to note.entryType; 6 runs
     * executeForUrl, while 2 and 3 run executeForContent.
     */
    private int collectType;
    private String webUrl;
    /**
     * Stays empty when the arguments have no image URL.
     */
    private String imageUrl = "";
    private String collectContent;
    private String folderName;

    private String webTitle;
    private EditText titleEdit;
    private TextView rightButton;
    private ProgressWheel progressWheel;
    private View rootView;
    /**
     * Built in initData during onCreateDialog; the click handlers, the handler and the folder
     * callbacks all read or write this one instance.
     */
    private Note note = null;
    private TextView folderNameView;

    private CollectAbstract collectTask = null;
    /**
     * Receives collector results; returns early when the fragment is no longer attached, because
     * getString and dismiss need an activity.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (getActivity() == null) {
                return;
            }
            switch (msg.what) {
                // Result of the collect task: arg1 256 means saved, 512 means failed
                case 1000: {
                    int arg = msg.arg1;
                    if (arg == 256) {
                        SnackbarManager.getInstance().showText(getString(R.string.collect_save_success_message));
                        // Sync starts after every successful save except an entry of type 6.
                        if (note.entryType != 6) {
                            NoteSync.startSync(0, false);
                        }
                        dismiss();
                    } else if (arg == 512) {
                        // The collector's failure text comes in msg.obj; an empty text falls back
                        // to the generic failure string.
                        String failedMessage = msg.obj.toString();
                        if (!TextUtils.isEmpty(failedMessage)) {
                            SnackbarManager.getInstance().showText(failedMessage);
                        } else {
                            SnackbarManager.getInstance().showText(getString(R.string.collect_save_failure_message));
                        }
                        // Undoes the hiding done in the save click so a retry is possible.
                        progressWheel.setVisibility(View.GONE);
                        rightButton.setVisibility(View.VISIBLE);
                        rightButton.setEnabled(true);
                    }
                    break;
                }
            }
        }
    };

    public CollectSelectFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BusProvider.getInstance().register(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        rootView = View.inflate(getActivity(), R.layout.collect_select_layout, null);
        // Must run before the title is set, because webTitle and note are filled from the
        // arguments here.
        initData();
        titleEdit = (EditText) rootView.findViewById(R.id.note_title_id);
        titleEdit.setText(ActivityUtils.stripUnsupportedChars(webTitle));
        // The title field can take focus only from 500 ms after the dialog is built.
        titleEdit.setFocusable(false);
        titleEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                titleEdit.setFocusable(true);
                titleEdit.setFocusableInTouchMode(true);
            }
        }, 500);
        View leftButton = rootView.findViewById(R.id.toolbar_left_btn);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        rightButton = (TextView) rootView.findViewById(R.id.toolbar_right_btn);
        progressWheel = (ProgressWheel) rootView.findViewById(R.id.toolbar_progressbar);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled and hidden before the collector starts, so a second tap
                // cannot start a second save; only the failure branch of the handler shows it
                // again.
                rightButton.setEnabled(false);
                rightButton.setVisibility(View.GONE);
                progressWheel.setVisibility(View.VISIBLE);
                // The title comes from the edit box at tap time, so the user's edits replace the
                // page title.
                note.title = titleEdit.getText().toString().trim();
                collectTask = CollectHelper.createCollector(note);
                // When no collector is returned, nothing is started.
                if (collectTask != null) {
                    collectTask.setHandler(handler)
                            .setDatabase(BrowserDatabase.getInstance().getCurrentDatabase())
                            .setAccountId(AccountManager.getInstance().getUserId())
                            .setAutoSave(false);
                    // The entry type chooses the input: an image saves from imageUrl, while types
                    // 2 and 3 save from collectContent.
                    if (note.entryType == 6) {
                        collectTask.executeForUrl(imageUrl);
                    } else if (note.entryType == 3 || note.entryType == 2) {
                        collectTask.executeForContent(collectContent);
                    }
                }
            }
        });
        folderNameView = (TextView) rootView.findViewById(R.id.note_folder_name_id);
        RippleView folderContainer = (RippleView) rootView.findViewById(R.id.note_folder_container);
        folderContainer.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onRippleComplete(RippleView rippleView) {
                // logTag goes to the editor as the tag, and onParentFolderSelected matches
                // incoming folder events against it.
                NoteLauncher.openNoteEditor(getActivity(), note, null, logTag, FolderChooserFragment.TYPE_CREATE);
            }
        });
        // Full activity width, no padding on top, bottom or sides, and dismissible by cancel.
        Dialog dialog = new MxAlertDialog.Builder(getActivity()).setView2(rootView).setFlags(
                MxAlertDialog.FLAG_BOTTOM_SHEET | MxAlertDialog.FLAG_NO_TOP_PADDING
                        | MxAlertDialog.FLAG_NO_HORIZONTAL_PADDING | MxAlertDialog.FLAG_NO_BOTTOM_PADDING).setCancelable(true).setActivityWidth(getActivity()).create();

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtils.info(logTag, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.info(logTag, "onResume");
    }

    @Subscribe
    public void onReadModeEvent(ReadModeEvent readModeEvent) {
        LogUtils.info(logTag, "choose onReadModeEvent:" + readModeEvent.getBodyType());
        if (readModeEvent.getBodyType() == 1) {
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        LogUtils.info(logTag, isVisibleToUser + " setuserVisibleHint");

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Pairs with the register call in onCreate and runs on every way the dialog closes,
        // whether by the left button, a successful save or cancel.
        BusProvider.getInstance().unregister(this);
        Activity activity = getActivity();
        // When the dialog is hosted by NoteSharedActivity, closing it also closes that activity.
        if (activity instanceof NoteSharedActivity) {
            activity.finish();
        }
    }

    private void initData() {
        // The folder used last time becomes the first candidate parent of the new note.
        final String lastParentId = CollectHelper.getLastParentId(getContext());
        final Bundle bundle = getArguments();
        if (bundle != null) {
            collectType = bundle.getInt("key_collect_type", 3);
            if (bundle.containsKey("web_url")) {
                webUrl = bundle.getString("web_url");
            }

            if (bundle.containsKey("web_title")) {
                webTitle = bundle.getString("web_title");
            }

            if (bundle.containsKey("key_image_url")) {
                imageUrl = bundle.getString("key_image_url");
            }
            if (bundle.containsKey("key_collect_content")) {
                collectContent = bundle.getString("key_collect_content");
            }
        }
        // The web URL is kept in the note summary.
        note = Note.createNote(lastParentId, webTitle, 0);
        note.summary = webUrl;
        note.entryType = collectType;
        final SQLiteDatabase database = BrowserDatabase.getInstance().getCurrentDatabase();

        // The lookup is asynchronous, so the folder label stays empty until its callback runs.
        loadParentFolder(database, lastParentId);
    }

    private void loadParentFolder(final SQLiteDatabase database, final String folderId) {
        TaskManager.getInstance().executeWithCallback(new Runnable() {
            @Override
            public void run() {
                // If the stored id is empty or no longer names a note, a fallback folder from
                // getNoteOrDefaultFolder is used and its id is stored, so the next dialog starts
                // there.
                if (TextUtils.isEmpty(folderId) || !NoteDatabaseUtils.isNoteExist(database, folderId)) {
                    Note parent = NoteUtils.getNoteOrDefaultFolder(database, folderId, true);
                    note.parentId = parent.noteId;
                    folderName = parent.title;
                    CollectHelper.saveLastParentId(parent.noteId);
                } else {
                    // The title is looked up through note.parentId; when nothing is found,
                    // folderName keeps its earlier value.
                    Note parent = NoteDatabaseUtils.queryNoteById(database, note.parentId);
                    if (parent != null) {
                        folderName = NoteUtils.getFolderTitle(parent);
                    }
                }

            }
        }, new Runnable() {
            @Override
            public void run() {
                // Shows the name that the first runnable found.
                folderNameView.setText(folderName);
            }
        });
    }

    @Subscribe
    public void onParentFolderSelected(NoteEvents.ParentFolderEvent folderSelectedEvent) {
        // Events are ignored while the fragment has no activity or is detached, because the label
        // view would not be usable.
        if (getActivity() != null && !isDetached()) {
            LogUtils.info(logTag, "onParentFolderSelected:" + isHidden() + " tag:" + folderSelectedEvent.getTag());
            // Folder choices made for other screens pass by; only those tagged with this dialog's
            // logTag change the note.
            if (folderSelectedEvent.getTag().equals(logTag)) {
                Note parent = folderSelectedEvent.getSourceNote();
                note.parentId = parent.noteId;
                folderName = NoteUtils.getFolderTitle(parent);
                folderNameView.setText(folderName);
                // Stored so that the next collect dialog opens in the folder chosen here.
                CollectHelper.saveLastParentId(parent.noteId);
            }
        }
    }
}
