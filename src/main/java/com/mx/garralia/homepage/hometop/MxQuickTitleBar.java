/*
 * Title bar for the quick home page: each constructor inflates quick_home_title_bar into this
 * LinearLayout and keeps a reference to the multi-window button. Because inflate is given this as
 * its root, the returned view is the bar itself, so getRootView and getTitleContainer return the
 * same object.
 */
package com.mx.garralia.homepage.hometop;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.mx.garralia.R;
import com.mx.garralia.widget.MxMultiWindowButton;

public class MxQuickTitleBar extends LinearLayout {

    private LinearLayout contentView;
    private LinearLayout titleContainer;
    private MxMultiWindowButton multiWindowButton;


    public MxQuickTitleBar(Context context) {
        super(context);
        initViews(context, null);
    }

    public MxQuickTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    public MxQuickTitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs){
        contentView = (LinearLayout) inflate(context,
                R.layout.quick_home_title_bar, this);
        // Looked up in the inflated layout; it is null if the layout has no wt_multi_windows view.
        multiWindowButton = (MxMultiWindowButton) contentView.findViewById(R.id.wt_multi_windows);
        titleContainer = contentView;
    }

    public MxMultiWindowButton getMxMultiWindowButton(){
        return multiWindowButton;
    }
    public LinearLayout getRootView(){
        return contentView;
    }

    public LinearLayout getTitleContainer(){
        return  titleContainer;
    }
}
