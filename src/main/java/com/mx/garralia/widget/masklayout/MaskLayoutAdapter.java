package com.mx.garralia.widget.masklayout;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.mx.brisarex.view.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter whose rows hold a MaskLayout: at most one row is open at a time, and the
 * adapter can tell whether one is open and close it.
 */
public abstract class MaskLayoutAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * Keeps track of the rows' mask layouts: binding a row's view attaches the layout found by
     * getSwipeViewId; opening one closes the others.
     */
    public class SwipeHelper implements MaskLayout.MaskLayoutStateListener {
        private final List<MaskLayout> layouts = new ArrayList<MaskLayout>();
        private final List<MaskLayout> openLayouts = new ArrayList<MaskLayout>();

        /**
         * Attaches the mask layout of the row at this position.
         */
        public void bindSwipe(View itemView, int position) {
            View view = itemView.findViewById(getSwipeViewId(position));
            if (!(view instanceof MaskLayout)) {
                return;
            }
            MaskLayout layout = (MaskLayout) view;
            layout.setTag(position);
            if (!layouts.contains(layout)) {
                layouts.add(layout);
                layout.addStateListener(this);
            }
        }

        /**
         * Forgets a layout (its row goes away).
         */
        public void unregister(MaskLayout layout) {
            layouts.remove(layout);
            openLayouts.remove(layout);
            layout.removeStateListener(this);
        }

        public boolean hasOpenItem() {
            return !openLayouts.isEmpty();
        }

        public List<Integer> getOpenPositions() {
            List<Integer> positions = new ArrayList<Integer>();
            for (MaskLayout layout : openLayouts) {
                if (layout.getTag() instanceof Integer) {
                    positions.add((Integer) layout.getTag());
                }
            }
            return positions;
        }

        public void closeAllItems() {
            for (MaskLayout layout : new ArrayList<MaskLayout>(openLayouts)) {
                layout.close();
            }
        }

        @Override
        public void onStartOpen(MaskLayout layout) {
            for (MaskLayout other : new ArrayList<MaskLayout>(openLayouts)) {
                if (other != layout) {
                    other.close();
                }
            }
        }

        @Override
        public void onOpen(MaskLayout layout) {
            if (!openLayouts.contains(layout)) {
                openLayouts.add(layout);
            }
        }

        @Override
        public void onStartClose(MaskLayout layout) {
        }

        @Override
        public void onClose(MaskLayout layout) {
            openLayouts.remove(layout);
        }

        @Override
        public void onUpdate(MaskLayout layout, int left, int top) {
        }

        @Override
        public void onRelease(MaskLayout layout, float xVelocity, float yVelocity) {
        }
    }

    public final SwipeHelper swipeHelper = new SwipeHelper();

    /**
     * The id of the MaskLayout in the row at this position.
     */
    public abstract int getSwipeViewId(int position);

    public boolean hasOpenItem() {
        return swipeHelper.hasOpenItem();
    }

    public void closeOpenItem() {
        swipeHelper.closeAllItems();
    }

    public void closeAllItems() {
        swipeHelper.closeAllItems();
    }

    public List<Integer> getSelectedPositions() {
        return swipeHelper.getOpenPositions();
    }

    /**
     * Every row that comes on screen is tracked, so open rows are known even where a subclass
     * binds nothing itself.
     */
    @Override
    public void onViewAttachedToWindow(VH holder) {
        super.onViewAttachedToWindow(holder);
        int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            swipeHelper.bindSwipe(holder.itemView, position);
        }
    }

    @Override
    public void onViewDetachedFromWindow(VH holder) {
        super.onViewDetachedFromWindow(holder);
        for (MaskLayout layout : new ArrayList<MaskLayout>(swipeHelper.layouts)) {
            if (ViewUtils.isInside(layout, holder.itemView)) {
                layout.close();
                swipeHelper.unregister(layout);
            }
        }
    }
}
