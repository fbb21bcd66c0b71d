/*
 * Callbacks the news presenter uses to update its screen: showing history, refreshed, appended or
 * plain lists, and toggling the refresh, load-more and empty indicators.
 */
package com.mx.garralia.homepage.news.presenter;

import com.mx.garralia.homepage.news.datamodel.NewsItemModel;
import com.mx.garralia.homepage.news.repository.NewsLoadParams;

import java.util.List;

public interface NewsPresenterView {

    void showHistoryNews(List<NewsItemModel> items, NewsLoadParams params);

    /**
     * Also called with null items when a remote refresh fails.
     */
    void showRemoteNews(List<NewsItemModel> items, NewsLoadParams params);

    void appendNews(List<NewsItemModel> items);

    void showNews(List<NewsItemModel> items);

    void setRefreshing(boolean refreshing);

    void setLoadingMore(boolean loadingMore);

    void setEmptyState(boolean empty);
}
