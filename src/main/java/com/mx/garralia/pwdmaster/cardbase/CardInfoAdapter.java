/*
 * Supplies a RecyclerView with one row per card from a CardList, plus a trailing backup row when a
 * last-update time is stored for this list's account type. getItemCount, getItemViewType, getCard
 * and onBindViewHolder share one rule: the position equal to the card count is the backup row.
 * Card rows show an icon chosen by the card's type and a title shortened to a width computed once,
 * and they pass taps, deletes and swipe open or close to a CardActionListener. Swipe tracking goes
 * through swipeHelper from MaskLayoutAdapter. setListener must be called before any row is tapped,
 * deleted or swiped, because those callbacks call the listener without a null check.
 */
package com.mx.garralia.pwdmaster.cardbase;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.pwdmaster.BackupViewHolder;
import com.mx.garralia.pwdmaster.PwdMasterHelper;
import com.mx.garralia.utils.TextDecorator;
import com.mx.garralia.widget.RippleView;
import com.mx.garralia.widget.masklayout.MaskLayout;
import com.mx.garralia.widget.masklayout.MaskLayoutAdapter;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.view.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class CardInfoAdapter extends MaskLayoutAdapter<RecyclerView.ViewHolder> {
    /**
     * View types. TYPE_BACKUP is returned only for the position just past the last card.
     */
    private static final int TYPE_NORMAL = 0;
    private static final int TYPE_BACKUP = 1;
    /**
     * Callbacks for card rows. The swipe callbacks receive the row's MaskLayout, and onCardDelete
     * receives the card already removed from the list.
     */
    public interface CardActionListener<T extends CardInfo> {
        void onSwipeShow(View view);

        void onCardClick(T info);

        void onCardDelete(T item);

        void onSwipeHide(View view);
    }

    /**
     * Starts as an empty CardList. setCards replaces it only with a list whose items field is
     * non-null.
     */
    private CardList cards = new CardList();

    /**
     * Pixel width available to titles. It stays 0 until the first card row is bound, then keeps
     * that value for the adapter's lifetime.
     */
    private int textWidth;
    private LayoutInflater inflater;
    private CardActionListener listener;
    private Context context;
    private static final String LOGTAG = "CardInfoRecyclerAdapter";
    // 1 is the account info list, anything else the private info list
    private int accountType;

    /**
     * The initial list gets an empty item list so counts and lookups work before setCards is
     * called.
     */
    public CardInfoAdapter(Context context, int accountType) {
        cards.items = new ArrayList<>();
        this.context = context;
        this.accountType = accountType;
        inflater = LayoutInflater.from(context);
    }

    public void setListener(CardActionListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LogUtils.warn(LOGTAG, "onCreateViewHolder");
        RecyclerView.ViewHolder holder = null;
        if (viewType == TYPE_NORMAL) {
            View view = inflater.inflate(R.layout.pwd_accountinfo_item, parent, false);
            holder =  new CardViewHolder(view);
        } else {
            holder = new BackupViewHolder(inflater.inflate(R.layout.password_backup_layout, parent, false));
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof CardViewHolder) {
            final CardViewHolder cardViewHolder = (CardViewHolder) holder;
            final CardInfo cardInfo = getCard(position);
            if (cardInfo != null) {
                // The width is computed once as screen width minus the item height (the space
                // taken by the icon) minus the side padding twice. For example 1080 - 144 - 2*32 =
                // 872. The row's context is cast to Activity, so the list must live in an Activity
                // context.
                if (textWidth <= 0) {
                    Activity mActivity = (Activity) cardViewHolder.rippleView.getContext();
                    int leftSpace = (int) ApplicationHolder.getApplicationContext().getResources().getDimension(R.dimen.history_item_padding);
                    int height = (int) ApplicationHolder.getApplicationContext().getResources().getDimension(R.dimen.password_account_info_item_height);
                    LogUtils.warn(LOGTAG, "" + height);
                    textWidth  = ScreenUtils.getScreenWidth(mActivity) - height - leftSpace * 2;
                    LogUtils.warn(LOGTAG, "" + textWidth);
                }

                // When no icon resource matches, the id is 0 and setBackgroundResource(0) clears
                // the background.
                cardViewHolder.iconView.setBackgroundResource(CardIconProvider.getInstance().getCardIconId(this.context, cardInfo.type));
                // The title is first cut to textWidth using the title view's own paint, then the
                // list's current keyword is marked in it.
                cardViewHolder.titleView.setText(TextDecorator.of(cardInfo.title)
                        .ellipsize(cardViewHolder.titleView.getPaint(), textWidth)
                        .highlight(cards.keyword, 0, 0)
                        .build());

                swipeHelper.bindSwipe(cardViewHolder.itemView, position);
                // These listeners capture the bound position. That is why removeItem rebinds the
                // following rows, so their captured positions move down with the data.
                View.OnClickListener mDeleteHisOnClickListener = new View.OnClickListener() {

                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.del_history_btn:
                                removeItem(position);
                                break;
                        }

                    }
                };
                cardViewHolder.deleteButton.setOnClickListener(mDeleteHisOnClickListener);
                cardViewHolder.rippleView.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                    @Override
                    public void onRippleComplete(RippleView rippleView) {
                        LogUtils.warn(LOGTAG, "" + cardViewHolder.titleView.getText());
                        // The card is fetched again by position when the tap happens, not taken
                        // from the cardInfo captured at bind time.
                        listener.onCardClick(getCard(position));
                    }
                });

                // Holders are reused across positions, so the state listener is added only once
                // per holder. It refers only to the holder's own MaskLayout, so it does not go
                // stale when the row's position changes.
                if (!cardViewHolder.stateListenerAdded) {
                    cardViewHolder.stateListenerAdded = true;
                    cardViewHolder.maskLayout.addStateListener(new MaskLayout.MaskLayoutStateListener() {
                        @Override
                        public void onStartOpen(MaskLayout layout) {

                        }

                        @Override
                        public void onOpen(MaskLayout layout) {
                            listener.onSwipeShow(cardViewHolder.maskLayout);
                        }

                        @Override
                        public void onStartClose(MaskLayout layout) {

                        }

                        @Override
                        public void onClose(MaskLayout layout) {
                            listener.onSwipeHide(cardViewHolder.maskLayout);
                        }

                        @Override
                        public void onUpdate(MaskLayout layout, int left, int top) {

                        }

                        @Override
                        public void onRelease(MaskLayout layout, float x, float y) {

                        }
                    });
                }
            }

        } else {
            // Backup row: it is shown only when a last-update time other than -1 is stored for
            // this account type's preference key.
            BackupViewHolder holder1 = (BackupViewHolder)holder;
            String last_update_key = accountType == 1 ?
                    "pref_pwd_account_info_data_last_update_time" : "pref_pwd_private_info_data_last_update_time";
            if (PwdMasterHelper.getLastUpdateTime(last_update_key) != -1) {
                LogUtils.warn(accountType == 1 ? "max5-ainfo" :
                        "max5-pteinf", "update time = " + PwdMasterHelper.getUpdateHint(last_update_key));
                holder1.backupLayout.setVisibility(View.VISIBLE);
                holder1.restoreHintView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PwdMasterHelper.showRestoreDescDialog();
                    }
                });
                holder1.lastBackupTimeView.setText(PwdMasterHelper.getUpdateHint(last_update_key));
            } else {
                LogUtils.warn(accountType == 1 ? "max5-ainfo" :
                        "max5-pteinf", "-1, will hide backup view");
                // INVISIBLE hides the backup content but keeps its layout space in the list.
                holder1.backupLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * A null list, or a list with null items, is ignored, but a full refresh is still triggered.
     */
    public void setCards(CardList cards) {
        if(cards != null && cards.items != null){
            this.cards = cards;
        }
        notifyDataSetChanged();
    }

    @Override
    public boolean hasOpenItem(){
        List<Integer> integerList = getSelectedPositions();
        if(integerList != null && integerList.size() > 0){
            return integerList.get(0) >= 0;
        }
        return false;
    }

    @Override
    public void closeOpenItem(){
        if(hasOpenItem()){
            swipeHelper.closeAllItems();
        }
    }

    /**
     * Order matters. The data is changed before notifying, following rows are rebound so their
     * captured positions shift down, open swipes are closed, and only then is the removed item
     * reported. Removing the last card also removes the backup row, so both rows are notified.
     */
    private void removeItem(int position) {
        int oldCount = getItemCount();
        CardInfo item = cards.removeItem(position);
        // The removed range covers the card and, if it was the last card, the backup row too. With
        // 5 cards and a stored time, removing position 2 changes the count from 6 to 5, so (2,1)
        // is removed and (2,3) is rebound. With one card, the count goes from 2 to 0, so (0,2) is
        // removed and (0,0) is rebound.
        notifyItemRangeRemoved(position, oldCount - getItemCount());
        notifyItemRangeChanged(position, getItemCount()-position);
        swipeHelper.closeAllItems();
        listener.onCardDelete(item);
    }

    /**
     * Holds the views of one card row. The fields are private but read directly by the enclosing
     * adapter.
     */
    public static final class CardViewHolder extends RecyclerView.ViewHolder {
        private MaskLayout maskLayout;
        private RippleView rippleView;
        private ImageButton deleteButton;
        /** Whether the swipe state listener has been registered on the mask layout. */
        private boolean stateListenerAdded;
        private TextView titleView;
        private ImageView iconView;
        public CardViewHolder(View itemView) {
            super(itemView);
            maskLayout = (MaskLayout)itemView.findViewById(R.id.swipe);
            rippleView = (RippleView)itemView.findViewById(R.id.pwd_account_info_container);
            deleteButton = (ImageButton)itemView.findViewById(R.id.del_history_btn);
            titleView = (TextView)itemView.findViewById(R.id.pwd_account_title);
            iconView = (ImageView)itemView.findViewById(R.id.pwd_account_icon);
        }
    }

    /**
     * An empty or missing card list gives 0 rows even when a backup time is stored. Three cards
     * with a stored time give 4.
     */
    @Override
    public int getItemCount() {
        if (cards != null &&  cards.size() > 0) {
            String last_update_key = accountType == 1 ? "pref_pwd_account_info_data_last_update_time" : "pref_pwd_private_info_data_last_update_time";
            long lastUpdateTime = PwdMasterHelper.getLastUpdateTime(last_update_key);
            if (-1 != lastUpdateTime) {
                return cards.size() + 1;
            } else
                return cards.size();
        } else
            return 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (cards != null && cards.size() == position) {
            return TYPE_BACKUP;
        } else
            return TYPE_NORMAL;
    }

    @Override
    public int getSwipeViewId(int position) {
        return R.id.swipe;
    }

    /**
     * Any index at or past the card count, such as the backup row, gives null.
     */
    public CardInfo getCard(int index) {
        return cards != null && index < cards.size() ? (CardInfo)cards.getItem(index) : null;
    }
}
