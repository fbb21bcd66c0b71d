/*
 * Base fragment that wraps subclass content in a layout with a toolbar on top and an optional
 * bottom bar. createContentView inflates the shared layout and initialises the toolbar. It then
 * asks the subclass for its body through createContentView2 and fires onToolbarCreated. Next it
 * installs a per-menu click debounce, and if getBottomLayoutRes gives a positive id it inflates
 * the bottom stub and calls onBottomViewInflated. The toolbar helpers use mToolbar, which is only
 * set inside createContentView, so they must not be called before it.
 */
package com.mx.garralia.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.widget.MxToolBar;

import java.util.HashMap;
import java.util.Map;

public abstract class ToolbarBaseFragment extends MxFragment
{
    private MxToolBar mToolbar;

    //导航按钮的三种状态
    protected int navVisibleState = 1;
    protected int navGoneState = 2;
    protected int navInvisibleState = 3;
    private int navState;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        // Inflated without a parent, so the root's own layout_* attributes are not applied.
        final View ret = inflater.inflate(R.layout.base_toolbar_fragment_layout, null);
        mToolbar = ret.findViewById(R.id.toolbar_layout);
        initToolbar();

        FrameLayout layout = ret.findViewById(R.id.container_layout);
        // A null body is allowed; the container then stays empty.
        View view =  createContentView2(inflater,layout,savedInstanceState);
        if(view!=null)
            layout.addView(view,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        onToolbarCreated(getToolbar2());
        mToolbar.setOnMenuClickListener(new MxToolBar.OnMenuClickListener()
        {
            // Holds the last accepted click time per menu id. A click fires only if it comes
            // strictly more than 1000 ms after the previous accepted one for that id: after one
            // accepted at 5000, clicks at 5800 or 6000 are dropped and one at 6001 fires. An id
            // never clicked compares against 0.
            Map<Integer, Long> clickTimes = new HashMap<>();
            private final long clickInterval = 1000;

            @Override
            public void onMenuClick(int menuId, View view)
            {
                long currentTime = System.currentTimeMillis();
                if (currentTime > (clickTimes.containsKey(menuId) ? clickTimes.get(menuId) : 0) + clickInterval)
                {
                    clickTimes.put(menuId, currentTime);
                    onToolbarItemClick(menuId, view);
                }
            }
        });
        ViewStub bottomlayout = ret.findViewById(R.id.bottom_toolbar_stub);
        int resId = getBottomLayoutRes();
        // Zero or the default -1 leaves the stub uninflated.
        if(resId > 0 )
        {
            bottomlayout.setLayoutResource(resId);
            View bottomView = bottomlayout.inflate();
            if(bottomView != null)
            {
                onBottomViewInflated(bottomView);
            }
        }
        return ret;
    }

    public View createContentView2(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        return null;
    }

    public void setToolbarTitle(final String title)
    {
        mToolbar.setTitle(title);
    }

    public void setToolbarTitle(int titleId)
    {
        mToolbar.setTitle(titleId);
    }

    public void setNavigationIcon(int resId)
    {
        mToolbar.getNavigationView().setImageResource(resId);
    }

    public void onToolbarCreated(MxToolBar toolBar)
    {

    }

    public void onToolbarItemClick(int menuId, View view)
    {

    }
    
    public int getBottomLayoutRes()
    {
        return -1;
    }

    public void onBottomViewInflated(View view)
    {

    }

    public MxToolBar getToolbar2()
    {
        return mToolbar;
    }

    public void setNavigationClickListener(View.OnClickListener listener)
    {
        mToolbar.setNavigationOnClickListener(listener);
    }

    public void setCloseClickListener(View.OnClickListener listener)
    {
        mToolbar.setCloseClickListener(listener);;
    }
    /**
     * Values other than the three nav codes are ignored, and a value equal to navState is skipped.
     * So right after initToolbar, a call with navVisibleState does nothing even if the view was
     * hidden some other way.
     */
    public void setNavigationVisibility(int visibility) {
        View view = mToolbar.findViewById(R.id.toolbar_navigation);;
        if (visibility == navVisibleState) {
            if (navState != navVisibleState) {
                navState = navVisibleState;
                view.setVisibility(View.VISIBLE);
            }
        } else if (visibility == navInvisibleState) {
            if (navState != navInvisibleState) {
                navState = navInvisibleState;
                view.setVisibility(View.INVISIBLE);
            }
        } else if (visibility == navGoneState) {
            if (navState != navGoneState) {
                navState = navGoneState;
                view.setVisibility(View.GONE);
            }
        }
    }

    private void initToolbar()
    {
        mToolbar.initViews();
        navState = navVisibleState;
        // The default false leaves the close view as the layout defines it.
        if ( hasCloseButton()) {
            mToolbar.setCloseViewVisibility(View.VISIBLE);
        }
    }

    //默认没有关闭按钮
    protected boolean hasCloseButton() {
        return false;
    }

    protected void setCloseVisibility(int visibility) {
        // Unlike the other setters, this one tolerates being called before the toolbar exists.
        if (mToolbar != null) {
            mToolbar.setCloseViewVisibility(visibility);
        }
    }

    //让tabTitle位于RightContainer左侧,避免因为标题过长导致tab被标题遮盖
    protected void alignTitleLeftOfRightContainer() {
        TextView title = mToolbar.getTitleView();
        // The cast requires the title to sit in a RelativeLayout.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) title.getLayoutParams();
        lp.addRule(RelativeLayout.LEFT_OF, R.id.tool_bar_right_container_id);
        title.setLayoutParams(lp);
    }
}
