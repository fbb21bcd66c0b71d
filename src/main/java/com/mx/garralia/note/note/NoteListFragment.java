/*
 * Shows the contents of one note folder in a layered list, where the top of folderStack is the id
 * of the current folder. loadData reads the folder note and its children, and refreshEmptyView and
 * onFolderOpened pass the list to a NoteListAdapter. The toolbar offers search, favorites and
 * create actions, and the slide-out buttons on rows dispatch to edit, toggle and move actions.
 * @Subscribe handlers reload children on a dismiss event, reload after one sync id, and report the
 * folder as deleted when a refresh finds it gone.
 */
package com.mx.garralia.note.note;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.config.DialogFactory;
import com.mx.garralia.core.Interface.PageCallback;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.event.SyncEvent;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.NoteLauncher;
import com.mx.garralia.note.db.NoteDatabaseUtils;
import com.mx.garralia.note.db.NoteDbHelper;
import com.mx.garralia.note.search.NoteSearchHelper;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.note.utils.RotationAnimator;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.utils.ActivityUtils;
import com.mx.garralia.widget.MxToolBar;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.log.LogUtils;
import com.squareup.otto.Subscribe;

import java.util.EmptyStackException;
import java.util.LinkedList;

public class NoteListFragment extends MultiLayerListFragment {
    private final String tag = "NoteListFragment";

    private NoteBaseListAdapter adapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Created on the first call, with this fragment registered as the item listener. Other methods
     * use adapter without a null check, so they rely on this having run first.
     */
    @Override
    public RecyclerView.Adapter getListAdapter() {
        if (adapter == null) {
            adapter = new NoteListAdapter(getActivity());
            adapter.setItemListener(this);
        }
        return adapter;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only when search marked the data as changed, and clears the flag so the next
        // resume does not reload again.
        if (NoteSearchHelper.isSearchDataChanged()) {
            NoteSearchHelper.setSearchDataChanged(false);
            loadNotes();
        }
    }

    @Override
    public void onToolbarCreated(MxToolBar toolbar) {
        // These menu ids 1 to 3 are the ones matched in onToolbarItemClick.
        toolbar.addMenuItem(1, R.drawable.note_search_img_selector, 0);
        toolbar.addMenuItem(2,R.drawable.note_fav_img_selector, 0);
        toolbar.addMenuItem(3, R.drawable.note_create_img_selector, 0);
    }

    @Override
    public void onToolbarItemClick(int itemId, View view) {
        switch (itemId) {
        case 1:
            // Anonymous online accounts get an alert instead of the search page.
            if (!AccountManager.getInstance().isOnlineAnonymous()) {
                NoteLauncher.openNoteSearchPage(getActivity());
                adapter.closeOpenItem();
            } else {
                DialogFactory.getInstance().showAlertById(getActivity(), R.string.note_search_guest_tip);
            }
            break;
        case 2:
            NoteLauncher.openRootNotes((Context) getActivity());
            adapter.closeOpenItem();
            break;
        case 3:
            // peek throws EmptyStackException on an empty stack, and the catch then opens the
            // fixed default folder id. closeOpenItem runs either way.
            try {
                NoteLauncher.openNoteFolder(getActivity(), folderStack.peek());
                FlurryAnalytics.logEvent("note_new_create_in_list");
            } catch (EmptyStackException e) {
                NoteLauncher.openNoteFolder(getActivity(), "00000001-0000-0000-0000-000000000000");
                e.printStackTrace();
            } finally {
                adapter.closeOpenItem();
            }
            break;
        }
    }


    @Subscribe
    public void onListChanged(NoteEvents.DismissEvent event) {
        // Re-queries the children of parentId on the thread that posts the event and replaces the
        // adapter's data.
        adapter.setNotes(NoteDbHelper.getChildNotes(BrowserDatabase.getInstance().getCurrentDatabase(), parentId));
    }

    @Override
    public void onParentFolderChanged(NoteEvents.ParentFolderEvent event) {
        // Events that arrive while the fragment has no activity or is detached are ignored.
        if (getActivity() == null || isDetached()) {
            return;
        }
        Note note = event.getSourceNote();
        if (note != null) {
            adapter.onFilterChanged(note.noteId);
        }
    }


