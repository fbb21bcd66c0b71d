/*
 * Supplies the rows of a main game page: header rows (a search entry when not abroad, a top banner
 * carousel, two horizontal recommendation strips, a second banner carousel) followed by one row
 * per game. The constructor takes cached game and banner lists from GameSettingsManager and, for
 * whichever is missing, downloads JSON through Volley, parses it with Gson, caches it and pushes
 * it to the rows. Row types and every index calculation depend on mBannerCount and mOffset, which
 * change with isAbroad. The nested horizontal lists are built in onViewAttachedToWindow, and the
 * banner download later writes into the banner adapters created there.
 */
package com.calsano.mge.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.calsano.mge.GameSettingsManager;
import com.calsano.mge.R;
import com.calsano.mge.json.BannerList;
import com.calsano.mge.json.GameItem;
import com.calsano.mge.json.GameList;
import com.calsano.mge.ui.MgeSearchActivity;
import com.calsano.mge.ui.MgeSingleCategoryActivity;
import com.calsano.mge.ui.WrapContentLinearLayoutManager;
import com.calsano.mge.utils.UrlHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends the adapter over the generic ViewHolder because rows use four holder classes, told apart
 * by instanceof when binding and by view type when attached.
 */
public class MainPageRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Ordinals of these constants are the integer view types, so onCreateViewHolder,
     * getItemViewType and onViewAttachedToWindow all compare against ordinal().
     */
    private enum ITEM_TYPE {
        ITEM_TYPE_BANNER_SEARCH,
        ITEM_TYPE_BANNER_TOP,
        ITEM_TYPE_BANNER_RECOMMEND_NEW,
        ITEM_TYPE_BANNER_RECOMMEND_EDITOR,
        ITEM_TYPE_BANNER_SECOND,
        ITEM_TYPE_GAME,
    }

    /**
     * Header rows before the first game: 4 abroad (no search row), 5 otherwise. Static, so all
     * instances share the value written by the most recently constructed adapter.
     */
    private static int mBannerCount ; // banner number
    /**
     * Position of the first recommendation row; subtracting it maps that row to index 0 and the
     * next to index 1 of mNavs, mUrls, mColors and mTitles. E.g. non-abroad position 3 minus 2
     * gives index 1.
     */
    private static int mOffset ;

    private Context mContext;
    /**
     * One category list URL per mNavs entry, filled by GenerateUrls in the same order.
     */
    private List<String> mUrls = new ArrayList<>();
    private String[] mNavs = new String[]{"new","commend"};

    /**
     * Parallel to mNavs and mTitles: the colour block for the strip at the same index, also passed
     * to MgeSingleCategoryActivity.
     */
    private int[] mColors = {R.color.color_mge_banner_block_brown, R.color.color_mge_banner_block_green};
    private int[] mTitles = {R.string.mge_banner_recommend_new, R.string.mge_banner_recommend_editor};

    /**
     * Null until a cached list exists or a server response is parsed; while null, getItemCount
     * reports only header rows.
     */
    private GameList mGameList;
    private BannerList mBannerList;

    private LayoutInflater mLayoutInflater;
    private ImageLoader mImageLoader;
    private RequestQueue mRequestQueue;

    /**
     * Assigned only when the matching banner row is attached; the banner download then writes into
     * both.
     */
    private BannerListAdapter mBannerListAdapterTop;
    private BannerListAdapter mBannerListAdapterSecond;

    /**
     * GenerateUrls fills mUrls before any recommendation row can be attached or clicked; each
     * download starts only when its cached list is null.
     */
    public MainPageRecyclerViewAdapter(Context context) {
        mContext = context;
        mGameList = GameSettingsManager.getGameList();
        mBannerList = GameSettingsManager.getBannerList();
        mRequestQueue = GameSettingsManager.getRequestQueue(mContext);
        mImageLoader = GameSettingsManager.getImageLoader(mContext);
        mLayoutInflater = LayoutInflater.from(context);
        GenerateUrls();
        getGameListFromServer();
        getBannerListFromServer();
        // E.g. abroad: 4 headers, first recommendation row at 1; otherwise 5 headers and the
        // search row pushes it to 2.
        mBannerCount = GameSettingsManager.isAbroad() ? 4 : 5;
        mOffset = GameSettingsManager.isAbroad() ? 1 : 2;
    }

    /**
     * Clears mUrls first so a repeated call does not append duplicates, then for each nav appends
     * the base list URL plus pn, page=1, offset=50, sdk and nav parameters, ending in nav=new and
     * then nav=commend.
     */
    private void GenerateUrls() {
        mUrls.clear();
        for (String nav : mNavs) {
            String url = GameSettingsManager.getInstance().getBaseGameListUrl(mContext) + "pn=" +
                    GameSettingsManager.getPn(mContext) + "&page=1&offset=50&sdk=1.0.8&nav=" + nav;
            mUrls.add(url);
        }
    }

    /**
     * viewType is the enum ordinal returned by getItemViewType; both recommendation types share
     * the categories layout and holder class. An unmatched type returns null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == ITEM_TYPE.ITEM_TYPE_BANNER_SEARCH.ordinal()) {
            viewHolder = new SearchViewHolder(mLayoutInflater.inflate(R.layout.mge_banner_search, parent, false));
        } else if (viewType == ITEM_TYPE.ITEM_TYPE_BANNER_TOP.ordinal()) {
            viewHolder = new BannerViewHolder(mLayoutInflater.inflate(R.layout.mge_banner_top, parent, false));
        } else if (viewType == ITEM_TYPE.ITEM_TYPE_BANNER_RECOMMEND_NEW.ordinal()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mge_banner_categories, parent, false);
            viewHolder = new RecommendViewHolder(view);
        } else if (viewType == ITEM_TYPE.ITEM_TYPE_BANNER_RECOMMEND_EDITOR.ordinal()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mge_banner_categories, parent, false);
            viewHolder = new RecommendViewHolder(view);
        } else if (viewType == ITEM_TYPE.ITEM_TYPE_BANNER_SECOND.ordinal()) {
            viewHolder = new BannerViewHolder(mLayoutInflater.inflate(R.layout.mge_banner_second, parent, false));
        } else if (viewType == ITEM_TYPE.ITEM_TYPE_GAME.ordinal()) {
            viewHolder = new MgeGameItemViewHolder(mLayoutInflater.inflate(R.layout.mge_game_item, parent, false), mRequestQueue);
        }
        return viewHolder;
    }

    /**
     * Abroad drops the search row so every header shifts up one. Positions at or beyond
     * mBannerCount are games, e.g. position 4 is a game abroad but the second banner otherwise.
     */
    @Override
    public int getItemViewType(int position) {
        if (GameSettingsManager.isAbroad()) {
            if (position == 0) {
                return ITEM_TYPE.ITEM_TYPE_BANNER_TOP.ordinal();
            } else if (position == 1) {
                return ITEM_TYPE.ITEM_TYPE_BANNER_RECOMMEND_NEW.ordinal();
            } else if (position == 2) {
                return ITEM_TYPE.ITEM_TYPE_BANNER_RECOMMEND_EDITOR.ordinal();
            } else if (position == 3) {
                return ITEM_TYPE.ITEM_TYPE_BANNER_SECOND.ordinal();
            } else {
                return ITEM_TYPE.ITEM_TYPE_GAME.ordinal();
            }
        } else {
            if (position == 0) {
                return ITEM_TYPE.ITEM_TYPE_BANNER_SEARCH.ordinal();
            } else if (position == 1) {
                return ITEM_TYPE.ITEM_TYPE_BANNER_TOP.ordinal();
            } else if (position == 2) {
                return ITEM_TYPE.ITEM_TYPE_BANNER_RECOMMEND_NEW.ordinal();
            } else if (position == 3) {
                return ITEM_TYPE.ITEM_TYPE_BANNER_RECOMMEND_EDITOR.ordinal();
            } else if (position == 4) {
                return ITEM_TYPE.ITEM_TYPE_BANNER_SECOND.ordinal();
            } else {
                return ITEM_TYPE.ITEM_TYPE_GAME.ordinal();
            }
        }
    }

    /**
     * Only search, recommendation and game holders get data here; banner and strip contents are
     * wired in onViewAttachedToWindow.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof SearchViewHolder) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext, MgeSearchActivity.class);
                    mContext.startActivity(intent);
                }
            });
        } else if (holder instanceof RecommendViewHolder) {
            RecommendViewHolder categoriesViewHolder = (RecommendViewHolder) holder;
            // E.g. abroad position 2 minus mOffset 1 gives index 1, the editor title.
            categoriesViewHolder.mTitle.setText(mTitles[holder.getAdapterPosition() - mOffset]);
            categoriesViewHolder.mShowAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext, MgeSingleCategoryActivity.class);
                    // The position is read when the click happens, so URL, colour and title follow
                    // the row's current adapter position.
                    intent.putExtra("url", mUrls.get(holder.getAdapterPosition() - mOffset));
                    intent.putExtra("color", mColors[holder.getAdapterPosition() - mOffset]);
                    intent.putExtra("title", mTitles[holder.getAdapterPosition() - mOffset]);
                    mContext.startActivity(intent);
                }
            });
            // The colour resource id at the row's index is resolved to a colour through
            // getResources before painting the block.
            categoriesViewHolder.mImageView.setBackgroundColor(mContext.getResources().getColor(mColors[position - mOffset]));
        } else if (holder instanceof MgeGameItemViewHolder) {
            // Games follow the header rows: non-abroad position 5 is game 0, position 7 is game 2.
            // Game rows exist only when getItemCount found mGameList non-null.
            GameItem gameItem = mGameList.getGamelists().get(position - mBannerCount);
            MgeGameItemViewHolder gameItemViewHolder = (MgeGameItemViewHolder) holder;
            gameItemViewHolder.mGameItem = gameItem;
            // Abroad mode shows the English name, otherwise the Chinese one.
            if (GameSettingsManager.isAbroad()) {
                gameItemViewHolder.mTitle.setText(gameItem.getEn_name());
            } else {
                gameItemViewHolder.mTitle.setText(gameItem.getZh_name());
            }
            String inFormat = mContext.getResources().getString(R.string.mge_game_item_player_num);
            // Fills the player count into the localized format string.
            String playerNum = String.format(inFormat, gameItem.getPlayer_num());
            // An empty rating string shows zero stars; otherwise the text is parsed with
            // Float.valueOf.
            gameItemViewHolder.mRatingBar.setRating(TextUtils.isEmpty(gameItem.getRating())?0:Float.valueOf(gameItem.getRating()));
            gameItemViewHolder.mPlayerNum.setText(playerNum);
            gameItemViewHolder.mDescription.setText(gameItem.getDescription());
            // Placeholder icon shown until the network image arrives.
            gameItemViewHolder.mImageView.setDefaultImageResId(R.mipmap.mge_default_icon);
            gameItemViewHolder.mImageView.setDefaultImageResId(R.mipmap.mge_default_icon);
            // The item stores its icon URL in encoded form; it is decoded before the shared
            // ImageLoader fetches it.
            String imgUrl = UrlHelper.decode(gameItem.getIcon_url());
            gameItemViewHolder.mImageView.setImageUrl(imgUrl, mImageLoader);
        }
    }

    /**
     * With no game list only the header rows count, e.g. 5 non-abroad; after a 30-game list
     * arrives, 35.
     */
    @Override
    public int getItemCount() {
        return mGameList != null ? mGameList.getGamelists().size() + mBannerCount : mBannerCount;
    }

    /**
     * Lets game rows react to leaving the screen; other holders need nothing here.
     */
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (holder instanceof MgeGameItemViewHolder) {
            ((MgeGameItemViewHolder)holder).handleViewDetachedFromWindow();
        }
    }

    /**
     * Each time a header row is attached, its nested horizontal list gets a fresh layout manager
     * and adapter, so it reflects the current mBannerList and mUrls.
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (holder.getItemViewType() == ITEM_TYPE.ITEM_TYPE_BANNER_TOP.ordinal()) {
            RecyclerView recyclerViewTop = (RecyclerView) holder.itemView.findViewById(R.id.banner_view_top);
            recyclerViewTop.setHasFixedSize(false);
            WrapContentLinearLayoutManager linearLayoutManagerTop = new WrapContentLinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
            // The top carousel adapter is given "1" and the second one "3"; each is then handed
            // the current banner list, which is still null if the download has not finished.
            mBannerListAdapterTop = new BannerListAdapter(mContext, mBannerList, "1", mImageLoader);
            recyclerViewTop.setLayoutManager(linearLayoutManagerTop);
            recyclerViewTop.setAdapter(mBannerListAdapterTop);
            mBannerListAdapterTop.updateBannerList(mBannerList);
        } else if (holder.getItemViewType() == ITEM_TYPE.ITEM_TYPE_BANNER_RECOMMEND_NEW.ordinal() ||
                holder.getItemViewType() == ITEM_TYPE.ITEM_TYPE_BANNER_RECOMMEND_EDITOR.ordinal()) {
            // Layout position minus mOffset picks this strip's category URL, e.g. abroad position
            // 1 gives mUrls[0], the nav=new list.
            int position = holder.getLayoutPosition();
            RecyclerView recyclerView = (RecyclerView) holder.itemView.findViewById(R.id.game_icon_recycler_view);
            recyclerView.setHasFixedSize(false);
            WrapContentLinearLayoutManager linearLayoutManager = new WrapContentLinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
            recyclerView.setLayoutManager(linearLayoutManager);
            GameIconLinearAdapter gameIconLinearAdapter = new GameIconLinearAdapter(mContext, mUrls.get(position - mOffset));
            recyclerView.setAdapter(gameIconLinearAdapter);
        } else if (holder.getItemViewType() == ITEM_TYPE.ITEM_TYPE_BANNER_SECOND.ordinal()) {
            RecyclerView recyclerViewSecond = (RecyclerView) holder.itemView.findViewById(R.id.banner_view_second);
            recyclerViewSecond.setHasFixedSize(false);
            WrapContentLinearLayoutManager linearLayoutManagerSecond = new WrapContentLinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
            recyclerViewSecond.setLayoutManager(linearLayoutManagerSecond);
            mBannerListAdapterSecond = new BannerListAdapter(mContext, mBannerList, "3", mImageLoader);
            recyclerViewSecond.setAdapter(mBannerListAdapterSecond);
            mBannerListAdapterSecond.updateBannerList(mBannerList);
        }
        // Game rows get the matching attach hook, mirroring onViewDetachedFromWindow.
        if (holder instanceof MgeGameItemViewHolder) {
            ((MgeGameItemViewHolder)holder).handleViewAttachedToWindow();
        }
    }

    /**
     * Has no views of its own; onBindViewHolder makes the whole row open MgeSearchActivity.
     */
    private static class SearchViewHolder extends RecyclerView.ViewHolder {
        SearchViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Shared by both banner rows; their nested lists are found by id when the row is attached.
     */
    private static class BannerViewHolder extends RecyclerView.ViewHolder {
        BannerViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Caches the title, show-all link and colour block, which onBindViewHolder fills per
     * recommendation index.
     */
    private class RecommendViewHolder extends RecyclerView.ViewHolder {
        TextView mTitle;
        TextView mShowAll;
        ImageView mImageView;

        RecommendViewHolder(View itemView) {
            super(itemView);
            mTitle = (TextView) itemView.findViewById(R.id.title);
            mShowAll = (TextView) itemView.findViewById(R.id.show_all);
            mImageView = (ImageView) itemView.findViewById(R.id.color_block);
        }
    }

    // Get GameList from server
    private void getGameListFromServer() {
        // Skipped when a cached list was found in the constructor, so the list is downloaded at
        // most once per cache miss.
        if (mGameList == null) {
            String gameListUrl = GameSettingsManager.getInstance().getGameListUrl(mContext);
            StringRequest stringRequest = new StringRequest(gameListUrl, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Gson gson = new Gson();
                    try {
                        // If parsing throws, the exception is printed and mGameList keeps its old
                        // value; on success the list is filtered, cached for later adapters, and
                        // notifyDataSetChanged makes getItemCount include the game rows.
                        mGameList = gson.fromJson(response, GameList.class);
                        GameSettingsManager.applyFilterIfNeeded(mGameList);
                        GameSettingsManager.setGameList(mGameList); // cache gameList
                        notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                // A failed request is ignored, so the page keeps showing only the header rows.
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                public Priority getPriority() {
                    return Priority.IMMEDIATE;
                }
            };
            // 10 second initial timeout, up to 3 retries, backoff multiplier 1.1.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000,
                    3, 1.1f));
            // Without a queue the request is never sent and the list stays null.
            if (mRequestQueue != null)
                mRequestQueue.add(stringRequest);
        }
    }

    // Get BannerList from server
    private void getBannerListFromServer() {
        // Same flow as the game list, but the result goes to the two banner adapters instead of
        // triggering a full refresh.
        if (mBannerList == null) {
            String bannerListUrl = GameSettingsManager.getInstance().getBannerListUrl(mContext);
            StringRequest stringRequest = new StringRequest(bannerListUrl, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Gson gson = new Gson();
                    try {
                        mBannerList = gson.fromJson(response, BannerList.class);
                        GameSettingsManager.applyFilterIfNeeded(mBannerList);
                        GameSettingsManager.setBannerList(mBannerList); // cache bannerList
                        // These updates need both banner rows to have been attached, since that is
                        // where the two adapters are created; any exception here is caught and
                        // printed.
                        mBannerListAdapterTop.updateBannerList(mBannerList);
                        mBannerListAdapterSecond.updateBannerList(mBannerList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                public Priority getPriority() {
                    return Priority.IMMEDIATE;
                }
            };
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000,
                    3, 1.1f));
            if (mRequestQueue != null)
                mRequestQueue.add(stringRequest);
        }
    }
}
