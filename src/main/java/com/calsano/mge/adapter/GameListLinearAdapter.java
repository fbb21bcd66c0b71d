/*
 * Lists games in a RecyclerView with name, player count, rating, description, icon and an optional
 * ranking number, and can switch between a base list and a search result. The adapter starts from
 * the list GameSettingsManager already holds. getGameListFromServer then replaces it with a list
 * cached for the URL or fetched and parsed by Volley. mGameList is what is shown and
 * mOriginGameList is the base list; showSearchResult changes only the former and showOriginList
 * copies the latter back. A fetch that finishes while a search result is shown updates only the
 * base list, so the search stays on screen.
 */
package com.calsano.mge.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.calsano.mge.GameSettingsManager;
import com.calsano.mge.R;
import com.calsano.mge.json.GameItem;
import com.calsano.mge.json.GameList;
import com.calsano.mge.utils.UrlHelper;

import java.util.HashMap;
import java.util.Map;

public class GameListLinearAdapter extends RecyclerView.Adapter<MgeGameItemViewHolder> {
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    private GameList mGameList;
    /**
     * Base list restored by showOriginList; the displayed list counts as unsearched whenever it is
     * the same object as this one.
     */
    private GameList mOriginGameList;
    private Context mContext;
    /**
     * Static cache shared by every instance of this adapter, keyed by request URL; it holds the
     * filtered list from each successful parse.
     */
    private static Map<String, GameList> mGameListMap = new HashMap<String, GameList>();
    /**
     * When true, each row shows its 1-based position, with the first three rows on their own
     * background colour.
     */
    private boolean mShowRanking;

    public GameListLinearAdapter(final Context context, final String url) {
        this(context, url, false);
    }

    public GameListLinearAdapter(final Context context, final String url, boolean showRanking) {
        mContext = context;

        // Seeds both lists with the list held by GameSettingsManager, so rows can appear before or
        // without a fetch.
        mGameList = GameSettingsManager.getGameList();
        mOriginGameList = mGameList;

        mRequestQueue = GameSettingsManager.getRequestQueue(context);
        mImageLoader = GameSettingsManager.getImageLoader(context);
        mShowRanking = showRanking;
        getGameListFromServer(url);
    }

    public void showSearchResult(GameList searchGameList) {
        // Only the displayed list changes; mOriginGameList is kept for showOriginList.
        mGameList = searchGameList;
        notifyDataSetChanged();
    }

    public void showOriginList() {
        mGameList = mOriginGameList;
        notifyDataSetChanged();
    }

    @Override
    public MgeGameItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mge_game_item, parent, false);
        MgeGameItemViewHolder viewHolder = new MgeGameItemViewHolder(v, mRequestQueue);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(MgeGameItemViewHolder holder, int position) {
        GameItem gameItem = mGameList.getGamelists().get(position);
        if (mShowRanking) {
            holder.mRanking.setVisibility(View.VISIBLE);
            // Position 0 shows "1"; positions 0 to 2, which are rows 1 to 3, get the top-three
            // colour.
            holder.mRanking.setText(String.format("%d", position+1));
            if (position < 3) {
                holder.mRanking.setBackgroundColor(mContext.getResources().getColor(R.color.color_mge_ranking_background_top3));
            } else {
                holder.mRanking.setBackgroundColor(mContext.getResources().getColor(R.color.color_mge_ranking_background_others));
            }
        }
        holder.mGameItem = gameItem;
        // Title source depends on GameSettingsManager.isAbroad: en_name when true, zh_name
        // otherwise.
        if (GameSettingsManager.isAbroad()) {
            holder.mTitle.setText(gameItem.getEn_name());
        } else {
            holder.mTitle.setText(gameItem.getZh_name());
        }

        // The resource string is a format pattern into which the item's player_num is substituted.
        String playerNumber = String.format(mContext.getResources().getString(R.string.mge_game_item_player_num), gameItem.getPlayer_num());
        holder.mPlayerNum.setText(playerNumber);

        // An empty rating string counts as 0; otherwise the text is parsed, so "4.5" gives 4.5
        // stars.
        float rating = TextUtils.isEmpty(gameItem.getRating()) ? 0 : Float.valueOf(gameItem.getRating());
        holder.mRatingBar.setRating(rating);

        holder.mDescription.setText(gameItem.getDescription());

        holder.mImageView.setDefaultImageResId(R.mipmap.mge_default_icon);

        holder.mImageView.setDefaultImageResId(R.mipmap.mge_default_icon);
        // The icon URL is decoded here without an emptiness check, then handed to the shared image
        // loader.
        String url = UrlHelper.decode(gameItem.getIcon_url());
        holder.mImageView.setImageUrl(url, mImageLoader);
    }

    @Override
    public void onViewAttachedToWindow(MgeGameItemViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        holder.handleViewAttachedToWindow();
    }

    @Override
    public void onViewDetachedFromWindow(MgeGameItemViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.handleViewDetachedFromWindow();
    }

    @Override
    public int getItemCount() {
        // No cap here: every item in the displayed list gets a row, and a null list or null inner
        // list gives zero.
        return  mGameList != null && mGameList.getGamelists() != null
                ? mGameList.getGamelists().size()
                :0;
    }

    private void getGameListFromServer(final String url) {
        // An empty or null URL skips both cache and network, leaving the seeded list in place.
        if (!TextUtils.isEmpty(url)) {
            GameList cachedGameList = mGameListMap.get(url);
            if (cachedGameList != null) {
                // A cache hit makes the cached list both the displayed and the base list.
                mGameList = cachedGameList;
                mOriginGameList = mGameList;
                notifyDataSetChanged();
            } else {
                StringRequest stringRequest = new StringRequest(url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Gson gson = new Gson();
                        try {
                            GameList fetchedGameList = gson.fromJson(response, GameList.class);
                            // Replace the displayed list only when it is the base list; if
                            // showSearchResult ran meanwhile, the search result stays and the
                            // fetched list becomes the new base for showOriginList.
                            if (mGameList == mOriginGameList) {
                                mGameList = fetchedGameList;
                            }
                            mOriginGameList = fetchedGameList;
                            // The filter is applied to the same object that is now shown and is
                            // about to be cached, before notifyDataSetChanged redraws the rows.
                            GameSettingsManager.applyFilterIfNeeded(fetchedGameList);
                            //Add cache
                            mGameListMap.put(url, fetchedGameList);
                            notifyDataSetChanged();
                        } catch (Exception e) {
                            // Errors are only logged; nothing is cached and notifyDataSetChanged
                            // is skipped.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
                // Same policy as the icon adapter: a 10 s first timeout and up to 3 retries, with
                // the timeout grown by 1.1 times itself each time.
                DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                        10000,
                        3,
                        1.1f);
                stringRequest.setRetryPolicy(retryPolicy);

                if (mRequestQueue != null) {
                    mRequestQueue.add(stringRequest);
                }
            }
        }
    }
}
