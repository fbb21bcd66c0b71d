/*
 * Shows banner images in a RecyclerView, keeping only the banners whose locale equals the type
 * string given at construction. The constructor and updateBannerList both rebuild that filtered
 * list from the full BannerList, and updateBannerList then refreshes the view. Binding puts the
 * item on the holder and loads its decoded slave image through the ImageLoader passed in. Attach
 * and detach events are handed on to the holder's handle methods, which it inherits from
 * MgeProgressViewHolder.
 */
package com.calsano.mge.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.calsano.mge.R;
import com.calsano.mge.json.BannerItem;
import com.calsano.mge.json.BannerList;
import com.calsano.mge.ui.MgeRoundProgressBar;
import com.calsano.mge.utils.UrlHelper;

import java.util.ArrayList;
import java.util.List;

public class BannerListAdapter extends RecyclerView.Adapter<BannerListAdapter.BannerViewHolder> {

    private Context mContext;
    private BannerList mBannerList;
    private List<BannerItem> mTypedBannerList;
    private String mBannerType;
    private ImageLoader mImageLoader;

    public BannerListAdapter(Context context, BannerList bannerList, String type, ImageLoader imageLoader) {
        mContext = context;
        mBannerList = bannerList;
        mBannerType = type;
        mImageLoader = imageLoader;
        // The filter reads both mBannerList and mBannerType, so it has to run after both fields
        // are assigned.
        mTypedBannerList = getTypedBannerList();
    }

    public void updateBannerList(BannerList bannerList) {
        mBannerList = bannerList;
        mTypedBannerList = getTypedBannerList();
        // The new list can differ in both size and order, so the whole data set is reported as
        // changed rather than single rows.
        notifyDataSetChanged();
    }

    @Override
    public BannerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mge_banner_item, parent, false);
        return new BannerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BannerViewHolder holder, int position) {
        // The position indexes the filtered list, not the full game list inside mBannerList.
        holder.mBannerItem = mTypedBannerList.get(position);
        holder.mImageView.setDefaultImageResId(R.mipmap.mge_default_banner_img);
        holder.mImageView.setDefaultImageResId(R.mipmap.mge_default_banner_img);
        String url = UrlHelper.decode(holder.mBannerItem.getSlave_img());
        holder.mImageView.setImageUrl(url, mImageLoader);
        // The same banner is also stored in mGameItem, a field this holder inherits from
        // MgeProgressViewHolder.
        holder.mGameItem = holder.mBannerItem;
    }

    @Override
    public void onViewAttachedToWindow(BannerViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        holder.handleViewAttachedToWindow();
    }

    @Override
    public void onViewDetachedFromWindow(BannerViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.handleViewDetachedFromWindow();
    }


    @Override
    public int getItemCount() {
        // mTypedBannerList is null when there is no BannerList or it has no game list, and that
        // case shows zero rows.
        return mTypedBannerList != null ? mTypedBannerList.size() : 0;
    }

    /**
     * Returns null rather than an empty list when there is nothing to filter; otherwise it keeps
     * matching items in their source order, e.g. a type of "2" keeps only the items whose
     * getLocale() returns "2".
     */
    private List<BannerItem> getTypedBannerList() {
        List<BannerItem> bannerItemList = null;
        if (mBannerList != null && mBannerList.getGamelists() != null) {
            bannerItemList = new ArrayList<>();
            for (BannerItem item: mBannerList.getGamelists()) {
                if (item.getLocale().equals(mBannerType)) {
                    bannerItemList.add(item);
                }
            }
        }
        return bannerItemList;
    }

    /**
     * Both the image and the progress bar register the holder itself as their click listener, so a
     * tap on either one reaches the same handler in MgeProgressViewHolder.
     */
    public class BannerViewHolder extends MgeProgressViewHolder {

        public BannerItem mBannerItem;
        public NetworkImageView mImageView;

        public BannerViewHolder(View itemView) {
            super(itemView);
            mImageView = (NetworkImageView)itemView.findViewById(R.id.banner_image);
            mProgressBar = (MgeRoundProgressBar)itemView.findViewById(R.id.progress);
            mImageView.setOnClickListener(this);
            mProgressBar.setOnClickListener(this);
        }
    }
}
