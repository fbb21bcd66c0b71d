/*
 * A bottom-sheet list dialog. setContainer supplies a scrolling container, addItem and addDivider
 * add rows to it, and show displays it at the activity's width. Every item click goes to the
 * optional listener and then closes the dialog. Builder methods return this so that calls can be
 * chained.
 */
package com.mx.garralia.widget;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.brisarex.log.ApplicationHolder;

/**
 * 底部展示列表弹出框
 */
public class BottomListDialog extends MxAlertDialog implements View.OnClickListener {

    private ViewGroup container = null;
    private LinearLayout containerLayout = null;
    private View.OnClickListener itemClickListener = null;

    public BottomListDialog(Context context) {
        super(context);
    }

    /**
     * Passing null inflates the default scrolling layout. containerLayout is only assigned in that
     * case, and addItem and addDivider add into containerLayout.
     */
    public BottomListDialog setContainer(ViewGroup container) {
        this.container = container;

        if (this.container  == null) {
            this.container = (ViewGroup) View.inflate(getContext(), R.layout.scoller_linearlayout, null);
            containerLayout = (LinearLayout) this.container.findViewById(R.id.container_layout);
        }

        return this;
    }

    /**
     * A layoutId of 0 picks the default row layout. The icon and title are set only when iconResId
     * is non-zero or text is non-empty, and only if the layout has a matching view. buttonId
     * becomes the view id, which the listener can read from the clicked view.
     */
    public BottomListDialog addItem(int buttonId, @DrawableRes int iconResId, String  text,  @LayoutRes int layoutId ) {
        layoutId =  (layoutId == 0) ? R.layout.list_image_item_view : layoutId;
        View view = View.inflate(getContext(), layoutId, null);
        view.setId(buttonId);
        if (iconResId != 0) {
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            if (icon != null) {
                icon.setImageResource(iconResId);
            }
		}

        if (!TextUtils.isEmpty(text)) {
            TextView textView = (TextView) view.findViewById(R.id.title);
            if (textView != null) {
                textView.setText(text);
            }
        }

        containerLayout.addView(view);
        view.setOnClickListener(this);
        return this;
    }

    public BottomListDialog addDefaultDivider() {
        addDivider(0);
        return this;
    }

    public BottomListDialog addDivider(int margin) {
        View divider = new View(getContext());
        divider.setBackgroundResource(R.color.common_divider_bg);
        int dividerHeight = ApplicationHolder.getDimensionPixel(R.dimen.common_divider_height);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dividerHeight);
        // margin indents only the left side.
        lp.setMargins(margin,0,0,0);
        divider.setLayoutParams(lp);
        containerLayout.addView(divider);
        // The skin colour for the same id replaces the resource background set above.
        applyDividerStyle(divider, R.color.common_divider_bg);
        return this;
    }

    /**
     * Colours the divider from the current skin.
     */
    private void applyDividerStyle(View divider, int colorRes) {
        divider.setBackgroundColor(SkinLoader.getInstance().getColor(colorRes));
    }

    /**
     * The container must already be set, since it becomes the dialog's content.
     */
    public void show(Activity activity) {
        new Builder(activity)
                .setView(container)
                .setFlags(FLAG_BOTTOM_SHEET | FLAG_NO_TOP_PADDING | FLAG_NO_BOTTOM_PADDING | FLAG_NO_HORIZONTAL_PADDING)
                .setActivityWidth(activity)
                .buildInto(this)
                .show();

    }

    @Override
    public void onClick(View view) {
        // The dialog closes on every item click, whether or not a listener is set.
        if(itemClickListener != null)
            itemClickListener.onClick(view);

       dismiss();
    }

    public BottomListDialog setItemClickListener(View.OnClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
        return this;
    }
}
