/*
 * Builds the portrait main menu as a two-page vertical pager: items flagged high priority fill the
 * top page and the rest fill the bottom page, each wired to the MainMenu click listener. As the
 * VerticalViewPager's PageChangedListener, it shows a looping down arrow on the first page and a
 * looping up arrow on the second, and stops both while a page moves. getContainerView must run
 * first, since it assigns the pager and arrow fields that onMenuShow and the pager callbacks use.
 */
package com.mx.garralia.menu.main_menu_portrait;

import android.content.Context;
import android.support.v4.view.DirectionalViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mx.garralia.R;
import com.mx.garralia.menu.IMainMenuContainer;
import com.mx.garralia.menu.MainMenu;
import com.mx.garralia.menu.core.MxMenuItem;

import java.util.ArrayList;
import java.util.List;

public class PortraitMenuContainer implements IMainMenuContainer, VerticalViewPager.PageChangedListener {

    private ImageView upIndicator;
    private ImageView downIndicator;
    private List<MxMenuItem> menuItems;
    private MainMenu clickListener;
    private Context context;
    private VerticalViewPager viewPager;

    public PortraitMenuContainer(MainMenu listener, Context context, List<MxMenuItem> menuItems) {
        this.context = context;
        this.menuItems = menuItems;
        this.clickListener = listener;
    }

    @Override
    public ViewGroup getContainerView() {
        ViewGroup viewContainer = (ViewGroup) View.inflate(context,
                R.layout.web_main_menu_portrait, null);
        upIndicator = (ImageView) viewContainer.findViewById(R.id.up_indicator);
        downIndicator = (ImageView) viewContainer.findViewById(R.id.down_indicator);
        // The pager opens on the first page, so only the down arrow is started here.
        animateIndicator(downIndicator, R.anim.main_menu_portraint_donwn);

        viewPager = (VerticalViewPager) viewContainer.findViewById(R.id.vertical_view_pager);
        viewPager.setPageChangedListener(this);
        viewPager.setOrientation(DirectionalViewPager.VERTICAL);

        List<View> pages = new ArrayList<View>();
        pages.add(createTopPage());
        pages.add(createBottomPage());
        // Page order matters: index 0 is FIRST_PAGE, which the arrow logic treats as the top page.
        VerticalPagerAdapter pagerAdapter = new VerticalPagerAdapter(pages);
        viewPager.setAdapter(pagerAdapter);
        return viewContainer;
    }

    @Override
    public void onMenuShow() {
        // Reopening returns to the top page, and any arrow still visible is restarted, since
        // onPageScrolled may have cleared its animation.
        viewPager.setCurrentItem(VerticalViewPager.FIRST_PAGE);
        if (downIndicator.getVisibility() == View.VISIBLE) {
            animateIndicator(downIndicator, R.anim.main_menu_portraint_donwn);
        }
        if (upIndicator.getVisibility() == View.VISIBLE) {
            animateIndicator(upIndicator, R.anim.main_menu_portrait_up);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Any position other than FIRST_PAGE counts as the bottom page, so after each call exactly
        // one arrow is visible and animating.
        if (position == VerticalViewPager.FIRST_PAGE) {
            downIndicator.setVisibility(View.VISIBLE);
            animateIndicator(downIndicator, R.anim.main_menu_portraint_donwn);
            upIndicator.setVisibility(View.GONE);
        } else {
            upIndicator.setVisibility(View.VISIBLE);
            animateIndicator(upIndicator, R.anim.main_menu_portrait_up);
            downIndicator.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageScrolled() {
        // Both arrows stop while a page moves. The pager calls onPageSelected again when
        // scrolling goes idle, and that restarts the right arrow.
        clearIndicatorAnimation(upIndicator);
        clearIndicatorAnimation(downIndicator);
    }

    private View createTopPage() {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        populatePage(linearLayout, true);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return linearLayout;
    }

    private View createBottomPage() {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        populatePage(linearLayout, false);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return linearLayout;
    }

    private void populatePage(LinearLayout pageView, boolean topPage) {
        if (pageView != null && menuItems != null && menuItems.size() > 0) {
            for (int i = 0; i < menuItems.size(); i++) {
                MxMenuItem mxMenuItem = menuItems.get(i);
                // Each item goes to exactly one page: high-priority items to the top page, the
                // others to the bottom page; a null or empty list leaves both pages empty.
                if (mxMenuItem.isHighPriority() == topPage) {
                    pageView.addView((View) mxMenuItem);
                    ((View) mxMenuItem).setOnClickListener(clickListener);
                }
            }
        }
    }

    private void animateIndicator(final ImageView indicator, int animId) {
        // animId is used only when the arrow has no attached animation; otherwise the current one
        // is restarted, and after clearAnimation the view has none, so a fresh one is loaded.
        Animation animation = indicator.getAnimation();
        if (animation == null) {
            animation = AnimationUtils.loadAnimation(context, animId);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Restarting on end makes the arrow loop for as long as it stays visible; a
                    // hidden arrow finishes its last run and stops.
                    if (indicator.getVisibility() == View.VISIBLE) {
                        indicator.startAnimation(animation);
                    }
                }
            });
        }
        indicator.startAnimation(animation);
    }

    private void clearIndicatorAnimation(ImageView indicator) {
        indicator.clearAnimation();
    }
}
