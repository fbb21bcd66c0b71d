/*
 * Bottom toolbar of the home screen with home, note and user-center items, of which one at a time
 * shows its active image. A click on the note or user-center item first marks every item inactive,
 * then activates the clicked item and calls the listener. The home item is activated from outside
 * through selectItem. A red flag on the user-center item mirrors a boolean shared preference and
 * is cleared when that item is clicked.
 */
package com.mx.garralia.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mx.garralia.R;
import com.mx.garralia.utils.ActivityUtils;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;

import java.util.LinkedList;
import java.util.List;

public class MainToolbar extends FrameLayout {
    private static final String TAG = "MainToolbar";
    private MainToolbarListener listener;
    private ViewGroup container;
    /**
     * Package-visible and exposed through getHomeView, so the float toolbar can target it.
     */
    MainToolbarItem homeItem;

    public MainToolbarItem getHomeView() {
        return homeItem;
    }

    public MainToolbar(Context context) {
        super(context);
        initViews();

    }

    public MainToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MainToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Inflates into this view, so the items become descendants of the toolbar itself.
        View view = View.inflate(getContext(), R.layout.main_toolbar, this);
        container = (ViewGroup) view.findViewById(R.id.toolbar_container);
        homeItem = (MainToolbarItem) container.findViewById(R.id.max_home);
        final MainToolbarItem userCenterItem = (MainToolbarItem) container.findViewById(R.id.max_home_user_center);
        final MainToolbarItem moerkuItem = (MainToolbarItem) container.findViewById(R.id.max_home_moerku);
        // The home item starts active and the other items inactive.
        updateItemStates(container);
        homeItem.showActiveImage();
        refreshUserCenterFlag();
        userCenterItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                updateItemStates(container);
                userCenterItem.showActiveImage();
                // The listener may be unset; the item states still change.
                if (listener != null) {
                    listener.onUserCenterClick(v);
                }
                //更新小红点
                if (ActivityUtils.getBooleanPref("plugin_Key_account_center_new_", false)) {
                    // The preference is written only when the flag is set; the flag view is hidden
                    // in both cases.
                    SharedPrefUtils.putBoolean(ApplicationHolder.getApplicationContext(), "plugin_Key_account_center_new_", false);
                }
                findViewById(R.id.max_home_user_center_flag).setVisibility(GONE);

            }
        });
        moerkuItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                updateItemStates(container);
                moerkuItem.showActiveImage();
                if (listener != null) {
                    listener.onMoerkuClick(v);
                }
            }
        });

    }

    /**
     * Public so bus subscribers can refresh the flag after the preference changes; a missing key
     * reads as false.
     */
    public void refreshUserCenterFlag() {
        if (ActivityUtils.getBooleanPref("plugin_Key_account_center_new_", false)) {
            findViewById(R.id.max_home_user_center_flag).setVisibility(VISIBLE);
        } else {
            findViewById(R.id.max_home_user_center_flag).setVisibility(GONE);
        }
    }

    private void updateItemStates(ViewGroup container) {
        // Breadth-first walk of the view tree: each MainToolbarItem found is set inactive and its
        // children are not visited, while other view groups are queued. For container, then
        // wrapper, then item, the wrapper is queued in the first round and the item is deactivated
        // in the second.
        List<ViewGroup> awaits = new LinkedList<>();
        awaits.add(container);
        while (awaits.size() > 0) {
            ViewGroup current = awaits.remove(0);
            for (int i = 0; i < current.getChildCount(); i++) {
                View childView = current.getChildAt(i);
                if (childView instanceof MainToolbarItem) {
                    ((MainToolbarItem) childView).showInactiveImage();
                } else if (childView instanceof ViewGroup) {
                    awaits.add((ViewGroup) childView);
                }
            }

        }

    }

    public void selectItem(int id) {
        // id must name a MainToolbarItem inside this toolbar, or the cast fails.
        MainToolbarItem forHome = (MainToolbarItem) findViewById(id);
        updateItemStates(container);
        forHome.showActiveImage();

    }

    public void setToolbarListener(MainToolbarListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Both touch overrides only log the event and keep the default dispatch.
        LogUtils.warn(TAG, "onInterceptTouchEvent.ev=" + ev);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        LogUtils.warn(TAG, "dispatchTouchEvent.ev=" + ev);
        return super.dispatchTouchEvent(ev);
    }

    public interface MainToolbarListener {
        void onMoerkuClick(View v);

        void onUserCenterClick(View v);

    }
}
