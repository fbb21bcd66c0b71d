/*
 * Drives the news list of one channel by running three background loads and handing their results
 * to a NewsPresenterView: cached history, a remote refresh and a load-more page. Each load reuses
 * one lazily created work unit, which MxWorkUnitHandler runs with a request wrapping the
 * NewsLoadParams and a callback. The work unit sorts the fetched list in place before calling
 * back. Every callback checks the view first, because onDestroy sets it to null and results that
 * arrive later are dropped. onDestroy also queues a channel cache clear and a database trim on
 * AsyncExecutor.
 */
package com.mx.garralia.homepage.news.presenter;

import com.mx.garralia.homepage.news.datamodel.ChannelItemModel;
import com.mx.garralia.homepage.news.datamodel.NewsItemModel;
import com.mx.garralia.homepage.news.db.NewsDbUtils;
import com.mx.garralia.homepage.news.repository.NewsLoadParams;
import com.mx.garralia.homepage.news.repository.NewsRepositoryManager;
import com.mx.garralia.workunit.MxWorkUnit;
import com.mx.garralia.workunit.MxWorkUnitHandler;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.log.LogUtils;

import java.util.Collections;
import java.util.List;

public class NewsPresenter {
    private static final String LOG_CAT = "NewsPresenter";
    /**
     * Each work unit is created on first use and reused for every later request of the same kind.
     */
    private LoadRemoteWorkUnit remoteTask;
    private LoadHistoryWorkUnit historyTask;
    private LoadMoreWorkUnit loadMoreTask;
    /**
     * Set to null by onDestroy; every callback below tests it before touching the view.
     */
    private NewsPresenterView view;
    private ChannelItemModel channel;
    /**
     * True from the moment a load-more is submitted until its success or failure callback runs, so
     * a second request made in between returns at once.
     */
    private boolean loadingMore = false;

    public NewsPresenter(NewsPresenterView view_, ChannelItemModel channel_) {
        view = view_;
        channel = channel_;
    }

    /**
     * Puts the view in its initial state: empty list, refresh indicator on, load-more indicator
     * off.
     */
    public void showLoading() {
        view.setEmptyState(true);
        view.setRefreshing(true);
        view.setLoadingMore(false);
    }

    /**
     * Reads cached news rather than the server; a failure is ignored, so the view gets no call
     * when the read throws.
     */
    public void fetchHistoryNews(NewsLoadParams params) {
        LogUtils.warn(LOG_CAT, "fetchHistoryNews params = " + params.toString());
        loadHistoryNews(params);
    }

