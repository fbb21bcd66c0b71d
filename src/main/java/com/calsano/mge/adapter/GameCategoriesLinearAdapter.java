/*
 * Builds a five-row list: row 0 holds a banner ViewPager, and rows 1 to 4 each show one game
 * category from the nav keys in mNavs. For each category it builds a game-list URL once at
 * construction. A category row shows its title and colour block, and its "show all" control opens
 * MgeSingleCategoryActivity with that row's url, colour and title as extras. When a row is
 * attached to the window, the pager row gets a new BannerPagerAdapter and a category row gets a
 * horizontal RecyclerView backed by GameIconLinearAdapter for its URL. mNavs, mUrls, mColors and
 * mTitles are parallel, and row p uses index p − 1.
 */
package com.calsano.mge.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsano.mge.GameSettingsManager;
import com.calsano.mge.R;
import com.calsano.mge.ui.MgeSingleCategoryActivity;
import com.calsano.mge.ui.WrapContentLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class GameCategoriesLinearAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    /**
     * This has to match the length of the four parallel arrays, because getItemCount is built from
     * it and rows index those arrays by position − 1.
     */
    private static final int mCategories = 4;
    private List<String> mUrls = new ArrayList<>();
    private String mNavs[] = {"casual", "hardcore", "online", "console"};
    private int[] mColors = {
            R.color.color_mge_banner_block_pink,
            R.color.color_mge_banner_block_brown,
            R.color.color_mge_banner_block_blue,
            R.color.color_mge_banner_block_green
    };
    private int[] mTitles = {
            R.string.mge_banner_title_casual_game,
            R.string.mge_banner_title_hardcore_game,
            R.string.mge_banner_title_online_game,
            R.string.mge_banner_title_console_game
    };
    private int mPosition;

    private enum ITEM_TYPE {
        ITEM_TYPE_VIEW_PAGER,
        ITEM_TYPE_CATEGORY
    }

    public GameCategoriesLinearAdapter(Context context) {
        mContext = context;
        generateUrls();
    }

    /**
     * Clears the list first, so a repeated call does not append duplicates. Each URL has the form
     * base + "pn=<pn>&nav=casual&page=1&offset=50&sdk=1.0.8", changing only the nav value.
     */
    private void generateUrls() {
        mUrls.clear();
        for(String item: mNavs) {
            String url = GameSettingsManager.getInstance().getBaseGameListUrl(mContext)
                    + "pn=" + GameSettingsManager.getPn(mContext)
                    + "&nav=" + item
                    + "&page=1&offset=50&sdk=1.0.8";
            mUrls.add(url);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View root;
        if (viewType == ITEM_TYPE.ITEM_TYPE_VIEW_PAGER.ordinal()) {
            root = LayoutInflater.from(parent.getContext()).inflate(R.layout.mge_image_view_pager, parent, false);
            holder = new ViewPagerHolder(root);
        } else {
            root = LayoutInflater.from(parent.getContext()).inflate(R.layout.mge_banner_categories, parent, false);
            holder = new CategoryViewHolder(root);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof CategoryViewHolder) {
            CategoryViewHolder categoryHolder = (CategoryViewHolder)holder;
            // Row 0 is the pager, so category row 1 uses index 0.
            categoryHolder.mTitle.setText(mTitles[position - 1]);
            categoryHolder.mShowAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext, MgeSingleCategoryActivity.class);
                    // The position is read when the click happens rather than the one captured at
                    // bind time, so the extras follow the row's current place in the adapter.
                    intent.putExtra("url", mUrls.get(holder.getAdapterPosition() - 1));
                    intent.putExtra("color", mColors[holder.getAdapterPosition() -1]);
                    intent.putExtra("title", mTitles[holder.getAdapterPosition() -1]);
                    mContext.startActivity(intent);
                }
            });
            categoryHolder.mImageView.setBackgroundColor(mContext.getResources().getColor(mColors[position - 1]));
        }
    }

    @Override
    public int getItemViewType(int position) {
        mPosition = position;
        // Only row 0 is the banner pager; every other row is a category.
        return position == 0 ? ITEM_TYPE.ITEM_TYPE_VIEW_PAGER.ordinal() : ITEM_TYPE.ITEM_TYPE_CATEGORY.ordinal();
    }

    @Override
    public int getItemCount() {
        // Four category rows plus one pager row gives 5.
        return mCategories + 1;
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (holder instanceof ViewPagerHolder) {
            // A fresh BannerPagerAdapter is made on every attach, and its constructor either reads
            // the cached banner list or sends a new request.
            BannerPagerAdapter bannerPagerAdapter = new BannerPagerAdapter(mContext);
            ((ViewPagerHolder) holder).mViewPager.setAdapter(bannerPagerAdapter);
        } else if (holder instanceof CategoryViewHolder) {
            RecyclerView iconRecyclerView = (RecyclerView)holder.itemView.findViewById(R.id.game_icon_recycler_view);
            iconRecyclerView.setHasFixedSize(false);
            iconRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
            // Use the holder's own position; mPosition holds whichever position was typed last
            int categoryIndex = holder.getAdapterPosition() - 1;
            // getAdapterPosition() returns −1 for a holder with no position, which gives an index
            // of −2; the check then skips setting an adapter.
            if (categoryIndex >= 0 && categoryIndex < mUrls.size()) {
                iconRecyclerView.setAdapter(new GameIconLinearAdapter(mContext, mUrls.get(categoryIndex)));
            }
        }
    }

    private class ViewPagerHolder extends RecyclerView.ViewHolder {

        ViewPager mViewPager;
        ViewPagerHolder(View view) {
            super(view);
            mViewPager = (ViewPager)view.findViewById(R.id.image_view_pager);
        }
    }

    private class CategoryViewHolder extends RecyclerView.ViewHolder {

        TextView mTitle;
        TextView mShowAll;
        ImageView mImageView;

        CategoryViewHolder(View view) {
            super(view);
            mTitle = (TextView)view.findViewById(R.id.title);
            mShowAll = (TextView)view.findViewById(R.id.show_all);
            mImageView = (ImageView) view.findViewById(R.id.color_block);
        }
    }
}
