/*
 * Serves the news feed for the simplified Chinese locale. Channels come from the local database,
 * pages from a per-channel history cache, and fresh lists from the inland news API. Caches are
 * created lazily, one per channel name, and live until clearCache removes them. A server fetch
 * merges new items against the caller's cached list, drops expired items and stores what remains.
 */
package com.mx.garralia.homepage.news.repository;

import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.homepage.news.cache.CacheLoader;
import com.mx.garralia.homepage.news.cache.CacheMap;
import com.mx.garralia.homepage.news.cache.InlandNewsCache;
import com.mx.garralia.homepage.news.channel.ChannelState;
import com.mx.garralia.homepage.news.channel.ChannelSyncer;
import com.mx.garralia.homepage.news.datamodel.ChannelItemModel;
import com.mx.garralia.homepage.news.datamodel.NewsItemModel;
import com.mx.garralia.homepage.news.db.NewsChannelDbUtils;
import com.mx.garralia.homepage.news.db.NewsCommonUtils;
import com.mx.garralia.homepage.news.db.NewsItemConverter;
import com.mx.garralia.homepage.news.inlandnews.InlandNewsApi;
import com.mx.garralia.homepage.news.inlandnews.InlandNewsItem;
import com.mx.garralia.homepage.news.inlandnews.InlandNewsParser;
import com.mx.garralia.sync.SyncManager;
import com.mx.brisarex.bus.BusProvider;

import java.util.List;

import org.json.JSONObject;

public class InlandNewsRepository implements NewsRepository {
	private static final String LOG_CAT = "InlandRepo";

	/**
	 * Keyed by channel name; null until the first cache lookup.
	 */
	CacheMap					historyCache;

	@Override
	public List<ChannelItemModel> getChannels(boolean isDefault) {
		// The last argument is true here and false in the overseas repository.
		return NewsChannelDbUtils.queryChannels(isDefault, AppEnvironment.country.toLowerCase(), AppEnvironment.language.toLowerCase(),true);
	}

	@Override
	public List<NewsItemModel> loadCachedNews(NewsLoadParams params) {
		CacheLoader cacheLoader = getOrCreateCache(params);
		List<InlandNewsItem> historyNews = cacheLoader.fetchPage(params);
		return NewsItemConverter.toNewsItemList(historyNews, false);
	}

	@Override
	public List<NewsItemModel> fetchNewsFromServer(NewsLoadParams params) {
		List<NewsItemModel> news = null;
		try {
			JSONObject json = InlandNewsApi.fetchList(params.channel, params.requestCount);
			if (json != null) {
				List<InlandNewsItem> inlandNewsItemList = InlandNewsParser.parseList(json, params.channel.name);
				if (inlandNewsItemList != null) {
					news = NewsItemConverter.toNewsItemList(inlandNewsItemList, true);
					// The caller gets the full converted list, but only the items moveCommonItems
					// returns are passed on to be filtered and saved.
					List<NewsItemModel> newItemModels = NewsCommonUtils.moveCommonItems(news, params.cachedNews);
					NewsCommonUtils.removeExpiredItems(params);
					NewsCommonUtils.filterAndSaveInlandNews(inlandNewsItemList, newItemModels, params.channel.name);
				}

			}
		} catch (Exception e) {
			// Any failure, including one in the save steps, returns null even if conversion
			// already succeeded.
			e.printStackTrace();
			news = null;
		}
		return news;
	}

	@Override
	public List<NewsItemModel> loadNews(NewsLoadParams params) {
		// Same as loadCachedNews: the page comes from the channel's history cache without touching
		// the network.
		CacheLoader cacheLoader = getOrCreateCache(params);
		List<InlandNewsItem> historyNews = cacheLoader.fetchPage(params);
		return NewsItemConverter.toNewsItemList(historyNews, false);
	}

	@Override
	public void syncChannels() {
		JSONObject json = ChannelSyncer.fetchChannelsFromServer();
		// Channels are rewritten only when the response's md5 differs. The md5 is saved only after
		// a successful sync, so a failed sync leaves the stored value as it was. The channel sync
		// job starts in every case.
		if (ChannelSyncer.isMd5Changed(json, true)) {
			List<ChannelItemModel> list = ChannelSyncer.parseChannels(json);
			boolean isSuccess = ChannelSyncer.syncChannels(list, AppEnvironment.country.toLowerCase(), AppEnvironment.language.toLowerCase());
			BusProvider.getInstance().post(new ChannelState(isSuccess));
			if (isSuccess) {
				ChannelSyncer.saveMd5(json, true);
			}
		}
		SyncManager.getInstance().startSync("news_channel_sync");
	}

	@Override
	public void clearCache(boolean isAll, String channelName) {
		if (historyCache != null) {
			if (isAll) {
				historyCache.clear();
			} else {
				historyCache.remove(channelName);
			}
		}
	}

	private CacheLoader getOrCreateCache(NewsLoadParams params) {
		if (params == null) {
			throw new IllegalStateException("history cache params can not be null");
		}
		if (historyCache == null) {
			historyCache = new CacheMap();
		}
		// The first params seen for a channel build and load its cache, and later calls for that
		// channel name reuse it.
		CacheLoader cache = historyCache.get(params.channel.name);
		if (cache == null) {
			cache = new InlandNewsCache(params);
			cache.load();
			historyCache.put(params.channel.name, cache);
		}
		return cache;
	}
}
