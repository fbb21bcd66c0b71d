/*
 * Inflates the tab strip, scroller and pager, wires the edit button and page changes, registers
 * with the event bus and the application's activity callbacks, and starts the first load with a
 * sync. loadChannels reads the channels on a TaskManager thread and posts them back. On the UI
 * thread, showChannels copies the lists, numbers their order, creates or updates the pager
 * adapter, rebuilds the tabs and selects the default channel. The destroyed flag stops posted work
 * after onDestroy, which the owner must call to undo both registrations. Keys reach the current
 * news list only while the scroll state is not Open.
 */
package com.mx.garralia.homepage.news.view;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.homepage.homemainview.ScrollListener;
import com.mx.garralia.homepage.news.channel.ChannelManager;
import com.mx.garralia.homepage.news.channel.ChannelState;
import com.mx.garralia.homepage.news.datamodel.ChannelItemModel;
import com.mx.garralia.homepage.news.repository.NewsRepositoryManager;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.bus.BusProvider;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * The news feed at the bottom of the home page: a row of channel tabs with an edit button above
 * one page of news per channel. The user's channels come from the news repository (the default
 * channel until any are stored) and are synced with the server once the feed is built; a
 * finished sync reloads them. The edit button opens ChannelEditActivity, and the channels are
 * read again when the page's activity resumes after it.
 */
public class MxInfoFlowLayout extends LinearLayout implements ScrollListener {
    private final LinearLayout tabStrip;
    private final HorizontalScrollView tabScroller;
    private final ViewPager viewPager;
    private NewsFragmentPagerAdapter pagerAdapter;
    /**
     * Hold the lists last shown. The pager and the editor receive new list objects built from
     * them, but the ChannelItemModel objects inside are the same ones.
     */
    private final List<ChannelItemModel> userChannels = new ArrayList<>();
    private final List<ChannelItemModel> otherChannels = new ArrayList<>();
    /**
     * Updated through ScrollListener.onStateChanged; onKeyDown forwards keys only when the state
     * is not Open.
     */
    private ScrollState scrollState = ScrollState.Open;
    /**
     * Set when the editor is opened, so that the next resume of this page's activity reloads the
     * channels once.
     */
    private boolean editing = false;
    /**
     * Stops runnables that were posted before onDestroy from touching the views.
     */
    private boolean destroyed = false;

