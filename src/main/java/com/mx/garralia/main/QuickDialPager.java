/*
 * Fragment that pages between the two quick-dial pages of the home screen, the inflated first
 * layout and a second layout. currentPage and currentLayout track the selected page, and
 * lifecycle, key and back calls go only to that page. Otto bus events lock or unlock paging, jump
 * between pages and react to setting changes; the fragment is registered on the bus from onCreate
 * to onDestroy. During a swipe, TransitionHelper lays a bitmap of the first page's top area over
 * both pages and moves it with the swipe offset. onShow and onHide slide the current page so its
 * search bar lines up with the top before the address bar opens.
 */
package com.mx.garralia.main;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.mx.garralia.R;
import com.mx.garralia.event.AddQuickDialItemDialogStopEvent;
import com.mx.garralia.event.NewsStateChangedEvent;
import com.mx.garralia.event.QuickDialPageSkipEvent;
import com.mx.garralia.event.SettingChangeEvent;
import com.mx.garralia.homepage.homemainview.HomePagerAdapter;
import com.mx.garralia.homepage.hometop.MxHomeSearchPanel;
import com.mx.garralia.quickdial.IQuickDialState;
import com.mx.garralia.quickdial.MxQuickItemView;
import com.mx.garralia.quickdial.QuickDialEvent;
import com.mx.garralia.quickdial.QuickDialSecondLayout;
import com.mx.garralia.quickdial.core.CellState;
import com.mx.garralia.quickdial.core.DragEvent;
import com.mx.garralia.quickdial.core.QuickDialConfig;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.widget.BackPressHandler;
import com.mx.garralia.widget.IViewGroupState;
import com.mx.garralia.widget.viewpager.MxViewPager;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.view.ScreenUtils;
import com.squareup.otto.Subscribe;

