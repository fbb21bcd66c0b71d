/*
 * Extends DirectionalViewPager to record the selected page and forward page events to a single
 * PageChangedListener, repeating the selection when scrolling goes idle. The recorded page also
 * drives onMeasure. Under a wrap-content height it sizes the pager to its smallest child on the
 * first page and to its largest child on the second. A relayout is requested one second after a
 * scroll starts settling, so the size follows the new page.
 */
package com.mx.garralia.menu.main_menu_portrait;

import android.content.Context;
import android.support.v4.view.DirectionalViewPager;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class VerticalViewPager extends DirectionalViewPager {

    public static final int FIRST_PAGE = 0;
    public static final int SECOND_PAGE = 1;
    private PageChangedListener listener;
    /**
     * Only onPageSelected updates this, so it keeps the old page during a drag until the target
     * page is selected.
     */
    private int currentPage = FIRST_PAGE;

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPageListener();
    }

    public VerticalViewPager(Context context) {
        super(context);
        initPageListener();
    }

    public void setPageChangedListener(PageChangedListener l) {
        this.listener = l;
    }

    private void initPageListener() {
        this.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // The page is recorded before the listener is notified, so the listener and
                // onMeasure see the same page.
                currentPage = position;
                if (listener != null) {
                    listener.onPageSelected(currentPage);
                }

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (listener != null) {
                    listener.onPageScrolled();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // ViewPager fires onPageSelected only when the page changes, so this also reports
                // the page after a drag that springs back to where it started.
                if (listener != null && state == ViewPager.SCROLL_STATE_IDLE) {
                    listener.onPageSelected(currentPage);
                }
                if (state == ViewPager.SCROLL_STATE_SETTLING) {
                    postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // Remeasures with the page selected during settling, because onMeasure
                            // reads currentPage.
                            requestLayout();
                        }
                    }, 1000);
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = 0;
        int width = 0;
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        // Unspecified means that the ViewPager is in a ScrollView WRAP_CONTENT.
        // At Most means that the ViewPager is not in a ScrollView WRAP_CONTENT.
        if (mode == MeasureSpec.UNSPECIFIED || mode == MeasureSpec.AT_MOST) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // super has to be called in the beginning so the child views can be
            // initialized.
            if (currentPage == SECOND_PAGE) {
                height = 0;
            } else {
                // The start values pick the direction: MAX_VALUE lets the first page keep the
                // minimum, and zero lets the second keep the maximum. With children 400 and 900 px
                // tall, the first page gets 400 and the second 900; width follows the same rule.
                height = Integer.MAX_VALUE;
            }
            if (currentPage == SECOND_PAGE) {
                width = 0;
            } else {
                width = Integer.MAX_VALUE;
            }
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.measure(widthMeasureSpec, heightMeasureSpec);
                int h = child.getMeasuredHeight();
                int w = child.getMeasuredWidth();
                if (currentPage == FIRST_PAGE) {
                    if (h < height)
                        height = h;
                    if (w < width) {
                        width = w;
                    }
                } else {
                    if (h > height)
                        height = h;
                    if (w > width) {
                        width = w;
                    }
                }
            }
            // With EXACTLY specs, the final super.onMeasure takes the chosen size as fixed.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    public interface PageChangedListener {

        /**
         * Called on every scroll frame, with no position passed.
         */
        void onPageScrolled();

        void onPageSelected(int position);
    }
}