    public MxInfoFlowLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.home_news_flow_layout, this, true);
        tabScroller = (HorizontalScrollView) findViewById(R.id.news_channel_tab_scroller);
        tabStrip = (LinearLayout) findViewById(R.id.news_channel_tabs);
        viewPager = (ViewPager) findViewById(R.id.news_view_pager);
        findViewById(R.id.news_channel_edit).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openChannelEditor();
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The adapter is null until the first showChannels, so this check covers page
                // events that arrive before then.
                if (pagerAdapter != null) {
                    pagerAdapter.setCurrentPosition(position);
                }
                selectTab(position);
            }
        });
        // Both registrations made here are undone only in onDestroy.
        BusProvider.getInstance().register(this);
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(editorReturn);
        // Only the first load asks for a server sync.
        loadChannels(true);
    }

    /** Reads the channels off the main thread; syncs them with the server when asked. */
    void loadChannels(final boolean sync) {
        TaskManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The true call supplies the user list and the false call supplies the other list,
                // as their use below shows.
                List<ChannelItemModel> user = NewsRepositoryManager.getInstance().getChannels(true);
                List<ChannelItemModel> other = NewsRepositoryManager.getInstance().getChannels(false);
                // When nothing is stored for the user, all of ChannelManager's channels are used
                // instead.
                if (user == null || user.isEmpty()) {
                    user = new ArrayList<>(ChannelManager.getInstance().getAllChannels());
                }
                final List<ChannelItemModel> userResult = user;
                final List<ChannelItemModel> otherResult = other != null ? other : new ArrayList<ChannelItemModel>();
                // Views may only be touched on the UI thread, so the result is posted back. The
                // destroyed flag is checked there because the layout may be gone by the time the
                // runnable runs.
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (!destroyed) {
                            showChannels(userResult, otherResult);
                        }
                    }
                });
                // The sync runs on the worker thread after the result has been posted.
                // onChannelState reloads the channels whenever an enabled ChannelState event
                // arrives.
                if (sync) {
                    NewsRepositoryManager.getInstance().syncChannels();
                }
            }
        });
    }

    /**
     * Runs on the UI thread and replaces the shown channels, pages and tabs with the given lists.
     */
    void showChannels(List<ChannelItemModel> user, List<ChannelItemModel> other) {
        userChannels.clear();
        userChannels.addAll(user);
        otherChannels.clear();
        otherChannels.addAll(other);
        // Each channel's order mirrors its list position; for example, the third channel gets
        // order 2.
        for (int i = 0; i < userChannels.size(); i++) {
            userChannels.get(i).order = i;
        }
        if (pagerAdapter == null) {
            // The pager needs a FragmentActivity's fragment manager. With any other context the
            // method returns here, before the tabs are built.
            if (!(getContext() instanceof FragmentActivity)) {
                return;
            }
            pagerAdapter = new NewsFragmentPagerAdapter(
                    ((FragmentActivity) getContext()).getSupportFragmentManager(), new ArrayList<>(userChannels));
            viewPager.setAdapter(pagerAdapter);
        } else {
            pagerAdapter.setChannels(new ArrayList<>(userChannels));
            pagerAdapter.notifyDataSetChanged();
        }
        buildTabs();
        int selected = 0;
        // Starts on ChannelManager's default channel. indexOf returns -1 when that channel is not
        // in the list, and Math.max turns this into 0.
        ChannelItemModel selectedChannel = ChannelManager.getInstance().getDefaultChannel(userChannels);
        if (selectedChannel != null) {
            selected = Math.max(0, userChannels.indexOf(selectedChannel));
        }
        // The jump is not animated. selectTab is called directly so the tabs are marked even when
        // the page position does not change.
        viewPager.setCurrentItem(selected, false);
        selectTab(selected);
    }

    /**
     * Rebuilds one TextView tab per user channel. A click moves the pager, and the page listener
     * then selects the tab.
     */
    private void buildTabs() {
        tabStrip.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < userChannels.size(); i++) {
            final int position = i;
            TextView tab = (TextView) inflater.inflate(R.layout.home_news_channel_tab, tabStrip, false);
            tab.setText(userChannels.get(i).name);
            tab.setGravity(Gravity.CENTER);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position, true);
                }
            });
            tabStrip.addView(tab);
        }
    }

    /**
     * Marks only the tab at position as selected, then scrolls the strip so that tab sits a third
     * of the strip's width from its left edge. For example, a tab at left 900 in a 600-wide strip
     * scrolls to 700; targets below 0 stop at 0.
     */
    private void selectTab(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setSelected(i == position);
        }
        // Guards against a position past the tabs, for example before any tabs exist.
        if (position < tabStrip.getChildCount()) {
            View tab = tabStrip.getChildAt(position);
            tabScroller.smoothScrollTo(Math.max(0, tab.getLeft() - tabScroller.getWidth() / 3), 0);
        }
    }

    /**
     * Sends new lists of the current user and other channels as extras, and sets editing before
     * starting so editorReturn reloads when this page's activity resumes.
     */
    void openChannelEditor() {
        Intent intent = new Intent(getContext(), ChannelEditActivity.class);
        intent.putParcelableArrayListExtra("news_channel_user", new ArrayList<>(userChannels));
        intent.putParcelableArrayListExtra("news_channel_sys", new ArrayList<>(otherChannels));
        editing = true;
        getContext().startActivity(intent);
    }

    /** Back from the channel editor, which stored the channels when it finished: they are read again. */
    private final Application.ActivityLifecycleCallbacks editorReturn = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityResumed(Activity activity) {
            // Only the activity hosting this layout matches, and only once per opening of the
            // editor.
            if (activity == getContext() && editing) {
                editing = false;
                // No sync here; the stored channels are simply read again.
                loadChannels(false);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    @Subscribe
    public void onChannelState(ChannelState state) {
        // The reload is posted to the UI thread, where the destroyed flag is checked before it
        // starts.
        if (state.enabled) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (!destroyed) {
                        loadChannels(false);
                    }
                }
            });
        }
    }

    /**
     * Returns null when there are no pages, or when the current item is not a NewsFragment whose
     * view has been created.
     */
    private NewsFragment currentFragment() {
        if (pagerAdapter == null || pagerAdapter.getCount() == 0) {
            return null;
        }
        Fragment fragment = (Fragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
        return fragment instanceof NewsFragment && fragment.getView() != null ? (NewsFragment) fragment : null;
    }

    /** True when the current channel's list shows its first row (or nothing is shown yet). */
    public boolean isAtTop() {
        NewsFragment fragment = currentFragment();
        return fragment == null || fragment.isScrolledToTop();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NewsFragment fragment = currentFragment();
        // When this returns false, the caller handles the key itself.
        return scrollState != ScrollState.Open && fragment != null && fragment.handleKeyEvent(keyCode, event);
    }

    @Override
    public void onStateChanged(ScrollState status) {
        scrollState = status;
    }

    @Override
    public void onScrolled(int scrollY, int totalY) {
    }

    /**
     * Safe to call more than once; only the first call unregisters from the bus and the lifecycle
     * callbacks.
     */
    public void onDestroy() {
        if (!destroyed) {
            destroyed = true;
            BusProvider.getInstance().unregister(this);
            ((Application) getContext().getApplicationContext()).unregisterActivityLifecycleCallbacks(editorReturn);
        }
    }
}
