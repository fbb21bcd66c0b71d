/*
 * Draws a vertical wheel of strings and lets the user drag to pick one. The selection state is
 * selectedIndex plus scrollOffset, a pixel shift of the whole wheel. ACTION_MOVE adds the finger
 * movement to the offset and moves the index by one each time the offset passes half an item. On
 * release, only the offset is dropped, so the wheel snaps onto the index already reached, and the
 * listener is told. onDraw places each row by its distance from the centre and shrinks and fades
 * it with that distance.
 */
package com.mx.garralia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of strings: the selected one is drawn large in the middle, its neighbours
 * smaller and fainter above and below. Dragging scrolls; on release the nearest item is selected
 * and the listener told.
 */
public class PickerView extends View {
    public interface OnSelectListener {
        void onSelect(String text);
    }

    /**
     * Five rows fill the view height, so each row is height / 5 pixels tall.
     */
    private static final int VISIBLE_ITEMS = 5;

    private final List<String> data = new ArrayList<String>();
    private int selectedIndex = 0;
    /**
     * Measured in pixels; positive while the wheel is dragged down.
     */
    private float scrollOffset = 0;
    private float lastY;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float maxTextSize;
    private float minTextSize;
    private OnSelectListener onSelectListener;

    public PickerView(Context context) {
        super(context);
        init();
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.DKGRAY);
        // Text is 20sp at the centre and 12sp at the edges.
        maxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics());
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.onSelectListener = listener;
    }

    public void setData(List<String> list) {
        data.clear();
        if (list != null) {
            data.addAll(list);
        }
        // Keeps the old index in range for the new list. For example, index 7 with a new list of 4
        // items becomes 3, and an empty list gives 0.
        selectedIndex = data.isEmpty() ? 0 : Math.min(selectedIndex, data.size() - 1);
        scrollOffset = 0;
        invalidate();
    }

    public void setSelected(int index) {
        if (index >= 0 && index < data.size()) {
            selectedIndex = index;
            scrollOffset = 0;
            invalidate();
        }
    }

    /**
     * The selected string, or null while there is no data.
     */
    public String getSelectedString() {
        if (data.isEmpty()) {
            return null;
        }
        return data.get(selectedIndex);
    }

    private float itemHeight() {
        int h = getHeight();
        // Before layout the height is 0, so twice the largest text size is used instead of a zero
        // row height.
        return h > 0 ? h / (float) VISIBLE_ITEMS : maxTextSize * 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data.isEmpty()) {
            return;
        }
        float itemHeight = itemHeight();
        float centerY = getHeight() / 2f;
        // half is 3, so seven rows are drawn, one beyond each edge, and a row sliding in during a
        // drag is already visible.
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = selectedIndex + i;
            if (index < 0 || index >= data.size()) {
                continue;
            }
            float y = centerY + i * itemHeight + scrollOffset;
            // The distance runs from 0 at the centre to 1 at the edge. For example, with a 500px
            // height, the row at i=1 sits at y=350, giving 100/250 = 0.4. Its text is then 20 − 8
            // × 0.4 = 16.8sp, and its alpha is 255 × 0.72 = 183.
            float distance = Math.min(1f, Math.abs(y - centerY) / (getHeight() / 2f));
            paint.setTextSize(maxTextSize - (maxTextSize - minTextSize) * distance);
            paint.setAlpha((int) (255 * (1f - 0.7f * distance)));
            Paint.FontMetrics fm = paint.getFontMetrics();
            // Offsets the baseline so the glyphs are centred vertically on y.
            canvas.drawText(data.get(index), getWidth() / 2f, y - (fm.ascent + fm.descent) / 2f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data.isEmpty()) {
            return super.onTouchEvent(event);
        }
        float itemHeight = itemHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                // Keeps a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollOffset += event.getY() - lastY;
                lastY = event.getY();
                // move the selection whenever the wheel has turned by half an item
                while (scrollOffset > itemHeight / 2 && selectedIndex > 0) {
                    // For example, with 100px rows, a drag of 130px down moves the index up by one
                    // and leaves 30px. The loop handles fast drags that cross several rows at
                    // once, and it stops at the first and last item.
                    selectedIndex--;
                    scrollOffset -= itemHeight;
                }
                while (scrollOffset < -itemHeight / 2 && selectedIndex < data.size() - 1) {
                    selectedIndex++;
                    scrollOffset += itemHeight;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The selection already moved during the drag, so release only drops the offset.
                // The listener is called on every release, including a plain tap.
                scrollOffset = 0;
                invalidate();
                if (onSelectListener != null) {
                    onSelectListener.onSelect(getSelectedString());
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
