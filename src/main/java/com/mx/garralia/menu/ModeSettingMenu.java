/*
 * Shows a bottom panel with three toggles, menu_ghost, menu_moon and menu_bulb, in one horizontal
 * bar of equal-width cells. The instance registers on the Otto event bus when constructed, so skin
 * events re-fetch the bar background, and it stays registered until refreshItemStates unregisters
 * it. Each show records a guide step for the current user and re-reads the settings into the
 * toggles. A click on an item dismisses the panel and passes the item's command id to the
 * listener.
 */
package com.mx.garralia.menu;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.event.SkinEvent;
import com.mx.garralia.main.HomeGuideHelper;
import com.mx.garralia.menu.core.MxMenuImpl;
import com.mx.garralia.menu.core.MxMenuItem;
import com.mx.garralia.menu.core.MxMenuItemImpl;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.web.settings.WebSettings2;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.view.ScreenUtils;
import com.squareup.otto.Subscribe;

public class ModeSettingMenu extends MxMenuImpl implements View.OnClickListener {

    public static final String LOG_CAT = "MxModeSettingMenu";
    /**
     * Bar holding the three items; onSkinEvent checks it for null because it is only set once
     * addMenuItems has run.
     */
    private View bottomBar;

    public ModeSettingMenu(FrameLayout rootContainer, int menuWidth, int menuHeight) {
        super(rootContainer, menuWidth, menuHeight);
        // Registration is balanced only by refreshItemStates, the one place that unregisters.
        BusProvider.getInstance().register(this);
        addMenuItems();
    }

    public void setMenuListener(MxMenuImpl.MxMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Clicks from views that are not menu items are ignored.
        if (v instanceof MxMenuItem ) {
            MxMenuItem menuItem = (MxMenuItem) v;
            dismiss();
            if (listener != null)
                listener.onMenuItemClick(menuItem.getCommandId(), menuItem);
        }
    }

    private void updateItemSelectStates() {
        // Items outside these three command ids keep their state.
        if (items == null) {
            return;
        }
        for (MxMenuItem item : items) {
            switch (item.getCommandId()) {
                case R.string.menu_moon:
                    item.setSelectState(BrowserSettings.getInstance().isNightSkin());
                    break;
                case R.string.menu_ghost:
                    item.setSelectState(WebSettings2.getInstance().traceless);
                    break;
                case R.string.menu_bulb:
                    item.setSelectState(BrowserSettings.getInstance().defaultWakelock);
                    break;
            }
        }
    }

    @Override
    public void show(boolean animate) {
        // Guide step 2 is marked as shown for the current user id on every open, before the
        // toggles are refreshed.
        HomeGuideHelper.setGuideShown(AccountManager.getInstance().getUserId(), 2, true);
        updateItemSelectStates();
        super.show(animate);
    }

    private void addMenuItems() {
        menuView.removeAllViews();
        addItem(buildItem(R.drawable.panel_btn_stealth_selected, R.drawable.panel_btn_stealth_normal, WebSettings2.getInstance().traceless, R.string.menu_ghost));
        addItem(buildItem(R.drawable.panel_btn_night_selected, R.drawable.panel_btn_night_normal, false, R.string.menu_moon));
        addItem(buildItem(R.drawable.panel_btn_bulb_selected, R.drawable.panel_btn_bulb_normal, BrowserSettings.getInstance().defaultWakelock, R.string.menu_bulb));
        // The bar is full width and bottom-centered; every margin starts at common_s_plus, then
        // the bottom one is replaced by 24dp converted to pixels.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER;
        int margin = (int) context.getResources().getDimension(R.dimen.common_s_plus);

        params.setMargins(margin, margin, margin, margin);
        params.bottomMargin = (int) ScreenUtils.dpToPx(ApplicationHolder.getApplicationContext(), 24f);
        // Must run after the three addItem calls, because it moves the views in items into the
        // bar.
        bottomBar = createItemBar();
        bottomBar.setPadding(margin, margin, margin, margin);
        menuView.addView(bottomBar, params);
    }


    private View createItemBar() {
        LinearLayout line = new LinearLayout(context);
        line.setOrientation(LinearLayout.HORIZONTAL);
        // Each item gets zero width and weight 1, so the three split the bar's width equally; each
        // item view must be a LinearLayout for the cast to succeed.
        for (int i = 0; i < items.size(); i++) {
            LinearLayout menuItem = (LinearLayout) items.get(i);
            line.addView(menuItem, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            menuItem.setOnClickListener(this);
        }
        // The drawable comes from SkinLoader so it follows the current skin; onSkinEvent repeats
        // this on skin changes.
        line.setBackgroundDrawable(SkinLoader.getInstance().getDrawable(R.drawable.max_tabbar_menu_bg));
        return line;
    }

    @Subscribe
    public void onSkinEvent(SkinEvent event) {
        if (event != null && bottomBar != null) {
            bottomBar.setBackgroundDrawable(SkinLoader.getInstance().getDrawable(R.drawable.max_tabbar_menu_bg));
        }
    }

    @Override
    protected ViewGroup createMenuView() {
        // A click landing on the frame itself rather than on the bar dismisses the panel.
        FrameLayout menu = new FrameLayout(context);
        menu.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return menu;
    }


    /**
     * Item views come from layout main_mode_setting_menu_item with only text and icon child ids,
     * without a switch icon.
     */
    public MxMenuItem attachView() {
        return new MxMenuItemImpl(context, R.layout.main_mode_setting_menu_item, R.id.menu_main_view_item_text, R.id.menu_main_view_item_icon);
    }

    /**
     * Toggle item whose icon swaps between the two drawables under the "#1" key on the icon view
     * id; its title resource id doubles as its command id.
     */
    private MxMenuItem buildItem(int selectedIcon, int unselectedIcon, boolean checked, int titleResId) {
        MxMenuItem item = attachView();
        item.setIcon(selectedIcon);
        item.setSelectedResourceId(R.id.menu_main_view_item_icon + "#1", selectedIcon);
        item.setUnSelectedResourceId(R.id.menu_main_view_item_icon + "#1", unselectedIcon);
        item.setTitle(context.getString(titleResId));
        item.setSelectState(checked);
        item.setCommandId(titleResId);
        return item;
    }

    /**
     * Only unregisters from the event bus; after this, skin changes no longer reach onSkinEvent.
     */
    public void refreshItemStates() {
        BusProvider.getInstance().unregister(this);
    }
}
