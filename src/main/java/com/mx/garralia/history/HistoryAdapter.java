/*
 * Feeds a RecyclerView with browsing history, mixing date label rows and swipeable entry rows in
 * one flat HistoryList. setHistory builds that list: with no keyword it inserts a label item (no
 * url, no title) before the first entry of each day, and with a keyword it takes the given list as
 * is. getItemViewType tells labels from entries by their empty url and title, and
 * onCreateViewHolder and onBindViewHolder route to createHistoryViewHolder and bindItem. Clicks,
 * ripples and swipe state changes go to the ItemListener, which is dereferenced without a check,
 * so setListener must come before any row is used. removeItem keeps labels in step when entries
 * are deleted.
 */
package com.mx.garralia.history;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.history.HistoryDb.HistoryItem;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.utils.TextDecorator;
import com.mx.garralia.widget.RippleView;
import com.mx.garralia.widget.masklayout.MaskLayout;
import com.mx.garralia.widget.masklayout.MaskLayoutAdapter;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.text.DateUtils;
import com.mx.brisarex.view.ScreenUtils;

import java.util.ArrayList;

public final class HistoryAdapter extends MaskLayoutAdapter {

    private static final String LOGTAG = HistoryAdapter.class.getSimpleName();

    /**
     * Flat list of labels and entries that positions index into; rebuilt in place by setHistory
     * without a keyword, replaced by the given object with one.
     */
    private HistoryList history = new HistoryList();

    private ItemListener listener;

    /**
     * Pixel width given to title and url text; measured lazily on the first bound entry row and
     * then reused for every row, zero or less meaning not yet measured.
     */
    private int textWidth;

    /**
     * View types returned by getItemViewType and stored in each holder, so binding and the holder
     * constructor know which child views exist.
     */
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_LABEL = 2;

    public HistoryAdapter() {
        super();
        // Starts empty so getItemCount and getItem work before setHistory is first called.
        history.items = new ArrayList<>();
    }

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    /**
     * Inflates the label or entry layout for the given type; the holder keeps the type so its
     * constructor and bindItem use the matching child views.
     */
    public HistoryViewHolder createHistoryViewHolder(ViewGroup parent, int viewType) {
        LogUtils.warn(LOGTAG, "onCreateViewHolder");

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = null;
        if (viewType == TYPE_LABEL) {
            view = inflater.inflate(R.layout.history_item_label_layout, parent, false);
        } else if (viewType == TYPE_ITEM) {
            view = inflater.inflate(R.layout.history_item, parent, false);
        }

        return new HistoryViewHolder(view, viewType);
    }

