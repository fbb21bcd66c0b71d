/*
 * A full-screen, translucent popup that shows a vertical, scrollable list of command rows anchored
 * below a view. The constructor builds a frame layout holding a right-aligned ScrollView that
 * wraps a LinearLayout of rows. The add methods append rows or dividers and return the menu for
 * chaining. showAtView sets the list's top and right margins from the anchor, shows the window,
 * and after layout widens every LinearLayout row to the widest one. Each row carries its command
 * id as a tag, so a click reports it to the MxMenuListener and dismisses. A touch-down outside the
 * list also dismisses.
 */
package com.mx.garralia.menu;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.core.MxPopupWindow;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.view.ScreenUtils;

public class MxPopupMenu extends MxPopupWindow implements View.OnClickListener {
    /**
     * Passing this as iconRes hides the row's icon view rather than loading a drawable.
     */
    public static final int NULL_ICON = 0;
    private static final String LOG_TAG = "MxPopupMenu";
    protected LinearLayout itemContainer;
    protected ScrollView scrollView;
    protected Context context;
    /**
     * The constructor always replaces this default. The inflated layout must contain an ImageView
     * icon_iv and a TextView title_tv, which bindItem looks up.
     */
    @LayoutRes
    private int itemLayoutRes = R.layout.note_popup_menu_item_layout;
    @DrawableRes
    private int backgroundRes = R.drawable.note_popup_menu_bg;
    private MxMenuListener menuListener;
    /**
     * Used only by addDivider; addPaddedDivider always uses common_divider_bg.
     */
    @ColorRes
    private int dividerColorRes = R.color.common_divider_bg;
    /**
     * Zero leaves the layout's text size. A positive value is read as a dimension and applied in
     * pixels.
     */
    @DimenRes
    private int textSizeRes;
    /**
     * Zero leaves the layout's text color unchanged.
     */
    @ColorRes
    private int textColorRes;

    public MxPopupMenu(Context context, @DrawableRes int backgroundRes,
                       @LayoutRes int itemLayoutRes) {
        super(context);
        this.context = context;

        MxPopupMenuLayout popupView = new MxPopupMenuLayout(context);
        popupView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // The scroll view is right-aligned, so showAtView's xOffset acts as a distance from the
        // right edge.
        scrollView = new ScrollView(context);
        scrollView.setVerticalFadingEdgeEnabled(false);
        scrollView.setVerticalScrollBarEnabled(false);
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        scrollParams.gravity = Gravity.RIGHT;
        popupView.addView(scrollView, scrollParams);

        itemContainer = new LinearLayout(context);
        itemContainer.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        itemContainer.setLayoutParams(containerParams);
        // The background goes on the scroll view, so it covers only the item list and not the
        // full-screen window.
        scrollView.setBackgroundDrawable(SkinLoader.getInstance().getDrawable(backgroundRes));
        scrollView.addView(itemContainer);

        this.itemLayoutRes = itemLayoutRes;

        setContentView(popupView);
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);

        // The window fills the screen, so touches outside the list still reach MxPopupMenuLayout,
        // which uses them to dismiss.
        setWidth(FrameLayout.LayoutParams.MATCH_PARENT);
        setHeight(FrameLayout.LayoutParams.MATCH_PARENT);

