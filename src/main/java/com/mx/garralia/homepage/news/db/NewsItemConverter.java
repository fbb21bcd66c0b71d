package com.mx.garralia.homepage.news.db;

import com.mx.garralia.homepage.news.datamodel.NewsItemModel;
import com.mx.garralia.homepage.news.inlandnews.InlandNewsItem;

import java.util.ArrayList;
import java.util.List;

public class NewsItemConverter {
    /**
     * Returns null for a null item. readStatus comes from sortWeight, where 1 means read, and
     * every result is flagged inland.
     */
    public static NewsItemModel toNewsItem(InlandNewsItem item, boolean fromCache) {
        NewsItemModel newsItem = null;
        if (item != null) {
            newsItem = new NewsItemModel();
            newsItem.itemId = item.itemId;
            newsItem.title = item.title;
            newsItem.source = item.source;
            newsItem.fetchOffset = item.fetchOffset;
            newsItem.images = item.images;
            newsItem.category = item.category;
            newsItem.coverUrl = item.coverUrl;
            newsItem.imageUrl = item.coverUrl;
            newsItem.detailUrl = item.detailUrl;
            newsItem.shareUrl = item.shareUrl;
            newsItem.publishTime = NewsItemModel.parseTime(item.time);
            newsItem.typeName = item.typeName;
            newsItem.isOverseas = false;
            newsItem.hasRead = item.sortWeight == 1;
            newsItem.fromCache = fromCache;
        }
        return newsItem;
    }

    /**
     * Returns null, not an empty list, for a null or empty input. A null element becomes a null
     * entry at the same position.
     */
    public static List<NewsItemModel> toNewsItemList(List<InlandNewsItem> items, boolean fromCache) {
        List<NewsItemModel> newsItems = null;
        if (items != null && items.size() > 0) {
            newsItems = new ArrayList<NewsItemModel>();
            for (int i = 0; i < items.size(); i++) {
                newsItems.add(toNewsItem(items.get(i), fromCache));
            }
        }
        return newsItems;
    }
}
