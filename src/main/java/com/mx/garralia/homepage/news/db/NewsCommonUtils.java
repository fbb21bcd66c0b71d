/*
 * Shared helpers for the news module. Two methods drop, on a background thread, newly fetched
 * inland or overseas items that are already in the displayed list, then save the rest. Other
 * methods copy read state between lists, build relative "time ago" labels, encode image metadata
 * as the JSON stored in news_image_path, and prune cached items older than three hours before a
 * top load. The save methods change the caller's list in place on the AsyncExecutor thread, after
 * they return.
 */
package com.mx.garralia.homepage.news.db;

import android.text.TextUtils;

import com.mx.garralia.R;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.homepage.news.datamodel.ChannelMeta;
import com.mx.garralia.homepage.news.datamodel.NewsItemModel;
import com.mx.garralia.homepage.news.inlandnews.InlandNewsItem;
import com.mx.garralia.homepage.news.overseas.NewsItem;
import com.mx.garralia.homepage.news.repository.NewsLoadParams;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.text.DateUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsCommonUtils {
    private static final String LOG_CAT = "NewsCommonUtils";
    private static final String MARKET_URL = "market://";

    /**
     * The task removes, in place, each inland item whose id already appears in normalNews, so the
     * caller's list changes later on another thread. The survivors are passed to saveInlandNews
     * together with category.
     */
    public static void filterAndSaveInlandNews(final List<InlandNewsItem> inlandItems, final List<NewsItemModel> normalNews, final String category) {
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (inlandItems != null) {
                    ListIterator<InlandNewsItem> iterator = inlandItems.listIterator();
                    while (iterator.hasNext()) {
                        InlandNewsItem inlandNewsItem = iterator.next();
                        if (containsNewsId(inlandNewsItem.itemId, normalNews)) {
                            iterator.remove();
                            LogUtils.warn(LOG_CAT, "remove inland " + inlandNewsItem.title + " from refresh list cause as redundant item");
                        }
                    }
                    // Nothing is written when the list was empty or every item was a duplicate.
                    if (inlandItems.size() > 0) {
                        NewsInlandDbUtils.saveInlandNews(inlandItems, category);
                    }
                }
            }
        });
    }

    /**
     * Same filtering as the inland version. Survivors go to OverseasNewsDBUtils.saveAll with the
     * current database, which may be null at this point.
     */
    public static void filterAndSaveOverseasNews(final List<NewsItem> overseasItems, final List<NewsItemModel> normalNews) {
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (overseasItems != null) {
                    ListIterator<NewsItem> iterator = overseasItems.listIterator();
                    while (iterator.hasNext()) {
                        NewsItem overseasItem = iterator.next();
                        if (containsNewsId(overseasItem.itemId, normalNews)) {
                            iterator.remove();
                            LogUtils.warn(LOG_CAT, "remove overseas " + overseasItem.title + " from refresh list cause as redundant item");
                        }
                    }
                    if (overseasItems.size() > 0) {
                        OverseasNewsDBUtils.saveAll(overseasItems, BrowserDatabase.getInstance().getCurrentDatabase());
                    }
                }
            }
        });
    }

    /**
     * Linear scan by itemId. An empty id never matches, so items without an id are always kept and
     * saved.
     */
    private static boolean containsNewsId(String id, List<NewsItemModel> items) {
        if (TextUtils.isEmpty(id) || items == null) {
            return false;
        }
        Iterator<NewsItemModel> iterator = items.iterator();
        while (iterator.hasNext()) {
            NewsItemModel item = iterator.next();
            if (id.equals(item.itemId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes from source each item that target contains (by NewsItemModel.equals) and copies
     * hasRead from the first equal target item onto it. The moved items are returned in source
     * order; target is not modified. A null source or target gives an empty list, not null.
     */
    public static List<NewsItemModel> moveCommonItems(List<NewsItemModel> source,
            List<NewsItemModel> target) {
        List<NewsItemModel> movedItems = new ArrayList<NewsItemModel>();
        if (source != null && target != null) {
            Iterator<NewsItemModel> iterator = source.iterator();
            while (iterator.hasNext()) {
                NewsItemModel item = iterator.next();
                if (target.contains(item)) {
                    iterator.remove();
                    item.hasRead = target.get(target.indexOf(item)).hasRead;
                    movedItems.add(item);
                }
            }

        }
        return movedItems;
    }

    /**
     * Months count as 30 days and years as 360 days, and integer division truncates. Example: 150
     * minutes gives hours-ago with 2, and 2000 minutes gives days-ago with 1 (2000/1440). A
     * negative gap falls into "just now".
     */
    public static String formatUpdateTime(long gapTimeInMinutes) {
        LogUtils.info("tlrk", "gapTimeInMinutes = " + gapTimeInMinutes);

        if (gapTimeInMinutes < 1) {
            return ApplicationHolder.getString(R.string.news_update_time_just_now);
        } else if (gapTimeInMinutes < 60) {
            return ApplicationHolder.getFormattedString(R.string.news_update_time_minutes_ago, gapTimeInMinutes);
        } else if (gapTimeInMinutes < (24 * 60)) {
            return ApplicationHolder.getFormattedString(R.string.news_update_time_hours_ago, (int) (gapTimeInMinutes / 60));
        } else if (gapTimeInMinutes < (24 * 60 * 30)) {
            return ApplicationHolder.getFormattedString(R.string.news_update_time_days_ago, (int) (gapTimeInMinutes / (60 * 24)));
        } else if (gapTimeInMinutes < (24 * 60 * 30 * 12)) {
            return ApplicationHolder.getFormattedString(R.string.news_update_time_mouths_ago, (int) (gapTimeInMinutes / (60 * 24 * 30)));
        } else {
            return ApplicationHolder.getFormattedString(R.string.news_update_time_years_ago, (int) (gapTimeInMinutes / (12 * 30 * 24 * 60)));
        }
    }

    /**
     * Each ChannelMeta becomes {originalHeight: startIndex, originalWidth: endIndex, url}, and
     * imagesFromJson reads these same keys back, so the two must change together. A null list or a
     * JSON error yields "", which imagesFromJson turns back into null.
     */
    public static String imagesToJson(List<ChannelMeta> images) {
        String imagesJsonString = "";
        if (images == null) {
            return imagesJsonString;
        }
        try {
            JSONArray array = new JSONArray();
            for (ChannelMeta img : images) {
                JSONObject item = new JSONObject();
                item.put("originalHeight", img.startIndex);
                item.put("originalWidth", img.endIndex);
                item.put("url", img.url);
                array.put(item);
            }
            imagesJsonString = array.toString();
        } catch (JSONException e) {
            //do nothing
        }
        return imagesJsonString;
    }

    /**
     * An empty value, or one starting with "/", is treated as not JSON and gives null. On a parse
     * error the list built so far is returned: it is empty if the array itself fails to parse, or
     * partial if a later element fails.
     */
    public static List<ChannelMeta> imagesFromJson(String jsonImages) {
        List<ChannelMeta> images = null;
        if (TextUtils.isEmpty(jsonImages) || jsonImages.startsWith("/")) {
            return images;
        }
        try {
            images = new ArrayList<ChannelMeta>();
            JSONArray array = new JSONArray(jsonImages);
            for (int i = 0; i < array.length(); i++) {
                ChannelMeta img = new ChannelMeta();
                JSONObject item = (JSONObject) array.get(i);
                img.startIndex = (Integer) item.get("originalHeight");
                img.endIndex = (Integer) item.get("originalWidth");
                img.url = item.getString("url");
                images.add(img);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return images;
    }

    public static boolean isMarketUrl(String url) {
        return !TextUtils.isEmpty(url) && url.startsWith(MARKET_URL);
    }

    /**
     * Prunes only for LOAD_FOR_TOP with a non-empty cachedNews, removing expired items from that
     * list in place. requestParams itself must not be null.
     */
    public static void removeExpiredItems(NewsLoadParams requestParams) {
        if (requestParams.cachedNews != null && requestParams.cachedNews.size() > 0) {
            if (requestParams.loadType == NewsLoadParams.LOAD_FOR_TOP) {
                if (requestParams.cachedNews != null) {
                    ListIterator<NewsItemModel> it = requestParams.cachedNews.listIterator();
                    while (it.hasNext()) {
                        NewsItemModel item = it.next();
                        if (isExpired(item)) {
                            it.remove();
                            LogUtils.info(LOG_CAT, "remote expired item " + item.title
                                    + " time = " + DateUtils.formatDateTime(item.fetchOffset));
                        }
                    }
                }
            }
        }
    }

    private static boolean isExpired(NewsItemModel item) {
        // The window is 3*60*60*1000 = 10,800,000 ms. abs also drops items stamped more than three
        // hours in the future. NewsRequestHelper.getValidFirstTime uses the same window.
        return (Math.abs(System.currentTimeMillis() - item.fetchOffset) > 3 * 60 * 60 * 1000);
    }
}
