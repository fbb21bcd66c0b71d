/*
 * RecyclerView adapter that lists search history under a title row. Row 0 shows the history title
 * string in caption style and does not respond to taps. Rows 1 to n show history entries at
 * position - 1 and are clickable. The adapter itself is the click listener for every row: it reads
 * the row position from the view tag and forwards it to OnHistoryClickListener.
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
import com.mx.garralia.skinlib.loader.SkinLoader;

import java.util.List;

public class NoteSearchHistoryAdapter extends RecyclerView.Adapter<NoteSearchHistoryAdapter.HistoryViewHolder> implements View.OnClickListener {

    /**
     * Held by reference, so changes the caller makes to the list appear on the next rebind.
     */
    private List<String> history;
    private Context context;
    private OnHistoryClickListener listener;

    public NoteSearchHistoryAdapter(Context context) {
        this.context = context;
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View historyItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.note_search_history_item_layout, parent, false);
        return new HistoryViewHolder(historyItemView);
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
        if (position == 0) {
            holder.titleView.setTextColor(SkinLoader.getInstance().getColor(R.color.common_text_black_caption));
            holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.note_info_text_size));
            // Rows are recycled, so the title row explicitly drops the listener a former history
            // row may still carry.
            holder.itemView.setOnClickListener(null);
        } else {
            holder.titleView.setTextColor(SkinLoader.getInstance().getColor(R.color.common_text_black_dark));
            holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.common_text_size_least));
            holder.itemView.setOnClickListener(this);
        }

        holder.titleView.setText(getHistoryItem(position));
        // Set on every bind so a recycled view always carries its current position for onClick.
        holder.itemView.setTag(position);
    }

    // one extra row for the title at position 0
    @Override
    public int getItemCount() {
        // For example, 3 entries give 4 rows. A null or empty history gives 0 rows, so the title
        // never shows alone.
        return (history != null && history.size() > 0) ? history.size() + 1 : 0;
    }

    public String getHistoryItem(int position) {
        if (position == 0) {
            return context.getString(R.string.note_search_history_title);
        }
        // Shifts past the title row: position 1 returns history.get(0).
        return history != null ? history.get(position - 1) : null;
    }

    public void setHistory(List<String> history) {
        this.history = history;
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Handles only views whose tag is the Integer position stored at bind time.
        if (v.getTag() != null && v.getTag() instanceof Integer) {
            int position = (Integer) v.getTag();
            listener.onItemClick(position, v);
        }
    }

    public void setItemClickListener(OnHistoryClickListener listener) {
        this.listener = listener;
    }

    /**
     * Package-private: only classes in this package can implement it.
     */
    interface OnHistoryClickListener {
        void onItemClick(int position, View itemView);
    }

    public static final class HistoryViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.note_search_title_tv);
        }
    }
}
