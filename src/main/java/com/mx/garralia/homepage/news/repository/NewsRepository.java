/*
 * Declares the operations the news screen uses to read channels, read cached or fresh news, sync
 * the channel list and drop per-channel caches.
 */
package com.mx.garralia.homepage.news.repository;

import com.mx.garralia.homepage.news.datamodel.ChannelItemModel;
import com.mx.garralia.homepage.news.datamodel.NewsItemModel;

import java.util.List;

public interface NewsRepository {
	List<ChannelItemModel> getChannels(boolean isDefault);

	List<NewsItemModel> loadCachedNews(NewsLoadParams params);

	List<NewsItemModel> fetchNewsFromServer(NewsLoadParams params);

	List<NewsItemModel> loadNews(NewsLoadParams params);

	void syncChannels();

	void clearCache(boolean isAll, String channelName);
}
