/*
 * Builds a dialog fragment's view from a toolbar layout. setupToolbar inflates the layout,
 * initialises the MxToolBar, lets the subclass configure it through onToolbarReady, and routes
 * menu clicks to onToolbarItemClick. Content is then placed in the layout's container with
 * addContentView. setupToolbar must run before addContentView, setToolbarTitle or
 * setNavigationClickListener, because those use rootView or the toolbar.
 */
package com.mx.garralia.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mx.garralia.R;
import com.mx.garralia.widget.MxToolBar;

/**
 * 具备包含toolbar和内部回传事件的Fragment
 */
public abstract class ToolbarBaseDialogFragment extends BaseDialogFragment {
    protected ViewGroup rootView = null;

    private MxToolBar toolbar = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setupToolbar() {
        // Inflated with a null parent, so the root view's XML layout params are not applied until
        // it is attached somewhere.
        rootView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.base_toolbar_fragment_layout, null);
        toolbar = (MxToolBar) rootView.findViewById(R.id.toolbar_layout);
        // initViews runs before onToolbarReady, so the hook sees a toolbar whose views are already
        // set up. The menu listener is attached after the hook.
        toolbar.initViews();
        onToolbarReady(getToolbar());



        toolbar.setOnMenuClickListener(new MxToolBar.OnMenuClickListener() {
            @Override
            public void onMenuClick(final int menuId, final View menuView) {
                onToolbarItemClick(menuId, menuView);
            }
        });
    }

    public void addContentView(View content) {
        // The content fills the container in both directions. Each call adds another child on top
        // of the earlier ones.
        FrameLayout containerLayout = (FrameLayout) rootView.findViewById(R.id.container_layout);
        containerLayout.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setToolbarTitle(int resId) {
        this.toolbar.setTitle(resId);
    }

    /**
     * 用于设置toolbar，简单的，比如设置toolbar背景颜色、menu、title等
     */
    public void onToolbarReady(MxToolBar topbar) {

    }

    public void onToolbarItemClick(int itemId, View itemView) {

    }

    public MxToolBar getToolbar() {
        return this.toolbar;
    }

    public void setNavigationClickListener(View.OnClickListener listener) {
        this.toolbar.setNavigationOnClickListener(listener);
    }
}
