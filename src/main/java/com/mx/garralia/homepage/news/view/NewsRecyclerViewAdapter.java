/*
 * Binds a list of NewsItemModel entries to a RecyclerView and adds one footer row after the last
 * item. Each position maps to a view type: items with three or more images get the multi-photo
 * layout, other items get the single-image layout, and the final slot is the footer. The footer's
 * hint changes once setNoMoreNews marks the feed as finished. Clicks on either item holder go
 * through openNewsDetail, which launches the detail activity, marks the item read and rebinds the
 * row so its title dims; overseas items also send a read report. A payload bind lets callers
 * refresh only the relative time text of overseas rows.
 */
package com.mx.garralia.homepage.news.view;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.mx.garralia.R;
import com.mx.garralia.homepage.news.overseas.OverseasNewsApi;
import com.mx.garralia.homepage.news.datamodel.NewsItemModel;
import com.mx.garralia.homepage.news.inlandnews.DetailNewsItem;
import com.mx.garralia.homepage.news.db.NewsCommonUtils;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.log.AppUtils;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.text.DateUtils;
import com.mx.brisarex.view.ScreenUtils;

import java.util.List;

public class NewsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "NewsRecyclerViewAdapter";
    private Context context;

    /**
     * 列表底部显示«上拉加载»
     */
    public static final int PULL_UP_LOAD_MORE = 0;

    /**
     * Held by reference, not copied, so the caller's later changes appear here once the caller
     * notifies the adapter. A null list still yields the single footer row.
     */
    private List<NewsItemModel> newsItems;
    /**
     * Read only when the footer is bound, so after changing it the caller must notify the footer
     * position for the new hint to show.
     */
    private boolean noMoreNews = false;

    private final LayoutInflater inflater;

    /**
     * These are the values getItemViewType returns and onCreateViewHolder switches on, so they
     * must stay distinct.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = 1;
    private static final int TYPE_MULTI_PHOTO_ITEM = 2;

    public NewsRecyclerViewAdapter(Context context, List<NewsItemModel> newsItems) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.newsItems = newsItems;
    }

    public void setNoMoreNews(boolean b) {
        noMoreNews = b;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each type inflates its own layout with attachToRoot false, leaving RecyclerView to
        // attach the view itself.
        if (viewType == TYPE_ITEM) {
            RecyclerView.ViewHolder viewHolder = new NewsItemViewHolder(inflater.inflate(R.layout.news_item_layout, parent, false));
            return viewHolder;
        } else if (viewType == TYPE_FOOTER) {
            View footer = inflater.inflate(R.layout.news_item_footer, parent, false);
            RecyclerView.ViewHolder holder = new FooterViewHolder(footer);
            return holder;
        } else if (viewType == TYPE_MULTI_PHOTO_ITEM) {
            return new MultiPhotoViewHolder(inflater.inflate(R.layout.news_multi_photo_item_layout, parent, false));
        }

        // Reached only for a view type that getItemViewType never returns.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        LogUtils.warn(TAG, "position->"+position);
        if (holder instanceof NewsItemViewHolder) {
            // getItemViewType gives this holder only to positions below the list size, so this
            // check normally passes.
            if (newsItems != null && newsItems.size() > 0 && position < newsItems.size()) {
                NewsItemViewHolder newsItemViewHolder = (NewsItemViewHolder) holder;
                NewsItemModel data = newsItems.get(position);
                LogUtils.warn(TAG, "title:"+data.title+"; hasRead:"+data.hasRead);
                // Both alpha branches are always set, so a recycled holder never keeps the
                // previous row's dimmed state.
                setReadState(newsItemViewHolder.titleView, data.hasRead);
                newsItemViewHolder.titleView.setText(data.title);
                newsItemViewHolder.sourceView.setText(data.source);
                newsItemViewHolder.timeView.setText(getTimeText(data));
                // Resetting to the default drawable first stops a recycled holder from showing the
                // previous row's picture while Glide loads the new one.
                newsItemViewHolder.imageView.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.news_default_img_icon));
                // Detail news decides visibility by whether the images list is non-null but still
                // loads imageUrl. Other news decides by whether imageUrl is non-empty.
                if (data.isDetailNews) {
                    if (data.images == null) {
                        newsItemViewHolder.hideImage();
                    } else {
                        newsItemViewHolder.showImage();
                        LogUtils.warn(TAG, "imageUrl - newsFragment : " + data.imageUrl );
                        Glide.with(context).load(data.imageUrl ).into(newsItemViewHolder.imageView);
                    }
                } else {
                    if (!TextUtils.isEmpty(data.imageUrl )) {
                        newsItemViewHolder.showImage();
                        Glide.with(context).load(data.imageUrl ).into(newsItemViewHolder.imageView);
                    } else {
                        newsItemViewHolder.hideImage();
                    }
                }
            }
        } else if (holder instanceof FooterViewHolder) {
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
            if (noMoreNews) {
                footerViewHolder.hintView.setText(ApplicationHolder
                        .getString(R.string.news_fresh_no_other_news));
            } else {
                // defaultHint is the layout's original text, captured when the holder was created,
                // so it comes back once more news may arrive.
                footerViewHolder.hintView.setText(footerViewHolder.defaultHint);
            }
        } else if (holder instanceof MultiPhotoViewHolder) {
            MultiPhotoViewHolder multiPhotoViewHolder = (MultiPhotoViewHolder) holder;
            // getItem returns null for any position at or past the list size, so binding is
            // skipped there.
            NewsItemModel item = getItem(position);
            if (item != null) {
                setReadState(multiPhotoViewHolder.titleView, item.hasRead);
                multiPhotoViewHolder.titleView.setText(item.title);
                multiPhotoViewHolder.sourceView.setText(item.source);
                multiPhotoViewHolder.imagesView.setImageList(item.getImageUrls(), item.isOverseas);
                multiPhotoViewHolder.timeView.setText(getTimeText(item));
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            NewsItemModel item = newsItems.get(position);
            if (item.isOverseas) {
                for (Object payload : payloads) {
                    if (payload instanceof NewsFragment.UpdatePayload) {
                        if (holder instanceof NewsItemViewHolder) {
                            long datetime = item.publishTime;
                            long timestamp = System.currentTimeMillis();
                            // Minutes since publication, truncated by integer division. For
                            // example, a publishTime 299,000 ms ago gives 299000 / 60000 = 4.
                            long diff = (timestamp - datetime) / (60 * 1000L);
                            ((NewsFragment.UpdatePayload) payload).tag = NewsCommonUtils.formatUpdateTime(diff);
                            ((NewsItemViewHolder)holder).updateTime((NewsFragment.UpdatePayload) payload);
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // One extra slot for the footer, so an empty or null list gives a count of 1, which is the
        // footer only.
        return newsItems != null ? newsItems.size() + 1 : 1;
    }

    /**
     * Returns null for the footer position, for any position at or past the list size, and when
     * the list is null or empty.
     */
    public NewsItemModel getItem(int position) {
        if (newsItems != null && newsItems.size() > 0 && position < newsItems.size()) {
            return newsItems.get(position);
        } else {
            return null;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is always the footer. With 10 items, positions 0–9 are news rows and
        // position 10 is the footer.
        if (position < getItemCount() - 1) {
            NewsItemModel item = getItem(position);
            // An item with exactly two images falls through to TYPE_ITEM and shows a single
            // picture.
            if (null != item && item.images != null && item.images.size() >= 3) {
                return TYPE_MULTI_PHOTO_ITEM;
            } else {
                return TYPE_ITEM;
            }
        } else {
            return TYPE_FOOTER;
        }
    }


    /**
     * Copies the fields the detail screen needs into a DetailNewsItem, which travels as the
     * "news_detail_data" extra. After launching, an unread item is flagged read and
     * notifyItemChanged rebinds its row with the dimmed title. An item that is already read skips
     * the rebind.
     */
    public void openNewsDetail(int position, NewsItemModel newsItemModel) {
        Intent detail = new Intent(ApplicationHolder.getApplicationContext(), NewsDetailActivity.class);
        DetailNewsItem item = new DetailNewsItem();
        item.title  = newsItemModel.title;
        item.detailUrl = newsItemModel.detailUrl;
        item.shareUrl = newsItemModel.shareUrl;
        item.docId  = newsItemModel.docId;
        item.articleId = newsItemModel.articleId;
        item.source = newsItemModel.source;
        item.itemId = newsItemModel.itemId;
        item.sourceUrl = newsItemModel.sourceUrl;
        item.extraData = newsItemModel.extraData;
        item.isOverseas = newsItemModel.isOverseas;
        item.hasRead = newsItemModel.hasRead;
        item.typeName = newsItemModel.typeName;
        // The detail item carries the publish time as the decimal string of the millisecond value.
        item.time = String.valueOf(newsItemModel.publishTime);
        detail.putExtra("news_detail_data", item);
        context.startActivity(detail);
        if (!newsItemModel.hasRead) {
            newsItemModel.hasRead = true;
            notifyItemChanged(position);
        }
    }

    /**
     * Finds the title, source and time views inside the title container. It sizes the image to a
     * third of the usable screen width and sets the title container's height to follow the image's
     * size ratio.
     */
    public class NewsItemViewHolder extends RecyclerView.ViewHolder {
        View titleContainer;
        TextView titleView;
        TextView sourceView;
        TextView timeView;
        FixedSizeRadioImageView imageView;

        /**
         * Stays 0 until computeImageWidth gets a positive screen width. While it is 0, showImage
         * keeps the image and container sizes from the layout.
         */
        int imageWidth;

        NewsItemViewHolder(View itemView) {
            super(itemView);
            titleContainer = itemView.findViewById(R.id.news_title_container);
            titleView = (TextView) titleContainer.findViewById(R.id.news_title);
            sourceView = (TextView) titleContainer.findViewById(R.id.news_src);
            timeView = (TextView) titleContainer.findViewById(R.id.news_update_time);

            imageView = (FixedSizeRadioImageView) itemView.findViewById(R.id.news_image);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FlurryAnalytics.logEvent("news_click_item");

                    // NO_POSITION is returned while the holder is being removed or the data change
                    // awaits layout, and in that case the click is ignored.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    NewsItemModel data = newsItems.get(position);
                    openNewsDetail(position, data);

                    if (data.isOverseas) {
                        // The read report goes to the overseas feed, which gave the impression.
                        reportArticleRead(data.itemId, data.impressionData);
                    }
                }
            });

            // This first sizing depends on the image's visibility as inflated. Each bind then
            // calls showImage or hideImage, which redo the sizing for that row.
            computeImageWidth();
            if (imageWidth > 0) {
                if (imageView.getVisibility() != View.VISIBLE) {
                    titleContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    imageView.getLayoutParams().width = imageWidth;
                    // The container height follows the image width. For example, an imageWidth of
                    // 300 and a getSizeRadio of 0.75 give a height of 225.
                    titleContainer.getLayoutParams().height = (int) (imageWidth * imageView.getSizeRadio());
                }
            }
        }

        /**
         * Called from the payload bind to replace only the time text, without rebinding the title
         * or image.
         */
        public void updateTime(NewsFragment.UpdatePayload payload) {
            if (timeView != null) {
                timeView.setText(payload.tag);
            }
        }

        /**
         * Wrapping the content keeps the title block from staying at image height once the image
         * is gone.
         */
        public void hideImage() {
            imageView.setVisibility(View.GONE);
            titleContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        public void showImage() {
            imageView.setVisibility(View.VISIBLE);
            if (imageWidth > 0) {
                imageView.getLayoutParams().width = imageWidth;
                titleContainer.getLayoutParams().height = (int) (imageWidth * imageView.getSizeRadio());
            }
        }

        /**
         * Runs once per holder, because each new holder starts at 0. For example, a 1080-pixel
         * screen with common_s2 + common_one_space = 30 gives (1080 − 60) / 3 = 340.
         */
        private void computeImageWidth() {
            if (imageWidth == 0) {
                int screenWidth = ScreenUtils.getScreenWidth(ApplicationHolder.getApplicationContext());
                if (screenWidth > 0) {
                    int space = (int) (ApplicationHolder.getApplicationContext().getResources().getDimension(R.dimen.common_s2) + ApplicationHolder.getApplicationContext().getResources().getDimension(R.dimen.common_one_space));
                    imageWidth = (screenWidth - space * 2) / 3;
                }
            }
        }
    }

    /**
     * The click resolves its item through getItem, which returns null for the footer or
     * out-of-range positions. In that case nothing opens and nothing is reported.
     */
    public class MultiPhotoViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView sourceView;
        TextView timeView;
        MultiImageView imagesView;
        public MultiPhotoViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.news_title_tv);
            imagesView = (MultiImageView) itemView.findViewById(R.id.news_multi_image_miv);
            sourceView = (TextView) itemView.findViewById(R.id.news_src_tv);
            timeView = (TextView) itemView.findViewById(R.id.news_update_time_tv);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FlurryAnalytics.logEvent("news_click_item");

                    int position = getAdapterPosition();
                    NewsItemModel item = position == RecyclerView.NO_POSITION ? null : getItem(position);
                    if (item != null) {
                        openNewsDetail(position, item);
                        if (item.isOverseas) {
                            reportArticleRead(item.itemId, item.impressionData);
                        }
                    }
                }
            });
        }
    }

    /**
     * Skips the report when either the item id or the impression data is empty. Otherwise
     * updateImpression is handed to TaskManager instead of running inline in the click handler.
     */
    private void reportArticleRead(final String itemId, final String impressionData) {
        if (TextUtils.isEmpty(itemId) || TextUtils.isEmpty(impressionData)) {
            return;
        }
        TaskManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                OverseasNewsApi.updateImpression(itemId, impressionData);
            }
        });
    }

    /**
     * defaultHint is read from the layout before any bind changes the text, so onBindViewHolder
     * can restore it.
     */
    public class FooterViewHolder extends RecyclerView.ViewHolder {
        TextView hintView;
        CharSequence defaultHint;

        public FooterViewHolder(View itemView) {
            super(itemView);
            hintView = (TextView) itemView.findViewById(R.id.news_footer_hint);
            defaultHint = hintView.getText();
        }
    }

    /**
     * Overseas items show their age in minutes through formatUpdateTime. Others show
     * DateUtils.formatDateTime of publishTime. Null data gives an empty string.
     */
    private String getTimeText(NewsItemModel data) {
        String text = "";
        if (data != null) {
            long datetime = data.publishTime;
            if (data.isOverseas) {
                long timestamp = System.currentTimeMillis();
                long diff = (timestamp - datetime) / (60 * 1000L);
                text = NewsCommonUtils.formatUpdateTime(diff);
            } else {
                text = DateUtils.formatDateTime(datetime);
            }
        }
        return text;
    }

    /**
     * Read titles are drawn at 0.6 alpha and unread ones at full opacity.
     */
    private void setReadState(View view, boolean hasBeenRead) {
        if (hasBeenRead) {
            view.setAlpha(0.6F);
        } else {
            view.setAlpha(1.0F);
        }
    }
}
