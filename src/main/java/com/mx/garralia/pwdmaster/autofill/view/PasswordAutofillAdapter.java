/*
 * Feeds a RecyclerView of saved autofill entries, showing a title and username per row, with an
 * extra backup-status row at the end when a last-update time is stored. Rows can be swiped open
 * through the inherited swipeHelper. The adapter keeps the currently open MaskLayouts in
 * openLayouts, so a tap on any row closes them first instead of counting as a click. Clicks,
 * deletes and swipe changes go to the OnItemActionListener, which must be set before the user
 * interacts because it is called without a null check. Data comes from loadItems or setItems, and
 * setKeyword makes later binds highlight matches.
 */
package com.mx.garralia.pwdmaster.autofill.view;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.pwdmaster.BackupViewHolder;
import com.mx.garralia.pwdmaster.PwdMasterHelper;
import com.mx.garralia.pwdmaster.autofill.AutoFillItem;
import com.mx.garralia.pwdmaster.autofill.db.AutoFillDataHelper;
import com.mx.garralia.utils.TextDecorator;
import com.mx.garralia.widget.RippleView;
import com.mx.garralia.widget.masklayout.MaskLayout;
import com.mx.garralia.widget.masklayout.MaskLayoutAdapter;
import com.mx.brisarex.log.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class PasswordAutofillAdapter extends MaskLayoutAdapter<RecyclerView.ViewHolder> {
    private List<AutoFillItem> items;
    private String keyword;
    private OnItemActionListener listener;
    /**
     * Holds the swipe layouts that are open. onOpen adds a layout without duplicates, and onClose
     * or closeItem removes it. While the list is not empty, the next row tap closes rows instead
     * of reporting a click.
     */
    private ArrayList openLayouts = new ArrayList(3);

    public void setListener(OnItemActionListener listener){
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Only the two types from getItemViewType arrive here, and anything other than TYPE_NORMAL
        // gets the backup layout.
        if(viewType == TYPE_NORMAL) {
            View view = inflater.inflate(R.layout.password_website_item, parent, false);
            holder = new ItemViewHolder(view);
        } else {
            holder = new BackupViewHolder(inflater.inflate(R.layout.password_backup_layout, parent, false));
        }
        return holder;
    }

    public void loadItems() {
        if(items != null) {
            // Empties the previous list object in place before replacing it, so any other holder
            // of that list, such as a caller of setItems, also sees it emptied.
            items.clear();
        }
        items = AutoFillDataHelper.getInstance().queryAll();
    }

    public void setItems(List<AutoFillItem> items){
        this.items = items;
    }

    public void setKeyword(String query) {
        keyword = query;
    }
    private static final int TYPE_NORMAL = 0;
    private static final int TYPE_BACKUP = 1;
    @Override
    public int getItemViewType(int position) {
        // The backup row sits one past the last entry. With 3 items and a stored update time,
        // position 3 is TYPE_BACKUP. A stored time of -1 means there is no backup row.
        if(items != null && items.size() == position && -1 != PwdMasterHelper.getLastUpdateTime("pref_pwd_auto_fill_data_last_update_time")) {
            return TYPE_BACKUP;
        } else {
            return TYPE_NORMAL;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if(holder instanceof ItemViewHolder) {
            final ItemViewHolder itemHolder = (ItemViewHolder)holder;
            // Guards the case where no list has been loaded yet.
            if(items == null) {
                return;
            }
            AutoFillItem item = items.get(position);
            itemHolder.titleView.setText(item.title);
            itemHolder.usernameView.setText(item.username);

            // A null or empty keyword leaves the plain texts set just above. Otherwise both texts
            // are replaced by highlighted versions.
            if (keyword != null && !keyword.equals("")) {
                itemHolder.titleView.setText(TextDecorator.of(item.title)
                        .highlight(keyword, 0, 0)
                        .build());
                itemHolder.usernameView.setText(TextDecorator.of(item.username)
                        .highlight(keyword, 0, 0)
                        .build());
            }
            // Registers this row's swipe view with the base-class helper under its position.
            swipeHelper.bindSwipe(itemHolder.itemView, position);
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.del_password_btn:
                            // position is captured at bind time, so the delete reports the index
                            // the row had when it was last bound.
                            listener.onItemDelete(position);
                            break;
                    }
                }
            };
            itemHolder.deleteButton.setOnClickListener(clickListener);
            // Holders are recycled and bound many times. The flag keeps a single state listener
            // per MaskLayout, and that listener captures this holder rather than a position.
            if (!itemHolder.stateListenerAdded) {
                itemHolder.stateListenerAdded = true;
                itemHolder.swipeLayout.addStateListener(new MaskLayout.MaskLayoutStateListener() {
                    @Override
                    public void onUpdate(MaskLayout v, int dx, int dy) {

                    }
                    @Override
                    public void onStartOpen(MaskLayout v) {

                    }
                    @Override
                    public void onOpen(MaskLayout v) {
                        // The contains check keeps each layout in the list at most once, even if
                        // onOpen fires again.
                        if(!openLayouts.contains(v)) {
                            openLayouts.add(v);
                        }
                        listener.onSwipeOpened(itemHolder.swipeLayout);

                    }
                    @Override
                    public void onStartClose(MaskLayout v) {

                    }
                    @Override
                    public void onClose(MaskLayout v) {
                        openLayouts.remove(v);
                        listener.onSwipeClosed(itemHolder.swipeLayout);

                    }
                    @Override
                    public void onRelease(MaskLayout v, float x, float y) {

                    }
                });
            }
            itemHolder.container.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                @Override
                public void onRippleComplete(RippleView rippleView) {
                    // A tap while any row is open only closes rows. The item click is reported
                    // only when none are open.
                    if(hasOpenLayouts()) {
                        closeAllItems();
                    } else {
                        listener.onItemClick(position);
                    }
                }
            });

        } else if (holder instanceof BackupViewHolder){
            BackupViewHolder backupHolder = (BackupViewHolder)holder;
            // Uses the same -1 check as getItemCount and getItemViewType. INVISIBLE hides the
            // backup content but keeps the row's space.
            if(PwdMasterHelper.getLastUpdateTime("pref_pwd_auto_fill_data_last_update_time") != -1) {
                LogUtils.warn("max5-fill", "update time = "+ PwdMasterHelper.getUpdateHint("pref_pwd_auto_fill_data_last_update_time"));
                backupHolder.backupLayout.setVisibility(View.VISIBLE);
                backupHolder.restoreHintView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PwdMasterHelper.showRestoreDescDialog();
                    }
                });
                backupHolder.lastBackupTimeView.setText(
                        PwdMasterHelper.getUpdateHint("pref_pwd_auto_fill_data_last_update_time"));
            } else {
                LogUtils.warn("max5-fill", "-1, will hide backup view");
                backupHolder.backupLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    public boolean hasOpenLayouts() {
        return !openLayouts.isEmpty();
    }

    @Override
    public int getItemCount() {
        // Example: 0 items gives 0 rows even with a stored time, because the backup row is added
        // only when count > 0. 5 items with a stored time gives 6 rows.
        int count = items != null && items.size() > 0 ? items.size() : 0;
        if(count > 0 && -1 != PwdMasterHelper.getLastUpdateTime("pref_pwd_auto_fill_data_last_update_time")) {
            count += 1;
        }
        return count;
    }

    /**
     * Drops the layout from the open list and from swipeHelper. It does not call onSwipeClosed on
     * the listener.
     */
    public void closeItem(final ItemViewHolder itemHolder) {
        openLayouts.remove(itemHolder.swipeLayout);
        swipeHelper.unregister(itemHolder.swipeLayout);
    }

    @Override
    public int getSwipeViewId(int position) {
        // Returns the same id for every position, and ItemViewHolder finds its MaskLayout under
        // this id.
        return R.id.swipe;
    }

    public AutoFillItem getItem(int position) {
        // Returns null for positions past the entries, such as the backup row's position.
        return items != null && position < items.size() ? items.get(position) : null;
    }

    public interface OnItemActionListener {
        void onItemClick(int position);
        void onItemDelete(int position);
        void onSwipeOpened(View v);
        void onSwipeClosed(View v);
    }

    /**
     * Looks up the row's child views once per inflated layout. stateListenerAdded lives on the
     * holder, so it survives rebinding.
     */
    final class ItemViewHolder extends RecyclerView.ViewHolder {
        private MaskLayout swipeLayout;
        /** Whether the swipe state listener has been registered on the mask layout. */
        private boolean stateListenerAdded;
        private RippleView container;
        private TextView titleView;
        private TextView usernameView;
        private ImageButton deleteButton;

        public ItemViewHolder(View itemView) {
            super(itemView);
            swipeLayout = (MaskLayout)itemView.findViewById(R.id.swipe);
            container = (RippleView)itemView.findViewById(R.id.password_info_container);
            titleView = (TextView)itemView.findViewById(R.id.title);
            usernameView = (TextView)itemView.findViewById(R.id.username);
            deleteButton = (ImageButton)itemView.findViewById(R.id.del_password_btn);
        }
    }

    public void removeItem(AutoFillItem fillItem) {
        // Removes the first equal entry. items must already be loaded or set, and the RecyclerView
        // is not notified here.
        items.remove(fillItem);
    }

}
