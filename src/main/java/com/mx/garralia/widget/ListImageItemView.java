/*
 * A RippleView row that shows a title, an icon and an optional second icon, using a row layout
 * chosen per instance. Values come from the ImageItem styleable in parseAttributes or from the
 * setters. onFinishInflate inflates the row layout into this view, and setupUI then binds the
 * values to it. The setters only store values, so their effect appears on the next setupUI call.
 * onSkinChanged looks up only a resource-based icon again through SkinLoader.
 */
package com.mx.garralia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.skinlib.listener.SkinChangeListener;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.brisarex.log.LogUtils;

public class ListImageItemView extends RippleView implements SkinChangeListener{
    private final String tag = "ListImageItemView";
    TextView titleView = null;
    ImageView iconView = null;
    ImageView secondIconView = null;
    String title = "";
    int iconResId = 0;
    Drawable iconDrawable = null;
    Drawable secondIconDrawable = null;
    int layoutResId = 0;

    public ListImageItemView(Context context) {
        super(context);
    }

    /**
     * Inflates the given layout at once but does not run setupUI, so the title and icon stay
     * unbound until a caller invokes setupUI.
     */
    public ListImageItemView(Context context, int resource) {
        super(context);
        layoutResId = resource;
        addView(LayoutInflater.from(getContext()).inflate(layoutResId, null));
    }

    public ListImageItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttributes(context, attrs);
    }

    public ListImageItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        parseAttributes(context, attrs);
    }

    @Override
    protected void parseAttributes(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ImageItem);
        title = array.getString(R.styleable.ImageItem_imageItem_a_title);
        iconResId = array.getResourceId(R.styleable.ImageItem_imageItem_b_icon, 0);
        // The layout attribute picks the row layout and falls back to list_image_item_view. The
        // summary attribute is not read here.
        layoutResId = array.getResourceId(R.styleable.ImageItem_imageItem_d_layout, R.layout.list_image_item_view);
        array.recycle();
        super.parseAttributes(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // The row layout is inflated after the XML children are built, and addView appends it
        // after any children declared in XML.
        super.onFinishInflate();
        addView(LayoutInflater.from(getContext()).inflate(layoutResId, null));
        setupUI();
    }

    public void setupUI() {
        // The row layout must contain views with the ids title and icon, or the calls below fail
        // on a null view; a missing second_icon is tolerated.
        titleView = (TextView) findViewById(R.id.title);
        iconView = (ImageView) findViewById(R.id.icon);
        titleView.setText(title);
        // A positive resource id takes precedence over a drawable from setIconDrawable; with id 0
        // the stored drawable is shown, and it may be null.
        if(iconResId > 0) {
            iconView.setImageDrawable(SkinLoader.getInstance().getDrawable(iconResId));
        } else {
            iconView.setImageDrawable(iconDrawable);
        }

        secondIconView = (ImageView) findViewById(R.id.second_icon);
        if(secondIconView != null) {
            secondIconView.setImageDrawable(secondIconDrawable);
            // The second icon is made visible whenever the layout has one, even when no drawable
            // was set.
            secondIconView.setVisibility(VISIBLE);
        }

        invalidate();

        LogUtils.warn(tag, "mTitle:" + title);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIconDrawable(Drawable drawable) {
        iconDrawable = drawable;
    }

    public void setSecondIconDrawable(Drawable drawable) {
        secondIconDrawable = drawable;
    }

    public ImageView getIconView() {
        return iconView;
    }

    @Override
    public void onSkinChanged() {
        LogUtils.warn("IViewSkin", "ListImageItemView");
        if(iconView != null) {
            // A drawable passed through setIconDrawable is left as it is, because it has no
            // resource id to look up again.
            if(iconResId > 0) {
                iconView.setImageDrawable(SkinLoader.getInstance().getDrawable(iconResId));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        LogUtils.warn(tag, "onLayout");
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        LogUtils.warn(tag, "onSizeChanged");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        LogUtils.warn(tag, "onSizeChanged");
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }
}