    /**
     * Label rows show their day and forward clicks to onLabelClick; entry rows get title, url,
     * time and their click, ripple and swipe handlers. The handlers capture position, so they act
     * on whatever item sits at that index when fired, which is why removeItem rebinds the rows
     * after a deletion.
     */
    public void bindItem(final HistoryViewHolder holder, final int position) {
        HistoryItem item = getItem(position);
        if (holder.viewType == TYPE_LABEL) {
            // getDate is the start of the label's day, shown with the year-month-day pattern.
            holder.dateLabel.setText(DateUtils.format(ApplicationHolder.getString(R.string.date_pattern_ymd), item.getDate()));
            holder.dateLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onLabelClick(holder.dateLabel);
                }
            });
            return;
        } else if (holder.viewType == TYPE_ITEM) {

            LogUtils.warn(LOGTAG, "position : " + position);

            // Screen width minus the width of a sample time string and the item padding on both
            // sides. E.g. a 1080 px screen, 120 px of time text and 24 px padding give 1080 - 120
            // - 48 = 912 px.
            if (textWidth <= 0) {
                float timeWidth = holder.timeView.getPaint().measureText("88:88");
                int padding = ApplicationHolder.getApplicationContext().getResources().
                        getDimensionPixelSize(R.dimen.history_item_padding);
                textWidth = ScreenUtils.getScreenWidth(ApplicationHolder.getApplicationContext())
                        - (int) timeWidth - padding * 2;
            }

            // Text is first shortened to fit textWidth with this view's paint, then any search
            // keyword in it is highlighted.
            holder.titleView.setText(TextDecorator.of(item.title)
                    .ellipsize(holder.titleView.getPaint(), textWidth)
                    .highlight(history.keyword, 0, 0)
                    .build());
            holder.urlView.setText(TextDecorator.of(item.url)
                    .ellipsize(holder.urlView.getPaint(), textWidth)
                    .highlight(history.keyword, 0, 0)
                    .build());

            String timeText;
            // Search results carry no date labels, so a month-day line is put above the time; in
            // the plain list the label above already gives the day.
            if (!TextUtils.isEmpty(history.keyword)) {
                timeText = DateUtils.format("MM-dd", item.lastVisit) + "\n";
            } else {
                timeText = "";
            }
            timeText += DateUtils.format(ApplicationHolder.getString(R.string.date_pattern_hour_second), item.lastVisit);
            holder.timeView.setText(timeText);

            // Register interactions
            HighlightHelper.bindItem(holder.itemView, position);

            // One handler serves both swipe buttons, told apart by view id.
            View.OnClickListener clickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.add_collect_btn:
                            listener.onAddCollect(getItem(position));

                            // Closes every open swipe panel once the item has been handed to the
                            // listener.
                            closeAllItems();

                            FlurryAnalytics.logEvent("history_addcollect");

                            break;
                        case R.id.del_history_btn:
                            // removeItem also drops a date label left empty and tells the listener
                            // which item went.
                            removeItem(position);

                            FlurryAnalytics.logEvent("history_delete");
                            break;
                    }
                }
            };

            holder.addCollectButton.setOnClickListener(clickListener);
            holder.deleteButton.setOnClickListener(clickListener);

            // Opening the item waits until the ripple animation has finished.
            holder.infoContainer.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {

                @Override
                public void onRippleComplete(RippleView rippleView) {

                    LogUtils.warn(LOGTAG, "" + holder.titleView.getText());

                    listener.onItemOpen(getItem(position));

                    FlurryAnalytics.logEvent("history_search_select");

                }
            });

            // Holders are recycled, so the swipe listener is added only once per holder; it uses
            // holder.swipeLayout rather than position, so it stays correct after rebinding.
            if (!holder.stateListenerAdded) {
                holder.stateListenerAdded = true;
                holder.swipeLayout.addStateListener(new MaskLayout.MaskLayoutStateListener() {

                    @Override
                    public void onOpen(MaskLayout maskLayout) {
                        listener.onSwipeStart(holder.swipeLayout);
                    }

                    @Override
                    public void onStartOpen(MaskLayout maskLayout) {

                    }

                    @Override
                    public void onStartClose(MaskLayout maskLayout) {

                    }

                    @Override
                    public void onClose(MaskLayout maskLayout) {
                        listener.onSwipeEnd(holder.swipeLayout);
                    }

                    @Override
                    public void onRelease(MaskLayout maskLayout, float f_offset, float s_offset) {

                    }

                    @Override
                    public void onUpdate(MaskLayout maskLayout, int action, int offset) {

                    }

                });
            }

        }

    }

    /**
     * Counts labels and entries together; 0 when the list is empty.
     */
    @Override
    public int getItemCount() {
        int count = 0;
        if (!history.isEmpty()) {
            LogUtils.warn(LOGTAG, "count : " + history.getCount());
            count = history.getCount();
        } else {
            LogUtils.warn(LOGTAG, "count : 0");
        }
        return count;
    };

    /**
     * An item with neither url nor title is a label made by setHistory; a position out of range
     * gives null and is treated as an entry.
     */
    @Override
    public int getItemViewType(int position) {
        HistoryItem item = getItem(position);
        if (item != null && TextUtils.isEmpty(item.url) && TextUtils.isEmpty(item.title)) {
            return TYPE_LABEL;
        }
        return TYPE_ITEM;
    }

    /**
     * Set new items.
     */
    public void setHistory(HistoryList history) {
        // Null input or a null item list leaves the current list unchanged, but the view is still
        // told to refresh.
        if (history != null && history.items != null) {
            // Without a keyword the input is expected newest first: a label goes before index 0
            // and before each item whose day is earlier than the previous item's. E.g. days D, D,
            // D-1 give label D, item, item, label D-1, item.
            if (TextUtils.isEmpty(history.keyword)) {
                this.history.clear();
                this.history.keyword = history.keyword;
                for (int i = 0; i < history.getCount(); i++) {
                    HistoryItem item = history.getItem(i);
                    boolean needLabel = false;
                    if (i == 0) {
                        needLabel = true;
                    } else {
                        HistoryItem prev = history.getItem(i - 1);
                        if (item.getDate() < prev.getDate()) {
                            needLabel = true;
                        }
                    }
                    if (needLabel) {
                        // Here I shove the label into the item list
                        HistoryItem labelItem = new HistoryItem();
                        // Only lastVisit is set, so the label's getDate yields the day and its
                        // empty url and title mark it as a label.
                        labelItem.lastVisit = item.lastVisit;
                        this.history.addItem(labelItem);
                    }
                    this.history.addItem(item);
                }
            } else {
                // Search results are shown as given, without labels, and the passed object itself
                // becomes the adapter's list.
                this.history = history;
            }
        }
        notifyDataSetChanged();
    }

    public boolean isEmpty() {
        return history.isEmpty();
    }

    /**
     * Removes the item and, when no item of its day is left, its date label.
     */
    private void removeItem(int position) {
        HistoryItem item = history.removeItem(position);
        notifyItemRemoved(position);
        // Without a keyword, the row above the removed entry is its day's label when its url is
        // empty; that label is dropped too when the removed entry was the last row or the next row
        // is another label. E.g. label, entry, label, entry: removing position 1 leaves two labels
        // at 0 and 1, so position 0 goes and position becomes 0.
        if (TextUtils.isEmpty(history.keyword) && TextUtils.isEmpty(history.getItem(position - 1).url)
                && (position == getItemCount() || TextUtils.isEmpty(history.getItem(position).url))) {
            history.removeItem(position - 1);
            notifyItemRemoved(position - 1);
            position--;
        }
        // Rebinds from the first affected row to the end so the positions captured by click
        // handlers match the shifted items.
        notifyItemRangeChanged(position, getItemCount() - position);
        HighlightHelper.clear();
        listener.onItemDelete(item);
    }

    /**
     * Returns null for positions outside the list instead of throwing.
     */
    public HistoryItem getItem(int position) {
        return position >= 0 && position < history.getCount() ? history.getItem(position) : null;
    }

    /**
     * Every row uses the same swipe view id.
     */
    @Override
    public int getSwipeViewId(int position) {
        return R.id.swipe;
    }

    /**
     * Listener to message sent from item view.
     * 
     * @param <T>
     */
    public interface ItemListener<T> {

        public void onItemOpen(T item);

        public void onItemDelete(T item);

        /**
         * Receives the entry's swipe layout once it has fully opened; onSwipeEnd receives it once
         * it has fully closed.
         */
        public void onSwipeStart(View view);

        public void onSwipeEnd(View view);

        public void onLabelClick(View view);

        public void onAddCollect(T item);

    }

    /**
     * View holder corresponding to item view.
     */
    public static final class HistoryViewHolder extends RecyclerView.ViewHolder {

        /** Container of all items and can be manipulated by swipe. */
        private MaskLayout swipeLayout;

        /** Container of basic information about the item other than buttons. */
        private RippleView infoContainer;

        /** Text of the title of the history item. */
        private TextView titleView;

        /** Text of the url of the history item. */
        private TextView urlView;

        /** Text of the visit time of the history item. */
        private TextView timeView;

        /** Button to add the item to favourite. */
        private ImageButton addCollectButton;

        /** Button to delete the item from history. */
        private ImageButton deleteButton;

        /**
         * Set only for label rows, while the swipe, button and text fields are set only for entry
         * rows, so which fields are null depends on viewType.
         */
        private TextView dateLabel;

        private int viewType;

        /** Whether the swipe state listener has been registered on swipeLayout. */
        private boolean stateListenerAdded;

        public HistoryViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;
            if (viewType == TYPE_LABEL) {
                dateLabel = (TextView) itemView.findViewById(R.id.history_label_text);
            } else if (viewType == TYPE_ITEM) {
                swipeLayout = (MaskLayout) itemView.findViewById(R.id.swipe);
                infoContainer = (RippleView) itemView.findViewById(R.id.history_info_container);

                addCollectButton = (ImageButton) itemView.findViewById(R.id.add_collect_btn);
                deleteButton = (ImageButton) itemView.findViewById(R.id.del_history_btn);

                titleView = (TextView) itemView.findViewById(R.id.history_title);
                urlView = (TextView) itemView.findViewById(R.id.history_url);
                timeView = (TextView) itemView.findViewById(R.id.history_time);
            }
        }

    }

    /**
     * Casts because every holder here comes from createHistoryViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((HistoryViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHistoryViewHolder(parent, viewType);
    }

}
