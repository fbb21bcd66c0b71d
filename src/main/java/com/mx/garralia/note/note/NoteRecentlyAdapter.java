/*
 * Binds rows for the recent-notes list on top of NoteBaseListAdapter. After the base binding, each
 * row gets its update date and a summary line. It also gets either a thumbnail or its icon, a
 * favourite image chosen by whether the note has a file id, and colours and buttons that depend on
 * the conflict state. It builds the base ItemViewHolder for every view type and forwards
 * RecyclerView's create and bind calls to createItemHolder and bindItem.
 */
package com.mx.garralia.note.note;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.mx.garralia.R;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.text.DateUtils;

public class NoteRecentlyAdapter extends NoteBaseListAdapter {
    private static final String TAG = "NoteRecentlyAdapter";

    public NoteRecentlyAdapter(Context context) {
        super(context);
    }

    @Override
    public NoteBaseListAdapter.ItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View itemView = inflateItemView(parent, viewType);
        return new ItemViewHolder(itemView, viewType);
    }

    @Override
    public void bindItem(NoteBaseListAdapter.ItemViewHolder holder, int position) {
        super.bindItem(holder, position);
        Note note = getNote(position);
        // The info line shows the update time formatted by DateUtils.formatDays; prefixing ""
        // turns the result into a String.
        setTitle(holder.infoText, "" + DateUtils.formatDays(note.updateTime));
        // Links (entryType 1) show their summary and hide the thumbnail; other notes show their
        // content and a thumbnail, and hide the icon view.
        if(note.entryType == 1){
            LogUtils.warn(TAG, "POSITION : " + position + "; url : " + note.summary);
            setTextOrHide(holder.summaryText, note.summary);
            holder.thumbImage.setVisibility(View.GONE);
        }else{
            setTextOrHide(holder.summaryText, note.content);
            loadThumbnail(holder.thumbImage, note);
            holder.iconImage.setVisibility(View.GONE);
        }
        if(NoteUtils.hasFileId(note))
            holder.favButton.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sideslip_fav_selected_img));
        else
            holder.favButton.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sideslip_fav_normal_img));
        // Delete is set visible on every bind, because RecyclerView reuses holders between rows.
        holder.deleteButton.setVisibility(View.VISIBLE);

        // 4: conflicting note
        if (note.conflictType == 4) {

            // Conflicting rows hide the favourite button, swap edit for a confirm image and dim
            // the title. The else branch restores all three, since a reused holder may still show
            // a conflict row's state.
            holder.favButton.setVisibility(View.GONE);
            holder.editButton.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_conflict_confirm_img_pressed));
            int altTextColor = SkinLoader.getInstance().getColor(R.color.common_text_black_light);
            holder.titleText.setTextColor(altTextColor);
        } else {

            holder.favButton.setVisibility(View.VISIBLE);
            holder.editButton.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sideslip_edit_img));
            int altTextColor = SkinLoader.getInstance().getColor(R.color.common_text_black_dark);
            holder.titleText.setTextColor(altTextColor);
        }

        // The conflict flag is updated for every row, whatever its conflictType.
        updateConflictFlag(note, holder);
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
