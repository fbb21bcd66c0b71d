/*
 * Tablet search-box view that inflates its layout into itself. A tap on the inner container opens
 * the search page through AddressRouter, but only when the activity's content fragment is a
 * TabletBrowserFragment. The tap is logged to analytics in every case.
 */
package com.mx.garralia.tablet;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.mx.garralia.R;
import com.mx.garralia.address.AddressRouter;
import com.mx.garralia.statistics2.FlurryAnalytics;

public class TabletSearchPanel extends FrameLayout {
    /**
     * Set to the simple class name by each constructor.
     */
    private final String tag;

    public TabletSearchPanel(Context context) {
        super(context);
        tag = TabletSearchPanel.class.getSimpleName();
        setupClickListener();
    }

    public TabletSearchPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        tag = TabletSearchPanel.class.getSimpleName();
        setupClickListener();
    }

    public TabletSearchPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        tag = TabletSearchPanel.class.getSimpleName();
        setupClickListener();
    }

    /**
     * Called from every constructor. inflate attaches the layout to this view, so the returned
     * parent is this panel. The view's context must be a FragmentActivity for the tap handler's
     * casts.
     */
    private void setupClickListener() {
        View parent = inflate(getContext(), R.layout.tablet_search_panel_layout, this);
        View container = parent.findViewById(R.id.tablet_search_container);
        container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 仅当前台是平板浏览页面时才弹出搜索页
                if(((FragmentActivity) TabletSearchPanel.this.getContext()).getSupportFragmentManager()
                        .findFragmentById(android.R.id.content) instanceof TabletBrowserFragment) {
                    AddressRouter.getInstance().showSearchPage((FragmentActivity) TabletSearchPanel.this.getContext());
                }
                FlurryAnalytics.logEvent("home_address_panel");
            }
        });
    }

}
