/*
 * Shows the quick-link list: loadData reads the links from the current database, and
 * refreshEmptyView hands them to LinkListAdapter. Row clicks open a folder page, a URL or a note,
 * and the swipe buttons unpin a link, open it for editing or delete it after confirmation. A
 * successful sync event reloads the list.
 */
package com.mx.garralia.note.note;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.core.Interface.PageCallback;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.event.SyncEvent;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.NoteLauncher;
import com.mx.garralia.note.db.LinkDbHelper;
import com.mx.garralia.note.note.listener.OperationResult;
import com.mx.garralia.note.note.listener.ResultCallback;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.note.utils.RotationAnimator;
import com.mx.garralia.utils.ActivityUtils;
import com.mx.garralia.widget.MxToolBar;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.network.NetworkUtils;
import com.squareup.otto.Subscribe;

public class LinkFragment extends NoteBaseListFragment {
    private LinkListAdapter adapter;
    private boolean initialized = false;

    @Override
    public void onToolbarCreated(MxToolBar mToolbar) {
        setToolbarTitle(R.string.note_shortcut);
    }

    @Override
    public void onToolbarItemClick(int itemId, View view) {
        super.onToolbarItemClick(itemId, view);
    }

    @Override
    public RecyclerView.Adapter getListAdapter() {
        if (adapter == null) {
            adapter = new LinkListAdapter(getActivity());
            adapter.setItemListener(this);
        }
        return adapter;
    }

    @Override
    public void onItemClick(Note note, View titleText) {
        // note is dereferenced at once, so callers must pass a non-null note; filterType 0 opens
        // the folder via action 80, entryType 1 opens the URL in summary, and other notes open in
        // the default viewer.
        if (note.filterType == 0) {
            Bundle params = new Bundle();
            params.putBoolean("need_record_folder_depth", needRecordFolderDepth);
            params.putString("parent_id", note.noteId);
            ((PageCallback) getActivity()).handleAction(80, params);
        } else if (note.filterType == 1) {
            if (note.entryType == 1) {
                ActivityUtils.openUrl(note.summary, getActivity());
            } else {
                NoteLauncher.openNoteDefault(getActivity(), note);
            }
        }
    }

    @Override
    public void onItemLongClick(final Note note, View view, final int position) {
        switch (view.getId()) {
            case R.id.note_fav_btn:
                LogUtils.info("LinkFragment", "fav:position:" + note.toString());
                // Unpinning writes to the database in the background, while the row is dropped
                // from the adapter at once, so the list changes before the write finishes.
                adapter.removeFromQuickList(note);
                adapter.removeNote(note);
                adapter.notifyDataSetChanged();
                break;
            case R.id.note_edit_btn:
                // Offline editing is refused for notes that NoteUtils.canMoveNote accepts for the
                // current user; otherwise the note opens. Both paths close the swiped row.
                if (!NetworkUtils.isNetworkAvailable() && NoteUtils.canMoveNote(note, AccountManager.getInstance().getUserId())) {
                    SnackbarManager.getInstance().showTextResource(R.string.note_edit_no_net);
                    adapter.closeOpenItem();
                } else {
                    adapter.openNote(note);
                    adapter.closeOpenItem();
                }
                break;
            case R.id.note_del_btn:
                // Deletion waits for the dialog's callback and then removes the row at the
                // position captured at the long click, while the swiped row is closed right away,
                // before the user answers.
                NoteDialogs.confirmDelete(getActivity(), note, new ResultCallback() {
                    @Override
                    public void onResult(OperationResult result) {
                        if (result.isSuccess()) {
                            adapter.removeItem(position);
                        }
                    }
                });
                adapter.closeOpenItem();
                break;
            default:
                break;
        }
    }

    @Override
    public View createEmptyView() {
        return (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.link_empty_view, null);
    }

    @Override
    public void loadData() {
        notes = LinkDbHelper.getLinks(BrowserDatabase.getInstance().getCurrentDatabase());
    }

    @Override
    public void refreshEmptyView() {
        // The reloaded links go to the adapter before the base class updates the empty view.
        adapter.setNotes(notes);
        super.refreshEmptyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Subscribe
    public void onSyncEvent(SyncEvent syncEvent) {
        if (syncEvent == null)
            return;
        LogUtils.info("NoteBaseListFragment", "SyncEvent:" + syncEvent.toString());
        if (syncEvent.getSyncId() == 8388632) {
            RotationAnimator.getInstance().stop();
            // The rotation stops on any event with this id, but the list reloads only on success.
            if (syncEvent.getStatus() == SyncEvent.SYNC_SUCCESS) {
                loadNotes();
            }
        }
    }
}
