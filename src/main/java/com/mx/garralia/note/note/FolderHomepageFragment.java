/*
 * Drives the folder home page. loadData reads the child notes of parentId and, when enough recent
 * files exist, the three most recent notes; refreshEmptyView or a DismissEvent then hands both
 * lists to FolderHomepageAdapter, with the recent list becoming the adapter's first section. The
 * toolbar carries sync, search and create-folder items, and the sync icon reflects the shared
 * syncOk flag and the space-limit check in updateSyncIcon. Sync events stop the rotation started
 * by a manual sync, update syncOk, reload the list and refresh trash ids. Row clicks, swipe-button
 * clicks and the adapter's count callback all come back here through the listener set on the
 * adapter.
 */
package com.mx.garralia.note.note;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.config.DialogFactory;
import com.mx.garralia.core.Interface.PageCallback;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.event.SyncEvent;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.NoteLauncher;
import com.mx.garralia.note.db.NoteDatabaseUtils;
import com.mx.garralia.note.db.NoteDbHelper;
import com.mx.garralia.note.db.TrashDbHelper;
import com.mx.garralia.note.sync.NoteSync;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.note.utils.RotationAnimator;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.sync.ImportAlertController2;
import com.mx.garralia.sync.SyncResult;
import com.mx.garralia.utils.ActivityUtils;
import com.mx.garralia.widget.MxToolBar;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class FolderHomepageFragment extends NoteBaseListFragment {
    private final String logTag = "FolderHomepageFragment";
    private FolderHomepageAdapter adapter;

    private TextView conflictLabel = null;
    /**
     * Outcome of the last sync as reported by onSyncEvent; starts true, so the icon shows success
     * until a sync fails.
     */
    private boolean syncOk = true;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after super so the view exists; updateSyncIcon writes to conflictLabel, so the
        // lookup must come before that call.
        conflictLabel = (TextView) getView().findViewById(R.id.note_conflict_label_tv);
        conflictLabel.setBackgroundColor(SkinLoader.getInstance().getColor(R.color.note_conflict_label_bg_color));
        conflictLabel.setTextColor(SkinLoader.getInstance().getColor(R.color.note_conflict_text_color));
        updateSyncIcon();
    }

    @Override
    protected void initListView() {
        // Set before super.initListView() so it is already in place while the base list is set up.
        noDivider = true;
        super.initListView();
    }

    private void updateSyncIcon() {
        // Exceeding the space limit takes priority: the label is shown and the icon is marked
        // failed whatever syncOk says. Otherwise anonymous users always see success, since the
        // sync item only shows them a tip.
        if (NoteUtils.isTotalSpaceOverLimit(getContext())) {
            conflictLabel.setVisibility(View.VISIBLE);
            String labelText = ApplicationHolder.getString(R.string.space_over_flow);
            conflictLabel.setText(labelText);
            getToolbar2().getRightMenu().setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sync_failed_img));
        } else {
            conflictLabel.setVisibility(View.GONE);
            if (syncOk || AccountManager.getInstance().isOnlineAnonymous()) {
                getToolbar2().getRightMenu().setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sync_success_img));
            } else {
                getToolbar2().getRightMenu().setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sync_failed_img));
            }

        }
    }

    @Override
    public RecyclerView.Adapter getListAdapter() {
        // Created once and reused; refreshEmptyView, onListChangedEvent and the toolbar handlers
        // use the adapter field directly, so this must have run before them.
        if (adapter == null) {
            adapter = new FolderHomepageAdapter(getActivity());
            adapter.setCallback(this);
        }
        return adapter;
    }


    @Override
    public void loadData() {
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        notes = NoteDbHelper.getChildNotes(db, parentId);
        // Recent notes are shown only when hasEnoughRecentFiles holds; otherwise the list is
        // emptied in place or newly created, leaving the adapter's first section empty and a
        // single all section.
        if (NoteDatabaseUtils.hasEnoughRecentFiles()) {
            selectedNotes = NoteDbHelper.getRecentNotes(db, 3);
        } else if (selectedNotes != null) {
            selectedNotes.clear();
        } else {
            selectedNotes = new ArrayList<>();
        }
        LogUtils.info(logTag, "fetchData: folders:" + notes.size() + " recentFolders:" + selectedNotes.size());
    }

    @Override
    public void refreshEmptyView() {
        LogUtils.info("NoteBaseListFragment", "setDataChanged: ");
        // selectedNotes becomes the adapter's first section and notes the second.
        adapter.setData(notes, selectedNotes);
        super.refreshEmptyView();
    }

    @Override
    public void onToolbarCreated(MxToolBar toolbar) {
        setToolbarTitle(R.string.note_folder_title);
        // Ids 1, 2 and 3 are the values onToolbarItemClick dispatches on: sync, search and create
        // folder.
        toolbar.addMenuItem(1,
                R.drawable.note_sync_success_img, 0);
        toolbar.addMenuItem(2,
                R.drawable.note_search_img_selector, 0);
        toolbar.addMenuItem(3, R.drawable.folder_create_img_selector, 0);
    }

    @Override
    public void onToolbarItemClick(int itemId, View view) {
        if (itemId == 1) {
            if (!AccountManager.getInstance().isOnlineAnonymous()) {
                // On result 0 the icon is reset to success and rotated until onSyncEvent stops it;
                // on -100 a no-network message and the failed icon are shown; any other result
                // leaves the icon as it was.
                SyncResult result = NoteSync.startSync(0L, true);
                if (result.getResult() == 0) {
                    getToolbar2().getRightMenu().setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sync_success_img));
                    RotationAnimator.getInstance().startRotate(getToolbar2().getRightMenu());
                } else if (result.getResult() == -100) {
                    SnackbarManager.getInstance().showTextResource(R.string.note_sync_no_net);
                    getToolbar2().getRightMenu().setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sync_failed_img));
                }
            } else {
                DialogFactory.getInstance().showAlertById(getActivity(), R.string.note_guest_sync_tip);
            }

            // Each toolbar action closes any swiped-open row.
            adapter.closeOpenItem();
        } else if (itemId == 2) {
            if (!AccountManager.getInstance().isOnlineAnonymous()) {
                NoteLauncher.openNoteSearchPage(getActivity());
            } else {
                DialogFactory.getInstance().showAlertById(getActivity(), R.string.note_search_guest_tip);
            }
            adapter.closeOpenItem();
        } else if (itemId == 3) {
            // Opens the folder editor in create mode under a fixed parent id through the host
            // activity's action 96; the activity must implement PageCallback or the cast throws.
            Bundle params = new Bundle();
            params.putInt("edit_mode", FolderEditFragment.FOLDER_MODE_CREATE);
            params.putString("parent_note_id", "00000001-0000-0000-0000-000000000000");
            ((PageCallback) getActivity()).handleAction(96, params);
            adapter.closeOpenItem();
        }
    }

    @Override
    public View createEmptyView() {
        // The empty view is placed below a top margin, and its button calls
        // NoteLauncher.openNotes.
        View emptyView = View.inflate(getActivity(), R.layout.note_folder_empty_view, null);
        emptyView.setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_app_bg));
        TextView textView = (TextView) emptyView.findViewById(R.id.empty_hint_tv);
        textView.setText(getString(R.string.note_empty_hint_msg));
        Button btn = (Button) emptyView.findViewById(R.id.empty_btn);
        btn.setText(getString(R.string.note_create_first_record));
        btn.setAllCaps(false);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NoteLauncher.openNotes(getActivity());
            }
        });
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.note_empty_margin_top);
        emptyView.setLayoutParams(params);
        return emptyView;
    }

    @Subscribe
    public void onListChangedEvent(NoteEvents.DismissEvent event) {
        LogUtils.info("NoteBaseListFragment", "onListChangedEvent");
        // Reloads the notes and selectedNotes fields through loadData, then passes them to the
        // adapter.
        loadData();
        adapter.setData(notes, selectedNotes);
    }


    @Override
    public void onItemClick(Note note, View titleText) {
        // Header rows have no note, so clicks on them arrive as null and are ignored.
        if (note == null) {
            return;
        }
        // filterType 0 opens the folder as a new page via action 80 with its id as parent_id;
        // filterType 1 with entryType 1 applies pending changes and then opens the URL held in
        // summary; other notes open in the default viewer.
        if (note.filterType == 0) {
            Bundle params = new Bundle();
            params.putString("parent_id", note.noteId);
            params.putBoolean("need_record_folder_depth", needRecordFolderDepth);
            ((PageCallback) getActivity()).handleAction(80, params);
        } else if (note.filterType == 1) {
            if (note.entryType == 1) {
                NoteUtils.applyPendingChange(BrowserDatabase.getInstance().getCurrentDatabase(), note);
                ActivityUtils.openUrl(note.summary, getActivity());
            } else {
                NoteLauncher.openNoteDefault(getActivity(), note);
            }
        }
    }

    @Override
    public void onMenuItemSelected(int count) {
        // Called from the adapter's getItemCount whenever the row count changes; a count of 0
        // means there are no notes to show.
        LogUtils.info(logTag, "onItemCountChanged:" + count);
        updateEmptyViewVisibility(count);
    }

    @Override
    public void onItemLongClick(Note note, View view, int position) {
        // The clicked view's id tells which swipe button was pressed; folder rows and note rows
        // use separate ids for the same action.
        switch (view.getId()) {
            case R.id.note_fav_btn:
            case R.id.folder_fav_btn:
                toggleNoteState(note, position, true);
                break;
            case R.id.note_del_btn:
            case R.id.folder_del_btn:
                moveNote(note, position);
                break;
            case R.id.folder_edit_btn:
            case R.id.note_edit_btn:
                onNoteClicked(note, position);
                break;
            default:
                break;
        }
    }

    /**
     * Last value passed to onHiddenChanged; starts true.
     */
    boolean hidden = true;

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        this.hidden = hidden;
        // Trash ids are refreshed in the background each time the page becomes visible, as
        // onResume also does.
        if (!hidden) {
            TrashDbHelper.refreshTrashIdsAsync(BrowserDatabase.getInstance().getCurrentDatabase());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        TrashDbHelper.refreshTrashIdsAsync(BrowserDatabase.getInstance().getCurrentDatabase());
        ImportAlertController2.getInstance().showImportAlert(getActivity());
    }

    @Subscribe
    public void onSyncEvent(SyncEvent syncEvent) {
        if (syncEvent == null)
            return;
        LogUtils.info("NoteBaseListFragment", "SyncEvent:" + syncEvent.toString());
        // Only sync events with this id are handled; all others are ignored.
        if (syncEvent.getSyncId() == 8388632) {
            RotationAnimator.getInstance().stop();
            //更新同步按钮的状态 需要帐号是否登陆
            if (syncEvent.getStatus() == SyncEvent.SYNC_SUCCESS || AccountManager.getInstance().isOnlineAnonymous()) {
                getToolbar2().getRightMenu().setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sync_success_img));
                syncOk = true;
            } else {
                getToolbar2().getRightMenu().setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sync_failed_img));
                syncOk = false;
            }
            updateSyncIcon();//更新超额提醒
            // The list is reloaded after every handled event, whether the sync succeeded or
            // failed.
            loadNotes();
            TrashDbHelper.refreshTrashIdsAsync(BrowserDatabase.getInstance().getCurrentDatabase());

            // On tablets a foreground sync shows a finish message unless a fragment tagged 128 is
            // present.
            if (AppEnvironment.getInstance().isTablet() && !syncEvent.isBackground()) {
                Fragment settingFragment = getActivity().getSupportFragmentManager().findFragmentByTag("128");
                if (settingFragment == null) {
                    SnackbarManager.getInstance().showTextResource(R.string.note_sync_finish);
                }
            }
        }
    }

    @Override
    protected void onSkinChanged() {
        super.onSkinChanged();
        // Reloading rebinds the rows so colors and drawables are read again from SkinLoader.
        loadNotes();
    }
}
