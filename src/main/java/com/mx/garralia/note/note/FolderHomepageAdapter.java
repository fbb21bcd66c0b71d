/*
 * Lays out the folder home list as one or two sections. When the second list passed to setData is
 * non-empty, the rows are a header, those items, a second header, then the notes; otherwise they
 * are one header followed by the notes. getNote, getItemViewType, getItemCount and bindItem all
 * share the same position arithmetic over the folders and notes lists, so any layout change must
 * be made in all four. getItemCount also reports count changes to the registered NoteItemListener,
 * which the owning fragment uses to show or hide its empty view.
 */
package com.mx.garralia.note.note;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.db.NoteDatabaseUtils;
import com.mx.garralia.note.note.listener.NoteItemListener;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.text.DateUtils;

import java.util.List;

public class FolderHomepageAdapter extends NoteBaseListAdapter<FolderHomepageAdapter.HeaderViewHolder> {
    private final static String LOG_TAG = "FolderHomepageAdapter";

    /**
     * Rows of the first section; null until setData runs, and hasFolders reads its size, so every
     * method that calls hasFolders needs setData to have run first.
     */
    private List<Note> folders;

    public FolderHomepageAdapter(Context context) {
        super(context);
    }

    @Override
    protected View createHeaderView() {
        LogUtils.warn(LOG_TAG, "getHeadView");
        // Header rows are built in code as a full-width (-1, MATCH_PARENT) and wrap-height (-2,
        // WRAP_CONTENT) TextView; the text set here is only a default that bindItem rewrites per
        // position.
        TextView headerView = new TextView(context);
        int padding = (int) context.getResources().getDimension(R.dimen.common_horizontal_margin);
        headerView.setPadding(padding, (int) context.getResources().getDimension(R.dimen.common_vertical_margin), 0, (int)context.getResources().getDimension(R.dimen.common_internal_margin));
        headerView.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
        headerView.setTextColor(SkinLoader.getInstance().getColor(R.color.common_text_black_caption));
        headerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.common_text_size_least));
        headerView.setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_space));
        headerView.setText(context.getString(R.string.note_folder_all));
        return headerView;
    }

    @Override
    public HeaderViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View view = inflateItemView(parent, viewType);
        return new HeaderViewHolder(view, viewType);
    }

    @Override
    public void bindItem(HeaderViewHolder holder, int position) {
        super.bindItem(holder, position);
        int viewType = getItemViewType(position);
        LogUtils.warn(LOG_TAG, "onBindViewHolder:" + position + " type:" + getItemViewType(position));

        // With F items in the first section, headers sit at 0 and F+1: for example F=3 gives the
        // recent caption at 0 and the all caption at 4, and with F=0 the single header at 0 reads
        // all.
        if (viewType == TYPE_HEADER) {
            if (hasFolders()) {
                if (position == 0) {
                    LogUtils.warn(LOG_TAG, "onBinViewHolder: header: " + position);
                    holder.titleView.setText(context.getString(R.string.note_recently_msg));
                } else if (position == folders.size() + 1) {
                    holder.titleView.setText(context.getString(R.string.note_folder_all));
                }
            } else {
                if (position == 0) {
                    holder.titleView.setText(context.getString(R.string.note_folder_all));
                }
            }
        } else {
            if (hasFolders()) {
                // Position F is the last row of the first section, directly above the second
                // header, so its divider is hidden; every other row shows one, which also resets
                // recycled holders.
                if (position == folders.size()) {
                    holder.divider.setVisibility(View.GONE);
                } else {
                    holder.divider.setVisibility(View.VISIBLE);
                }
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }
            Note note = getNote(position);
            // filterType 0 rows are folders showing their child count and an offline icon when
            // encrypted; other rows are notes showing their age from updateTime plus a summary or
            // content.
            if (note.filterType == 0) {

                holder.childCountText.setText(String.valueOf(note.noteNum));
                if (note.encrypted) {
                    holder.offlineIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.offlineIcon.setVisibility(View.GONE);
                }
            } else {
                setTitle(holder.infoText, "" + DateUtils.formatDays(note.updateTime));
                // entryType 1 rows show the summary text (logged as the url) and no thumbnail;
                // other notes show content and a loaded thumbnail and hide the icon.
                if (note.entryType == 1) {
                    LogUtils.warn(LOG_TAG, "POSITION : " + position + "; url : " + note.summary);
                    setTextOrHide(holder.summaryText, note.summary);
                    holder.thumbImage.setVisibility(View.GONE);
                } else {
                    setTextOrHide(holder.summaryText, note.content);
                    loadThumbnail(holder.thumbImage, note);
                    holder.iconImage.setVisibility(View.GONE);
                }
            }

            // The fav drawable is chosen on every bind so a recycled holder never keeps the
            // previous row's state.
            if (NoteUtils.hasFileId(note)) {
                holder.favButton.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sideslip_fav_selected_img));
            } else {
                holder.favButton.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sideslip_fav_normal_img));
            }
            holder.deleteButton.setVisibility(View.VISIBLE);
            // conflictType 4 hides the fav button, swaps the edit button for the conflict confirm
            // image and dims the title; every other value restores all three.
            if (note.conflictType == 4) {
                holder.favButton.setVisibility(View.GONE);
                holder.editButton.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_conflict_confirm_img_pressed));
                int colorCode = SkinLoader.getInstance().getColor(R.color.common_text_black_light);
                holder.titleText.setTextColor(colorCode);
            } else {
                holder.favButton.setVisibility(View.VISIBLE);
                holder.editButton.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sideslip_edit_img));
                int colorCode = SkinLoader.getInstance().getColor(R.color.common_text_black_dark);
                holder.titleText.setTextColor(colorCode);
            }
            updateConflictFlag(note, holder);
        }
    }

    @Override
    public int getItemCount() {
        // With no notes the count is 0 even if the first section has items, so the fragment shows
        // its empty view; for example 5 notes and 3 recent items give 5+3+2=10 rows, and 5 notes
        // alone give 6.
        int count = 0;
        if (notes.size() > 0) {
            if (hasFolders()) {
                count = notes.size() + folders.size() + 2;
            } else {
                count = notes.size() + 1;
            }
        }
        LogUtils.warn(LOG_TAG, "count = " + count);
        // The listener is called only when the count differs from the cached one, so repeated
        // queries do not re-notify; itemListener must be set through setCallback before the first
        // count is taken.
        if (cachedItemCount != count) {
            itemListener.onMenuItemSelected(count);
            cachedItemCount = count;
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        final int VIEW_TYPE_FOLDER = 1;
        final int VIEW_TYPE_NOTE = 2;
        final int VIEW_TYPE_HEADER = 3;

        // position 0 and the position after the recent list are section headers
        int viewType = VIEW_TYPE_HEADER;
        if (position != 0) {
            Note note;
            if (hasFolders()) {
                if (position == folders.size() + 1) {
                    return VIEW_TYPE_HEADER;
                }
                note = getNote(position);

            } else {
                note = getNote(position);
            }
            // A null note maps to the folder type; otherwise filterType 0 maps to folder and any
            // other value to note.
            viewType = note != null ? note.filterType == 0 ? VIEW_TYPE_FOLDER : VIEW_TYPE_NOTE : VIEW_TYPE_FOLDER;
        }
        return viewType;
    }

    @Override
    public boolean refreshNote(Note newNote) {
        boolean find = false;
        // Reloads the note by id from the current database and replaces it in each list that
        // contains it, matching through Note's equals via contains and indexOf; returns true if
        // either list held it.
        Note refreshNote = NoteDatabaseUtils.queryNoteById(BrowserDatabase.getInstance().getCurrentDatabase(), newNote.noteId);
        if (hasFolders() && folders.contains(refreshNote)) {
            int index = folders.indexOf(refreshNote);
            folders.set(index, refreshNote);
            find = true;
        }
        if (notes.contains(refreshNote)) {
            int index = notes.indexOf(refreshNote);
            notes.set(index, refreshNote);
            find = true;
        }
        return find;
    }

    public void setCallback(NoteItemListener callback) {
        this.itemListener = callback;
    }

    public void setData(List<Note> notes, List<Note> folders) {
        // Both lists are kept by reference, so later changes the caller makes to them show up on
        // the next bind; notifyDataSetChanged then rebinds every row.
        this.folders = folders;
        this.notes = notes;
        notifyDataSetChanged();
    }

    @Override
    public int getSwipeViewId(int position) {
        return R.id.swipe;
    }

    @Override
    public Note getNote(int position) {
        // With F first-section items, positions 1..F give folders[position-1], F+1 is the second
        // header and gives null, and higher positions give notes[position-F-2]; for example F=3
        // and position 5 give notes[0]. Without folders, position p gives notes[p-1].
        if (position == 0) {
            return null;
        }
        if (hasFolders()) {
            int folderSize = folders.size();
            if (position < folderSize + 1) {
                return folders.get(position - 1);
            } else if (position > folderSize + 1) {
                return notes.get(position - folderSize - 2);
            }
        } else {
            return notes.get(position - 1);
        }
        return null;
    }

    private boolean hasFolders() {
        return folders.size() > 0;
    }

    static class HeaderViewHolder extends ItemViewHolder {
        public TextView titleView;

        public HeaderViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
            LogUtils.warn(LOG_TAG, "viewHolder:" + viewType);
            // Only header rows set titleView, using the item view itself as the TextView; for
            // other types it stays null, so bindItem touches it only for TYPE_HEADER rows.
            switch (viewType) {
                case TYPE_HEADER:
                    titleView = (TextView) itemView;
                    break;
            }
        }
    }
}
