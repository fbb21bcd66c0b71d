/*
 * A Toolbar whose title, navigation icon and left and right text come from child views with fixed
 * ids, found in onFinishInflate. The title and navigation methods act on those custom views
 * instead of Toolbar's built-in ones. The fields stay null until inflation finishes, so the
 * setters and getters need a toolbar inflated from XML with those children, or they will hit null
 * views.
 */
package com.mx.garralia.pwdmaster.cardbase.view;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.skinlib.loader.SkinLoader;

public class PwdMxToolBar extends Toolbar  {
    private TextView titleView = null;
    private TextView rightTextView = null;
    private TextView leftTextView = null;
    private ImageView navigationView = null;

    public PwdMxToolBar(Context context) {
        super(context);
    }

    public PwdMxToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PwdMxToolBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.toolbar_title);
        navigationView = (ImageView)findViewById(R.id.toolbar_navigation);

        leftTextView = (TextView) findViewById(R.id.toolbar_left_text_id);
        rightTextView = (TextView) findViewById(R.id.toolbar_right_text_id);
    }

    /**
     * An overload that writes to the custom title view, bypassing Toolbar's own title.
     */
    public void setTitle(String str) {
        titleView.setText(str);
    }

    /**
     * Overrides Toolbar's resource-id version, so the built-in title is never set by this call.
     */
    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    /**
     * Returns the custom title view's text as a String, not Toolbar's own title.
     */
    public String getTitle() {
        return titleView.getText().toString();
    }

    public TextView getTitleView() {
        return titleView;
    }

    public TextView getLeftTextView() {
        return leftTextView;
    }

    public TextView getRightTextView() {
        return rightTextView;
    }

    public ImageView getNavigationView() {
        return navigationView;
    }

    public void setmNavigationIcon(int resId) {
        // The icon is fetched through SkinLoader, so it follows the current skin rather than
        // loading the raw resource directly.
        navigationView.setImageDrawable(SkinLoader.getInstance().getDrawable(resId));
    }

    /**
     * The listener goes on the custom navigation image, not on Toolbar's built-in navigation
     * button.
     */
    public void setNavigationOnClickListener(View.OnClickListener listener) {
        navigationView.setOnClickListener(listener);
    }
}
