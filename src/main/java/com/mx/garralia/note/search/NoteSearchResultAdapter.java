/*
 * Search result list built on the shared note list adapter. Position 0 is a header row that shows
 * the searched keyword, and notes follow from position 1. getNote and getItemCount shift by one
 * for this header. getItemViewType marks row 0 as the header and notes with filterType 0 as
 * folders. onShown reloads the listed notes and rebinds the rows.
 */
package com.mx.garralia.note.search;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.note.NoteBaseListAdapter;
import com.mx.garralia.note.note.NoteListAdapter;
import com.mx.garralia.skinlib.loader.SkinLoader;

public class NoteSearchResultAdapter extends NoteListAdapter {

    private static final String TAG = "NoteSearchResultAdapter";
    /**
     * Null until setKeyword is called. In that case the header shows the text "null", since "" +
     * null gives "null".
     */
    private String keyword;
    public NoteSearchResultAdapter(Context context) {
        super(context);
    }

    @Override
    public NoteBaseListAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is passed to both the inflated view and the holder, so each row's layout
        // matches its type.
        return new NoteBaseListAdapter.ItemViewHolder(inflateItemView(parent, viewType), viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position == 0) {
            // Row 0 is styled like the history title row, in caption color and info size, with the
            // keyword as its text.
            TextView title = (TextView) holder.itemView.findViewById(R.id.note_search_title_tv);
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.note_info_text_size));
            title.setTextColor(SkinLoader.getInstance().getColor(R.color.common_text_black_caption));
            title.setText(""+keyword);
        } else {
            super.onBindViewHolder(holder, position);
            ((NoteBaseListAdapter.ItemViewHolder) holder).flagIcon.setVisibility(View.GONE);
        }

    }

    @Override
    protected boolean checkNote(Note note) {
        return super.checkNote(note);
    }

    @Override
    public int getItemViewType(int position) {
        int itemType = TYPE_NOTE;
        if (position == 0) {
            itemType = TYPE_HEADER;
        }else {
            Note n = getNote(position);
            // Notes whose filterType is 0 become folder rows. A null note stays TYPE_NOTE.
            if (n != null && n.filterType == 0) {
                itemType = TYPE_FOLDER;
            }
        }
        return itemType;
    }

    @Override
    protected View createHeaderView() {
        return LayoutInflater.from(context).inflate(R.layout.note_search_history_item_layout, null);
    }

    // position 0 is the header, notes start at position 1
    @Override
    protected Note getNote(int position) {
        // Shifts past the header: position 1 returns notes.get(0), and position 0 returns null.
        return position > 0? notes.get(position-1) : null;
    }

    @Override
    public int getItemCount() {
        // For example, 2 notes give 3 rows. No notes gives 0 rows, so the header never shows
        // alone.
        return (notes != null && notes.size() > 0) ? notes.size() + 1 : 0;
    }

    /**
     * The page is shown again: listed notes may have changed meanwhile, so each is reloaded from
     * the database and the rows are rebound.
     */
    public void onShown() {
        // The loop iterates over a copy, so it is not disturbed if refreshNote changes notes.
        for (Note note : new java.util.ArrayList<Note>(notes)) {
            refreshNote(note);
        }
        // All rows are rebound once, after every note has been reloaded.
        notifyDataSetChanged();
    }

    public void setKeyword(String keyword){
        this.keyword = keyword;
    }
}
