/*
 * Remembers the first and last items of the displayed list and builds NewsLoadParams for each load
 * type from them. Top loads pass the first item's fetchOffset when it is under three hours old;
 * bottom loads pass the last item's fetchOffset. setEdgeItems must run before createRequest or
 * needsRefresh can use these values; until then the times are -1 and needsRefresh is false.
 */
package com.mx.garralia.homepage.news.db;

import com.mx.garralia.homepage.news.datamodel.ChannelItemModel;
import com.mx.garralia.homepage.news.datamodel.NewsItemModel;
import com.mx.garralia.homepage.news.repository.NewsLoadParams;
import com.mx.brisarex.text.DebugUtils;

import java.util.List;

public class NewsRequestHelper {
    private NewsItemModel firstItem;
    private NewsItemModel lastItem;

    /**
     * A null or empty list keeps the edges from the previous call.
     */
    public void setEdgeItems(List<NewsItemModel> inputItems) {
        if (inputItems != null && inputItems.size() > 0) {
            this.firstItem = inputItems.get(0);
            this.lastItem = inputItems.get(inputItems.size() - 1);
        }
    }

    /**
     * True when the first item's fetchOffset is more than 30 minutes (1,800,000 ms) from now, in
     * either direction.
     */
    public boolean needsRefresh() {
        boolean isRefresh = false;
        if (firstItem != null) {
            long firstItemTime = firstItem.fetchOffset;
            isRefresh = Math.abs(System.currentTimeMillis() - firstItemTime) > 30 * 60 * 1000;
        }
        return isRefresh;
    }

    /**
     * True only for HISTORY_LOAD and LOAD_FOR_TOP; a null request gives false.
     */
    public boolean isFetchable(NewsLoadParams requestParams) {
        if (requestParams == null) {
            return false;
        }
        boolean isFetching = false;
        switch (requestParams.loadType) {
        case NewsLoadParams.HISTORY_LOAD:
            isFetching = true;
            break;
        case NewsLoadParams.LOAD_FOR_TOP:
            isFetching = true;
            break;
        default:
            break;
        }
        return isFetching;
    }

    /**
     * Page size is 20, except FIRST_LOAD, which asks for 100. Top and bottom loads pass their edge
     * time and INVALID_SEQ in swapped argument positions. An unknown type throws only when
     * debugging is enabled; otherwise null is returned.
     */
    public NewsLoadParams createRequest(int loadType, ChannelItemModel channel, List<NewsItemModel> cachedNews) {
        NewsLoadParams requestParams = null;

        switch (loadType) {
        case NewsLoadParams.LOAD_FOR_TOP:
            requestParams = new NewsLoadParams(NewsLoadParams.LOAD_FOR_TOP, 20, channel, getValidFirstTime(), NewsLoadParams.INVALID_SEQ, false, cachedNews);
            break;
        case NewsLoadParams.LOAD_FOR_BOTTOM:
            requestParams = new NewsLoadParams(NewsLoadParams.LOAD_FOR_BOTTOM, 20, channel, NewsLoadParams.INVALID_SEQ, getLastTime(), false, cachedNews);
            break;
        case NewsLoadParams.FIRST_LOAD:
            requestParams = new NewsLoadParams(NewsLoadParams.FIRST_LOAD, 100, channel, cachedNews);
            break;
        case NewsLoadParams.HISTORY_LOAD:
            requestParams = new NewsLoadParams(NewsLoadParams.HISTORY_LOAD, 20, channel, cachedNews);
            break;
        case NewsLoadParams.LOAD_FOR_NORMAL:
            requestParams = new NewsLoadParams(NewsLoadParams.LOAD_FOR_NORMAL, 20, channel, cachedNews);
            break;
        default:
            if (DebugUtils.isEnabled()) {
                throw new IllegalStateException("invalid request type: " + loadType);
            }
            break;
        }
        return requestParams;
    }

    /**
     * Uses the same three-hour (10,800,000 ms) window as NewsCommonUtils.isExpired. Example: a
     * first item fetched two hours ago gives its own time, and one fetched four hours ago gives
     * -1.
     */
    private long getValidFirstTime() {
        if (firstItem != null) {
            long firstItemTime = firstItem.fetchOffset;
            if (Math.abs(System.currentTimeMillis() - firstItemTime) > 3 * 60 * 60 * 1000) {
                return -1;
            } else {
                return firstItemTime;
            }
        } else {
            return -1;
        }
    }

    private long getLastTime() {
        // longValue unboxes fetchOffset; with no last item recorded, -1 is returned.
        return (lastItem != null) ? lastItem.fetchOffset.longValue() : -1;
    }

}
