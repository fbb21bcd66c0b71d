/*
 * Converts stored inland items and overseas NewsItem objects into the NewsItemModel used for
 * display. The list methods return null, not an empty list, for null or empty input. Converted
 * models refer to the same image lists as their source items.
 */
package com.mx.garralia.homepage.news.db;

import com.mx.garralia.homepage.news.datamodel.NewsItemModel;
import com.mx.garralia.homepage.news.inlandnews.InlandNewsItem;
import com.mx.garralia.homepage.news.overseas.NewsItem;

import java.util.ArrayList;
import java.util.List;

public class NewsItemConverter {
    /**
     * coverUrl fills both coverUrl and imageUrl. publishTime is parsed from the time string, not
     * from the item's publishTime field. hasRead is true only when sortWeight, loaded from the
     * hasRead column, equals 1. A null item gives null.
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
     * Each element is converted in order, so a null element becomes a null entry.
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

	/**
	 * webUrl is copied into webUrl, linkUrl and sourceUrl. imageUrl is set only when there is
	 * exactly one image. publishTime also becomes fetchOffset, so expiry and refresh checks use
	 * the publish time for these models.
	 */
	public static NewsItemModel toNewsItemModel(NewsItem item,
			boolean isInland) {

		if (item != null) {
			NewsItemModel model = new NewsItemModel();

			model.itemId = item.itemId;
			model.impressionData = item.impressionId;
			model.title = item.title;
			model.source = item.source;
			model.seq = item.seq;
			model.webUrl = item.webUrl;
			model.linkUrl = item.webUrl;
			model.shareUrl = item.shareUrl;
			model.images = item.images;
			if (model.images != null && model.images.size() == 1) {
				model.imageUrl = model.images.get(0).url;
			}
			model.publishTime = item.publishTime;
			model.fetchOffset = item.publishTime;
			model.sourceUrl = item.webUrl;
			model.selected = false;
			model.isOverseas = !isInland;
			model.hasRead = item.readStatus == NewsItem.READ;

			return model;
		}
		return null;
	}

	/**
	 * Null or empty input gives null; isInland is passed through to every element.
	 */
	public static List<NewsItemModel> toNewsItemModels(
			List<NewsItem> newsList, boolean isInland) {
		List<NewsItemModel> newsItemModelList = null;
		if (newsList != null && newsList.size() > 0) {
			newsItemModelList = new ArrayList<NewsItemModel>();
			for (int i = 0; i < newsList.size(); i++) {
				NewsItem item = newsList.get(i);
				newsItemModelList.add(toNewsItemModel(item, isInland));
			}
		}
		return newsItemModelList;
	}
}
