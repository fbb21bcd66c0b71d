/*
 * Builds the landscape main menu. It inflates a layout and appends every menu item to a
 * LinearLayout inside a ScrollView, with the MainMenu as each item's click listener. After the
 * first layout pass it fixes the container's height from the screen height. getContainerView must
 * run before onMenuShow, because it assigns the scroll view that onMenuShow scrolls back to the
 * top.
 */
package com.mx.garralia.menu.main_menu_landscape;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.mx.garralia.R;
import com.mx.garralia.menu.IMainMenuContainer;
import com.mx.garralia.menu.MainMenu;
import com.mx.garralia.menu.core.MxMenuItem;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.view.ScreenUtils;

import java.util.List;

public class LandscapeMenuContainer implements IMainMenuContainer {

    private List<MxMenuItem> menuItems;
    private ScrollView scrollView;
    private MainMenu clickListener;
    private Context context;

    public LandscapeMenuContainer(MainMenu listener, Context context, List<MxMenuItem> menuItems) {
        this.context = context;
        this.menuItems = menuItems;
        this.clickListener = listener;
    }

    @Override
    public ViewGroup getContainerView() {
        ViewGroup viewContainer = (ViewGroup) View.inflate(context,
                R.layout.web_main_menu_landscape, null);
        scrollView = (ScrollView) viewContainer.findViewById(R.id.main_scroll_view);
        LinearLayout gridView = (LinearLayout) viewContainer.findViewById(R.id.web_main_menu_gridview);

        for (int i = 0; i < menuItems.size(); i++) {
            // Every MxMenuItem here must also be a View or the cast throws; a view can have only
            // one parent, so addView throws if the item is still attached to a container from an
            // earlier call.
            View item = (View) menuItems.get(i);
            item.setOnClickListener(clickListener);
            gridView.addView(item);
        }
        addLayoutListener(viewContainer);
        return viewContainer;
    }

    @Override
    public void onMenuShow() {
        scrollView.smoothScrollTo(0, 0);
    }

    private void addLayoutListener(final ViewGroup container) {
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // Runs after layout, once the container has a parent and so has layout params; the
                // height is the screen height less the two dimension resources, e.g. 1280 - 96 -
                // 16 = 1168 px.
                int screenVaildHeight = ScreenUtils.getScreenHeight(ApplicationHolder.getApplicationContext())
                        - ApplicationHolder.getDimensionPixel(R.dimen.tb_bg_height);
                ViewGroup.LayoutParams lp = container.getLayoutParams();
                lp.height = screenVaildHeight - ApplicationHolder.getDimensionPixel(R.dimen.common_s2);
                container.setLayoutParams(lp);
                // The listener unregisters itself so the height is set only once; below Jelly Bean
                // the older, deprecated method name is the one available.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

}