import hugo.weaving.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class QuickDialPager extends Fragment implements KeyEventHandler, IQuickDialState, BackPressHandler {
    private static final String LOG_TAG = "QuickDialPager";
    private MxViewPager viewPager;
    private QuickDialFirstLayout firstPage = null;
    private QuickDialSecondLayout secondPage = null;

    private TransitionHelper transitionHelper;
    private ImageView disguiseImage;

    /**
     * hideNews value seen at the last check; onResume compares against it to find a change made
     * while the fragment was paused.
     */
    private boolean lastSettingFlag = false;
    private int currentPage = 0;
    /**
     * Pixels from the bottom of the status bar down to the search bar, measured by onShow and
     * reused by onHide; 0 means onShow has not measured it yet.
     */
    private int searchBarOffset;
    private IViewGroupState currentLayout = null;

    @Nullable
    @Override
    @DebugLog
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.home_view_pager, null);
        viewPager = (MxViewPager) contentView.findViewById(R.id.home_view_pager);
        disguiseImage = (ImageView) contentView.findViewById(R.id.home_disguise_searchpanel);
        firstPage = (QuickDialFirstLayout) inflater.inflate(R.layout.quick_dial_first_page, null);
        currentLayout = firstPage;
        secondPage = new QuickDialSecondLayout(getContext());
        // The pager always has exactly these two pages: index 0 is the first layout and index 1
        // the second.
        List<View> viewList = new ArrayList<View>();
        viewList.add(firstPage);
        viewList.add(secondPage);

        HomePagerAdapter adapter = new HomePagerAdapter(viewList);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(pageChangeListener);
        lastSettingFlag = BrowserSettings.getInstance().hideNews;
        return contentView;
    }

    @Subscribe
    public void onNewsStateChangedEvent(NewsStateChangedEvent event) {
        if (viewPager != null) {
            boolean isLock = event.mStatus == NewsStateChangedEvent.Status.Close;
            viewPager.setLockScroll(isLock);
        }
    }

    @Subscribe
    public void handleQuickDialPageSkipEvent(QuickDialPageSkipEvent event) {
        if (event.needScrollToLastQuickDial()) {
            resetSecondPage();
        }
        scrollToAddPageIfNeeded();
    }

    public void enableFirstPageScroll() {
        if (currentPage == 0 && firstPage != null) {
            firstPage.setScrollEnabled(true);
        }
    }

    public boolean isFirstPageAtTop() {
        return firstPage.isAtHome();
    }

    public boolean isAnyFolderOpen() {
        return !firstPage.isFolderClosed() || !secondPage.isFolderClosed();

    }

    public boolean isOnFirstPage() {
        return viewPager.getCurrentItem() == 0;
    }

    /**
     * startSmoothScroll pairs with stopSmoothScroll, which the page listener calls once the pager
     * goes idle.
     */
    public void resetToFirstPage() {
        viewPager.startSmoothScroll();
        viewPager.setCurrentItem(0);
    }

    /**
     * Only one page gets the call, with the first page taking priority; if neither folder is open
     * nothing happens.
     */
    public void setFolderOpen(boolean open) {
        if (!firstPage.isFolderClosed()) {
            firstPage.setFolderOpen(open);
        } else if (!secondPage.isFolderClosed()) {
            secondPage.setFolderVisible(open);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (currentLayout != null) {
            currentLayout.onResume();
        }
        // XOR is true only when the setting differs from the stored flag. For example, stored
        // false and now true gives true, so the flag flips to true and QuickDialEvent(1) is posted
        // once; the next resume with true gives false and posts nothing.
        boolean hideNewsChanged = BrowserSettings.getInstance().hideNews ^ lastSettingFlag;
        if (hideNewsChanged) {
            lastSettingFlag = !lastSettingFlag;
            BusProvider.getInstance().post(new QuickDialEvent(1));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (currentLayout != null) {
            currentLayout.onPause();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding the fragment passes false to whichever folder is open.
        if (hidden) {
            setFolderOpen(false);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregister in onDestroy, so the fragment stops receiving bus events once
        // destroyed.
        BusProvider.getInstance().register(this);
        transitionHelper = new TransitionHelper();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
        if (firstPage != null) {
            firstPage.onDestroy();
        }
        if (secondPage != null) {
            secondPage.onDestroy();
        }
    }

    @Override
    public void setKeyLocked(boolean islocked) {

    }

    /**
     * Routes by currentPage, which onPageSelected updates; returns false when the page is missing
     * or the index is neither 0 nor 1.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (currentPage == 0) {
            if (firstPage != null) {
                return firstPage.onKeyDown(keyCode, event);
            }
        } else if (currentPage == 1) {
            if (secondPage != null) {
                return secondPage.onKeyDown(keyCode, event);
            }
        }
        return false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Subscribe
    public void onDragEvent(DragEvent dragEvent) {
        int type = dragEvent.getEventType();
        if (type == 0) { //锁定
            viewPager.setLockScroll(true);
        } else if (type == 1) { //解锁
            viewPager.setLockScroll(false);
        }
    }

    @Subscribe
    public void onLockQuickDialPagerEvent(CellState cellState) {
        if (cellState.isUnlocked()) {
            viewPager.setLockScroll(true);
        } else {
            viewPager.setLockScroll(false);
        }
    }

    @Subscribe
    public void onSettingChanged(SettingChangeEvent event) {
        boolean isLockScroll = BrowserSettings.getInstance().hideNews;
        viewPager.setCurrentItem(0);
        viewPager.setLockScroll(isLockScroll);
    }

    @Override
    public boolean handlerBackPress() {
        if (currentPage == 0) {
            if (firstPage != null) {
                return firstPage.handleBackPress();
            }
        } else if (currentPage == 1) {
            if (secondPage != null) {
                return secondPage.isAtTop();
            }
        }
        return false;
    }

    @Override
    public void onShow() {
        View currentLayout = getCurrentLayout();
        View searchBar = currentLayout.findViewById(R.id.quick_search_bar);

        int[] searchBarLocationArray = new int[2];
        searchBar.getLocationOnScreen(searchBarLocationArray);

        searchBarOffset = searchBarLocationArray[1] - ScreenUtils.getStatusBarHeight(getActivity());
        AnimationSet aSet = new AnimationSet(true);
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, 0 - searchBarOffset);
        translateAnimation.setDuration(120);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(android.R.id.content);
                if (fragment != null && fragment instanceof MainFragment) {
                    MainFragment.class.cast(fragment).openAddressBar();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        aSet.addAnimation(translateAnimation);

        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(48);
        alphaAnimation.setStartOffset(72);
        aSet.addAnimation(alphaAnimation);

        aSet.setInterpolator(new DecelerateInterpolator());
        aSet.setFillAfter(true);
        currentLayout.startAnimation(aSet);
    }

    @Override
    public void onHide() {
        View currentLayout = getCurrentLayout();

        if (searchBarOffset != 0) {
            AnimationSet aSet = new AnimationSet(true);

            TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0 - searchBarOffset, 0);
            translateAnimation.setDuration(120);
            aSet.addAnimation(translateAnimation);

            AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
            alphaAnimation.setDuration(48);
            aSet.addAnimation(alphaAnimation);

            aSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            aSet.setInterpolator(new AccelerateDecelerateInterpolator());
            aSet.setFillAfter(true);
            currentLayout.startAnimation(aSet);
        }
    }

    @Override
    public int getState() {
        View currentLayout = getCurrentLayout();
        View searchBar = currentLayout.findViewById(R.id.quick_search_bar);

        int searchIconX = 0;
        if (searchBar != null && searchBar instanceof MxHomeSearchPanel) {
            searchIconX = MxHomeSearchPanel.class.cast(searchBar).getXOfSearchIcon();
        }
        return searchIconX;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Falls back to the first page before any page is set; currentLayout only ever holds one of
     * the two page views, so the cast to View holds.
     */
    private View getCurrentLayout() {
        if (currentLayout != null) {
            return View.class.cast(currentLayout);
        } else {
            return firstPage;
        }
    }

    /**
     * Jumps to the last page only when all of these hold: news is shown, the second page has
     * items, and the first page has more items than its span limit for index 0 (a limit of 4 needs
     * 5 items). The first page's last cell must also be a quick item whose title is not the common
     * add text.
     */
    private void scrollToAddPageIfNeeded() {
        boolean hideNews = BrowserSettings.getInstance().hideNews;
        if (hideNews)
            return;

        boolean result = false;
        if (secondPage.getQuickItemCount() != 0) {
            if (firstPage.getQuickItemCount() >= QuickDialConfig.getInstance().
                    getSpanLimit(0) + 1) {
                View lastView = firstPage.getDragCellLayer().getLastView();
                if (lastView instanceof MxQuickItemView) {
                    if (!getString(R.string.common_add).equals(MxQuickItemView.class.cast(lastView).getTitleView().getText())) {
                        result = true;
                    }
                }
            }
        }
        if (result) {
            // Last adapter index, which is 1 with the two pages built in onCreateView.
            int count = viewPager.getAdapter().getCount() - 1;
            if(viewPager.getCurrentItem() != count){
                viewPager.startSmoothScroll();
                viewPager.setCurrentItem(count);
            }
        }
    }

    private void resetSecondPage() {
        secondPage.scrollToBottom();
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            transitionHelper.onPageOffset(positionOffset);
            transitionHelper.moveSnapshot(positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            if (position == 0) {
                firstPage.onResume();
                secondPage.onPause();
                currentLayout = firstPage;
            } else if (position == 1) {
                secondPage.onResume();
                firstPage.onPause();
                currentLayout = secondPage;
                BusProvider.getInstance().post(new QuickDialEvent(1));
                FlurryAnalytics.logEvent("quick_dial_pager_scroll_to_two");
            }

            currentPage = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Starting a drag posts an event that stops the add-item dialog; settling to idle ends
            // the smooth scroll started by resetToFirstPage or scrollToAddPageIfNeeded.
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                BusProvider.getInstance().post(new AddQuickDialItemDialogStopEvent());
            } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                viewPager.stopSmoothScroll();
            }
        }
    };

    private class TransitionHelper {
        /**
         * Swipe offset from the previous onPageScrolled call; 0 means the pager was resting on a
         * page.
         */
        private float lastOffset = 0;

        void onPageOffset(float offset) {
            // The snapshot is shown when the offset leaves 0 and hidden when it returns to 0; a
            // failure while building the bitmap is caught and printed so paging keeps working.
            if (lastOffset == 0 && offset != 0) {
                try {
                    showSnapshot();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (lastOffset != 0 && offset == 0) {
                hideSnapshot();
            }
        }

        /**
         * Copies the first page's top layout from its drawing cache into a new bitmap on
         * disguiseImage, then hides the real top layouts of both pages so only the snapshot shows.
         * The image starts at y 0 on the first page and at minus the scroll distance on the
         * second.
         */
        private void showSnapshot() {
            View topLayout = firstPage.getTopLayout();
            if (topLayout != null) {

                topLayout.buildDrawingCache();
                topLayout.setDrawingCacheEnabled(true);
                Bitmap b = Bitmap.createBitmap(topLayout.getDrawingCache(), 0, 0, topLayout.getWidth(), topLayout.getHeight());
                topLayout.destroyDrawingCache();
                disguiseImage.setImageBitmap(b);

                firstPage.enterEditMode();

                secondPage.hideTopLayout();

                disguiseImage.setVisibility(View.VISIBLE);

                if (currentPage == 0) {
                    disguiseImage.setY(0);
                } else if (currentPage == 1) {
                    disguiseImage.setY(-getScrollDistance());
                }
            }
        }

        private void hideSnapshot() {
            firstPage.exitEditMode();

            secondPage.showTopLayout();

            disguiseImage.setVisibility(View.GONE);
        }

        private void moveSnapshot(float offset) {
            // Within one swipe the offset changes only a little per frame, so a jump over 0.5 is
            // read as crossing a page edge, and a 0 at either end counts as 1. For example,
            // lastOffset 0 with offset 0.95 gives a gap of 0.95 - 1 = -0.05, and lastOffset 0.98
            // with offset 0 gives 1 - 0.98 = 0.02.
            float gap = offset - lastOffset;
            if (Math.abs(gap) > 0.5) {
                lastOffset = lastOffset == 0 ? 1 : lastOffset;
                float left = offset != 0 ? offset : 1;
                gap = left - lastOffset;
            }
            // The image moves against the offset change, scaled by the scroll distance; with a
            // distance of 100 at y -100, a gap of -0.05 gives -100 + 5 = -95. A positive result is
            // reduced by one scroll distance.
            float scrollY = disguiseImage.getY() - (gap * getScrollDistance());

            float edgeValue = scrollY > 0 ? (scrollY - getScrollDistance()) : scrollY;


            disguiseImage.setY(edgeValue);
            lastOffset = offset;
        }

        /**
         * Height difference of the two pages' top layouts, so 300 and 200 give 100; returns 0 if
         * the first page has no top layout.
         */
        private int getScrollDistance() {
            View topLayout = firstPage.getTopLayout();
            return topLayout != null ? topLayout.getHeight() - getSecondTopHeight() : 0;
        }

        private int getSecondTopHeight() {
            return secondPage.getTopLayout().getHeight();
        }
    }
}
