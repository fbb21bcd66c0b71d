/*
 * Shows recent notes as a list. loadData reads all notes with links from the current database into
 * the shared notes field, and refreshEmptyView hands that list to a lazily built
 * NoteRecentlyAdapter, with a text hint standing in when it is empty. Taps open the note or its
 * link. Swipe-button clicks are routed by button id to edit, favourite or move. A sync event
 * reloads the list while the fragment is visible.
 */
package com.mx.garralia.note.note;

import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.event.SyncEvent;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.NoteLauncher;
import com.mx.garralia.note.db.NoteDbHelper;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.utils.ActivityUtils;
import com.mx.garralia.widget.MxToolBar;
import com.squareup.otto.Subscribe;

public class NoteRecentlyFragment extends NoteBaseListFragment {

    /**
     * Created once in getListAdapter with this fragment as item listener; refreshEmptyView expects
     * it to exist already.
     */
    private NoteBaseListAdapter adapter;

    @Override
    public View createEmptyView() {
        TextView emptyView = new TextView(getActivity());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.note_empty_margin_top);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        emptyView.setText(R.string.note_empty_hint_msg);
        emptyView.setLayoutParams(params);
        emptyView.setGravity(Gravity.CENTER_HORIZONTAL);
        emptyView.setTextColor(SkinLoader.getInstance().getColor(R.color.common_text_black_caption));
        // getDimension already returns pixels, so the size is set as COMPLEX_UNIT_PX to avoid
        // scaling it a second time.
        emptyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.common_text_size_small));

        return emptyView;
    }

    @Override
    public void onItemClick(Note note, View view) {
        // Only filterType 1 items react to a tap; null notes and other types are ignored.
        if (note != null && note.filterType == 1) {
            if(note.entryType == 1){
                ActivityUtils.openUrl(note.summary,getActivity());
            } else {
                NoteLauncher.openNoteDefault(getActivity(),note);
            }
        }
    }

    @Override
    public RecyclerView.Adapter getListAdapter() {
        if (adapter == null) {
            adapter = new NoteRecentlyAdapter(getActivity());
            adapter.setItemListener(this);
        }
        return adapter;
    }


    @Override
    public void refreshEmptyView() {
        // Skipped while the fragment is not added, so a late load does not touch the adapter or
        // resources.
        if (isAdded()) {
            adapter.setNotes(notes);
            super.refreshEmptyView();
        }
    }

    @Override
    public void onToolbarItemClick(int itemId, View item) {
        super.onToolbarItemClick(itemId, item);
    }

    @Override
    public void onToolbarCreated(MxToolBar toolbar) {
        super.onToolbarCreated(toolbar);
        setToolbarTitle(R.string.note_recently_note_msg);
    }

    @Subscribe
    public void onSyncEvent(SyncEvent syncEvent) {
        // Same sync id as the notes home screen; other sync ids, or a fragment that is not
        // visible, cause no reload.
        if (syncEvent != null && syncEvent.getSyncId() == 8388632) {
            if (this.isVisible()) {
                loadNotes();
            }
        }
    }

    @Override
    public void onItemLongClick(Note note, View view, int swipeMode) {
        // Note rows and folder rows use separate button ids with the same meaning, so each pair
        // maps to one action; the swipe mode is passed through unchanged.
        switch (view.getId()) {
            case R.id.note_edit_btn:
            case R.id.folder_edit_btn:
                onNoteClicked(note, swipeMode);
                break;
            case R.id.note_fav_btn:
            case R.id.folder_fav_btn:
                toggleNote(note, swipeMode);
                break;
            case R.id.note_del_btn:
            case R.id.folder_del_btn:
                moveNote(note, swipeMode);
                break;
            default:
                break;
        }
    }

    @Override
    public void loadData() {
        // Replaces the whole list; refreshEmptyView then pushes it to the adapter.
        notes = NoteDbHelper.getAllNotesWithLinks(BrowserDatabase.getInstance().getCurrentDatabase());
    }
}
