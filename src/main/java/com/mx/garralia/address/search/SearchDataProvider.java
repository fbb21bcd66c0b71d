/*
 * Builds and caches address-bar suggestion lists (search history, hot words, query suggestions,
 * visit history, applications) and maps them onto the rows of a sectioned list. Each list comes
 * from a SuggestionProvider kept in a SparseArray keyed by SuggestionType ordinal. Results go into
 * per-type maps keyed by the typed text, or by KEY_RECENTLY_SUGGESTIN for the lists that do not
 * depend on input. Whenever fresh data lands, a ClearDataHolder.ClearDataKeys event is posted on
 * the bus. The position methods (getItemCount, getHeaderCount, getItem, getItemViewType,
 * isLastItem) read only the caches, so they reflect whatever has loaded so far for the given
 * SearchState and url.
 */
package com.mx.garralia.address.search;

import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Filter;
import android.widget.Filterable;

import com.mx.garralia.address.contoller.MxSearchPageDialog.SearchState;
import com.mx.garralia.address.exception.AddressException;
import com.mx.garralia.address.suggestion.model.Suggestion;
import com.mx.garralia.utils.ActivityUtils;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchDataProvider implements Filterable {

	private static final String TAG = "SearchDataProvider";

	public static final int MAX_SUGGESTIONS = 20;

	/**
	 * Single cache key for the search-history and hot-word lists, which are loaded with a null
	 * query rather than per input.
	 */
	private static final String KEY_RECENTLY_SUGGESTIN = "recently";

	private SparseArray<SuggestionProvider> providers;

	private Map<String, List<Suggestion>> searchHistoryCache;

	private Map<String, List<Suggestion>> hotWordCache;

	private Map<String, List<Suggestion>> suggestionCache;

	private Map<String, List<Suggestion>> visitHistoryCache;

	private Map<String, List<Suggestion>> applicationCache;

	public SearchDataProvider() {
		init();
	}

	/**
	 * Registers one provider per SuggestionType under its ordinal, so later lookups use
	 * providers.get(type.ordinal()). Four caches are wrapped with Collections.synchronizedMap
	 * because worker threads write them; hotWordCache is a plain HashMap and is only written
	 * inside a main-handler post.
	 */
	private void init() {
		providers = new SparseArray<SuggestionProvider>();
		DelegatingSuggestionProvider searchHistoryProvider = new DelegatingSuggestionProvider();
		providers.append(SuggestionType.SEARCH_HISTORY.ordinal(),
		        searchHistoryProvider);
		HotWordSuggestionProvider hotWordProvider = new HotWordSuggestionProvider();
		providers
		        .append(SuggestionType.HOT_WORD.ordinal(), hotWordProvider);
		SearchSuggestionProvider searchSuggestionProvider = new SearchSuggestionProvider();
		providers.append(SuggestionType.SUGGESTION.ordinal(),
		        searchSuggestionProvider);
		HistorySuggestionProvider visitHistoryProvider = new HistorySuggestionProvider();
		providers.append(SuggestionType.VISIT_HISTORY.ordinal(),
				visitHistoryProvider);
		AppSuggestionProvider applicationProvider = new AppSuggestionProvider();
		providers.append(SuggestionType.APPLICATION.ordinal(),
				applicationProvider);
		searchHistoryCache = Collections.synchronizedMap(new HashMap<String, List<Suggestion>>());
		hotWordCache = new HashMap<String, List<Suggestion>>();
		suggestionCache = Collections.synchronizedMap(new HashMap<String, List<Suggestion>>());
		visitHistoryCache = Collections.synchronizedMap(new HashMap<String, List<Suggestion>>());
		applicationCache = Collections.synchronizedMap(new HashMap<String, List<Suggestion>>(10));
	}

	/**
	 * Starts two background loads that run independently. Search history is stored from the worker
	 * thread and hot words from the main thread; each posts a ClearDataKeys event on the main
	 * thread once its cache holds data. Any exception is printed, that cache stays empty and no
	 * event is posted.
	 */
	public void preloadSearchData() {
		AsyncExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				try {
					final List<Suggestion> suggestions = providers.get(
					        SuggestionType.SEARCH_HISTORY.ordinal()).suggest(
					        null);
					LogUtils.warn("test_history", "put size : " + suggestions.size());
					searchHistoryCache.put(KEY_RECENTLY_SUGGESTIN,
							suggestions);
					TaskManager.getMainHandler().post(new Runnable() {
						@Override
						public void run() {
							BusProvider.getInstance().post(
									new ClearDataHolder.ClearDataKeys());
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		TaskManager.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				try {
					final List<Suggestion> hotWords = providers.get(
					        SuggestionType.HOT_WORD.ordinal()).suggest(null);

					TaskManager.getMainHandler().post(new Runnable() {
						@Override
						public void run() {
							hotWordCache.put(KEY_RECENTLY_SUGGESTIN,
									hotWords);
							BusProvider.getInstance().post(
									new ClearDataHolder.ClearDataKeys());
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Android runs performFiltering on a worker thread and publishResults on the main thread, so
	 * the provider queries in queryVisitHistory happen off the UI thread.
	 */
	private Filter filter = new Filter() {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			// For an empty or null constraint, count stays 0 and values stays null, so
			// publishResults posts nothing.
			if (!TextUtils.isEmpty(constraint)) {
				List<Suggestion> vh = queryFromFilter(constraint);
				if (vh != null) {
					results.count = vh.size();
					results.values = vh;
				}
			}
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			List<Suggestion> items = (List<Suggestion>) results.values;
			// The event only signals that caches changed; the filtered list itself is never handed
			// to an adapter here.
			if (items != null && items.size() > 0) {
				BusProvider.getInstance().post(
						new ClearDataHolder.ClearDataKeys());
			}
		}

		@Override
		public CharSequence convertResultToString(Object resultValue) {
			if (null == resultValue) {
				return "";
			}
			return ((Suggestion) resultValue).word;
		}
	};

	@Override
	public Filter getFilter() {
		return this.filter;
	}

	/**
	 * Fetches visit history synchronously and returns a fresh list copy; an empty url returns an
	 * empty list and triggers no loading. The visit-history entry is refetched and replaced on
	 * every call. Application results are only fetched when the url is not already cached, and
	 * suggestions are fetched on a background task.
	 */
	public List<Suggestion> queryVisitHistory(final String url) {
		List<Suggestion> visitHistory = new ArrayList<Suggestion>();
		if (TextUtils.isEmpty(url))
			return visitHistory;
		try {
			List<Suggestion> vhSuggestions = providers.get(
					SuggestionType.VISIT_HISTORY.ordinal()).suggest(url);
			LogUtils.warn("test_history", "put size : " + visitHistory.size());
			// Remove and put run under the map's own lock, so another thread holding that lock
			// never sees the key half replaced.
			synchronized (visitHistoryCache) {
				visitHistoryCache.remove(url);
				visitHistoryCache.put(url, vhSuggestions);
			}
			if (vhSuggestions != null && vhSuggestions.size() > 0) {
				visitHistory.addAll(vhSuggestions);
			}
		} catch (AddressException e) {
			e.printStackTrace();
		}
		loadApplications(url);
		loadSuggestions(url);
		return visitHistory;
	}

	/**
	 * Skips the provider call when the url is already cached, yet always posts a ClearDataKeys
	 * event carrying the url, even on a cache hit or a failure.
	 */
	private void loadSuggestions(final String url) {
		TaskManager.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (!suggestionCache.containsKey(url)) {
						List<Suggestion> suggestions = providers.get(
								SuggestionType.SUGGESTION.ordinal()).suggest(
								url);
						suggestionCache.put(url, suggestions);
					}
				} catch (AddressException e) {
					e.printStackTrace();
				}
				ClearDataHolder.ClearDataKeys keys = new ClearDataHolder.ClearDataKeys();
				keys.link = url;
				ActivityUtils.postEvent(keys);
			}
		});

	}

	/**
	 * Runs on the caller's thread, unlike loadSuggestions; the event with keys.link set to the url
	 * is posted whether or not anything was fetched.
	 */
	private void loadApplications(String url) {
		try {
			if (!applicationCache.containsKey(url)) {
				List<Suggestion> applications = providers.get(
						SuggestionType.APPLICATION.ordinal()).suggest(url);
				applicationCache.put(url, applications);
			}
		} catch (AddressException e) {
			e.printStackTrace();
		}
		ClearDataHolder.ClearDataKeys keys = new ClearDataHolder.ClearDataKeys();
		keys.link = url;
		ActivityUtils.postEvent(keys);
	}

	/**
	 * Fewer than four cached hot words counts as none, which also hides the hot-word header row.
	 */
	public boolean hasHotWords() {
		List<Suggestion> suggestions = hotWordCache.get(KEY_RECENTLY_SUGGESTIN);
		return suggestions != null && suggestions.size() >= 4;
	}

	public List<Suggestion> getHotWords() {
		return hasHotWords() ? hotWordCache.get(KEY_RECENTLY_SUGGESTIN) : null;
	}

	public List<Suggestion> getSuggestions(String key) {
		return hasSuggestions(key) ? suggestionCache.get(key) : null;
	}

	public int getApplicationCount(String key) {
		List<Suggestion> suggestions = applicationCache.get(key);
		return suggestions != null ? suggestions.size() : 0;
	}

	public boolean hasSearchHistory(String key) {
		List<Suggestion> suggestions = searchHistoryCache.get(key);
		return suggestions != null && suggestions.size() > 0;
	}

	public boolean hasSuggestions(String key) {
		List<Suggestion> suggestions = suggestionCache.get(key);
		return suggestions != null && suggestions.size() > 0;
	}

	public boolean hasVisitHistory(String key) {
		List<Suggestion> suggestions = visitHistoryCache.get(key);
		return suggestions != null && suggestions.size() > 0;
	}

	public boolean hasApplications(String key) {
		List<Suggestion> suggestions = applicationCache.get(key);
		return suggestions != null && suggestions.size() > 0;
	}

	/**
	 * Rows before headerCount are headers and return null. In RECOMMEND, history follows the
	 * headers: with hot words and history both present, headerCount is 2 and position 2 maps to
	 * history index 0. In SEARCH, application rows come first, then visit history. For example,
	 * with a suggestion header, 2 apps and 3 visits, headerCount is 2, positions 2-3 are apps and
	 * 4-6 are visits.
	 */
	public Suggestion getItem(SearchState searchState, int position, String url) {
		int headerCount = getHeaderCount(searchState, url);
		if (searchState == SearchState.RECOMMEND) {
			List<Suggestion> searchHisps = searchHistoryCache
					.get(KEY_RECENTLY_SUGGESTIN);
			if (searchHisps != null
					&& searchHisps.size() > 0
					&& headerCount <= position) {
				return searchHisps.get(position - headerCount);
			}
		} else if (searchState == SearchState.SEARCH) {
			List<Suggestion> appSuggestions = applicationCache.get(url);
			if (appSuggestions != null && appSuggestions.size() > 0) {
				int appCount = appSuggestions.size();
				if (position >= headerCount && position < headerCount + appCount) {
					return appSuggestions.get(position - headerCount);
				}
				headerCount += appCount;
			}
			List<Suggestion> vhSuggestions = visitHistoryCache.get(url);
			if (vhSuggestions != null && vhSuggestions.size() > 0) {
				int vhCount = vhSuggestions.size();
				if (position >= headerCount && position < headerCount + vhCount) {
					return vhSuggestions.get(position - headerCount);
				}
			}
		}
		return null;
	}

	/**
	 * Header rows are never reported as last, even when they are the only rows.
	 */
	public boolean isLastItem(SearchState searchState, int position, String url) {
		int headerCount = getHeaderCount(searchState, url);
		if (position >= headerCount) {
			int itemCount = getItemCount(searchState, url);
			return position == itemCount - 1;
		}
		return false;
	}

	/**
	 * Inverse of getItem: the index within the cached list plus the rows before it. In SEARCH,
	 * visit-history indexes are offset by the application count as well as the headers.
	 */
	public int getItemPosition(SearchState searchState, String url,
	        Suggestion item) {
		if (searchState == SearchState.RECOMMEND) {
			List<Suggestion> searchHisps = searchHistoryCache
					.get(KEY_RECENTLY_SUGGESTIN);
			if (searchHisps != null) {
				int headerCount = getHeaderCount(searchState, url);
				return searchHisps.indexOf(item) + headerCount;
			}
		} else if (searchState == SearchState.SEARCH) {
			List<Suggestion> vhSuggestions = visitHistoryCache.get(url);
			if (vhSuggestions != null) {
				int headerCount = getHeaderCount(searchState, url);
				return vhSuggestions.indexOf(item) + headerCount + getApplicationCount(url);
			}
		}
		return -1;
	}

	/**
	 * Header rules match getHeaderCount. In SEARCH, applications and visit history share one
	 * header, added by whichever of the two is present first. For example, suggestions plus 2 apps
	 * plus 3 visits gives 2 headers and 5 items, 7 rows in total.
	 */
	public int getItemCount(SearchState searchState, String url) {
		int headerCount = 0;
		int count = 0;
		if (searchState == SearchState.RECOMMEND) {
			boolean hasHw = hasHotWords();
			boolean hasSearchHs = hasSearchHistory(KEY_RECENTLY_SUGGESTIN);
			headerCount = (hasHw ? 1 : 0) + (hasSearchHs ? 1 : 0);
			count = hasSearchHs ? searchHistoryCache.get(KEY_RECENTLY_SUGGESTIN)
					.size() : 0;
		} else if (searchState == SearchState.SEARCH) {
			boolean hasSuggest = hasSuggestions(url);
			boolean hasVH = hasVisitHistory(url);
			boolean hasApp = hasApplications(url);
			int appCount = getApplicationCount(url);

			headerCount = hasSuggest ? 1 : 0;
			if (hasApp) {
				count += appCount;
				headerCount += 1;
			}
			if (hasVH) {
				count += visitHistoryCache.get(url).size();
				headerCount += hasApp ? 0 : 1;
			}
		}
		return headerCount + count;
	}

	/**
	 * Position 0 and 1 are checked against which header rows exist, and later SEARCH positions
	 * inside the application block return 6. RECOMMEND rows past the headers return 3 and SEARCH
	 * rows default to 4. Example without suggestions and with 3 apps: position 0 returns 2,
	 * position 1 returns 6 through its own branch, and positions 2-3 return 6 from the range
	 * check.
	 */
	public int getItemViewType(SearchState searchState, int position, String url) {
		int viewType = 0;
		if (searchState == SearchState.RECOMMEND) {
			boolean hasHw = hasHotWords();
			boolean hasSearchHs = hasSearchHistory(KEY_RECENTLY_SUGGESTIN);
			if (position == 0) {
				if (hasHw) {
					viewType = 0;
				} else if (hasSearchHs) {
					viewType = 2;
				} else {
					viewType = 3;
				}
			} else if (position == 1) {
				if (hasHw && hasSearchHs) {
					viewType = 2;
				} else {
					viewType = 3;
				}
			} else {
				viewType = 3;
			}
		} else if (searchState == SearchState.SEARCH) {
			viewType = 4;
			boolean hasSuggest = hasSuggestions(url);
			boolean hasVH = hasVisitHistory(url);
			boolean hasApp = hasApplications(url);
			int appCount = getApplicationCount(url);
			if (position == 0) {
				if (hasSuggest) {
					viewType = 1;
				} else if (hasVH || hasApp) {
					viewType = 2;
				}
			} else if (position == 1) {
				if (hasSuggest) {
					if (hasVH || hasApp) {
						viewType = 2;
					}
				} else {
					if (hasApp) {
						viewType = 6;
					}
				}
			} else if (position > 1 && position <= appCount + 1) {
				// without the suggestion header the application rows end one position earlier
				int lastAppPosition = hasSuggest ? appCount + 1 : appCount;
				if (position <= lastAppPosition) {
					viewType = 6;
				}
			}
		}
		return viewType;
	}

	/**
	 * RECOMMEND has up to two headers (hot words, search history). SEARCH has up to two: one for
	 * suggestions and one shared by applications and visit history.
	 */
	private int getHeaderCount(SearchState searchState, String url) {
		int headerCount = 0;
		if (searchState == SearchState.RECOMMEND) {
			boolean hasHw = hasHotWords();
			boolean hasSearchHs = hasSearchHistory(KEY_RECENTLY_SUGGESTIN);
			headerCount = (hasHw ? 1 : 0) + (hasSearchHs ? 1 : 0);
		} else if (searchState == SearchState.SEARCH) {
			boolean hasSuggest = hasSuggestions(url);
			boolean hasVH = hasVisitHistory(url);
			boolean hasApp = hasApplications(url);
			headerCount = (hasSuggest ? 1 : 0) + (hasVH || hasApp ? 1 : 0);
		}
		return headerCount;
	}

	/**
	 * Locks on the class object, not on the maps, and clears only the cache matching the given
	 * type.
	 */
	public void clearCache(SuggestionType type) {
		synchronized (SearchDataProvider.class) {
			if (type == SuggestionType.SEARCH_HISTORY) {
				searchHistoryCache.clear();
			}
			if (type == SuggestionType.HOT_WORD) {
				hotWordCache.clear();
			}
			if (type == SuggestionType.SUGGESTION) {
				suggestionCache.clear();
			}
			if (type == SuggestionType.VISIT_HISTORY) {
				visitHistoryCache.clear();
			}
			if (type == SuggestionType.APPLICATION) {
				applicationCache.clear();
			}
		}

	}

	/**
	 * Edits the cached list in place, so row counts drop at once, and deletes the keyword from the
	 * database only when the item was found in the cache.
	 */
	public void removeSearchHistory(Suggestion item) {
		List<Suggestion> searchHistrories = searchHistoryCache
				.get(KEY_RECENTLY_SUGGESTIN);
		if (searchHistrories != null && searchHistrories.indexOf(item) >= 0) {
			searchHistrories.remove(item);
			SearchKeywordDao.getInstance().removeKeyword(item);
		}
	}

	/**
	 * Logs the current thread name, which is the Filter worker thread when called from
	 * performFiltering.
	 */
	private List<Suggestion> queryFromFilter(CharSequence keywords) {
		LogUtils.warn(TAG, "" + Thread.currentThread().getName());
		List<Suggestion> suggestions = queryVisitHistory(keywords.toString());
		return suggestions;
	}

}
