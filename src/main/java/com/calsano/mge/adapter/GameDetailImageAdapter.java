/*
 * Shows one game's detail images in a RecyclerView: row n loads the path from getPic(n+1)_path,
 * from pic1 to pic5. Non-empty paths are decoded with UrlHelper before being loaded through the
 * ImageLoader passed in, and a portrait placeholder is set as both the default and the error
 * image.
 */
package com.calsano.mge.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.calsano.mge.R;
import com.calsano.mge.json.GameItemDetail;
import com.calsano.mge.utils.UrlHelper;

public class GameDetailImageAdapter extends RecyclerView.Adapter<GameDetailImageAdapter.ViewHolder> {

    private ImageLoader mImageLoader;
    private GameItemDetail mGameItemDetail;

    public GameDetailImageAdapter(GameItemDetail gameItemDetail, ImageLoader imageLoader) {
        mGameItemDetail = gameItemDetail;
        mImageLoader = imageLoader;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public NetworkImageView mImageView;

        public ViewHolder(View itemView) {
            super(itemView);
            mImageView = (NetworkImageView)itemView.findViewById(R.id.game_item_detail_image);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mge_game_item_detail_image, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // "" is the starting value, which a position outside 0–4 would keep; getItemCount only
        // produces positions 0 to 4.
        String url = "";
        switch (position) {
            case 0:
                url = mGameItemDetail.getPic1_path();
                break;
            case 1:
                url = mGameItemDetail.getPic2_path();
                break;
            case 2:
                url = mGameItemDetail.getPic3_path();
                break;
            case 3:
                url = mGameItemDetail.getPic4_path();
                break;
            case 4:
                url = mGameItemDetail.getPic5_path();
                break;
            default:
                break;
        }
        // Empty or null paths skip decoding and are passed to setImageUrl unchanged.
        if (!TextUtils.isEmpty(url)) {
            url = UrlHelper.decode(url);
        }
        holder.mImageView.setImageUrl(url, mImageLoader);
        // The placeholder resources are set after the URL has been assigned.
        holder.mImageView.setDefaultImageResId(R.mipmap.mge_default_portrait_img);
        holder.mImageView.setErrorImageResId(R.mipmap.mge_default_portrait_img);
    }

    @Override
    public int getItemCount() {
        // Always five rows, positions 0 to 4, whatever paths the detail holds.
        return 5;
    }
}
