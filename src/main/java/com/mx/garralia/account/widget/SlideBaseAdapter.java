package com.mx.garralia.account.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;

/**
 * Adapter for {@link SlideListView}: subclasses name the front and back layouts of each row and
 * build rows with {@link #createItemView(int)}. A layout id of 0 means no such view.
 */
public abstract class SlideBaseAdapter extends BaseAdapter {

    protected final Context context;
    private final LayoutInflater inflater;

    public SlideBaseAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public SlideListView.SlideItemView getSlideItemView(int position) {
        return new SlideListView.SlideItemView(context);
    }

    public abstract int getFrontLayoutId(int position);

    public abstract int getLeftBackLayoutId(int position);

    public abstract int getRightBackLayoutId(int position);

    /** A row with the front view over the back views of this position. */
    protected View createItemView(int position) {
        SlideListView.SlideItemView item = getSlideItemView(position);
        View front = inflater.inflate(getFrontLayoutId(position), item, false);
        int leftId = getLeftBackLayoutId(position);
        int rightId = getRightBackLayoutId(position);
        View left = leftId == 0 ? null : inflater.inflate(leftId, item, false);
        View right = rightId == 0 ? null : inflater.inflate(rightId, item, false);
        item.setContent(front, left, right);
        return item;
    }
}