    @Override
    public void onItemClick(final Note note, View view) {
        // Folders open as a new layer. Links (entryType 1) first apply the pending change and then
        // open summary as a URL. Other notes open in the default note page, and any other
        // filterType does nothing.
        if (note.filterType == 0) {
            openFolder(note.noteId);
        } else if (note.filterType == 1) {
            if (note.entryType == 1) {
                NoteUtils.applyPendingChange(BrowserDatabase.getInstance().getCurrentDatabase(), note);
                ActivityUtils.openUrl(note.summary, getActivity());
            } else { // 打开笔记
                NoteLauncher.openNoteDefault(getActivity(), note);
            }
        }
    }


    @Override
    public void onItemLongClick(final Note note, View view, int position) {
        // Dispatches on the tapped button's id; the note and folder variants of each button share
        // one action.
        switch (view.getId()) {
        case R.id.note_edit_btn:
        case R.id.folder_edit_btn:
            onNoteClicked(note, position);
            break;
        case R.id.note_fav_btn:
        case R.id.folder_fav_btn:
            toggleNote(note, position);
            break;
        case R.id.note_del_btn:
        case R.id.folder_del_btn:
            moveNote(note, position);
            break;
        }
    }

    @Override
    public void loadData() {
        // The current folder id is the top of the stack. If no note exists for that id, the list
        // is empty rather than null.
        parentId = folderStack.peek();
        parentNote = NoteDatabaseUtils.queryNoteById(BrowserDatabase.getInstance().getCurrentDatabase(), parentId);
        if (parentNote != null) {
            notes = NoteDbHelper.getChildNotes(BrowserDatabase.getInstance().getCurrentDatabase(), parentId);
        } else {
            notes = new LinkedList<>();
        }
    }

    @Override
    public void refreshEmptyView() {
        // The title is set only when the folder note exists; the adapter gets the list either way.
        if (parentNote != null) {
            setToolbarTitle(parentNote.title);
            getToolbar2().scheduleWidthCheck();
        }
        adapter.setNotes(notes);
        super.refreshEmptyView();
    }

    @Override
    public void onFolderOpened(Note folderNote) {
        adapter.setNotes(notes);
        super.onFolderOpened((folderNote));
    }

    @Override
    public String readArguments() {
        // Returns a fixed string resource whatever arguments were passed.
        return getString(R.string.account_molebox);
    }

    @Override
    public View createEmptyView() {
        TextView tv = new TextView(getActivity());
        int emptyMarginTop = getResources().getDimensionPixelSize(R.dimen.note_empty_margin_top);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = emptyMarginTop;
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        tv.setText(R.string.note_empty_hint_msg);
        tv.setLayoutParams(lp);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setTextColor(SkinLoader.getInstance().getColor(R.color.common_text_black_caption));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.common_text_size_small));
        return tv;
    }

    @Subscribe
    public void onSyncEvent(SyncEvent event) {
        if (event == null)
            return;
        LogUtils.info("NoteBaseListFragment", "SyncEvent:" + event.toString());
        // Only this sync id has an effect: it stops the rotation animation and, if the fragment is
        // visible, re-reads the folder note and reloads only if that note still exists.
        if (event.getSyncId() == 8388632) {
            RotationAnimator.getInstance().stop();
            if (isVisible()) {
                parentNote = NoteDatabaseUtils.queryNoteById(BrowserDatabase.getInstance().getCurrentDatabase(), parentId);
                if (parentNote != null) {
                    loadNotes();
                }
            }
        }
    }

    /**
     * Shows a snackbar and notifies the hosting activity, which must implement PageCallback or the
     * cast fails.
     */
    private void saveFolderDepth() {
        SnackbarManager.getInstance().showTextResource(R.string.note_folder_has_deleted);

        ((PageCallback) getActivity()).notifyUpdate();

    }


    @Subscribe
    public void onNoteDealMetaEvent(NoteEvents.RefreshEvent event) {
        LogUtils.info(tag, "onNoteDealMetaEvent:" + event);
        // Fires only while the fragment is visible and a folder note is loaded that is no longer
        // in the database.
        if (isVisible() && parentNote != null && !NoteDatabaseUtils.isNoteExist(BrowserDatabase.getInstance().getCurrentDatabase(), parentNote.noteId)) {
            saveFolderDepth();
        }
    }

}
