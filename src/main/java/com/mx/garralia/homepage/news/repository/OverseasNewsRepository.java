/*
 * Serves the news feed for locales other than simplified Chinese. Channels come from the local
 * database, fresh pages from the overseas news API and history pages from a per-channel cache.
 * loadNews prefers the server and falls back to the cache only when the server path yields null.
 * Caches are built lazily per channel name and live until clearCache removes them.
 */
package com.mx.garralia.homepage.news.repository;

import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.homepage.news.cache.CacheLoader;
import com.mx.garralia.homepage.news.cache.CacheMap;
import com.mx.garralia.homepage.news.cache.OverseasNewsCache;
import com.mx.garralia.homepage.news.channel.ChannelState;
import com.mx.garralia.homepage.news.channel.ChannelSyncer;
import com.mx.garralia.homepage.news.overseas.NewsItem;
import com.mx.garralia.homepage.news.overseas.NewsJsonParser;
import com.mx.garralia.homepage.news.overseas.OverseasNewsApi;
import com.mx.garralia.homepage.news.datamodel.ChannelItemModel;
import com.mx.garralia.homepage.news.datamodel.NewsItemModel;
import com.mx.garralia.homepage.news.db.NewsChannelDbUtils;
import com.mx.garralia.homepage.news.db.NewsCommonUtils;
import com.mx.garralia.homepage.news.db.NewsItemConverter;
import com.mx.garralia.sync.SyncManager;
import com.mx.brisarex.bus.BusProvider;

import java.util.List;

import org.json.JSONObject;

public class OverseasNewsRepository implements NewsRepository {
	/**
	 * Keyed by channel name; null until the first cache lookup.
	 */
	CacheMap historyCache;
	private static final String LOG_CAT = "OverseasRepo";

	@Override
	public List<ChannelItemModel> getChannels(boolean isDefault) {
		return NewsChannelDbUtils.queryChannels(isDefault, AppEnvironment.country.toLowerCase(), AppEnvironment.language.toLowerCase(),false);
	}

	@Override
	public List<NewsItemModel> loadCachedNews(NewsLoadParams params) {
		CacheLoader cacheLoader = getOrCreateCache(params);
		List<NewsItem> historyNews = cacheLoader.fetchPage(params);
		return NewsItemConverter.toNewsItemModels(historyNews, false);
	}

	@Override
	public List<NewsItemModel> fetchNewsFromServer(NewsLoadParams params) {
		List<NewsItemModel> news = null;
		try {
			// The channel's numeric id, as a string, is the category id, and unset seq bounds are
			// left out of the request.
			JSONObject response = OverseasNewsApi.fetchStream(String.valueOf(params.channel.channelId), params.minSeq, params.maxSeq, params.requestCount);
			// A null response, or one not marked success, parses to null and skips the save steps.
			List<NewsItem> items = NewsJsonParser.parseNewsItems(response, params.channel.name);
			if (items != null) {
				news = NewsItemConverter.toNewsItemModels(items, false);
				// The caller gets the full converted list, while only the items moveCommonItems
				// returns are saved along with the parsed items.
				List<NewsItemModel> newItemModels = NewsCommonUtils.moveCommonItems(news, params.cachedNews);
				NewsCommonUtils.removeExpiredItems(params);
				NewsCommonUtils.filterAndSaveOverseasNews(items, newItemModels);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			news = null;
		}
		return news;
	}

	@Override
	public List<NewsItemModel> loadNews(NewsLoadParams params) {
		List<NewsItemModel> news = fetchNewsFromServer(params);
		// Null covers network failure, a rejected response and any exception. An empty list from
		// the server is returned as is and does not fall back to the cache.
		if (news == null) {
			CacheLoader cacheLoader = getOrCreateCache(params);
			List<NewsItem> historyNews = cacheLoader.fetchPage(params);
			news = NewsItemConverter.toNewsItemModels(historyNews, false);
		}
		return news;
	}

	@Override
	public void syncChannels() {
		JSONObject json = OverseasNewsApi.fetchCategories();
		// Channels are rewritten only when the md5 differs, and the md5 is saved only after a
		// successful sync; the sync job starts either way.
		if (ChannelSyncer.isMd5Changed(json, false)) {
			List<ChannelItemModel> list = NewsJsonParser.parseChannels(json);
			boolean isSuccess = ChannelSyncer.syncChannels(list, AppEnvironment.country.toLowerCase(), AppEnvironment.language.toLowerCase());
			BusProvider.getInstance().post(new ChannelState(isSuccess));
			if (isSuccess)
				ChannelSyncer.saveMd5(json, false);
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

	/**
	 * Null params throw. The first params seen for a channel build and load its cache, and later
	 * calls reuse it.
	 */
	private CacheLoader getOrCreateCache(NewsLoadParams params) {
		if (params == null) {
			throw new IllegalStateException("history cache params can not be null");
		}
		if (historyCache == null) {
			historyCache = new CacheMap();
		}
		CacheLoader cache = historyCache.get(params.channel.name);
		if (cache == null) {
			cache = new OverseasNewsCache(params);
			cache.load();
			historyCache.put(params.channel.name, cache);
		}
		return cache;

	}

}
