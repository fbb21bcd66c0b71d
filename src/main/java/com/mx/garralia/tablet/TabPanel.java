/*
 * Horizontal tab strip: a scrollable TabGroup holds a TabWidget row of tab indicator views,
 * followed by a fixed-width panel with the add-new-tab button. Each tab view stores its TabItem in
 * its tag, and the TabWidget's currentIndex names the selected child. Selection, removal and
 * clicks all go through the TabWidget, which reports to the owner's TabPanelEventListener. Tabs
 * get the fixed tabWidth and tabHeight from resources and are spaced by tabWidgetCoverWidth, and
 * the selected tab is drawn on top. Activating a newly added tab at a non-zero index is deferred
 * through the handler.
 */
package com.mx.garralia.tablet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.menu.MxContextMenu;
import com.mx.garralia.menu.core.MxMenuItem;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.brisarex.log.LogUtils;

public class TabPanel extends LinearLayout implements android.view.View.OnClickListener, MxContextMenu.MxContextMenuListener, ITabPanel {

    /**
     * Holds the add-new-tab button; it slides left when a layout pass moves it left, and the
     * button is made unclickable while a tab slides in.
     */
    private FrameLayout newTabPanel;
    private TabGroup tabGroup;
    private TabWidget tabWidget;
    /**
     * Milliseconds used both for the new-tab panel slide and as the delay before a background tab
     * is scrolled into view.
     */
    private final int animationDuration = 300;
    /**
     * The only implementation, set in init, selects the clicked tab through setCurrentTab(index).
     */
    interface TabChangeListener {
        public void onTabClick(int index, boolean bUserSwitch);
    }

    /**
     * The row of tab views inside tabGroup; a child's position in this layout is its tab index.
     */
    public class TabWidget extends LinearLayout {

        /**
         * Index of the selected child: -1 once removeTab removes the last tab, and reset to 0 by
         * clearItems.
         */
        private int currentIndex = 0;

        /**
         * Ensures the LayoutTransition is built only once, on the first insert at index 1.
         */
        private boolean animationSet;

        private TabChangeListener tabChangeListener;

        public TabWidget(Context context) {
            super(context);
            setup();
        }

        private void setup() {
            setOrientation(LinearLayout.HORIZONTAL);
            setFocusable(false);
        }

