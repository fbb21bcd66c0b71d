/*
 * Backs a channel grid with the caller's list and edits that same list in place. Adding, removing
 * and moving set changed and refresh the grid. The remove mark depends on editMode and each item's
 * isFixed, while the name's selected look follows isSelected. The changed flag stays set until
 * setChanged clears it.
 */
package com.mx.garralia.homepage.news.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.homepage.news.datamodel.ChannelItemModel;

import java.util.List;

/**
 * Channels of one grid of the channel editor. In edit mode every channel that is not fixed shows
 * its remove mark. Adding, removing and moving channels marks the list changed.
 */
public class NewsChannelAdapter extends BaseAdapter {
    private final Context context;
    private final List<ChannelItemModel> channels;
    private boolean editMode = false;
    private boolean changed = false;

    public NewsChannelAdapter(Context context, List<ChannelItemModel> channels) {
        this.context = context;
        this.channels = channels;
    }

    @Override
    public int getCount() {
        // A null list shows as an empty grid.
        return channels != null ? channels.size() : 0;
    }

    @Override
    public ChannelItemModel getItem(int position) {
        // Positions outside the list give null.
        return channels != null && position >= 0 && position < channels.size() ? channels.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift after a move or a removal.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused; the text, selection and mark are all set below, so nothing
        // from its old item remains.
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.news_channel_item, parent, false);
        }
        ChannelItemModel item = getItem(position);
        TextView name = (TextView) view.findViewById(R.id.text_item);
        ImageView remove = (ImageView) view.findViewById(R.id.news_channel_remove);
        name.setText(item.name);
        name.setSelected(item.isSelected);
        remove.setVisibility(editMode && !item.isFixed ? View.VISIBLE : View.GONE);
        return view;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    public boolean isEditMode() {
        return editMode;
    }

    public boolean hasChanges() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public void addItem(ChannelItemModel item) {
        channels.add(item);
        changed = true;
        notifyDataSetChanged();
    }

    public void removeItem(int position) {
        if (position >= 0 && position < channels.size()) {
            channels.remove(position);
            changed = true;
            notifyDataSetChanged();
        }
    }

    /** Moves a channel, e.g. after a drag; the others shift to make room. */
    public void moveItem(int from, int to) {
        // Equal or out-of-range positions change nothing and leave changed as it was.
        if (from == to || from < 0 || to < 0 || from >= channels.size() || to >= channels.size()) {
            return;
        }
        // Removes the channel and inserts it again; moving 0 to 2 in [A,B,C,D] gives [B,C,A,D].
        channels.add(to, channels.remove(from));
        changed = true;
        // Only a move renumbers order; addItem and removeItem do not.
        refreshOrder();
        notifyDataSetChanged();
    }

    /** Each channel's order becomes its position. */
    public void refreshOrder() {
        for (int i = 0; i < channels.size(); i++) {
            channels.get(i).order = i;
        }
    }
}
