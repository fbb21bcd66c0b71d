/*
 * Binds note rows in a RecyclerView, on top of NoteBaseListAdapter, which inflates the items and
 * does the shared binding. bindItem calls the superclass first, then chooses a set of slide-out
 * actions by parentId. Items under the fixed parent id get restore and delete images and no
 * favorite button. Other items get favorite, edit and delete. In both branches folders (filterType
 * 0) show a child count, links (entryType 1) show their summary, and other notes show content with
 * a thumbnail. conflictType 4 swaps the edit image for the confirm image and sets the lighter
 * title color.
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

public class NoteListAdapter extends NoteBaseListAdapter<NoteBaseListAdapter.ItemViewHolder> {
    private static final String TAG = "NoteListAdapter";

    /**
     * The cast assumes every holder came from createItemHolder below.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
        bindItem((ItemViewHolder) h, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public NoteListAdapter(Context context) {
        super(context);
    }

    @Override
    public ItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
        // viewType passes through to both the inflated view and the holder.
        return new ItemViewHolder(inflateItemView(parent, viewType), viewType);
    }

    @Override
    public void bindItem(ItemViewHolder itemHolder, int position) {
        // The superclass binds first, so anything it sets can be overridden by the branch below.
        super.bindItem(itemHolder, position);
        final Note note = getNote(position);

        if ("00000002-0000-0000-0000-000000000000".equals(note.parentId)) {
            // items here get restore and permanent delete actions
            if (note.filterType == 0) {
                // folder
                itemHolder.childCountText.setText(String.valueOf(note.noteNum));
            } else {
                if (note.entryType == 1) {
                    setTextOrHide(itemHolder.summaryText, note.summary);
                    itemHolder.infoText.setText(DateUtils.formatDays(note.updateTime));
                    itemHolder.thumbImage.setVisibility(View.GONE);
                } else {
                    setTextOrHide(itemHolder.summaryText, note.content);
                    loadThumbnail(itemHolder.thumbImage, note);
                    itemHolder.infoText.setText(DateUtils.formatDays(note.updateTime));
                    itemHolder.iconImage.setVisibility(View.GONE);
                }
            }
            // In this branch the favorite button is always hidden, whatever the conflict state.
            itemHolder.favButton.setVisibility(View.GONE);
            itemHolder.editButton.setImageDrawable(SkinLoader.getInstance().getDrawable
                    (R.drawable.note_sideslip_trash_restore_img_selector));
            itemHolder.deleteButton.setImageDrawable(SkinLoader.getInstance().getDrawable
                    (R.drawable.note_sideslip_trash_delete_img_selector));
            // The title color is set in both branches, so a recycled holder does not keep the
            // color of the item it showed before.
            if (note.conflictType == 4) { //冲突数据
                itemHolder.favButton.setVisibility(View.GONE);
                itemHolder.editButton.setImageDrawable(SkinLoader.getInstance().getDrawable
                        (R.drawable.note_conflict_confirm_img_pressed));
                int textColor = SkinLoader.getInstance().getColor(R.color.common_text_black_light);
                itemHolder.titleText.setTextColor(textColor);
            } else {
                itemHolder.editButton.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable
                        .note_sideslip_trash_restore_img_selector));
                itemHolder.deleteButton.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable
                        .note_sideslip_trash_delete_img_selector));
                int textColor = SkinLoader.getInstance().getColor(R.color.common_text_black_dark);
                itemHolder.titleText.setTextColor(textColor);
            }
            // Here the conflict flag is updated only for a nonzero conflictType and hidden
            // otherwise, while the other branch always calls updateConflictFlag.
            if (note.conflictType != 0) {
                updateConflictFlag(note, itemHolder);
            } else {
                itemHolder.flagIcon.setVisibility(View.GONE);
            }

        } else {
            if (note.filterType == 0) {
                itemHolder.childCountText.setText(String.valueOf(note.noteNum));
                // Encrypted folders show offlineIcon, and the GONE in the else-branch resets it on
                // recycled holders.
                if (note.encrypted) {
                    itemHolder.offlineIcon.setVisibility(View.VISIBLE);
                } else {
                    itemHolder.offlineIcon.setVisibility(View.GONE);
                }
            } else {
                setTitle(itemHolder.infoText,"" + DateUtils.formatDays(note.updateTime));
                if (note.entryType == 1) {
                    // Logs the position and URL on every bind of a link row.
                    LogUtils.warn(TAG, "POSITION : " + position + "; url : " + note.summary);
                    setTextOrHide(itemHolder.summaryText, note.summary);
                    itemHolder.thumbImage.setVisibility(View.GONE);
                } else {
                    setTextOrHide(itemHolder.summaryText, note.content);
                    loadThumbnail(itemHolder.thumbImage, note);
                    itemHolder.iconImage.setVisibility(View.GONE);
                }
            }

            // The favorite image follows NoteUtils.hasFileId, in the same way as the home view's
            // note rows.
            if (NoteUtils.hasFileId(note)) {
                itemHolder.favButton.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sideslip_fav_selected_img));
            } else {
                itemHolder.favButton.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sideslip_fav_normal_img));
            }
            // Visibility and image are set on every bind because the holder may previously have
            // shown an item from the other branch.
            itemHolder.deleteButton.setVisibility(View.VISIBLE);
            itemHolder.deleteButton.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sideslip_delete_img));
            if (note.conflictType == 4) { //冲突数据
                itemHolder.favButton.setVisibility(View.GONE);
                itemHolder.editButton.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_conflict_confirm_img_pressed));
                int textColor = SkinLoader.getInstance().getColor(R.color.common_text_black_light);
                itemHolder.titleText.setTextColor(textColor);
            } else {
                itemHolder.favButton.setVisibility(View.VISIBLE);
                itemHolder.editButton.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.note_sideslip_edit_img));
                int textColor = SkinLoader.getInstance().getColor(R.color.common_text_black_dark);
                itemHolder.titleText.setTextColor(textColor);
            }

            updateConflictFlag(note, itemHolder);
        }
    }
}
