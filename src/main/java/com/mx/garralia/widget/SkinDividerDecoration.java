/*
 * Draws a skin-dependent divider drawable under the rows of a RecyclerView that uses a
 * LinearLayoutManager. The constructor registers the instance on the Otto bus and loads the
 * drawable from SkinLoader. Each later SkinEvent reloads it, so the next draw uses the new skin.
 * getItemOffsets reserves the drawable's intrinsic height under every item. onDraw paints the
 * drawable in that space for the visible children, skipping excluded adapter positions and, when
 * skipLast is set, the final position.
 */
package com.mx.garralia.widget;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.mx.garralia.event.SkinEvent;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.brisarex.bus.BusProvider;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class SkinDividerDecoration extends RecyclerView.ItemDecoration {
    private final String tag = "ItemDecoration";
    private int skinId;
    private Drawable divider = null;
    private int leftInset = 0;
    private int rightInset = 0;
    private boolean skipLast = false;
    /**
     * Adapter positions that get no divider; duplicates may be added, and membership is tested
     * with indexOf on each draw.
     */
    private List<Integer> excludedPositions = new ArrayList<>();

    public SkinDividerDecoration(int skinId) {
        this.skinId = skinId;
        // Registration is what lets onSkinEvent receive SkinEvent posts; the drawable is loaded
        // right after, so it is non-null before any draw.
        BusProvider.getInstance().register(this);
        divider = SkinLoader.getInstance().getDrawable(skinId);
    }

    @Subscribe
    public void onSkinEvent(SkinEvent e) {
        if (e != null) {
            divider = SkinLoader.getInstance().getDrawable(skinId);
        }
    }

    public void excludePosition(int position) {
        excludedPositions.add(position);
    }

    public void setLeftInset(int leftInset) {
        this.leftInset = leftInset;
    }

    public void setSkipLast(boolean skipLast) {
        this.skipLast = skipLast;
    }

    // draws the divider below each visible item
    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // The cast requires a LinearLayoutManager; any other layout manager makes onDraw throw
        // ClassCastException.
        final LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        final int left = parent.getPaddingLeft() + leftInset;
        final int right = parent.getWidth() - parent.getPaddingRight() - rightInset;
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            // check if the visible view should be excluded
            if (excludedPositions.indexOf(i + firstVisibleItem) >= 0) {
                continue;
            }
            // skip last position, which means position of total count minus 1
            if (skipLast && (i + firstVisibleItem) == (layoutManager.getItemCount() - 1)) {
                continue;
            }
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The divider starts below the child's bottom margin, inside the gap getItemOffsets
            // reserved under that child.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }

    // reserves space below each item
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the bottom offset is set, and it is set for excluded and last positions too, so
        // their gap stays even when no divider is drawn there.
        outRect.set(0, 0, 0, divider.getIntrinsicHeight());
    }
}
