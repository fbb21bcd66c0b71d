/*
 * Pages banner images in a ViewPager, one NetworkImageView per banner whose locale is "2", and a
 * tap on a page starts that banner's game through GameDispatcher. The constructor reads the cached
 * BannerList and the Volley queue and loader from GameSettingsManager, then calls
 * getBannerListFromServer. That method filters the cached list at once, or, when there is no
 * cache, requests the list over HTTP, parses it with Gson, filters it and refreshes the pager.
 * Until a filtered list exists the pager reports zero pages.
 */
package com.calsano.mge.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.calsano.mge.GameDispatcher;
import com.calsano.mge.GameSettingsManager;
import com.calsano.mge.R;
import com.calsano.mge.json.BannerItem;
import com.calsano.mge.json.BannerList;
import com.calsano.mge.utils.UrlHelper;

import java.util.ArrayList;
import java.util.List;

public class BannerPagerAdapter extends PagerAdapter {

    private Context mContext;
    private ImageLoader mImageLoader;
    private RequestQueue mRequestQueue;
    private BannerList mBannerList;
    private List<BannerItem> mTypedBannerList;

    public BannerPagerAdapter(Context context) {
        mContext = context;
        // This only fills mBannerList; mTypedBannerList stays null until getBannerListFromServer
        // filters it.
        mBannerList = GameSettingsManager.getBannerList();
        mRequestQueue = GameSettingsManager.getRequestQueue(mContext);
        mImageLoader = GameSettingsManager.getImageLoader(mContext);
        getBannerListFromServer();
    }

    @Override
    public int getCount() {
        return mTypedBannerList != null ? mTypedBannerList.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so a reference comparison is
        // enough to match a view to its page.
        return view == ((NetworkImageView)object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        NetworkImageView imageView = new NetworkImageView(mContext);
        // It is final so that the click listener captures the banner belonging to this page.
        final BannerItem bannerItem = mTypedBannerList.get(position);
        String url = UrlHelper.decode(bannerItem.getSlave_img());
        imageView.setDefaultImageResId(R.mipmap.mge_default_banner_img);
        imageView.setErrorImageResId(R.mipmap.mge_default_banner_img);
        imageView.setImageUrl(url, mImageLoader);
        // PagerAdapter expects instantiateItem to add the page to the container itself;
        // destroyItem removes the same view again.
        container.addView(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GameDispatcher.startGame(mContext, bannerItem);
            }
        });
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((NetworkImageView)object);
    }

    /**
     * Uses the cached list when GameSettingsManager has one; otherwise it fetches the list
     * asynchronously, and the pager only fills in once the response has been parsed.
     */
    private void getBannerListFromServer() {
        if (GameSettingsManager.getBannerList() == null) {
            String url = GameSettingsManager.getInstance().getBannerListUrl(mContext);

            StringRequest request = new StringRequest(url, new Response.Listener<String>() {
                @Override
                public void onResponse(String responseString) {
                    Gson gson = new Gson();
                    try {
                        // If parsing or filtering throws, the exception is printed and the
                        // previous list and page count are kept.
                        mBannerList = gson.fromJson(responseString, BannerList.class);
                        mTypedBannerList = getTypedBannerList();
                        notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    volleyError.printStackTrace();
                }
            });
            // Volley starts with a 10000 ms timeout, allows 3 retries and adds timeout × 1.1 on
            // each retry, giving 10000, 21000, 44100 and then 92610 ms.
            request.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 1.1f));
            // Without a queue no request is sent, and the pager stays empty.
            if (mRequestQueue != null) {
                mRequestQueue.add(request);
            }
        } else {
            // When the cache is present this runs synchronously inside the constructor, so the
            // pages are available straight away.
            mBannerList = GameSettingsManager.getBannerList();
            mTypedBannerList = getTypedBannerList();
            notifyDataSetChanged();
        }
    }

    /**
     * The locale is fixed at "2" here, unlike the type parameter in BannerListAdapter; the method
     * returns null when there is no list.
     */
    private List<BannerItem> getTypedBannerList() {
        List<BannerItem> bannerItemList = null;
        if (mBannerList != null && mBannerList.getGamelists() != null) {
            bannerItemList = new ArrayList<>();
            for (BannerItem item: mBannerList.getGamelists()) {
                if (item.getLocale().equals("2")) {
                    bannerItemList.add(item);
                }
            }
        }
        return bannerItemList;
    }
}
