/*
 * Lists favourite and played games in one RecyclerView split into two sections, each headed by a
 * title row. The rows are laid out as position 0 for the favourites title, 1 to F for the
 * favourites, F+1 for the played title and the rest for played games. With F = 2 favourites and P
 * = 3 played games that gives 7 rows: 0 title, 1–2 favourites, 3 title, 4–6 played. Both lists are
 * read again from the GameSettingsManager instance while counting, typing and binding rows. Game
 * rows use MgeGameItemViewHolder, which is given this adapter; removeGameItem deletes an entry
 * through the manager and refreshes the view.
 */
package com.calsano.mge.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.calsano.mge.GameSettingsManager;
import com.calsano.mge.R;
import com.calsano.mge.json.GameItem;
import com.calsano.mge.utils.UrlHelper;

import java.util.ArrayList;
import java.util.List;

public class FavouriteGameListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private Context mContext;
    private ImageLoader mImageLoader;
    private RequestQueue mRequestQueue;
    private List<GameItem> mFavGameList = new ArrayList<>();
    private List<GameItem> mPlayedGameList = new ArrayList<>();
    private LayoutInflater mLayoutInflater;
    /**
     * This is the count of title rows. It is used as an offset when turning a position into an
     * index in the played list.
     */
    private static int mTitles = 2;
    private GameSettingsManager manager = GameSettingsManager.getInstance();

    /**
     * The ordinals of these constants are used as the view-type integers.
     */
    private enum ITEM_TYPE {
        ITEM_TYPE_FAV_TITLE,
        ITEM_TYPE_PLAYED_TITLE,
        ITEM_TYPE_FAV_GAME,
        ITEM_TYPE_PLAYED_GAME
    }

    public FavouriteGameListAdapter(Context context) {
        this.mContext = context;
        mRequestQueue = GameSettingsManager.getRequestQueue(mContext);
        mImageLoader = GameSettingsManager.getImageLoader(mContext);
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both title types inflate the same layout and differ only in the string resource handed
        // to the holder.
        if (viewType == ITEM_TYPE.ITEM_TYPE_FAV_TITLE.ordinal()) {
            return new TitleViewHolder(mLayoutInflater.inflate(
                    R.layout.mge_favourite_list_title, parent, false), R.string.mge_account_fav_title);
        } else if (viewType == ITEM_TYPE.ITEM_TYPE_PLAYED_TITLE.ordinal()) {
            return new TitleViewHolder(mLayoutInflater.inflate(
                    R.layout.mge_favourite_list_title, parent, false), R.string.mge_account_played_title);
        } else {
            // Favourite and played game rows share one layout; the holder receives the request
            // queue and this adapter.
            return new MgeGameItemViewHolder(mLayoutInflater.inflate(
                    R.layout.mge_game_item_allow_delete, parent, false), mRequestQueue, this);
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (holder instanceof  MgeGameItemViewHolder) {
            ((MgeGameItemViewHolder) holder).handleViewAttachedToWindow();
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (holder instanceof MgeGameItemViewHolder) {
            ((MgeGameItemViewHolder) holder).handleViewDetachedFromWindow();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The lists are fetched again on every bind, so the row content follows the manager's
        // current state.
        mFavGameList = manager.getFavouriteGameList();
        mPlayedGameList = manager.getPlayedGameList();

        if (holder instanceof MgeGameItemViewHolder) {
            GameItem gameItem;
            if (holder.getItemViewType() == ITEM_TYPE.ITEM_TYPE_FAV_GAME.ordinal()) {
                // Subtracting 1 skips the favourites title, so position 1 maps to favourite 0.
                gameItem = mFavGameList.get(position - 1);
            } else {
                // Subtracting both title rows and the favourites gives the played index; with F =
                // 2, position 4 gives 4 − 2 − 2 = 0.
                gameItem = mPlayedGameList.get(position - mTitles - mFavGameList.size());
            }

            MgeGameItemViewHolder gameItemViewHolder = (MgeGameItemViewHolder) holder;
            gameItemViewHolder.mGameItem = gameItem;
            gameItemViewHolder.mTitle.setText(TextUtils.isEmpty(gameItem.getZh_name()) ?
                    gameItem.getEn_name() : gameItem.getZh_name());
            // An empty rating shows 0 stars; any other value is parsed with Float.valueOf.
            gameItemViewHolder.mRatingBar.setRating(TextUtils.isEmpty(gameItem.getRating()) ?
                    0 : Float.valueOf(gameItem.getRating()));
            String text = String.format(mContext.getResources().getString(R.string.mge_game_item_player_num), gameItem.getPlayer_num());
            gameItemViewHolder.mPlayerNum.setText(text);
            gameItemViewHolder.mDescription.setText(gameItem.getDescription());
            gameItemViewHolder.mImageView.setDefaultImageResId(R.mipmap.mge_default_icon);
            gameItemViewHolder.mImageView.setDefaultImageResId(R.mipmap.mge_default_icon);
            String url = UrlHelper.decode(gameItem.getIcon_url());
            gameItemViewHolder.mImageView.setImageUrl(url, mImageLoader);
        } else if (holder instanceof TitleViewHolder) {
            TitleViewHolder titleViewHolder = (TitleViewHolder) holder;
            // The title text comes from the string resource id fixed when the holder was created.
            titleViewHolder.mTitle.setText(titleViewHolder.mTextID);
        }
    }

    @Override
    public int getItemViewType(int position) {
        int type;
        // The lists are only refreshed when position 0 is typed; later positions are compared
        // against the sizes fetched then.
        if (position == 0) {
            mFavGameList = manager.getFavouriteGameList();
            mPlayedGameList = manager.getPlayedGameList();
            type = ITEM_TYPE.ITEM_TYPE_FAV_TITLE.ordinal();
        } else if (position > 0 && position <= mFavGameList.size()) {
            type = ITEM_TYPE.ITEM_TYPE_FAV_GAME.ordinal();
        } else if (position == mFavGameList.size() + 1) {
            type = ITEM_TYPE.ITEM_TYPE_PLAYED_TITLE.ordinal();
        } else {
            type = ITEM_TYPE.ITEM_TYPE_PLAYED_GAME.ordinal();
        }
        return type;
    }


    @Override
    public int getItemCount() {
        mFavGameList = manager.getFavouriteGameList();
        mPlayedGameList = manager.getPlayedGameList();
        // The count always includes both title rows, so with two empty lists it is 2.
        return mFavGameList.size() + mPlayedGameList.size() + mTitles;
    }

    /**
     * Uses the favourites size from the last fetch to locate the row. Title positions (0 and F+1)
     * delete nothing but still trigger a refresh.
     */
    public void removeGameItem(int position) {
        if (position > 0 && position <= mFavGameList.size()) {
            manager.deleteFromFavourite(mContext, mFavGameList.get(position - 1));
            mFavGameList = manager.getFavouriteGameList();
        } else if (position > mFavGameList.size() + 1) {
            manager.deleteFromPlayed(mContext, mPlayedGameList.get(position - mFavGameList.size() - mTitles));
            mPlayedGameList = manager.getPlayedGameList();
        }
        // A removal shifts every row after it, including the played title, so the whole set is
        // refreshed.
        notifyDataSetChanged();
    }

    /**
     * Keeps the string resource id for the row, so that binding can set the text.
     */
    private static class TitleViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitle;
        private int mTextID;

        private TitleViewHolder(View itemView, int textID) {
            super(itemView);
            mTitle = (TextView)itemView.findViewById(R.id.title);
            mTextID = textID;
        }
    }
}
