/*
 * Shows a bottom-sheet dialog that saves the current web page as a note, with a choice between the
 * bookmark, content and full-page radio buttons and a target folder. onCreate registers on the
 * event bus, builds a single Note from the web_url and web_title arguments, and starts a
 * background folder lookup. The views built in onCreateDialog all edit that same note. The right
 * toolbar button hands the note to a collector from CollectHelper, which reports back through the
 * handler with message 1000. Bus events feed read-mode content to that collector, replace the
 * title and set the chosen folder, until the dialog is dismissed and the fragment unregisters.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.core.BaseDialogFragment;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.event.CollectSuccessEvent;
import com.mx.garralia.event.NoteSharedDialogRefreshEvent;
import com.mx.garralia.event.ReadModeEvent;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.NoteLauncher;
import com.mx.garralia.note.collect.CollectHelper;
import com.mx.garralia.note.collect.impl.CollectAbstract;
import com.mx.garralia.note.note.FolderChooserFragment;
import com.mx.garralia.note.note.NoteEvents;
import com.mx.garralia.note.sync.NoteSync;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.utils.ActivityUtils;
import com.mx.garralia.widget.MxAlertDialog;
import com.mx.garralia.widget.ProgressWheel;
import com.mx.garralia.widget.RippleView;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.LogUtils;
import com.squareup.otto.Subscribe;

public class CollectChooseFragment extends BaseDialogFragment {

    private View contentView;

    /**
     * Used both as the log tag and as the tag passed to the folder chooser, so
     * onParentFolderSelected can recognise replies meant for this dialog.
     */
    private final String tag = "CollectFragment";
    private TextView titleView;
    private TextView folderNameView;

    private RadioGroup typeGroup;
    /**
     * Holds 1, 2 or 5 as produced by toCollectType; it starts at 1 in initArguments.
     */
    private int collectType;

    private String title;
    private String webUrl;
    /**
     * Stays null until loadFolder or a chooser reply fills it. loadFolder only writes while it is
     * null, so a folder the user picked first is kept.
     */
    private String folderId;
    private String folderName;

    /**
     * Created once in initArguments. The radio buttons, title events and folder choices change it
     * in place, and it is handed to the collector and to CollectEditFragment.
     */
    private Note note = null;   // 用于收藏的笔记

    private TextView rightButton;
    private ProgressWheel progressWheel;


    /**
     * Keeps the latest collector so onReadModeEvent can pass page content to it; it is null until
     * the first save click.
     */
    private CollectAbstract collectTask = null;
    /**
     * Built with no looper argument, so messages are handled on the thread that constructs the
     * fragment. Only message 1000 is handled, with the collect result in arg1.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // getString, dismiss and the snackbar calls below need an attached activity, so
            // results that arrive after detaching are dropped.
            if (getActivity() == null) {
                return;
            }
            switch (msg.what) {
                case 1000:
                    int collecRes = msg.arg1;
                    // Result 256 is the success path: it shows the success text, posts
                    // CollectSuccessEvent, may start a sync and closes the dialog.
                    if (collecRes == 256) {
                        SnackbarManager.getInstance().showText(getString(R.string.collect_save_success_message));
                        BusProvider.getInstance().post(new CollectSuccessEvent());
                        // A content collection (type 2) does not start a note sync here; bookmark
                        // (1) and full-page (5) collections do.
                        if(collectType != 2){
                            NoteSync.startSync(0, false);
                        }

                        dismiss();
                    } else if (collecRes == 512) {
                        // On result 512, the text from msg.obj is shown when it is not empty;
                        // otherwise the generic failure text is shown.
                        String errMsg = msg.obj.toString();
                        if (!TextUtils.isEmpty(errMsg)) {
                            SnackbarManager.getInstance().showText(errMsg);
                        } else {
                            SnackbarManager.getInstance().showText(getString(R.string.collect_save_failure_message));
                        }
                        // Undoes what the save click did, bringing the button back and enabled so
                        // the user can retry.
                        progressWheel.setVisibility(View.GONE);
                        rightButton.setVisibility(View.VISIBLE);
                        rightButton.setEnabled(true);
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays registered until onDismiss, so the @Subscribe methods below receive events during
        // that span.
        BusProvider.getInstance().register(this);
        // Must run before onCreateDialog, which reads note.title and note.summary.
        initArguments();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        contentView = View.inflate(getActivity(), R.layout.collect_chooser_layout, null);
        titleView = contentView.findViewById(R.id.note_title_tv);
        // When the title is null or empty, the summary is shown instead; createNote stores the URL
        // there.
        if (note.title != null && !note.title.isEmpty()) {
            titleView.setText(ActivityUtils.stripUnsupportedChars(note.title));
        } else {
            titleView.setText(ActivityUtils.stripUnsupportedChars(note.summary));
        }
        typeGroup = contentView.findViewById(R.id.collect_chooser_group_rg);
        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                collectType = toCollectType(checkedId);
                // The selection is also written to note.entryType, so a collector created later
                // sees it.
                note.entryType = collectType;
            }
        });
        RadioButton url = contentView.findViewById(R.id.collect_bookmark_rb);
        url.setCompoundDrawablesWithIntrinsicBounds(null, SkinLoader.getInstance().getDrawable(R.drawable.collect_chooser_url_img_selector), null, null);
        RadioButton content = contentView.findViewById(R.id.collect_content_rb);
        content.setCompoundDrawablesWithIntrinsicBounds(null, SkinLoader.getInstance().getDrawable(R.drawable.collect_chooser_webcontent_img_selector), null, null);
        RadioButton render = contentView.findViewById(R.id.collect_fullpage_rb);
        render.setCompoundDrawablesWithIntrinsicBounds(null, SkinLoader.getInstance().getDrawable(R.drawable.collect_chooser_screenshot_img_selector), null, null);
        contentView.findViewById(R.id.toolbar_left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        rightButton = contentView.findViewById(R.id.toolbar_right_btn);
        progressWheel = contentView.findViewById(R.id.toolbar_progressbar);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the button and shows the progress wheel until the handler gets 256
                // (dismiss) or 512 (button restored).
                rightButton.setEnabled(false);
                rightButton.setVisibility(View.GONE);

                progressWheel.setVisibility(View.VISIBLE);
                // Posting moves collector creation to a later pass of the UI message loop, after
                // this click handler has returned.
                rightButton.post(new Runnable() {
                    @Override
                    public void run() {
                        collectTask = null;
                        collectTask = CollectHelper.createCollector(note);
                        // Auto-save is always off from this dialog; CollectEditFragment passes its
                        // switch state instead.
                        collectTask.setHandler(handler)
                                .setDatabase(BrowserDatabase.getInstance().getCurrentDatabase())
                                .setAccountId(AccountManager.getInstance().getAccountId())
                                .setAutoSave(false).execute();
                    }
                });

            }
        });
        contentView.findViewById(R.id.note_title_edit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CollectEditFragment editFragment = new CollectEditFragment();
                Bundle bundle = new Bundle();
                // The edit screen gets the same note as a parcel, and this dialog closes, so the
                // edit screen takes over the save.
                bundle.putParcelable("note", note);
                editFragment.setArguments(bundle);
                editFragment.show(getActivity().getSupportFragmentManager(), "160");
                dismiss();
            }
        });

        RippleView folderContainer =  contentView.findViewById(R.id.note_folder_container);
        folderContainer.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onRippleComplete(RippleView rippleView) {
                // Opens the folder chooser with this fragment's tag. The choice comes back as a
                // ParentFolderEvent handled in onParentFolderSelected.
                NoteLauncher.openNoteEditor(getActivity(), note, null, tag, FolderChooserFragment.TYPE_CREATE);
            }
        });
        folderNameView = folderContainer.findViewById(R.id.note_folder_name_id);
        // folderName can still be null here; the UI callback in loadFolder fills the label once
        // the lookup finishes.
        folderNameView.setText(folderName);

        return new MxAlertDialog.Builder(getActivity())
                .setView2(contentView)
                .setFlags(MxAlertDialog.FLAG_BOTTOM_SHEET | MxAlertDialog.FLAG_NO_TOP_PADDING
                        | MxAlertDialog.FLAG_NO_HORIZONTAL_PADDING | MxAlertDialog.FLAG_NO_BOTTOM_PADDING)
                .setCancelable(true)
                .setActivityWidth(getActivity())
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtils.info(tag, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.info(tag, "onResume");
    }

    @Subscribe
    public void onReadModeEvent(ReadModeEvent event) {
        LogUtils.info(tag, "choose onReadModeEvent:" + event.getBodyType());
        // Only body type 1 is forwarded, and only once a save click has created a collector; other
        // events are just logged.
        if (event.getBodyType() == 1 && collectTask != null) {
            collectTask.executeForContent(event.getBody());
        }
    }

    @Subscribe
    public void onRefreshDialogEvent(NoteSharedDialogRefreshEvent event){
        // The new title is applied only while the dialog exists, because titleView is assigned in
        // onCreateDialog.
        MxAlertDialog dialog = (MxAlertDialog)getDialog();
        LogUtils.info(tag, "Title:" + event.mTitle);
        if(dialog != null){
            titleView.setText(ActivityUtils.stripUnsupportedChars(event.mTitle));
            this.title = event.mTitle;
            if(this.note != null){
                this.note.title = this.title;
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        LogUtils.info(tag, isVisibleToUser + " setuserVisibleHint");
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Pairs with the register call in onCreate.
        BusProvider.getInstance().unregister(this);
    }

    private void initArguments(){
        // 1 is the value toCollectType returns for the bookmark button or any other id.
        collectType = 1;
        Bundle bundle = getArguments();
        if(bundle != null) {
            if (bundle.containsKey("web_url")) {
                webUrl = bundle.getString("web_url");
            }
            if (bundle.containsKey("web_title")) {
                title = bundle.getString("web_title");
            }
        }
        // folderId is still null at this point, so the note starts with no parent until loadFolder
        // sets note.parentId.
        initNote(title, webUrl, folderId, collectType);
        loadFolder(BrowserDatabase.getInstance().getCurrentDatabase());
    }

    /**
     * Looks up the folder off the UI thread and posts folderId, folderName, note.parentId and the
     * folder text back to the UI thread while attached, unless a folder was already chosen.
     */
    private void loadFolder(final SQLiteDatabase db) {
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Starts from the last parent id saved through CollectHelper, the one
                // onParentFolderSelected stores.
                Note folder = NoteUtils.getNoteOrDefaultFolder(db, CollectHelper.getLastParentId(getContext()), true);
                final String loadedId = folder.noteId;
                final String loadedName = NoteUtils.getFolderTitle(folder);
                final Activity activity = getActivity();
                // The activity and detached state are checked again after the database work, since
                // the fragment may have gone away meanwhile.
                if (activity != null && !isDetached()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (folderId == null) {
                                folderId = loadedId;
                                folderName = loadedName;
                                note.parentId = folderId;
                                folderNameView.setText(folderName);
                            }
                        }
                    });
                }
            }
        });
    }

    private void initNote(String title, String url, String folderId, int src){
        // On the first call note is null and a new note is built; later calls only replace the
        // title.
        if(note == null){
            note = createNote(title, url, folderId, src);
        }else{
            note.title = title;
        }
    }

    private Note createNote(String title, String url, String folderId, int source){
        // The URL is kept in summary and the collect type in entryType; the parent id given here
        // is null when called from initArguments.
        Note item = Note.createNote(folderId, title, 0);
        item.summary = url;
        item.entryType = source;
        return item;
    }

    /**
     * Maps a radio button id to a collect type. For example, the content button gives 2, the
     * full-page button gives 5, and the bookmark button or any other id gives 1.
     */
    private int toCollectType(int checkId){
        int type = 1;
        switch (checkId){
            case R.id.collect_content_rb:
                type = 2;
                break;
            case R.id.collect_fullpage_rb:
                type = 5;
                break;
            default:
                break;
        }

        return type;
    }


    @Subscribe
    public void onParentFolderSelected(NoteEvents.ParentFolderEvent event) {
        // Chooser replies can arrive after the fragment is detached; folderNameView and the note
        // are left alone then.
        if (getActivity() == null || isDetached()) {
            return;
        }
        LogUtils.info(tag, "onParentFolderSelected:" + this.isHidden() + " tag:" + event.getTag());
        // Replies for other screens carry other tags and are ignored.
        if (event.getTag().equals(tag)) {
            Note item = event.getSourceNote();
            folderId = item.noteId;
            note.parentId = folderId;
            folderName = NoteUtils.getFolderTitle(item);
            folderNameView.setText(folderName);
            // Saves the choice so the next loadFolder, here or in CollectEditFragment, starts from
            // this folder.
            CollectHelper.saveLastParentId(item.noteId);
        }
    }
}
