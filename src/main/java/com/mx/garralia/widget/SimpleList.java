/*
 * Builds a vertical list one row at a time. Each add call inflates or takes a row view, tags it
 * with the caller's integer id, makes this list its click handler, appends it and then appends a
 * separator chosen by the style. A click comes back through onClick, which reads the tag and
 * passes it to the listener. setItemValue finds a row again by the same tag. An icon resource of 0
 * hides the icon, and the title-resource overloads use this to build rows without one.
 */
package com.mx.garralia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.skinlib.loader.SkinLoader;

/**
 * A vertical list of rows (icon, title, value on the right, or any view), each known by an id
 * that is also its tag; a tap on a row reports that id.
 */
public class SimpleList extends LinearLayout implements View.OnClickListener {
    public interface OnItemClickListener {
        void onItemClick(View view, int id);
    }

    /** a thin divider, inset, below the row */
    public static final int STYLE_DIVIDER = 1;
    /** a section gap below the row */
    public static final int STYLE_SECTION_END = 2;
    /** nothing below the row */
    public static final int STYLE_NO_DIVIDER = 3;

    private OnItemClickListener onItemClickListener;

    public SimpleList(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public SimpleList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public View addItem(int iconResId, String title, String right, int id) {
        // Rows added without a style get the thin inset divider.
        return addItem(iconResId, title, right, id, STYLE_DIVIDER);
    }

    public View addItem(int iconResId, String title, String right, int id, int style) {
        // Inflating with a null parent drops the row layout's own root parameters, so addView
        // gives it default LinearLayout parameters.
        View row = View.inflate(getContext(), R.layout.simple_list_item, null);
        ImageView icon = (ImageView) row.findViewById(R.id.icon);
        // 0 means no icon; the icon view is hidden so the title moves over.
        if (iconResId != 0) {
            icon.setImageDrawable(SkinLoader.getInstance().getDrawable(iconResId));
        } else {
            icon.setVisibility(GONE);
        }
        ((TextView) row.findViewById(R.id.title)).setText(title);
        ((TextView) row.findViewById(R.id.rightstr)).setText(right);
        return addItemView(row, id, style);
    }

    /**
     * A row without icon: the title from resources and a value on the right.
     */
    public View addItem(int titleResId, String value, int id) {
        return addItem(titleResId, value, id, STYLE_DIVIDER);
    }

    public View addItem(int titleResId, String value, int id, int style) {
        // Passes icon 0, so the row has no icon.
        return addItem(0, getContext().getString(titleResId), value, id, style);
    }

    public View addItem(View view, int id, int style) {
        return addItemView(view, id, style);
    }

    public View addItemView(View view, int id) {
        return addItemView(view, id, STYLE_DIVIDER);
    }

    public View addItemView(View view, int id, int style) {
        // The id is stored as an Integer tag. When ids repeat, setItemValue reaches only the first
        // matching row in child order.
        view.setTag(id);
        view.setOnClickListener(this);
        addView(view);
        // Each row is followed by its own separator view, added right after it.
        addSeparator(style);
        return view;
    }

    private void addSeparator(int style) {
        // No separator view at all for this style.
        if (style == STYLE_NO_DIVIDER) {
            return;
        }
        View separator = new View(getContext());
        LayoutParams lp;
        // Any style other than 2 and 3 falls to the else branch and gets the thin divider inset by
        // the horizontal margin. A section end is instead a full-width, taller band in the space
        // colour.
        if (style == STYLE_SECTION_END) {
            lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.common_section_divider_height));
            separator.setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_space));
        } else {
            lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.common_divider_height));
            lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.common_horizontal_margin);
            separator.setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_divider_bg));
        }
        addView(separator, lp);
    }

    /**
     * Sets the value shown on the right of the row with this id.
     */
    public void setItemValue(int id, String value) {
        // Separators carry no tag, so only rows can match.
        View row = findViewWithTag(id);
        if (row != null) {
            View right = row.findViewById(R.id.rightstr);
            // Custom rows without a rightstr view are left unchanged.
            if (right instanceof TextView) {
                ((TextView) right).setText(value);
            }
        }
    }

    public void removeAllItems() {
        // Clears separators along with rows.
        removeAllViews();
    }

    @Override
    public void onClick(View v) {
        // Only views tagged with an Integer, which means rows added here, reach the listener.
        if (onItemClickListener != null && v.getTag() instanceof Integer) {
            onItemClickListener.onItemClick(v, (Integer) v.getTag());
        }
    }
}
