/*
 * Binds trash rows over NoteBaseListAdapter and restores items from the trash. bindItem shows a
 * child count for filterType 0 entries, and a date, summary and thumbnail or icon for the rest. It
 * also replaces the swipe buttons with restore and delete images and marks conflicts.
 * onFilterChanged takes the first selected row, restores it in the database on AsyncExecutor with
 * the chosen filter, closes the open swipe item and removes the row from the list. findPosition
 * lets callers locate a note by its id.
 */
package com.mx.garralia.note.note;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.mx.garralia.R;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.db.TrashDbHelper;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.text.DateUtils;

import java.util.List;

public class TrashListAdapter extends NoteBaseListAdapter<NoteBaseListAdapter.ItemViewHolder> {

    public TrashListAdapter(Context context) {
        super(context);
    }

    @Override
    public NoteBaseListAdapter.ItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View itemView = inflateItemView(parent, viewType);
        return new NoteBaseListAdapter.ItemViewHolder(itemView, viewType);
    }

    @Override
    public void bindItem(NoteBaseListAdapter.ItemViewHolder holder, int position) {
        super.bindItem(holder, position);
        Note note = getNote(position);
        // filterType 0 entries show only their note count; all other entries show their update
        // date and summary.
        if (note.filterType == 0) {
            holder.childCountText.setText(String.valueOf(note.noteNum));
        } else {
            // Links show their summary and hide the thumbnail; other notes show their content and
            // a thumbnail, and hide the icon view.
            if(note.entryType == 1){
                setTextOrHide(holder.summaryText, note.summary);
                holder.infoText.setText(DateUtils.formatDays(note.updateTime));
                holder.thumbImage.setVisibility(View.GONE);
            }else{
                setTextOrHide(holder.summaryText, note.content);
                loadThumbnail(holder.thumbImage, note);
                holder.infoText.setText(DateUtils.formatDays(note.updateTime));
                holder.iconImage.setVisibility(View.GONE);
            }
        }

        // Favourite is never offered in the trash; restore and delete images take the edit and
        // delete slots.
        holder.favButton.setVisibility(View.GONE);
        holder.editButton.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sideslip_trash_restore_img_selector));
        holder.deleteButton.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sideslip_trash_delete_img_selector));

        // 4: conflicting note
        if (note.conflictType == 4) {

            // Conflicting rows show a confirm image in place of restore and dim the title. The
            // else branch sets restore, delete and the dark title again, because holders are
            // reused across rows.
            holder.favButton.setVisibility(View.GONE);
            holder.editButton.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_conflict_confirm_img_pressed));
            int altTextColor = SkinLoader.getInstance().getColor(R.color.common_text_black_light);
            holder.titleText.setTextColor(altTextColor);
        } else {
            holder.editButton.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sideslip_trash_restore_img_selector));
            holder.deleteButton.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sideslip_trash_delete_img_selector));

            int altTextColor = SkinLoader.getInstance().getColor(R.color.common_text_black_dark);
            holder.titleText.setTextColor(altTextColor);
        }
        // The flag is updated only for notes with a nonzero conflictType and hidden otherwise, so
        // a reused holder never keeps an old flag.
        if (note.conflictType != 0)
            updateConflictFlag(note, holder);
        else
            holder.flagIcon.setVisibility(View.GONE);
    }


    @Override
    public void onFilterChanged(String filter) {
        super.onFilterChanged(filter);
        // Only the first selected position is acted on; with nothing selected, nothing happens
        // here beyond the base class call.
        List<Integer> selectedPositions = getSelectedPositions();
        if(selectedPositions.size()>0) {
            int pos = selectedPositions.get(0);
            Note note = getNote(pos);
            // The database write runs asynchronously while the row is removed from the list
            // immediately, so the list does not wait for the restore to finish.
            updateNoteInDb(BrowserDatabase.getInstance().getCurrentDatabase(), note, filter);
            closeOpenItem();
            removeItem(pos);
        }
    }

    /**
     * Linear search by noteId that returns the index of the first match, or -1 when the note is
     * absent or the list is empty. For example, ids [a, b, c] and note b give 1.
     */
    public int findPosition(Note note) {
        if (notes.size() > 0) {
            for (int i = 0; i < notes.size(); i++) {
                if (note.noteId.equals(notes.get(i).noteId))
                    return i;
            }
        }
        return -1;
    }

    /**
     * The note and filter are final so the background Runnable can pass them to
     * TrashDbHelper.restoreNote.
     */
    private void updateNoteInDb(final SQLiteDatabase db, final Note note, final String filter) {
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                TrashDbHelper.restoreNote(db, note, filter);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((NoteBaseListAdapter.ItemViewHolder) holder, position);
    }
}
