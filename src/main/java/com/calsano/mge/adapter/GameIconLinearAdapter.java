/*
 * Shows up to eight game icons with names in a RecyclerView, filled from a JSON game list that is
 * fetched once per URL. The constructor takes the shared request queue and image loader from
 * GameSettingsManager, then asks getGameListFromServer for the list. That method either reuses a
 * list cached for the URL or queues a Volley request whose response is parsed, filtered, cached
 * and announced with notifyDataSetChanged. Until a list arrives getItemCount reports zero, so
 * onBindViewHolder is only reached once mGameList is set.
 */
package com.calsano.mge.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.calsano.mge.GameSettingsManager;
import com.calsano.mge.R;
import com.calsano.mge.json.GameItem;
import com.calsano.mge.json.GameList;
import com.calsano.mge.ui.MgeRoundProgressBar;
import com.calsano.mge.utils.UrlHelper;

import java.util.HashMap;
import java.util.Map;

public class GameIconLinearAdapter extends RecyclerView.Adapter<GameIconLinearAdapter.ViewHolder> {
    /**
     * Upper bound on displayed items: a list of 12 games shows 8, and a list of 5 shows all 5.
     */
    private static final int GAME_COUNT = 8;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    private GameList mGameList;
    /**
     * Static, so parsed lists are shared by every instance of this adapter and keyed by the exact
     * request URL string; only successful parses are stored.
     */
    private static Map<String, GameList> mGameListMap = new HashMap<>();

    public GameIconLinearAdapter(Context context, String url) {
        mRequestQueue = GameSettingsManager.getRequestQueue(context);
        mImageLoader = GameSettingsManager.getImageLoader(context);
        getGameListFromServer(url);
    }

    @Override
    public GameIconLinearAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mge_game_icon, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Position is always below getItemCount, which never exceeds the list size, so this lookup
        // stays in range.
        GameItem gameItem = mGameList.getGamelists().get(position);
        holder.mGameItem = gameItem;
        holder.mTitle.setText(gameItem.getZh_name());
        String icon_url = gameItem.getIcon_url();
        // Only non-empty URLs go through UrlHelper.decode; an empty or null one is passed to the
        // image view unchanged.
        if (!TextUtils.isEmpty(icon_url)) {
            icon_url = UrlHelper.decode(icon_url);
        }
        holder.mImageView.setImageUrl(icon_url, mImageLoader);
        holder.mImageView.setDefaultImageResId(R.mipmap.mge_default_icon);
        holder.mImageView.setErrorImageResId(R.mipmap.mge_default_icon);
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        holder.handleViewAttachedToWindow();
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.handleViewDetachedFromWindow();
    }

    @Override
    public int getItemCount() {
        // A null list or null inner list, as before the response arrives, gives an empty row.
        if (mGameList != null && mGameList.getGamelists() != null) {
            int count = mGameList.getGamelists().size();
            return count >= GAME_COUNT ? GAME_COUNT : count;
        }
        return 0;
    }

    /**
     * The holder registers itself as click listener on both the icon and the progress bar, so its
     * superclass must implement View.OnClickListener; mProgressBar is a field inherited from it.
     */
    public class ViewHolder extends MgeProgressViewHolder {
        public TextView mTitle;
        public NetworkImageView mImageView;

        public ViewHolder(View itemView) {
            super(itemView);
            mTitle = (TextView) itemView.findViewById(R.id.game_name);
            mImageView = (NetworkImageView) itemView.findViewById(R.id.game_icon);
            mProgressBar = (MgeRoundProgressBar) itemView.findViewById(R.id.progress);
            mImageView.setOnClickListener(this);
            mProgressBar.setOnClickListener(this);
        }
    }

    private void getGameListFromServer(final String url) {
        // A list cached for this URL is used straight away and no request is made.
        mGameList = mGameListMap.get(url);
        if (mGameList != null) {
            notifyDataSetChanged();
        } else {
            StringRequest stringRequest = new StringRequest(url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {

                        Gson gson = new Gson();
                        mGameList = gson.fromJson(response, GameList.class);
                        // Filtering runs before notify and before caching, so both the views and
                        // later cache hits see the filtered list.
                        GameSettingsManager.applyFilterIfNeeded(mGameList);
                        notifyDataSetChanged();
                        //Add cache
                        mGameListMap.put(url, mGameList);
                    } catch (Exception e) {
                        // Errors are only logged; nothing is cached, so a later adapter for the
                        // same URL requests it again.
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });

            // The first attempt times out after 10 s, and Volley retries up to 3 more times, each
            // time growing the timeout by 1.1 times itself: 10 s, 21 s, 44.1 s, 92.61 s.
            DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                    10000,
                    3,
                    1.1f);
            stringRequest.setRetryPolicy(retryPolicy);

            // Without a queue from GameSettingsManager the request is never sent and the list
            // stays empty.
            if (mRequestQueue != null) {
                mRequestQueue.add(stringRequest);
            }
        }
    }
}