        protected boolean laidOut;
        private OnClickListener tabClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicking the already selected tab does nothing; any other index is reported with
                // bUserSwitch true.
                int index = indexOfView(v);
                if (currentIndex != index) {
                    if (tabChangeListener != null)
                        tabChangeListener.onTabClick(index, true);
                }
            }
        };

        private OnClickListener closeClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                // the close button's tag holds its tab indicator view
                View tabIndicator = (View) v.getTag();
                // Passes the index of the tab that owns the clicked close button to canCloseTab,
                // so the listener decides what happens to that tab.
                int index = indexOfView(tabIndicator);
                tabPanelEventListener.canCloseTab(index);
            }
        };

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            laidOut = true;
            super.onSizeChanged(w, h, oldw, oldh);
        }

        void setTabChangeListener(TabChangeListener l) {
            tabChangeListener = l;
        }

        private void setupAnimation() {
            LogUtils.warn("TabPanel", "setTabWidgetAnimation is working");

            animationSet = true;

            LayoutTransition transition = new LayoutTransition();

            // animIn moves y from tabHeight to 0 and animOut does the reverse; the
            // LayoutTransition runs them for the child being added or removed.
            ObjectAnimator animIn = ObjectAnimator.ofFloat(this, "y", tabHeight, 0);
            ObjectAnimator animOut = ObjectAnimator.ofFloat(this, "y", 0, tabHeight);

            // Sibling tabs shift at once when a tab appears, and a disappearing tab animates for
            // 150 ms.
            transition.setDuration(LayoutTransition.CHANGE_APPEARING, 0);
            transition.setStartDelay(LayoutTransition.APPEARING, 0);
            transition.setDuration(LayoutTransition.DISAPPEARING, 150);
            transition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
            transition.setAnimator(LayoutTransition.APPEARING, animIn);
            // The add button is disabled while a tab slides in, so no new tab can be requested
            // until the slide ends.
            animIn.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationStart(Animator animation) {
                    newTabPanel.findViewById(R.id.add_new_tab_btn).setClickable(false);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    newTabPanel.findViewById(R.id.add_new_tab_btn).setClickable(true);
                }

            });
            transition.getAnimator(LayoutTransition.CHANGE_APPEARING).addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                }
            });
            transition.setAnimator(LayoutTransition.DISAPPEARING, animOut);

            setLayoutTransition(transition);

        }

        /**
         * The tag is set in TabItem.init, so this cast holds for every view added through
         * addTabView.
         */
        private TabItem toTabItem(Object obj) {
            return (TabItem) obj;
        }

        public void setCurrentTab(int index, boolean bUserSwitch) {
            setCurrentTab(index, bUserSwitch, true);
        }

        /**
         * With showTab false the strip does not scroll; removeTab relies on this so that removal
         * causes no scrolling.
         */
        public void setCurrentTab(int index, boolean bUserSwitch, boolean showTab) {
            LogUtils.warn("TabPanel", "setCurrentItem: index: " + index);

            // An out-of-range index is ignored and the selection stays unchanged, for example
            // index 3 when there are three tabs.
            if (index < 0 || index >= getChildCount())
                return;

            // getChildAt returns null when currentIndex is -1, so there is nothing to deselect
            // after the last tab has been removed.
            if (getChildAt(currentIndex) != null) {
                TabItem item = toTabItem(getChildAt(currentIndex).getTag());

                item.getItemView().setSelected(false);
                item.setSelected(false);
            }

            if (index != currentIndex) {
                // onTabSwitch is called only for a changed index when bUserSwitch is false, and it
                // always receives true as its second argument.
                if (!bUserSwitch && tabPanelEventListener != null) {
                    tabPanelEventListener.onTabSwitch(index, true);
                }
            }

            currentIndex = index;
            TabItem item = toTabItem(getChildAt(currentIndex).getTag());

            item.getItemView().setSelected(true);
            item.setSelected(true);
            laidOut = true;

            if(showTab)
                ensureTabVisible(item.getItemView());

            // Runs after currentIndex is updated, so the newly selected tab gets the selected
            // title colour.
            updateTitleColors();
            tabWidget.invalidate();
        }

        public void setCurrentTab(int index) {
            setCurrentTab(index, false);
        }

        /**
         * Removes the tab when bUserSwitch is true, when the listener allows it, or when there is
         * no listener. With tabs 0 to 4 and tab 2 selected, removing 2 with nextTab 2 selects the
         * former tab 3, which now sits at index 2. Removing a tab before the selected one moves
         * the selection down by one, and removing a tab after it leaves the selection alone.
         */
        public void removeTab(int index, boolean bUserSwitch, int nextTab) {
            boolean remove = false;
            if (tabPanelEventListener != null) {
                // Because of short-circuit evaluation, canCloseTab is not asked when bUserSwitch
                // is true.
                if (bUserSwitch || tabPanelEventListener.canCloseTab(index))
                    remove = true;
            } else {
                remove = true;
            }

            if (remove) {
                int tabIndex = getCurTabIndex();
                if (tabIndex == index) {
                    LogUtils.warn("TabPanel", "TabPanel removeItem is working");

                    removeViewAt(index);
                    final int tabCount = getChildCount();

                    if (tabCount > 0) {
                        // Clamp for removing the last tab: with five tabs and tab 4 selected,
                        // removing 4 leaves tabCount 4, so nextTab 4 becomes 3.
                        if (nextTab >= tabCount) {
                            nextTab = tabCount - 1;
                        }
                        LogUtils.warn("removeItem",
                                "removeItem(); next active index=" + nextTab + " tabCount: " + tabCount + " tabIndex: "
                                        + index);
                        setCurrentTab(nextTab, bUserSwitch, false);
                    } else {
                        // -1 marks that nothing is selected; the next setCurrentTab skips the
                        // deselect step for it.
                        currentIndex = -1;
                    }
                } else {
                    removeViewAt(index);
                    // Keeps the same tab selected: with tab 3 selected, removing tab 1 selects
                    // index 2, which onTabSwitch reports as a switch when bUserSwitch is false.
                    if (tabIndex > index) {
                        tabIndex -= 1;
                        setCurrentTab(tabIndex, bUserSwitch, false);
                    }
                }
            }
        }

        public void removeItem(int tabIndex, boolean toClose) {
            // A negative tabIndex gives nextTab 0; toClose becomes bUserSwitch, so true removes
            // the tab without asking canCloseTab.
            int nextTab = (tabIndex >= 0 ? tabIndex : 0);
            LogUtils.warn("TabPanel", "TabPanel removeItem is workingnextTab" + nextTab + "  tabIndex" + tabIndex);

            removeTab(tabIndex, toClose, nextTab);
        }

        public int getCurTabIndex() {
            return currentIndex;
        }

        public View getTabView(int index) {
            return getChildAt(index);
        }

        public TabItem getTabItem(int index) {
            // The index must be in range: getChildAt returns null otherwise, and the getTag call
            // then throws.
            return toTabItem(getChildAt(index).getTag());
        }

        public View getSelectItemView() {
            if (currentIndex >= 0 || currentIndex < getChildCount()) {
                return getChildAt(currentIndex);
            } else {
                throw new IllegalStateException("invalid selected index :" + currentIndex);
            }
        }

        /**
         * Compares the tab's window x with the tabGroup's window bounds and scrolls by exactly one
         * tab width per call. With the group at 0 to 300 and tabWidth 90, a tab at x 250 leaves
         * 50, which is less than 90, so the strip scrolls right by 90; a tab at x -40 makes it
         * scroll left by 90.
         */
        public void ensureTabVisible(View tab) {
            LogUtils.warn("TabPanel", "checkTabPosition is working");
            Rect rect = new Rect();
            tab.getGlobalVisibleRect(rect);
            int windowLeft[] = new int[2];
            tab.getLocationInWindow(windowLeft);
            int tabLeft = windowLeft[0];

            LogUtils.warn("TabPanel", "selectTabRect: left: " + rect.left + "  right: " + rect.right + " window.x: "
                    + windowLeft[0] + " itemWidth:" + tabWidth);

            int location[] = new int[2];
            tabGroup.getLocationInWindow(location);
            int left = location[0];
            int right = left + tabGroup.getWidth();
            LogUtils.warn("TabPanel", "mTabGroup: left: " + left + "  right: " + right + "width:" + tabWidget.getWidth());

            // scroll by one tab width when the tab lies outside the visible group
            if (tabLeft < left) {
                int horizontal = tabWidth;
                int vertical = tabGroup.getHeight() + tabGroup.getPaddingTop();
                tabGroup.setSmoothScrollingEnabled(true);
                tabGroup.smoothScrollBy(-horizontal, vertical);
            } else if (right - tabLeft < tabWidth) {
                int horizontal = tabWidth;
                int vertical = tabGroup.getHeight() + tabGroup.getPaddingTop();
                tabGroup.setSmoothScrollingEnabled(true);
                tabGroup.smoothScrollBy(horizontal, vertical);
            }

        }

        /**
         * Linear search by equals; returns -1 when the view is not a child.
         */
        private int indexOfView(View view) {
            int index = -1;
            for (int i = 0; i < getChildCount(); ++i) {
                if (getChildAt(i).equals(view)) {
                    index = i;
                    break;
                }
            }
            return index;
        }

        /**
         * A tab activated at index 0 is selected at once; at any other index the selection is
         * posted to the handler, so it runs after this call returns. A tab added in the background
         * is scrolled into view after animationDuration.
         */
        public void addTab(TabItem item, boolean activeTab, int index) {
            addTabView(item, index);

            if (activeTab) {
                if (index == 0) {
                    tabWidget.setCurrentTab(index);
                } else {
                    handler.obtainMessage(MSG_ACTIVITE_TAB, index, -1).sendToTarget();
                }
            } else {
                tabWidget.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        tabWidget.ensureTabVisible(tabWidget.getTabView(index));
                    }
                }, animationDuration);
            }
        }

        private void addTabView(TabItem item, int index) {
            View tabIndicator = item.itemView;

            // Default layout params of tabWidth by tabHeight with weight 1 are applied only when
            // the inflated view has none.
            if (tabIndicator.getLayoutParams() == null) {
                int w = tabWidth;
                int h = tabHeight;
                LayoutParams lp = new LayoutParams(w, h, 1);
                lp.setMargins(0, 0, 0, 0);
                tabIndicator.setLayoutParams(lp);
            }

            // The transition is installed on the first insert at index 1, so inserts made before
            // it, such as the first tab at index 0, do not animate.
            if (index == 1) {
                if (!animationSet)
                    setupAnimation();
            }

            tabIndicator.setClickable(true);
            super.addView(tabIndicator, index);
            tabIndicator.setOnClickListener(tabClickListener);
            tabIndicator.setOnLongClickListener(longClickListener);

            // The close view's tag holds its indicator, which closeClickListener uses to find the
            // tab index.
            item.closeView.setOnClickListener(closeClickListener);
        }

        /**
         * Every tab is measured at exactly tabWidth by tabHeight, and one tabWidgetCoverWidth is
         * added for each gap: four tabs with a cover width of 10 add 30 to the width.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            int width = getMeasuredWidth();
            final int count = getChildCount();
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                child.measure(MeasureSpec.makeMeasureSpec(tabWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(tabHeight, MeasureSpec.EXACTLY));
                LogUtils.warn("TabPanel", "###child width" + child.getWidth());
            }
            width += (count - 1) * tabWidgetCoverWidth;
            setMeasuredDimension(width, this.getMeasuredHeight());
        }

        /**
         * Places tabs left to right, each centred vertically in the padded height and shifted by
         * top margin minus bottom margin. The next tab starts after the right margin, the tab
         * width and tabWidgetCoverWidth, matching the extra width that onMeasure added.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            final int childSpace = getHeight() - getPaddingTop() - getPaddingBottom();
            final int childCount = getChildCount();

            int childLeft = getPaddingLeft();
            LayoutParams msp;
            for (int i = 0; i < childCount; i++) {

                View child = getChildAt(i);
                int childHeight = child.getMeasuredHeight();
                int childWidth = child.getMeasuredWidth();
                msp = (LayoutParams) child.getLayoutParams();
                int childTop = ((childSpace - childHeight) / 2) + msp.topMargin - msp.bottomMargin + getPaddingTop();
                LogUtils.warn("TabPanel", "childSpace :" + childSpace + "  childHeight: " + childHeight + " marginTop: "
                        + msp.topMargin + "  marginBottom: " + msp.bottomMargin + "  paddingTop: " + getPaddingTop()
                        + "  paddingLeft: " + getPaddingLeft());

                childLeft += msp.leftMargin;
                child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
                childLeft += msp.rightMargin + childWidth + tabWidgetCoverWidth;
            }
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);

            // After super has drawn them, the children are drawn again from last to first, so
            // lower-index tabs paint over higher-index ones where they overlap.
            for (int i = getChildCount() - 1; i >= 0; i--) {
                final View child = getChildAt(i);
                drawChild(canvas, child, getDrawingTime());
            }

            // draw the selected tab last so it stays on top
            View view = getChildAt(currentIndex);
            if (view != null)
                drawChild(canvas, view, getDrawingTime());
        }
    }

    /**
     * May be null; most calls check it before use.
     */
    private ITabPanel.TabPanelEventListener tabPanelEventListener;

    /**
     * Receives the menu item clicks forwarded by onMxMenuItemClick.
     */
    protected MxMenuItem.OnMenuItemClickListener menuListener;

    /**
     * Message code for deferred tab activation; arg1 carries the tab index.
     */
    private static final int MSG_ACTIVITE_TAB = 256;

    public Context context;

    /**
     * These defaults are replaced in init by resource dimensions in pixels, truncated to int.
     */
    protected int newTabWidth = 31;

    public int tabWidth = 90;

    public int tabHeight = 41;

    /**
     * Pixel spacing added between adjacent tabs in both measure and layout.
     */
    private int tabWidgetCoverWidth;

    private static final String LOG_TAG = "TabPanel";

    public TabPanel(Context context, MxMenuItem.OnMenuItemClickListener listener) {
        super(context);
        menuListener = listener;
        this.context = context;
        init();
    }

    /**
     * Reads the dimensions before building the views that measure with them. The tab group comes
     * first and the new-tab panel follows it with weight 1. applySkin runs while there are no tabs
     * yet, so at this point it only sets the background colour.
     */
    void init() {
        setOrientation(LinearLayout.HORIZONTAL);

        newTabWidth = (int) getContext().getResources().getDimension(R.dimen.tb_new_tab_width);

        tabWidth = (int) getContext().getResources().getDimension(R.dimen.tb_tab_width);
        tabHeight = (int) getContext().getResources().getDimension(R.dimen.tb_tab_height);
        tabWidgetCoverWidth = getContext().getResources().getDimensionPixelSize(R.dimen.tab_widget_cover_width);

        tabGroup = (TabGroup) View.inflate(getContext(), R.layout.tp_custom_tab_group, null);
        tabWidget = new TabWidget(getContext());
        // A tab click ends up in setCurrentTab(index) with bUserSwitch false, so the listener's
        // onTabSwitch is called with the new index.
        tabWidget.setTabChangeListener(new TabChangeListener() {

            @Override
            public void onTabClick(int index, boolean bUserSwitch) {
                tabWidget.setCurrentTab(index);
            }
        });
        tabGroup.addView(tabWidget);
        addView(tabGroup);

        newTabPanel = (FrameLayout) View.inflate(getContext(), R.layout.tp_new_tbl_panel, null);
        newTabPanel.findViewById(R.id.add_new_tab_btn).setOnClickListener(this);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
        addView(newTabPanel, lp);
        newTabPanel.addOnLayoutChangeListener(new OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                       int oldRight, int oldBottom) {

                LogUtils.warn(LOG_TAG, "left:" + left + "   oldLeft:" + oldLeft);

                // Only leftward moves are animated, sliding the button from its old x to its new x
                // over animationDuration; rightward moves happen without animation.
                if (left < oldLeft) {
                    ObjectAnimator animator = ObjectAnimator.ofFloat(newTabPanel, "x", oldLeft, left);
                    animator.setDuration(animationDuration);
                    animator.start();
                }

            }
        });
        applySkin();
    }

    /**
     * Without an explicit Looper, the handler is bound to the looper of the thread that constructs
     * the panel; MSG_ACTIVITE_TAB selects tab arg1 with bUserSwitch false, which notifies
     * onTabSwitch.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ACTIVITE_TAB:
                    tabWidget.setCurrentTab(msg.arg1, false);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Wraps one inflated indicator: itemView's tag points back to this item, and closeView's tag
     * points to itemView.
     */
    class TabItem {

        String title;
        ImageView iconView;
        TextView titleView;

        View itemView;
        View closeView;

        boolean selected;

        TabItem(String title) {
            this.title = title;
            init();
        }

        public View getItemView() {
            return itemView;
        }

        private void init() {
            itemView = inflateView();
            itemView.setTag(this);
        }

        /**
         * Deselecting shows the icon again, while selecting leaves its visibility unchanged.
         */
        void setSelected(boolean isSelected) {
            this.selected = isSelected;
            if (!this.selected)
                iconView.setVisibility(View.VISIBLE);
        }

        private View inflateView() {
            View tabIndicator = View.inflate(getContext(), R.layout.tp_tab_indicator, null);

            closeView = tabIndicator.findViewById(R.id.tab_close_img);
            closeView.setTag(tabIndicator);

            iconView = (ImageView) tabIndicator.findViewById(R.id.tab_icon_img);
            titleView = (TextView) tabIndicator.findViewById(R.id.tab_title);
            titleView.setText(title);
            return tabIndicator;
        }

    }

    /**
     * Only a long press on the currently selected tab is reported; any other tab returns false, so
     * default handling continues.
     */
    private OnLongClickListener longClickListener = new OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            if (tabPanelEventListener != null) {
                int index = tabWidget.getCurTabIndex();
                View view = tabWidget.getSelectItemView();
                if (view != null && view == v) {
                    tabPanelEventListener.onTabLongPress(index);
                    return true;
                }
            }
            return false;
        }

    };

    @Override
    public void addItem(String title, boolean activeTab, int index) {
        LogUtils.info(LOG_TAG, "addItem(); title=" + title + "; index=" + index);
        TabItem item = new TabItem(title);
        // selected is set here before addTab, while for an index above 0 the actual selection
        // happens later through the handler.
        item.selected = activeTab;
        tabWidget.addTab(item, activeTab, index);
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Width of all tabs, capped at maxWidth so the rest scrolls inside tabGroup; five tabs of 90
     * against a max of 400 give 400. Cover spacing is not counted.
     */
    private int computeTabGroupWidth(int maxWidth) {
        int count = getItemCount();
        int width = count * tabWidth;
        if (width > maxWidth)
            return maxWidth;
        else
            return width;
    }

    /**
     * Takes the size straight from the specs, gives tabGroup its capped width and the new-tab
     * panel exactly newTabWidth, and subtracts only the top padding from the height. Width 800,
     * newTabWidth 31 and no padding give a usedWidth of 769, so three tabs make the group 270
     * wide.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = resolveSize(0, widthMeasureSpec);
        int heightSize = resolveSize(0, heightMeasureSpec);
        int usedWidth = widthSize - newTabWidth - this.getPaddingLeft() - this.getPaddingRight();
        int usedHeight = heightSize - this.getPaddingTop();

        if (tabGroup != null) {
            int widthSpec = computeTabGroupWidth(usedWidth);
            widthSpec = MeasureSpec.makeMeasureSpec(widthSpec, MeasureSpec.EXACTLY);
            tabGroup.measure(widthSpec, MeasureSpec.makeMeasureSpec(usedHeight, MeasureSpec.EXACTLY));
        }

        if (newTabPanel != null) {
            usedWidth = widthSize - tabGroup.getMeasuredWidth() - this.getPaddingLeft() - this.getPaddingRight();
            int widthSpec = MeasureSpec.makeMeasureSpec(newTabWidth, MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec(usedHeight, MeasureSpec.EXACTLY);
            newTabPanel.measure(widthSpec, heightSpec);
        }

        setMeasuredDimension(widthSize, heightSize);

    }

    /**
     * Passes bUserSwitch false, so onTabSwitch is called whenever the index changes; the overload
     * below with true suppresses that call.
     */
    public void setCurrentItem(int index) {
        tabWidget.setCurrentTab(index, false);
    }

    public void setCurrentItem(int index, boolean bUserSwitch) {
        LogUtils.info(LOG_TAG, "setCurrentItem:" + index + " background:" + bUserSwitch);
        tabWidget.setCurrentTab(index, bUserSwitch);
    }

    @Override
    public void removeItem(int tabIndex, boolean toClose) {
        LogUtils.warn(LOG_TAG, "removeItem:" + tabIndex + " bool:" + toClose);
        tabWidget.removeItem(tabIndex, toClose);
    }

    public int getCurTabIndex() {
        return tabWidget.getCurTabIndex();
    }


    @Override
    public void setTabPanelEventListener(TabPanelEventListener listener) {
        tabPanelEventListener = listener;
    }

    /**
     * Registered only on the add-new-tab button in init.
     */
    @Override
    public void onClick(View v) {
        if (tabPanelEventListener != null)
            tabPanelEventListener.onAddNewTab();
    }

    @Override
    public boolean onCreateMxContextMenu(MxContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Returns true without adding any menu items.
        return true;
    }

    @Override
    public void onMxMenuItemClick(MxMenuItem item, ContextMenu.ContextMenuInfo menuInfo) {
        menuListener.onMxMenuItemClick(item, menuInfo);
    }

    @Override
    public void clearItems() {
        // After clearing, the selection is reset to 0 rather than -1.
        tabWidget.removeAllViews();
        if (tabWidget != null)
            tabWidget.currentIndex = 0;
    }

    public int getItemCount() {
        return tabWidget.getChildCount();
    }

    @Override
    public void updateItemTitle(String title, int index) {
        LogUtils.verbose(LOG_TAG, "updateItemTitle(\"" + title + "\", \"" + index + "\")");
        View tabView = tabWidget.getTabView(index);
        if (tabView != null) {
            TextView oldTextView = (TextView) tabView.findViewById(R.id.tab_title);
            LogUtils.verbose(LOG_TAG, "updateItemTitle(); " + oldTextView.getText() + " => " + title);
            // Always applies the selected colour, whichever tab this is; the next selection change
            // recolours every title.
            oldTextView.setTextColor(getResources().getColor(R.color.tabpanel_text_selected));
            oldTextView.setText(title);
        }
    }

    @Override
    public void updateItemIcon(Bitmap bitmap, int index) {
        // The index must be in range, and a null bitmap restores the default earth icon.
        TabItem item = tabWidget.getTabItem(index);

        if (bitmap != null)
            item.iconView.setImageBitmap(bitmap);
        else
            item.iconView.setImageResource(R.drawable.max_browse_title_icon_earth);
    }

    /**
     * Expects each tab view to be a RelativeLayout and gives its direct TextView children the
     * skinned indicator drawable.
     */
    private void applySkin() {
        setBackgroundColor(SkinLoader.getInstance().getColor(R.color.tab_panel_bg));

        int count = tabWidget.getChildCount();
        for (int index = 0; index < count; ++index) {
            RelativeLayout relative = RelativeLayout.class.cast(tabWidget.getChildAt(index));
            int count2 = relative.getChildCount();
            for (int index2 = 0; index2 < count2; ++index2) {
                if (relative.getChildAt(index2) instanceof TextView) {
                    relative.getChildAt(index2)
                            .setBackgroundDrawable(SkinLoader.getInstance().getDrawable(R.drawable.tp_tab_indicator));
                }
            }
        }
    }

    /**
     * Gives the title at currentIndex the selected colour and every other title the unselected
     * colour.
     */
    private void updateTitleColors() {
        for (int index = 0; index < tabWidget.getChildCount(); ++index) {
            View tabView = tabWidget.getChildAt(index);
            final TextView title = (TextView) tabView.findViewById(R.id.tab_title);
            if (index == getCurTabIndex()) {
                title.setTextColor(getResources().getColor(R.color.tabpanel_text_selected));
            } else {
                title.setTextColor(getResources().getColor(R.color.tabpanel_text_unselected));
            }
        }
    }

}
