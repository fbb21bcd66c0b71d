/*
 * Implements a vertical picker on top of ScrollView. setItems turns a list of strings into a
 * column of equal-height TextViews, padded with offset blank rows at each end, and sizes the view
 * to show 2*offset+1 rows. Each scroll change restyles the row nearest the middle through
 * highlightItems. When a touch ends, scrollSettleTask polls the scroll position every
 * scrollCheckDelay ms until it stops changing. It then snaps to the nearest row, sets
 * selectedIndex and calls the WheelSelectionListener. A replacement background draws two divider
 * lines around the middle row, and selectedIndex counts the padding rows, so getSeletedIndex
 * subtracts offset.
 */
package com.mx.garralia.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.brisarex.log.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends ScrollView
{
    /**
     * Default padding of one blank row on each side, which gives three visible rows.
     */
    public static final int OFF_SET_DEFAULT = 1;
    private static final int SCROLL_DIRECTION_UP = 0;
    private static final int SCROLL_DIRECTION_DOWN = 1;
    public static final String TAG = WheelView.class.getSimpleName();
    // number of blank items padded before and after the list
    int offset = OFF_SET_DEFAULT;
    // selected position, including the padding items
    int selectedIndex = OFF_SET_DEFAULT;

    /**
     * Milliseconds between scroll-position polls while waiting for scrolling to stop.
     */
    int scrollCheckDelay = 50;
    /**
     * Stays 0 until the first createItemView call. highlightItems and the settle task divide by
     * it, so setItems must run before any scroll or touch.
     */
    int itemHeight = 0;

    private int normalTextSize;

    private int selectedTextSize;

    private int selectedColor;

    private int normalColor;
    
        // 滚动的方向
    private int scrollDirection = -1;
    // item count which was seen
    int visibleCount;

    // last observed scroll position
    int lastScrollY;
    // Dividers y position
    int[] dividerYs;
    // Linear layout
    private LinearLayout contentLayout;
    
    /**
     * Reposts itself until two polls in a row see the same scrollY.
     */
    Runnable scrollSettleTask;

    Paint dividerPaint;

    /**
     * Width of the divider lines; it starts as the display width and is replaced by the view width
     * in onSizeChanged.
     */
    int viewWidth;
    // current item list
    List<String> items;
    private WheelSelectionListener listener;



    public WheelView(Context context)
    {
        super(context);
        init();
    }

    public WheelView(Context context, AttributeSet attr)
    {
        super(context, attr);
        init();
    }

    public WheelView(Context context, AttributeSet attr, int defStyle)
    {
        super(context, attr, defStyle);
        init();
    }
    

    /**
     * 获得要显示的文字集合
     * @return
     */
    private List<String> getItems() {
        return items;
    }
    
    /**
     * The list is copied and padded; for example, ["a","b"] with offset 1 becomes ["","a","b",""].
     * Calling setItems again clears and rebuilds the rows.
     */
    public void setItems(List<String> list) {
        if (null == items) {
            items = new ArrayList<String>();
        }
        items.clear();
        items.addAll(list);
        // 前面和后面补全
        for (int i = 0; i < offset; i++) {
            items.add(0, "");
            items.add("");
        }
        populateItems();
    }
    
    public int getOffset() {
        return offset;
    }

    /**
     * Only setItems calls made afterwards use the new value. dividerYs is computed once on first
     * draw, so a later change does not move the dividers.
     */
    public void setOffset(int offset) {
        this.offset = offset;
    }

    private void init()
    {
        LogUtils.info(TAG, "parent: " + this.getParent());
        setVerticalScrollBarEnabled(false);
        selectedTextSize = (int) this.getResources().getDimension(R.dimen.common_text_size_normal);
        normalTextSize = (int) this.getResources().getDimension(R.dimen.common_text_size_small);
        selectedColor =this.getResources().getColor(R.color.common_text_blue);
        normalColor = this.getResources().getColor(R.color.common_text_black_light);
        contentLayout = new LinearLayout(getContext());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // contentLayout is the single child ScrollView allows, and all rows are added to it.
        addView(contentLayout);

        scrollSettleTask = new Runnable()
        {
            public void run()
            {

                int newY = getScrollY();
                // An unchanged position since the last poll means scrolling has stopped.
                if (lastScrollY - newY == 0)
                { // stopped
                    // Snaps to the nearest row. For example, with itemHeight 100 a scrollY of 250
                    // gives divided 2 and remainder 50, which is not above 50, so the view goes
                    // back to 200. A scrollY of 260 goes forward to 300 with index 3+offset.
                    final int remainder = lastScrollY % itemHeight;
                    final int divided = lastScrollY / itemHeight;
                    if (remainder == 0)
                    { // not need to adjust
                        // At scroll k rows, the top visible row is list index k, so the middle row
                        // is k+offset.
                        selectedIndex = divided + offset;
                        onSeletedCallBack();
                    }
                    else
                    {
                        if (remainder > itemHeight / 2)
                        { // move to next
                            // The selection is set and reported when the posted runnable runs, not
                            // when the smooth scroll animation ends.
                            WheelView.this.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    WheelView.this.smoothScrollTo(0, lastScrollY - remainder + itemHeight);
                                    selectedIndex = divided + offset + 1;
                                    onSeletedCallBack();
                                }
                            });
                        }
                        else
                        { // move to previous
                            WheelView.this.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    WheelView.this.smoothScrollTo(0, lastScrollY - remainder);
                                    selectedIndex = divided + offset;
                                    onSeletedCallBack();

                                }
                            });
                        }

                    }
                }
                else
                {
                    // Still moving: record the new position and check again after
                    // scrollCheckDelay.
                    lastScrollY = getScrollY();
                    WheelView.this.postDelayed(scrollSettleTask, scrollCheckDelay);
                }
            }
        };
    }

    public void startScrollCheck()
    {
        // Records the starting position, so the first poll can tell whether a fling is still
        // moving the view.
        this.lastScrollY = getScrollY();
        this.postDelayed(scrollSettleTask, scrollCheckDelay);
    }

    private void populateItems()
    {
        // For example, offset 1 gives 3 visible rows: the selected row plus one above and one
        // below.
        visibleCount = offset * 2 + 1;
        contentLayout.removeAllViews();
        for (String item : items)
        {
            contentLayout.addView(createItemView(item));
        }
        // Scroll 0 highlights row offset, the first real item after the leading blanks.
        highlightItems(0);
    }

    private TextView createItemView(String item)
    {
        if (itemHeight == 0)
        {
            // itemHeight is resolved once, on the first item. The view height is set to
            // visibleCount rows, which shows the selected row plus offset rows above and
            // offset rows below. This cast needs FrameLayout layout params.
            itemHeight = (int) getResources().getDimension(R.dimen.search_item_height);
            LogUtils.info(TAG,"itemHeight: " + itemHeight);
            // getLayoutParams is null until the view has layout params, so setItems must run after
            // the view is attached with params.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.getLayoutParams();
            params.height = itemHeight * visibleCount;
        }
        TextView itemTextView = new TextView(this.getContext());
        // Every row is exactly itemHeight tall, which is what lets scroll offsets map to rows by
        // plain division.
        itemTextView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, itemHeight));

        itemTextView.setSingleLine(true);

        // This size is temporary, because highlightItems resets every row's size in pixels right
        // after populateItems.
        itemTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

        itemTextView.setText(item);
        itemTextView.setGravity(Gravity.CENTER);
        int padding = (int) getResources().getDimension(R.dimen.common_horizontal_margin);
        itemTextView.setPadding(0, padding, 0, padding);
        return itemTextView;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        // t is the new scrollY, so the highlight follows the finger during drags and flings.
        highlightItems(t);
        if (t > oldt)
        {

            scrollDirection = SCROLL_DIRECTION_DOWN;
        }
        else
        {

            scrollDirection = SCROLL_DIRECTION_UP;
        }

    }

    private void highlightItems(int scroll)
    {
        // Uses the same rounding as the settle task. With itemHeight 100 and offset 1, scroll 160
        // gives divided 1 and remainder 60, so row 3 is highlighted.
        int currentItem = scroll / itemHeight + offset ;
        int remainder = scroll % itemHeight;
        int divided = scroll / itemHeight;
        if (remainder == 0)
        { // not need to adjust
            currentItem = divided + offset;
        }
        else
        {
            if (remainder > itemHeight / 2)
            { // move to next
                currentItem = divided + offset + 1;
            }
            else
            { // move to previous
                currentItem = divided + offset;
            }

        }
        int currentIndex = currentItem;
        int paddingCount = contentLayout.getChildCount();
        for (int i = 0; i < paddingCount; i++)
        {
            TextView itemView = (TextView) contentLayout.getChildAt(i);
            // A missing child ends the restyling early and leaves later rows unchanged.
            if (null == itemView)
            {
                return;
            }

            // Exactly one row gets the selected color and size, and every other row is reset to
            // the normal style.
            if (currentIndex == i)
            {
                itemView.setTextColor(selectedColor);
                itemView.setTextSize(TypedValue.COMPLEX_UNIT_PX, selectedTextSize);
            
            }
            else
            {
                itemView.setTextColor(normalColor);
                itemView.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize);
            }
        }

    }

    private int[] getDividerYs()
    {
        if (dividerYs == null)
        {
            dividerYs = new int[2];
            // Top and bottom edges of the middle row; for example, offset 1 with itemHeight 100
            // gives 100 and 200.
            dividerYs[0] = itemHeight * offset;
            dividerYs[1] = itemHeight * (offset + 1);
        }
        return dividerYs;
    }

    @Override
    public void setBackgroundDrawable(Drawable background)
    {

        if (viewWidth == 0)
        {
            // The context must be an Activity here, or the cast throws ClassCastException.
            viewWidth = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getWidth();
            LogUtils.info(TAG,"viewWidth: " + viewWidth);
        }
        if (dividerPaint == null)
        {
            dividerPaint = new Paint();
            dividerPaint.setColor(WheelView.this.getResources().getColor(R.color.common_divider_bg));
            dividerPaint.setStrokeWidth((int) getResources().getDimension(R.dimen.common_divider_height));
        }

        // Whatever drawable is passed in is discarded, so the background is always the two divider
        // lines.
        background = new Drawable()
        {
            @Override
            public void draw(Canvas canvas)
            {
                
                canvas.drawLine(0, getDividerYs()[0], viewWidth, getDividerYs()[0], dividerPaint);
                canvas.drawLine(0, getDividerYs()[1], viewWidth, getDividerYs()[1], dividerPaint);
               
            }

            @Override
            public void setAlpha(int alpha)
            {

            }

            @Override
            public void setColorFilter(ColorFilter cf)
            {
            }

            @Override
            public int getOpacity()
            {
                return 0;
            }

        };
        super.setBackgroundDrawable(background);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {

        super.onSizeChanged(w, h, oldw, oldh);
        LogUtils.info(TAG, "w: " + w + ", h: " + h +", oldw: " + oldw + ", oldh: " + oldh);
        viewWidth = w;
        // Rebuilds the background so the divider lines span the new width w.
        setBackgroundDrawable(null);
    }

    private void onSeletedCallBack()
    {
        if (null != listener)
        {
            // selectedIndex includes the padding, so the index passed to the listener is the list
            // position; with offset 1 the first real item is reported as 1.
            listener.onItemSelected(selectedIndex, items.get(selectedIndex));
        }
    }

    /**
     * 设置当前选中的
     * @param index 当前选中的index
     * */
    public void setSeletion(final int index)
    {
        // index is unpadded. Scrolling to index*itemHeight puts list item index+offset in the
        // middle row. No listener call is made here.
        this.selectedIndex = offset + index;
        post(new Runnable()
        {
            @Override
            public void run()
            {
                WheelView.this.smoothScrollTo(0, index * itemHeight);
            }
        });

    }
    
    /**
     * 返回当前的选项内容
     * 
     * */
    public String getSeletedItem()
    {
        // selectedIndex already includes the padding, so it indexes items directly.
        return items.get(selectedIndex);
    }

    /**
     * 返回当前选中的index
     */
    public int getSeletedIndex()
    {
        // Strips the padding; for example, selectedIndex 3 with offset 1 returns 2.
        return selectedIndex - offset;
    }




    @Override
    public void fling(int velocityY)
    {
        // Scales the fling velocity down to a third, for example 3000 to 1000, so the wheel
        // travels fewer rows.
        super.fling(velocityY / 3);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Lifting the finger starts settle polling, and the event still reaches ScrollView so any
        // fling begins as usual.
        if (ev.getAction() == MotionEvent.ACTION_UP)
        {
            startScrollCheck();
        }
        return super.onTouchEvent(ev);
    }
    
    /**
     * A class with an empty default method, so callers override only onItemSelected.
     */
    public static class WheelSelectionListener {
        public void onItemSelected(int index, String item) {
            
        }
    }
    
    public WheelSelectionListener getOnWheelViewListener()
    {
        return listener;
    }

    public void setOnWheelViewListener(WheelSelectionListener listener)
    {
        this.listener = listener;
    }
    

}