    /**
     * Runs on AsyncExecutor so the repository work stays off the calling thread; it reads
     * channel.name only when it runs, which can be after the presenter is destroyed.
     */
    private void clearChannelCache() {
        AsyncExecutor.getInstance().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        NewsRepositoryManager.getInstance().clearCache(false, channel.name);
                    }
                }
        );
    }

    /**
     * The view is detached first so any load finishing later is discarded; the two cleanup tasks
     * need only the channel, which stays set.
     */
    public void onDestroy() {
        view = null;
        clearChannelCache();
        saveChannelNews();
    }

    public void refreshRemoteNews(NewsLoadParams params) {
        loadRemoteNews(params);
    }

    /**
     * A call while a previous load-more is still pending is ignored, not queued. Example: two
     * calls in a row submit one request; a third call after onSuccess submits another.
     */
    public void loadMoreNews(final NewsLoadParams params) {
        if (loadingMore) {
            return;
        }

        LogUtils.warn(LOG_CAT, "loadMoreNews params = " + params.toString());
        if (loadMoreTask == null) {
            loadMoreTask = new LoadMoreWorkUnit();
        }
        // Set before execute: if it were set afterwards and the callback ran synchronously, the
        // flag would stay true and block every later load-more.
        loadingMore = true;
        MxWorkUnitHandler.getInstance().execute(
                loadMoreTask, new LoadMoreWorkUnit.LoadMoreRequest(params),
                new MxWorkUnit.AppWorkUnitCallback<LoadMoreWorkUnit.LoadMoreResult>() {

                    @Override
                    public void onSuccess(LoadMoreWorkUnit.LoadMoreResult result) {
                        // The flag is cleared even when the view is gone, so the presenter does
                        // not stay locked after a detach.
                        if (view != null) {
                            view.appendNews(result.getItems());
                        }
                        loadingMore = false;
                    }

                    @Override
                    public void onFail() {
                        loadingMore = false;
                    }
                }
        );
    }

    /**
     * Trims stored news for this channel in the background, passing the fixed value 100 together
     * with the channel's name, language flag, English name and English code.
     */
    private void saveChannelNews() {
        AsyncExecutor.getInstance().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        NewsDbUtils.deleteRedundantNews(channel.name, 100, channel.isChinese, channel.englishName,
                                channel.englishCode);
                    }
                }
        );
    }

    /**
     * History results go to showHistoryNews together with the original params, so the view can
     * tell which request they answer.
     */
    private void loadHistoryNews(final NewsLoadParams params) {
        if (historyTask == null) {
            historyTask = new LoadHistoryWorkUnit();
        }
        MxWorkUnitHandler.getInstance().execute(
                historyTask, new LoadHistoryWorkUnit.LoadHistoryRequest(params),
                new MxWorkUnit.AppWorkUnitCallback<LoadHistoryWorkUnit.LoadHistoryResult>() {

                    @Override
                    public void onSuccess(LoadHistoryWorkUnit.LoadHistoryResult result) {
                        if (view != null) {
                            view.showHistoryNews(result.getItems(), params);
                        }
                    }

                    @Override
                    public void onFail() {

                    }
                }
        );
    }

    /**
     * Refresh results are routed by load type: top, first and normal loads go through
     * showRemoteNews, bottom loads through showNews, and any other type is dropped.
     */
    private void loadRemoteNews(final NewsLoadParams params) {
        if (remoteTask == null) {
            remoteTask = new LoadRemoteWorkUnit();
        }

        LogUtils.warn(LOG_CAT, "loadRemoteNews params = " + params.toString());
        MxWorkUnitHandler.getInstance().execute(
                remoteTask, new LoadRemoteWorkUnit.LoadRemoteRequest(params),
                new MxWorkUnit.AppWorkUnitCallback<LoadRemoteWorkUnit.LoadRemoteResult>() {

                    @Override
                    public void onSuccess(LoadRemoteWorkUnit.LoadRemoteResult result) {
                        if (view != null) {
                            // The type is the request's loadType, copied into the result by the
                            // work unit.
                            switch (result.getType()) {
                                case NewsLoadParams.LOAD_FOR_TOP:
                                case NewsLoadParams.FIRST_LOAD:
                                case NewsLoadParams.LOAD_FOR_NORMAL:
                                    view.showRemoteNews(result.getItems(), params);
                                    break;
                                case NewsLoadParams.LOAD_FOR_BOTTOM:
                                    view.showNews(result.getItems());
                                    break;
                                default:
                                    break;
                            }
                        }
                    }

                    // A failed remote load is shown as a load that brought nothing, which ends the
                    // refreshing state and shows the failure.
                    @Override
                    public void onFail() {
                        if (view != null) {
                            view.showRemoteNews(null, params);
                        }
                    }
                }
        );
    }

    /**
     * Fetches from the server on the work unit's thread and reports through the callback given at
     * submission. Exceptions become onFail; when the request's params are null, neither callback
     * runs.
     */
    private static class LoadRemoteWorkUnit extends MxWorkUnit<LoadRemoteWorkUnit.LoadRemoteRequest, LoadRemoteWorkUnit.LoadRemoteResult> {

        @Override
        protected void doWork(LoadRemoteRequest request) {
            try {
                NewsLoadParams params = request.getParams();
                if (params != null) {
                    List<NewsItemModel> list = NewsRepositoryManager.getInstance().fetchNewsFromServer(params);
                    LogUtils.warn(LOG_CAT, "load remote size = " + (list != null ? list.size() : "null"));
                    // A null list from the server still counts as a success, and the view receives
                    // null items.
                    getCallback().onSuccess(new LoadRemoteResult(params.loadType, list));
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                getCallback().onFail();
            }
        }

        /**
         * Sorts the list it is given in place by NewsItemModel's natural order, so the list the
         * repository returned is reordered too; a null list stays null.
         */
        static final class LoadRemoteResult implements MxWorkUnit.WorkResult {

            private final List<NewsItemModel> items;
            private int type;

            public List<NewsItemModel> getItems() {
                return items;
            }

            public int getType() { return type; }

            public LoadRemoteResult(int type, List<NewsItemModel> items) {
                if (null != items) {
                    Collections.sort(items);
                }
                this.items = items;
                this.type = type;
            }
        }

        static final class LoadRemoteRequest implements MxWorkUnit.WorkParams {

            private NewsLoadParams params;

            public NewsLoadParams getParams() {
                return params;
            }

            public LoadRemoteRequest(NewsLoadParams params) {
                this.params = params;
            }
        }
    }

    /**
     * Same flow as the remote unit, but it reads through the repository's loadNews instead of
     * fetchNewsFromServer.
     */
    private static class LoadMoreWorkUnit extends MxWorkUnit<LoadMoreWorkUnit.LoadMoreRequest, LoadMoreWorkUnit.LoadMoreResult> {

        @Override
        protected void doWork(LoadMoreRequest request) {
            try {
                NewsLoadParams params = request.getParams();
                if (params != null) {
                    List<NewsItemModel> list = NewsRepositoryManager.getInstance().loadNews(params);
                    LogUtils.warn(LOG_CAT, "load more size = " + (list != null ? list.size() : "null"));
                    getCallback().onSuccess(new LoadMoreResult(params.loadType, list));
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                getCallback().onFail();
            }
        }

        /**
         * Sorted in place like the other results; the constructor's int argument receives the
         * request's loadType.
         */
        static final class LoadMoreResult implements MxWorkUnit.WorkResult {

            private final List<NewsItemModel> items;
            private int offset;

            public List<NewsItemModel> getItems() {
                return items;
            }

            public LoadMoreResult(int offset, List<NewsItemModel> items) {
                if (null != items) {
                    Collections.sort(items);
                }
                this.items = items;
                this.offset = offset;
            }
        }

        static final class LoadMoreRequest implements MxWorkUnit.WorkParams {

            private NewsLoadParams params;

            public NewsLoadParams getParams() {
                return params;
            }

            public LoadMoreRequest(NewsLoadParams params) {
                this.params = params;
            }
        }
    }

    /**
     * Reads the repository's cache; params are passed on without a null check, and any exception
     * ends in onFail, which the presenter ignores.
     */
    private static class LoadHistoryWorkUnit extends MxWorkUnit<LoadHistoryWorkUnit.LoadHistoryRequest, LoadHistoryWorkUnit.LoadHistoryResult> {

        @Override
        protected void doWork(LoadHistoryRequest request) {
            try {
                List<NewsItemModel> list = NewsRepositoryManager.getInstance().loadCachedNews(request.getParams());
                LogUtils.warn(LOG_CAT, "load history size = " + (list != null ? list.size() : "null"));
                getCallback().onSuccess(new LoadHistoryResult(list));
            }
            catch (Exception e) {
                e.printStackTrace();
                getCallback().onFail();
            }
        }

        /**
         * Sorts the cached list in place before it reaches showHistoryNews; a null list stays
         * null.
         */
        static final class LoadHistoryResult implements MxWorkUnit.WorkResult {

            private final List<NewsItemModel> items;

            public List<NewsItemModel> getItems() {
                return items;
            }

            public LoadHistoryResult(List<NewsItemModel> items) {
                if (null != items) {
                    Collections.sort(items);
                }
                this.items = items;
            }
        }

        static final class LoadHistoryRequest implements MxWorkUnit.WorkParams {

            private NewsLoadParams params;

            public NewsLoadParams getParams() {
                return params;
            }

            public LoadHistoryRequest(NewsLoadParams params) {
                this.params = params;
            }
        }
    }
}