        setBackgroundDrawable(this.context.getResources().getDrawable(
                R.drawable.translucent));
    }

    /**
     * Inflates a row from itemLayoutRes and binds it. Its width stays WRAP_CONTENT until
     * applyItemWidth runs after showing.
     */
    public MxPopupMenu addItem(int commandId, @DrawableRes int iconRes, String title,
                               boolean enable) {
        View itemView = createItemView();
        bindItem(itemView, commandId, iconRes, title, enable);

        itemView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        itemContainer.addView(itemView);
        return this;
    }

    public MxPopupMenu addTextItem(int commandId, @DrawableRes int iconRes, String title) {
        return addItem(commandId, iconRes, title, true);
    }

    /**
     * The caller's view has its tag overwritten with the command id. A disabled view is not dimmed
     * as bindItem does. It is widened later only if it is a LinearLayout.
     */
    public MxPopupMenu addViewItem(int commandId, View itemView, boolean enable) {
        itemView.setTag(commandId);
        if (enable) {
            itemView.setOnClickListener(this);
        } else {
            itemView.setEnabled(false);
        }
        itemView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        itemContainer.addView(itemView);

        return this;
    }

    /**
     * Uses measured widths, so it is meaningful only after a layout pass. Plain-View dividers are
     * excluded, but padded dividers are LinearLayouts and do count. With rows 120 and 180 px wide
     * the result is 180.
     */
    protected int getMaxItemWidth() {
        int maxWidth = 0;
        for (int i = 0; i < itemContainer.getChildCount(); ++i) {
            View child = itemContainer.getChildAt(i);
            if (child instanceof LinearLayout) {
                int w = child.getMeasuredWidth();
                LogUtils.warn(LOG_TAG, "fixMenuWidth: " + child.getMeasuredWidth() + " " + getWidth());
                if (w > maxWidth) {
                    maxWidth = w;
                }
            }
        }

        return maxWidth;
    }

    /**
     * Each LinearLayout child gets the widest width, so in the example above the 120-px row
     * becomes 180 px. Rows added after showAtView are not widened.
     */
    private void applyItemWidth() {
        int itemWidth = getMaxItemWidth();
        for (int i = 0; i < itemContainer.getChildCount(); ++i) {
            View child = itemContainer.getChildAt(i);
            if (child instanceof LinearLayout) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
                if (params == null) {
                    params = new LinearLayout.LayoutParams(itemWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                } else {
                    params.width = itemWidth;
                }

                child.setLayoutParams(params);
            }
        }
    }

    protected View createItemView() {
        return View.inflate(context, itemLayoutRes, null);
    }

    /**
     * A plain View, so width equalization skips it, and MATCH_PARENT makes it span the container.
     */
    private View createDividerView() {
        View divider = new View(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.common_divider_height));
        divider.setLayoutParams(params);
        divider.setBackgroundColor(SkinLoader.getInstance().getColor(dividerColorRes));

        return divider;
    }

    /**
     * The line is wrapped in a LinearLayout padded by the horizontal margin on both sides, which
     * insets it from the row edges.
     */
    private View createPaddedDividerView() {
        LinearLayout container = new LinearLayout(context);
        container.setPadding(ApplicationHolder.getDimensionPixel(R.dimen.common_horizontal_margin),
                0, ApplicationHolder.getDimensionPixel(R.dimen.common_horizontal_margin), 0);

        View divider = new ImageView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.common_divider_height));
        divider.setLayoutParams(params);
        divider.setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_divider_bg));

        container.addView(divider);

        return container;
    }

    public MxPopupMenu addPaddedDivider() {
        itemContainer.addView(createPaddedDividerView());
        return this;
    }

    public MxPopupMenu addDivider() {
        itemContainer.addView(createDividerView());
        return this;
    }

    public void showAtView(View view, int xOffset, int yOffset) {
        LogUtils.warn(LOG_TAG, "offset X = " + xOffset + "; Y" + yOffset);
        int[] loc = new int[2];
        view.getLocationInWindow(loc);

        int[] locScreen = new int[2];
        view.getLocationOnScreen(locScreen);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) scrollView.getLayoutParams();
        // Places the list just below the anchor: for example a window Y of 200, an anchor height
        // of 96 and a yOffset of 10 give 306.
        int marginTop = loc[1] + view.getMeasuredHeight() + yOffset;
        // When window and screen Y match, the status bar height is subtracted; with a 72-px bar,
        // 306 becomes 234.
        if (locScreen[1] == loc[1]) {
            marginTop = marginTop - ScreenUtils.getStatusBarHeight(context);
        }

        // Because the list is right-aligned, xOffset becomes its right margin.
        params.setMargins(0, marginTop, xOffset, 0);
        scrollView.setLayoutParams(params);

        // The window is shown at the origin at full size. The list's position comes only from the
        // margins set above.
        showAtLocation(view, Gravity.NO_GRAVITY, 0, 0);

        // Posted so the widths are read after the rows have been measured in the shown window.
        itemContainer.post(new Runnable() {
            @Override
            public void run() {
                applyItemWidth();
            }
        });

        // onMenuShow fires right after showing, before the posted width pass runs.
        if (menuListener != null) {
            menuListener.onMenuShow();
        }
    }

    /**
     * Only Integer tags are reported. The menu is dismissed in every case, which also triggers
     * onMenuDismiss.
     */
    @Override
    public void onClick(View v) {
        if (menuListener != null && v != null) {
            Object tag = v.getTag();
            if (tag != null && tag instanceof Integer) {
                menuListener.onMenuItemClick((Integer) tag, v);
            }
        }

        dismiss();
    }

    /**
     * Every close path (a click, an outside touch or a direct call) goes through here, so the
     * listener hears each dismissal.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (menuListener != null) {
            menuListener.onMenuDismiss();
        }
    }

    /**
     * Binds an inflated row. Both views must exist in the item layout, or the cast lookups fail.
     */
    protected void bindItem(View itemView, int commandId, @DrawableRes int iconRes, String title,
                            boolean enable) {
        // get a child from view.  
        ImageView iv = (ImageView) itemView.findViewById(R.id.icon_iv);
        // NULL_ICON hides the icon entirely rather than leaving an empty slot.
        if (iconRes != NULL_ICON) {
            iv.setImageDrawable(SkinLoader.getInstance().getDrawable(iconRes));
        } else {
            iv.setVisibility(View.GONE);
        }

        TextView tv = (TextView) itemView.findViewById(R.id.title_tv);
        // An empty or null title hides the text view, and the color and size overrides are then
        // skipped.
        if (!TextUtils.isEmpty(title)) {
            if (textColorRes > 0) {
                tv.setTextColor(context.getResources().getColor(textColorRes));
            }

            if (textSizeRes > 0) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(textSizeRes));
            }
            tv.setText(title);
        } else {
            tv.setVisibility(View.GONE);
        }

        itemView.setTag(commandId);
        // A disabled row gets no click listener, so onClick never sees it. It is dimmed to 0.4
        // view alpha, and the icon's image alpha of 100 is on the 0–255 scale.
        if (enable) {
            itemView.setOnClickListener(this);
        } else {
            itemView.setEnabled(false);
            itemView.setAlpha(0.4f);
            iv.setAlpha(100);
            tv.setAlpha(0.4f);
        }

    }

    /**
     * Returns this so it can be chained with the add methods.
     */
    public MxPopupMenu setMenuListener(MxMenuListener menuListener) {
        this.menuListener = menuListener;
        return this;
    }

    public void setDividerColor(@ColorRes int dividerColorRes) {
        this.dividerColorRes = dividerColorRes;
    }

    /**
     * Callbacks for a row click (with its command id), for every dismissal, and for each
     * showAtView.
     */
    public interface MxMenuListener {
        void onMenuItemClick(int commandId, View item);

        void onMenuDismiss();

        void onMenuShow();
    }

    /**
     * Root of the popup, which catches touches that miss the item list.
     */
    public class MxPopupMenuLayout extends FrameLayout {

        public MxPopupMenuLayout(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Only the initial touch-down is checked. The scroll view is a direct child, so its
            // hit rect uses the same coordinates as the event.
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                LogUtils.warn(LOG_TAG, "onAction:" + ev.toString());

                // A touch outside the menu closes it.
                int x = (int) ev.getX();
                int y = (int) ev.getY();
                Rect hitRect = new Rect();
                scrollView.getHitRect(hitRect);
                // Returning true takes the gesture away from the children after dismissing, so the
                // outside touch does nothing else.
                if (!hitRect.contains(x, y)) {
                    dismiss();
                    return true;
                }
            }

            return super.onInterceptTouchEvent(ev);
        }

    }
}
