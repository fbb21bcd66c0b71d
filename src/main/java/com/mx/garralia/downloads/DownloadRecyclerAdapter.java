/*
 * Shows download rows from a Cursor in a RecyclerView, plus one trailing remove-all row whenever
 * the cursor has rows. A ContentObserver on the cursor triggers reloadCursor, which queries all
 * downloads on the executor thread, swaps the cursor in on the handler's thread, and then rebinds
 * either everything or only the rows recorded in activePositions. Binding reads each row into one
 * shared DownloadRecord and fills icon, name, status, speed and progress; rows that bind with a
 * finished status drop out of activePositions. Button clicks and ripple completions go to
 * ItemClickListener with the row's root view, and swipe open/close events are tracked for
 * hasOpenItems.
 */
package com.mx.garralia.downloads;

import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.widget.RippleView;
import com.mx.garralia.widget.masklayout.MaskLayout;
import com.mx.garralia.widget.masklayout.MaskLayoutAdapter;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.codec.FileUtils;
import com.mx.brisarex.codec.IoUtils;
import com.mx.brisarex.log.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class DownloadRecyclerAdapter extends MaskLayoutAdapter {
    private static final String LOGTAG = "DownloadRecyclerAdapter";
    private static final int VIEW_TYPE_COMMON = 0;
    private static final int VIEW_TYPE_DELETE_BUTTON = 1;
    private Cursor cursor;
    private ItemCountListener countListener;
    /**
     * Count last returned by getItemCount, including the remove-all row; getItemViewType uses it
     * to find the last position.
     */
    private int itemCount;
    /**
     * Maps download id to cursor position for rows that were downloading at a reload; an entry
     * stays until its row binds with a finished status.
     */
    private HashMap<Integer, Integer> activePositions = new HashMap<Integer, Integer>();
    /**
     * Created on the thread that builds the adapter, so observer callbacks and posted reload
     * results run on that thread.
     */
    private Handler handler = new Handler();
    private ContentObserver cursorObserver;
    /**
     * Swipe layouts that are currently open, each held once; hasOpenItems reports whether this is
     * non-empty.
     */
    private ArrayList openMaskLayouts = new ArrayList(
            3);
    private ItemClickListener itemClickListener;

    /**
     * Only open and close events change state: open adds the layout if absent, close removes it.
     */
    private MaskLayout.MaskLayoutStateListener maskLayoutListener = new MaskLayout.MaskLayoutStateListener() {
        @Override
        public void onStartOpen(MaskLayout layout) {
        }

        @Override
        public void onOpen(MaskLayout layout) {
            if (!openMaskLayouts.contains(layout)) {
                openMaskLayouts.add(layout);
            }

            LogUtils.warn("DownloadRecyclerAdapter", "onOPen mMaskLayout.size=" + openMaskLayouts.size());
        }

        @Override
        public void onStartClose(MaskLayout layout) {
        }

        @Override
        public void onClose(MaskLayout layout) {
            openMaskLayouts.remove(layout);
            LogUtils.warn("DownloadRecyclerAdapter", "onClose mMaskLayout.size=" + openMaskLayouts.size());
        }

        @Override
        public void onUpdate(MaskLayout layout, int x, int y) {
        }

        @Override
        public void onRelease(MaskLayout layout, float x, float y) {
        }
    };

    /**
     * The tag is the row's root view, set in setupClickListener or on the remove-all view, and the
     * view id tells the listener which button was pressed; itemClickListener must be set before
     * any click arrives.
     */
    private View.OnClickListener viewClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            LogUtils.warn("DownloadRecyclerAdapter", "onClick v.id=" + view);
            itemClickListener.onItemClick((View) view.getTag(), view.getId());
        }
    };

    /**
     * Each ripple view is tagged with its row's root view in createDownloadViewHolder, so the
     * listener gets the row rather than the ripple view.
     */
    private RippleView.OnRippleCompleteListener rippleListener = new RippleView.OnRippleCompleteListener() {
        @Override
        public void onRippleComplete(RippleView rippleView) {
            itemClickListener.onItemClick((View) rippleView.getTag(), rippleView.getId());
        }
    };
    /**
     * One record is reused for every bind, so the binding helpers must not keep a reference to it
     * after returning.
     */
    private DownloadRecord reusableItem = new DownloadRecord();
    /**
     * Colors are read once, when the adapter is created.
     */
    private int normalTextColor = SkinLoader.getInstance().getColor(R.color.common_text_black_dark);
    private int errorTextColor = SkinLoader.getInstance().getColor(R.color.common_text_red);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindViewHolder((DownloadRecyclerAdapter.DownloadViewHolder) viewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createDownloadViewHolder(viewGroup, i);
    }

    /**
     * Registers the observer on the initial cursor, which must be non-null here; swapCursor moves
     * the registration whenever the cursor is replaced.
     */
    public DownloadRecyclerAdapter(Cursor cursor) {
        this.cursor = cursor;
        this.cursorObserver = new ContentObserver(handler) {
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                reloadCursor(selfChange);
            }
        };
        this.cursor.registerContentObserver(cursorObserver);
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setItemCountListener(ItemCountListener countListener) {
        this.countListener = countListener;
    }

    /**
     * Relies on itemCount as last set by getItemCount. With 3 cursor rows the count is 4, so
     * positions 0 to 2 are downloads and position 3 is the remove-all row.
     */
    @Override
    public int getItemViewType(int position) {
        return position == itemCount - 1 ? VIEW_TYPE_DELETE_BUTTON : VIEW_TYPE_COMMON;
    }

    public Cursor getCursor() {
        return this.cursor;
    }

    private int getCursorCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    /**
     * An empty cursor gives 0, so no remove-all row is shown. The count listener fires only when
     * the total differs from the previous call, and is called before itemCount is updated.
     */
    @Override
    public int getItemCount() {
        int count = getCursorCount();
        // 如果有数据，再加个清除项
        if (count != 0) {
            count++;
        }
        LogUtils.warn("DownloadRecyclerAdapter", "getItemCount= mItemCount" + itemCount + ";itemCount=" + count);
        if (itemCount != count) {
            notifyItemCountChanged(count);
        }
        itemCount = count;
        return count;
    }

    private final void notifyItemCountChanged(int count) {
        if (countListener != null) {
            countListener.onCountChanged(count);
        }
    }

    private boolean isCommonViewType(int viewType) {
        return viewType == VIEW_TYPE_COMMON;
    }

    public DownloadRecyclerAdapter.DownloadViewHolder createDownloadViewHolder(ViewGroup viewGroup, int viewType) {
        LogUtils.warn(LOGTAG, "onCreateViewHolder viewType=" + viewType);
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        DownloadRecyclerAdapter.DownloadViewHolder viewHolder;
        // Download rows are swipeable: the mask layout closes on click and reports open/close to
        // maskLayoutListener, while the ripple row and the remove and redownload buttons forward
        // to itemClickListener.
        if (isCommonViewType(viewType)) {
            View maskLayout = inflater.inflate(R.layout.download_item, viewGroup, false);
            MaskLayout swipeLayout = (MaskLayout) maskLayout.findViewById(R.id.swipeMaskLayout);
            ((MaskLayout) swipeLayout).setClickToClose(true);
            ((MaskLayout) swipeLayout).addStateListener(maskLayoutListener);
            RippleView rippleView = (RippleView) ((MaskLayout) swipeLayout).findViewById(R.id.downloadItem);
            rippleView.setOnRippleCompleteListener(rippleListener);
            rippleView.setTag(maskLayout);
            setupClickListener(maskLayout, R.id.removeDownloadView);
            setupClickListener(maskLayout, R.id.redownloadView);
            viewHolder = new DownloadRecyclerAdapter.DownloadViewHolder(maskLayout, true);
        } else {
            View maskLayout = inflater.inflate(R.layout.download_remove_button, viewGroup, false);
            View removeAllView = maskLayout.findViewById(R.id.downloadRemovalAll);
            removeAllView.setOnClickListener(viewClickListener);
            removeAllView.setTag(maskLayout);
            viewHolder = new DownloadRecyclerAdapter.DownloadViewHolder(maskLayout, false);
        }

        return viewHolder;
    }

    public void bindViewHolder(DownloadRecyclerAdapter.DownloadViewHolder viewHolder, int position) {
        bindItem(viewHolder, position, getItemViewType(position), cursor);
    }

    /**
     * selfChange is not used; every change triggers a full requery.
     */
    protected void reloadCursor(boolean selfChange) {
        AsyncExecutor.getInstance().execute(new Runnable() {
            public void run() {
                // Runs on the executor thread; all adapter state changes are posted back to the
                // handler.
                final Cursor cursor = DownloadDataProvider.getInstance().queryAll();
                handler.post(new Runnable() {
                    public void run() {
                        // Read before changeCursor, so the comparison below sets the old row count
                        // against the new one.
                        int oldCount = getCursorCount();
                        // Closes the previous cursor and moves the observer to the new one.
                        changeCursor(cursor);
                        // Moves the new cursor to its end; bindItem repositions with
                        // moveToPosition, so the position left here does not affect binding.
                        fillActivePositions(cursor);
                        // A download added or removed shifts the rows, so the whole list is
                        // re-bound.
                        if (getCursorCount() != oldCount) {
                            notifyDataSetChanged();
                            return;
                        }
                        // Otherwise only positions in activePositions are re-bound. This includes
                        // entries kept from earlier reloads whose rows have not yet bound as
                        // finished.
                        Iterator iterator = activePositions.values().iterator();

                        while (iterator.hasNext()) {
                            Integer position = (Integer) iterator.next();
                            notifyItemChanged(position);
                        }

                    }
                });
            }
        });
    }

    /**
     * The tag lets the click handler pass the row's root view instead of the button itself.
     */
    private void setupClickListener(View anchor, int viewId) {
        View v = anchor.findViewById(viewId);
        v.setOnClickListener(viewClickListener);
        v.setTag(anchor);
    }

    /**
     * Called on a freshly queried cursor, which starts before its first row, so moveToNext visits
     * every row. Only downloading rows are added; entries from earlier reloads stay, or are
     * overwritten when the same id appears again.
     */
    private void fillActivePositions(Cursor cursor) {
        while (cursor.moveToNext()) {
            int downloadStatus = cursor.getInt(cursor.getColumnIndex("status"));
            if (DownloadStatus.isDownloading(downloadStatus)) {
                int downloadId = cursor.getInt(cursor.getColumnIndex("_id"));
                int position = cursor.getPosition();
                LogUtils.warn("DownloadRecyclerAdapter", "fillupActivePositions id=" + downloadId + ";position=" + position);
                activePositions.put(downloadId, position);
            }
        }

    }

    /**
     * The speed text for the status and byte counts comes from DownloadFormatter.
     */
    private void bindSpeed(DownloadRecyclerAdapter.DownloadViewHolder viewHolder, DownloadRecord item) {
        TextView speed = viewHolder.speedView;
        speed.setText(DownloadFormatter.formatSpeedText(speed.getContext(), item.status, item.currentBytes, item.totalBytes, item.lastSecondBytes));
    }

    /**
     * The checks run in order, so a completed download is never shown as retrying; retrying is
     * decided from status together with control. A completed record whose data path no longer
     * exists shows the file-not-found text instead. When no branch matches, a recycled view keeps
     * its previous text and color.
     */
    private void bindStatus(DownloadRecyclerAdapter.DownloadViewHolder viewHolder, DownloadRecord item) {
        int status = item.status;
        LogUtils.warn(LOGTAG, "bindDownloadStatus status=" + status);
        TextView statusView = viewHolder.statusView;
        int retryResId = -1;
        if (DownloadStatus.isComplete(status)) {
            retryResId = R.string.download_item_complete;
            if (!FileUtils.exists(item.dataPath)) {
                retryResId = R.string.download_item_file_not_found;
            }
            statusView.setTextColor(normalTextColor);
        } else if (DownloadStatus.isRetrying(status, item.control)) {
            statusView.setTextColor(normalTextColor);
            retryResId = R.string.download_retrying;
        } else if (DownloadStatus.isPaused(status)) {
            statusView.setTextColor(normalTextColor);
            retryResId = R.string.download_item_paused;
        } else if (DownloadStatus.isFailed(status)) {
            retryResId = R.string.download_item_failed;
            statusView.setTextColor(errorTextColor);
        }
        if (retryResId != -1) {
            statusView.setText(retryResId);
        }
        // 下载中不显示状态文字
        if (DownloadStatus.isDownloading(status)) {
            statusView.setText(null);
        }
    }

    /**
     * Only download rows are bound, since the remove-all row has no data. If the cursor cannot
     * move to the position, the view keeps whatever it showed before.
     */
    public void bindItem(DownloadRecyclerAdapter.DownloadViewHolder holder, int position, int viewType, Cursor cursor) {
        LogUtils.warn(LOGTAG, "onBindViewHolder position=" + position + ";viewType=" + viewType);
        if (isCommonViewType(viewType)) {
            if (cursor.moveToPosition(position)) {
                DownloadRecord record = DownloadRecord.fromCursor(reusableItem, cursor, position);
                bindIcon(holder, record);
                bindFileName(holder, record);
                bindStatus(holder, record);
                bindSpeed(holder, record);
                bindProgress(holder, record);
                // Once a row has been drawn in a finished state, reloadCursor no longer needs to
                // rebind it on its own.
                removeFromActivePositions(record);
                // Records the bound position on the item view through ItemViewHelper.
                ItemViewHelper.setPosition(holder.itemView, position);
            } else {
                LogUtils.warn(LOGTAG, "onBindViewHolder no data position=" + position);
            }
        }
    }

    private void removeFromActivePositions(DownloadRecord item) {
        if (DownloadStatus.isFinished(item.status)) {
            activePositions.remove(item.downloadId);
        }
    }

    private final void bindIcon(final DownloadRecyclerAdapter.DownloadViewHolder holder, final DownloadRecord item) {
        holder.iconView.setImageResource(DownloadFormatter.getIconResId(item.hint));
    }

    private final void bindFileName(final DownloadRecyclerAdapter.DownloadViewHolder holder, final DownloadRecord item) {
        holder.fileNameView.setText(item.hint);

    }

    /**
     * Calls setProgressDrawable only when the bar does not already hold this drawable; the
     * drawables are compared by reference.
     */
    private void applyDownloadingDrawable(final ProgressBar progressBar) {
        Drawable downloadingDrawable = progressBar.getResources().getDrawable(R.drawable.downloading_progressbar);
        if (downloadingDrawable != progressBar.getProgressDrawable()) {
            progressBar.setProgressDrawable(downloadingDrawable);
        }
    }

    /**
     * Progress comes from the current and total bytes via DownloadFormatter. Downloading rows and
     * paused or failed rows show the bar with different drawables. Finished rows hide it, with
     * progress reset to 0. Any other status shows the bar and leaves its drawable unchanged.
     */
    private void bindProgress(DownloadViewHolder viewHolder, final DownloadRecord item) {
        ProgressBar progressBar = viewHolder.progressBar;
        int downloadStatus = item.status;
        long totalBytes = item.totalBytes;
        int progress = DownloadFormatter.calculateProgress(item.currentBytes, totalBytes);
        LogUtils.warn(LOGTAG, "setupDownloadProgressBar downloadId=" + item.downloadId + ";isDownloading progress=" + progress + ";position=" + item.position);
        if (DownloadStatus.isDownloading(downloadStatus)) {
            progressBar.setProgress(progress);
            applyDownloadingDrawable(progressBar);
            progressBar.setVisibility(View.VISIBLE);
        } else if (DownloadStatus.isPaused(downloadStatus) || DownloadStatus.isFailed(downloadStatus)) {
            progressBar.setProgress(progress);
            progressBar.setVisibility(View.VISIBLE);
            Drawable drawable = progressBar.getResources().getDrawable(R.drawable.download_paused_progressbar);
            progressBar.setProgressDrawable(drawable);
            LogUtils.warn(LOGTAG, "setupDownloadProgressBar isSuspend");
        } else if (DownloadStatus.isFinished(downloadStatus)) {
            progressBar.setProgress(0);
            LogUtils.warn(LOGTAG, "setupDownloadProgressBar download completed");
            progressBar.setVisibility(View.GONE);
        } else {
            LogUtils.warn(LOGTAG, "setupDownloadProgressBar other status");
            progressBar.setProgress(progress);
            progressBar.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Returns the same id for every position.
     */
    @Override
    public int getSwipeViewId(int position) {
        return R.id.swipeMaskLayout;
    }

    /**
     * Returns the replaced cursor so the caller can close it, or null when the current cursor is
     * passed again. The observer is unregistered from the old cursor and registered on the new
     * one, so only the current cursor triggers reloads.
     */
    private Cursor swapCursor(Cursor newCursor) {
        Cursor oldCursor;
        if (newCursor == this.cursor) {
            oldCursor = null;
        } else {
            oldCursor = this.cursor;
            if (oldCursor != null) {
                oldCursor.unregisterContentObserver(this.cursorObserver);
            }

            this.cursor = newCursor;
            if (this.cursor != null) {
                this.cursor.registerContentObserver(this.cursorObserver);
            }
        }

        return oldCursor;
    }

    /**
     * Passing the current cursor closes nothing, because swapCursor returns null in that case.
     */
    public void changeCursor(Cursor cursor) {
        IoUtils.closeCursor(swapCursor(cursor));
    }

    public boolean hasOpenItems() {
        boolean hasOpen = !this.openMaskLayouts.isEmpty();
        LogUtils.warn("DownloadRecyclerAdapter", "hasOpenItems =" + hasOpen);
        return hasOpen;
    }

    /**
     * The view fields stay null for the remove-all row.
     */
    public static final class DownloadViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView fileNameView;
        private TextView statusView;
        private ProgressBar progressBar;
        private TextView speedView;

        public DownloadViewHolder(View itemView, boolean isCommonContainer) {
            super(itemView);
            if (isCommonContainer) {
                iconView = (ImageView) itemView.findViewById(R.id.imgFileIcon);
                fileNameView = (TextView) itemView.findViewById(R.id.tvFileName);
                speedView = (TextView) itemView.findViewById(R.id.tvDownloadSpeed);
                statusView = (TextView) itemView.findViewById(R.id.tvStatus);
                progressBar = (ProgressBar) itemView.findViewById(R.id.downloadingProgressBar);
            }
        }
    }

    /**
     * Called from getItemCount with the new total, including the remove-all row, each time the
     * total changes.
     */
    public static interface ItemCountListener {
        void onCountChanged(int count);
    }

    /**
     * id is the clicked view's id; view is the root view of the row it belongs to.
     */
    public static interface ItemClickListener {
        public void onItemClick(View view, int id);
    }
}
