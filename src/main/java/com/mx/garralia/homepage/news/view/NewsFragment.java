/*
 * Shows one news channel's items in a RecyclerView, driven by a NewsPresenter that answers through
 * the view callbacks showHistoryNews, showRemoteNews, appendNews and showNews. On the first resume
 * it asks for locally stored history. If none comes back it asks for a remote first load, and if
 * stale history arrives with forceRefresh set it asks for a normal remote refresh. Pull-down, the
 * reload button, scrolling to the last item and the volume keys each send a request that
 * NewsRequestHelper builds from the channel and the newsItems list, which is also the list handed
 * to the adapter. The fragment registers on the event bus in onCreateView and unregisters in
 * onDestroy, and setChannel has to run before the view is created because the presenter and every
 * request read channel.
 */
package com.mx.garralia.homepage.news.view;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.core.BaseFragment;
import com.mx.garralia.event.HomePerformOpenEvent;
import com.mx.garralia.event.NetworkEvent;
import com.mx.garralia.event.NewsStateChangedEvent;
import com.mx.garralia.event.SkinEvent;
import com.mx.garralia.event.SwitchHomePageEvent;
import com.mx.garralia.homepage.news.datamodel.ChannelItemModel;
import com.mx.garralia.homepage.news.datamodel.NewsItemModel;
import com.mx.garralia.homepage.news.db.NewsRequestHelper;
import com.mx.garralia.homepage.news.presenter.NewsPresenter;
import com.mx.garralia.homepage.news.presenter.NewsPresenterView;
import com.mx.garralia.homepage.news.repository.NewsLoadParams;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.widget.SkinDividerDecoration;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.garralia.widget.pulltorefresh.MxPullToRefreshView;
import com.mx.garralia.widget.pulltorefresh.MxRefreshLayout;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.network.NetworkUtils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class NewsFragment extends BaseFragment implements NewsPresenterView {
    private static final String LOG_TAG = "NewsFragment";
    private Context context;
    private RecyclerView recyclerView;
    private MxRefreshLayout refreshLayout;
    private TextView loadingHintView;
    private NewsRecyclerViewAdapter adapter;
    private ChannelItemModel channel;

    /**
     * Remote refresh results are put in front of this list and other merged results are added at
     * its end; onDestroy sets it to null, and the null branches in the merge methods then start a
     * new list from the incoming models.
     */
    private List<NewsItemModel> newsItems = new ArrayList<>();

    private String category;

    /**
     * Holds the last status seen from NewsStateChangedEvent, so that update times are refreshed
     * only when the status actually changes to Close.
     */
    private NewsStateChangedEvent.Status status = NewsStateChangedEvent.Status.Open;

    private ViewGroup emptyLayout;

    private Button reloadButton;

    // 数据请求相关
    private NewsRequestHelper dataHelper;
    /**
     * Becomes true once any non-empty result has been merged; it decides whether onResume fetches
     * history or only rebinds update times, and it gates the visibility refresh and the network
     * retry.
     */
    private boolean dataLoaded = false;     // 是否已载入过数据
    private NewsPresenter presenter;

    public NewsFragment() {
        // The helper exists from construction, so request building and needsRefresh checks work
        // before the view is created.
        this.dataHelper = new NewsRequestHelper();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.news_fragment_layout, null);
        // Bus subscribers below touch recyclerView, so registration happens here, after inflation,
        // and is undone in onDestroy.
        BusProvider.getInstance().register(this);
        // The presenter receives the channel as it is at this moment, which is why setChannel must
        // come first.
        presenter = new NewsPresenter(this, channel);
        initViews(rootView);
        return rootView;
    }

    public String getCategory() {
        return category;
    }

    @Override
    public String toString() {
        return channel.toString();
    }

    private void initViews(View rootView) {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.list_view);
        refreshLayout = (MxRefreshLayout) rootView.findViewById(R.id.header_refresh_layout);
        loadingHintView = (TextView) rootView.findViewById(R.id.loading_hint_view);

        reloadButton = (Button) rootView.findViewById(R.id.reload);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reload button shows the loading hint, hides itself and asks for a
                // LOAD_FOR_NORMAL refresh of the current list.
                setRefreshing(true);
                reloadButton.setVisibility(View.GONE);
                presenter.refreshRemoteNews(dataHelper.createRequest(NewsLoadParams.LOAD_FOR_NORMAL,
                        channel, newsItems));
            }
        });

        emptyLayout = (ViewGroup)rootView.findViewById(R.id.empty_layout);
        // context comes from onAttach, which the fragment lifecycle runs before onCreateView.
        recyclerView.setLayoutManager(new NpaLinearLayoutManager(context));

        SkinDividerDecoration itemDecoration = new SkinDividerDecoration(R.drawable.news_divider_shape);
        itemDecoration.setSkipLast(true);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Updated on every scroll step and read only when scrolling stops.
            private int lastVisiblePosition = 0;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Loads the next page when scrolling stops with the last adapter position visible;
                // for example, with an adapter count of 21 and last visible position 20, 20 + 1 ==
                // 21 sends a LOAD_FOR_BOTTOM request.
                if (newState == RecyclerView.SCROLL_STATE_IDLE &&
                        adapter != null &&
                        (lastVisiblePosition + 1) == adapter.getItemCount()) {
                    LogUtils.warn(LOG_TAG, "RecyclerView.SCROLL_STATE_IDLE");
                    presenter.loadMoreNews(dataHelper.createRequest(NewsLoadParams.LOAD_FOR_BOTTOM, channel, newsItems));
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Reads the fragment's own list through NewsFragment.this rather than the callback
                // parameter.
                lastVisiblePosition = ((LinearLayoutManager) NewsFragment.this.recyclerView.getLayoutManager()).findLastVisibleItemPosition();
            }
        });
        refreshLayout.setRefreshingListener(new MxPullToRefreshView.OnRefreshListener() {
            @Override
            public void onProgressLoading() {
                // A pull-down asks for LOAD_FOR_TOP; showRemoteNews then reports the result
                // through the snackbar and setRefreshResult.
                presenter.refreshRemoteNews(dataHelper.createRequest(NewsLoadParams.LOAD_FOR_TOP,
                        channel, newsItems));
                FlurryAnalytics.logEvent("news_pull_down_to_refresh");
            }

            @Override
            public void onReturnToHome() {
                BusProvider.getInstance().post(new HomePerformOpenEvent());
                FlurryAnalytics.logEvent("news_refresh_to_home");
            }
        });

        presenter.showLoading();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onResume() {
        super.onResume();

        NewsLoadParams request = dataHelper.createRequest(NewsLoadParams.HISTORY_LOAD,
                channel, newsItems);
        // A forced refresh applies when the news update policy setting is off or the device is on
        // Wi-Fi; with the policy on over mobile data it is false, so history is shown without an
        // automatic remote fetch.
        request.forceRefresh = !isNewsEnabled() || NetworkUtils.isWifiNetwork();
        // Only the first resume loads history; later resumes just rebind the update-time text of
        // the rows already shown.
        if (!dataLoaded) {
            presenter.fetchHistoryNews(request);
        } else {
            refreshUpdateTime();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        LogUtils.warn(LOG_TAG, "setUserVisibleHint-->" + isVisibleToUser + "; category-->" + category);
        // dataLoaded can only be true after a presenter callback, so the presenter exists here
        // even if the hint arrives early in the lifecycle; stale data triggers a normal refresh
        // when the tab becomes visible.
        if (dataLoaded && isVisibleToUser) {
            LogUtils.info(LOG_TAG, "visible to user " + channel.name);
            if (dataHelper.needsRefresh()) {
                // 数据过期时自动刷新当前Tab
                presenter.refreshRemoteNews(dataHelper.createRequest(NewsLoadParams.LOAD_FOR_NORMAL,
                        channel, newsItems));
                LogUtils.info(LOG_TAG, channel.name + " visible to user and expired, "
                        + "prepare to fetch remote news...");
            }
        }
    }

    @Override
    public void showHistoryNews(List<NewsItemModel> models, NewsLoadParams param) {
        if (models != null && models.size() > 0) {
            // 本地历史数据
            if (newsItems == null) {
                newsItems = models;
            } else {
                newsItems.addAll(models);
            }
            // Edge items are recomputed from the whole list after every merge, so the next request
            // starts from the current first and last items.
            dataHelper.setEdgeItems(newsItems);
            // 首次加载获取到数据之后，判断是否需要加载最新数据
            if(param != null && param.forceRefresh && dataHelper.isFetchable(param) && dataHelper.needsRefresh()) {
                // 数据过期，从网络取数据更新
                LogUtils.warn(LOG_TAG, channel.name + " history loaded, top item expired, " +
                        "prepare to fetch from remote...");
                // The refresh copies the history request but switches it to LOAD_FOR_NORMAL with
                // 20 items.
                NewsLoadParams refreshParam = new NewsLoadParams(param);
                refreshParam.loadType = NewsLoadParams.LOAD_FOR_NORMAL;
                refreshParam.requestCount = 20;
                presenter.refreshRemoteNews(refreshParam);
            }
            if (isAdded()) {
                // The adapter is created lazily on the first non-empty data and reused for every
                // later result.
                if (adapter == null) {
                    adapter = new NewsRecyclerViewAdapter(getContext(), newsItems);
                    recyclerView.setAdapter(adapter);
                }
                adapter.notifyDataSetChanged();
            }
            dataLoaded = true;
            // The empty layout is hidden here without the isAdded check that setEmptyState
            // applies.
            emptyLayout.setVisibility(View.GONE);
            checkLoadMore();
        } else {
            // 本地没有数据，则去网络请求数据
            NewsLoadParams refreshParam = new NewsLoadParams(param);
            // Empty history falls back to a remote FIRST_LOAD of 100 items, built from a copy of
            // the history request.
            refreshParam.loadType = NewsLoadParams.FIRST_LOAD;
            refreshParam.requestCount = 100;
            presenter.refreshRemoteNews(refreshParam);
            LogUtils.warn(LOG_TAG, channel.name + " history loaded, without any data," +
                    " prepare to fetch from remote...");
        }
    }

    @Override
    public void showNews(List<NewsItemModel> models) {
        mergeNews(models, null, false);
    }

    @Override
    public void showRemoteNews(List<NewsItemModel> models, NewsLoadParams param) {
        // full = true makes remote results go in front of the current list.
        mergeNews(models, param, true);

        // 显示刷新结果
        if (param.loadType == NewsLoadParams.LOAD_FOR_TOP) {
            boolean ret = models != null && models.size() > 0;
            if(ret) {
                // The count is put into the hint text; for example, 5 new items fill the format
                // with "5".
                String fmt = ApplicationHolder.getString(R.string.news_fresh_hint);
                SnackbarManager.getInstance().showText(String.format(fmt, String.valueOf(models.size())));
            } else {
                SnackbarManager.getInstance().showText(ApplicationHolder.getString(R.string.news_fresh_fail));
            }
            setRefreshResult(ret);
        }
        checkLoadMore();
    }

    @Override
    public void appendNews(List<NewsItemModel> models) {
        mergeNews(models, null, false);

        // The no-more footer is shown only when this page came back empty and either the channel
        // reports all data loaded or no network is available.
        boolean noMoreData = (models == null || models.size() == 0);
        boolean noMoreRemote = channel.dataLoaded || !NetworkUtils.isNetworkAvailable();
        if(isAdded() && adapter != null && noMoreData && noMoreRemote) {
            adapter.setNoMoreNews(true);
            // Position newsItems.size() is the slot right after the last news item.
            adapter.notifyItemChanged(newsItems.size());
        }
    }

    /**
     * Prepends when full is true and appends otherwise. startIndex is the old size: with 10 items
     * and 5 new ones from LOAD_FOR_TOP it notifies an insert at 0 of 5, and an appended page of 5
     * (param null) notifies an insert at 10 of 5. LOAD_FOR_NORMAL, FIRST_LOAD or a previously
     * empty list redraws everything instead.
     */
    private void mergeNews(List<NewsItemModel> models, NewsLoadParams param, boolean full) {
        if (models != null && models.size() > 0) {
            int startIndex = 0;
            if (newsItems == null) {
                newsItems = models;
            } else {
                startIndex = newsItems.size();
                if(full) {
                    newsItems.addAll(0, models);
                } else {
                    newsItems.addAll(models);
                }
            }
            dataHelper.setEdgeItems(newsItems);
            if(isAdded()) {
                if (adapter == null) {
                    adapter = new NewsRecyclerViewAdapter(getContext(), newsItems);
                    recyclerView.setAdapter(adapter);
                }
                boolean changed = startIndex != 0 && (param == null ||
                        (param.loadType != NewsLoadParams.LOAD_FOR_NORMAL
                                && param.loadType != NewsLoadParams.FIRST_LOAD));
                if(!changed) {
                    adapter.notifyDataSetChanged();
                } else {
                    adapter.notifyItemRangeInserted(full ? 0 : startIndex, models.size());
                }
            }
            dataLoaded = true;
        }
        // Only calls that carry a non-history param update the empty and refresh visibility; the
        // null-param calls from showNews and appendNews skip it.
        if(param != null && param.loadType != NewsLoadParams.HISTORY_LOAD) {
            updateVisibility();
        }
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        // loadingHintView is checked because this can be called before initViews has run.
        if (isAdded() && loadingHintView != null) {
            if (refreshing) {
                loadingHintView.setVisibility(View.VISIBLE);
                loadingHintView.setText(ApplicationHolder.getString(R.string.common_loading));
            } else {
                loadingHintView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setLoadingMore(boolean loading) {
        if (isAdded()) {
            // The loading flag only controls whether the reload button is visible.
            reloadButton.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    public void showRefreshFailed(boolean show) {
        if (isAdded()) {
            if (show) {
                loadingHintView.setVisibility(View.VISIBLE);
                loadingHintView.setText(ApplicationHolder.getString(R.string.news_fresh_fail));
            } else {
                loadingHintView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setEmptyState(boolean show) {
        if (isAdded()) {
            emptyLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void setRefreshResult(boolean success) {
        // refreshLayout is null until initViews runs.
        if(refreshLayout != null) {
            if(success) {
                refreshLayout.setRefreshSuccess();
            } else {
                refreshLayout.setRefreshError();
            }
        }
    }

    private void updateVisibility() {
        // An empty list hides the pull-to-refresh layout and shows the empty layout, the failure
        // hint and the reload button together.
        boolean empty = newsItems == null || newsItems.size() == 0;
        refreshLayout.setVisibility(empty ? View.GONE : View.VISIBLE);
        if (!empty) {
            setEmptyState(false);
        } else {
            setEmptyState(true);
            showRefreshFailed(true);
            setLoadingMore(true);
        }
    }

    public void setChannel(ChannelItemModel model) {
        channel = model;
        // category is the channel id as text; it is used in log lines and by the pager when a page
        // is destroyed.
        category = String.valueOf(model.channelId);
    }

    public ChannelItemModel getChannel() {
        return channel;
    }

    private void log(String msg) {
        LogUtils.info("NewsFragment", msg);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
        // The list is cleared and dropped so that any later merge starts a new one.
        if(newsItems != null) {
            newsItems.clear();
            newsItems = null;
        }
        presenter.onDestroy();
    }

    @Subscribe
    public void onNewsStateChangedEvent(NewsStateChangedEvent event) {
        // Nested scrolling is on only while the status is Close; when it is Open and this tab is
        // visible, the list also jumps back to the top.
        recyclerView.setNestedScrollingEnabled(event.mStatus == NewsStateChangedEvent.Status.Close);
        if (recyclerView != null && event.mStatus == NewsStateChangedEvent.Status.Open && getUserVisibleHint()) {
            log("onNewsStateChangedEvent=" + event.mStatus);
            recyclerView.scrollToPosition(0);
        }
        // Update times are refreshed only on a transition to Close, not on repeated Close events.
        if(event.mStatus != status) {
            status = event.mStatus;
            if (recyclerView != null && status == NewsStateChangedEvent.Status.Close && getUserVisibleHint()) {
                refreshUpdateTime();
            }
        }
    }

    @Subscribe
    public void onSwitchHomePage(SwitchHomePageEvent event) {
        if(event.tag.equals("home")) {
            boolean enabled = !BrowserSettings.getInstance().hideNews;
            // Switching back to home while news is shown and the status is Open turns nested
            // scrolling off.
            if(recyclerView != null && enabled && status == NewsStateChangedEvent.Status.Open) {
                recyclerView.setNestedScrollingEnabled(false);
            }
        }
    }

    @Subscribe
    public void onNetworkEvent(NetworkEvent event) {
        LogUtils.warn(LOG_TAG, "onNetworkEvent:" + category);
        if("com.mx.action.network.enabled".equals(event.getAction())) {
            // A restored network retries a first load only for a resumed tab that has no data yet,
            // under the same policy and Wi-Fi rule as onResume.
            boolean can = context != null && !dataLoaded && isResumed()
                    && (!isNewsEnabled() || NetworkUtils.isWifiNetwork());
            if(can) {
                // 重新尝试一次数据刷新
                presenter.refreshRemoteNews(dataHelper.createRequest(NewsLoadParams.FIRST_LOAD,
                        channel, newsItems));
            }
        }
    }

    // 刷新列表项中显示的更新时间
    private void refreshUpdateTime() {
        if(adapter != null && newsItems != null) {
            log("notifyItemRangeChangedForUpdateTime");
            // Passing a payload makes RecyclerView call the payload form of onBindViewHolder, so
            // the adapter can update just the time text rather than rebinding each row completely.
            adapter.notifyItemRangeChanged(0, newsItems.size(), new UpdatePayload());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public boolean isNewsEnabled() {
        return BrowserSettings.getInstance().newsUpdatePolicy;
    }

    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        // Each volume key press scrolls by the list's vertical scroll extent, so it moves about
        // one screenful; volume up at the top returns false so the key keeps its normal behaviour,
        // while volume down at the bottom loads the next page.
        if(BrowserSettings.getInstance().quickScrollByVolume) {
            if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                if(!isScrolledToTop()) {
                    int scrollBy = -recyclerView.computeVerticalScrollExtent(); 
                    recyclerView.smoothScrollBy(0, scrollBy);
                    return true;
                }
            } else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                if(!isScrolledToBottom()) {
                    int scrollBy = recyclerView.computeVerticalScrollExtent(); 
                    recyclerView.smoothScrollBy(0, scrollBy);
                    return true;
                } else {
                    presenter.loadMoreNews(dataHelper.createRequest(NewsLoadParams.LOAD_FOR_BOTTOM,
                            channel, newsItems));
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isScrolledToTop() {
        // Top means item 0 is fully visible, not merely partly shown.
        int pos = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        LogUtils.warn(LOG_TAG, "isTop: firstPos:" + pos + " offset:" + recyclerView.computeVerticalScrollOffset()
                );
        return pos == 0;
    }

    @Subscribe
    public void onSkinEvent(SkinEvent event) {
        if(event == null || adapter == null) {
            return;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Used as the marker payload sent by refreshUpdateTime.
     */
    public static class UpdatePayload {
        String tag;
    }

    private void checkLoadMore() {
        // Posted 100 ms later so it runs after the layout from the preceding notify calls; if the
        // last item is then fully visible, the footer is switched to the no-more state.
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(adapter != null && isScrolledToBottom()) {
                    adapter.setNoMoreNews(true);
                    adapter.notifyItemChanged(newsItems.size());
                }
            }
        }, 100);
    }

    private boolean isScrolledToBottom() {
        if(adapter != null && adapter.getItemCount() != 0) {
            int lastPos = ((LinearLayoutManager)recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
            // Bottom means the last adapter position is completely visible; an empty adapter never
            // counts as bottom.
            if(lastPos != RecyclerView.NO_POSITION && lastPos == recyclerView.getAdapter().getItemCount() - 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns off predictive item animations and catches IndexOutOfBoundsException in layout,
     * printing it instead of letting it propagate.
     */
    private static class NpaLinearLayoutManager extends LinearLayoutManager {
        public NpaLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public boolean supportsPredictiveItemAnimations() {
            return false;
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }
}
