/*
 * Builds the browser's main menu: thirteen items, some of them toggles that mirror browser and web
 * settings, are handed to a portrait or landscape container. The orientation is read once, at
 * construction. The container sits bottom-right in a full-width frame whose own clicks dismiss the
 * menu. After the first layout pass it is widened and shifted so its center lines up with the
 * anchor view. Each show re-reads the settings into the toggle states before the base class shows
 * the menu, and item clicks dismiss it and forward the item's command id to the listener.
 */
package com.mx.garralia.menu;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.mx.garralia.R;
import com.mx.garralia.menu.core.MxMenuImpl;
import com.mx.garralia.menu.core.MxMenuItem;
import com.mx.garralia.menu.core.MxMenuItemImpl;
import com.mx.garralia.menu.main_menu_landscape.LandscapeMenuContainer;
import com.mx.garralia.menu.main_menu_portrait.PortraitMenuContainer;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.settings.SmartDisplayImageController;
import com.mx.garralia.web.settings.WebSettings2;
import com.mx.brisarex.log.AppUtils;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.view.ScreenUtils;

import hugo.weaving.DebugLog;

public class MainMenu extends MxMenuImpl implements View.OnClickListener {

    private static final String LOG_CAT = "MxMainMenu";
    /**
     * Read only by the deferred layout listener through computeRightMargin, so it is assigned in
     * the constructor before refreshItemStates registers that listener.
     */
    private View anchorView;
    /**
     * Built once by refreshItemStates, which only the constructor calls, so later orientation
     * changes do not swap it.
     */
    private IMainMenuContainer menuContainer;
    /**
     * Root view of the container; it is the target of the anchor alignment and of both animations.
     */
    private ViewGroup containerView;

    public MainMenu(FrameLayout rootContainer, View anchorView, int menuWidth, int menuHeight) {
        super(rootContainer, menuWidth, menuHeight);
        this.anchorView = anchorView;
        // Items and container are built here, so both exist before the first show.
        refreshItemStates();
    }

    public void setMenuListener(MxMenuImpl.MxMenuListener listener) {
        this.listener = listener;
    }

    @Override
    protected ViewGroup createMenuView() {
        // Full-width frame that holds the container; a click landing on the frame itself rather
        // than on an item dismisses the menu.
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

    @DebugLog
    private void refreshItemStates() {
        LogUtils.warn(LOG_CAT, "main menu init");
        // Items must be in the list before the container is created, because the container is
        // given that list.
        addMenuItems();
        menuContainer = AppUtils.isPortrait(context) ? new PortraitMenuContainer(this, context, items) : new LandscapeMenuContainer(this, context, items);
        containerView = menuContainer.getContainerView();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // With right gravity, the rightMargin set later positions the container's right edge
        // measured from the frame's right edge.
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        menuView.addView(containerView, params);
        // Width and margin need the real layout, so they are set from a global layout listener
        // rather than here.
        alignToAnchor(containerView);
    }

    /**
     * Once laid out, sizes the container and centers it horizontally on the anchor view.
     */
    @DebugLog
    private void alignToAnchor(final ViewGroup containerView) {
        menuView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Half the screen width in portrait, half the screen height in landscape; the
                // landscape branch divides as integers, so a height of 1081 gives 540.
                int screenWidth = (int) (AppUtils.isPortrait(context) ? ScreenUtils.getScreenWidth(context) / 2.0f : ScreenUtils.getScreenHeight(context) / 2);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) containerView.getLayoutParams();
                // The extra width is common_s2 times 3.0 or 3.5, chosen by isSimplifiedChinese;
                // with common_s2 at 40px that is 120 or 140px.
                int rightMenuWidth = (int) ((AppUtils.isSimplifiedChinese() ? 3.0f : 3.5f) * ApplicationHolder.getDimensionPixel(R.dimen.common_s2));
                params.width = rightMenuWidth + screenWidth;
                // The margin depends on the final width, so the width is assigned first.
                params.rightMargin = computeRightMargin(params.width);
                containerView.setLayoutParams(params);
                // The listener removes itself after one run so the sizing happens once; platforms
                // older than Jelly Bean only offer the older method name.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    containerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    containerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    /**
     * Returns the right margin that centers a right-aligned container of the given width over the
     * anchor's padded content. Example: screen 1080px, anchor visible from 490 to 590 with 10px
     * padding per side gives 500..580 and center 540. A width of 600 then gives 1080 − 540 − 300 =
     * 240, so the container spans 240..840 and is centered at 540. The result goes negative when
     * the anchor sits close enough to the right edge.
     */
    private int computeRightMargin(int width) {
        int screenWidth = ScreenUtils.getScreenWidth(context);
        Rect anchorRect = new Rect();
        anchorView.getGlobalVisibleRect(anchorRect);
        anchorRect.left += anchorView.getPaddingLeft();
        anchorRect.right -= anchorView.getPaddingRight();
        return screenWidth - anchorRect.centerX() - width / 2;
    }

    @Override
    public void show(boolean animate) {
        // Toggle states are refreshed before the container and base class show, so setting changes
        // made while the menu was hidden appear.
        updateItemSelectStates();
        if(menuContainer!=null){
            menuContainer.onMenuShow();
        }
        super.show(animate);
    }

    /**
     * 更新各种选中状态
     */
    private void updateItemSelectStates() {
        // Items whose command id matches none of the cases below keep their current state.
        if (items == null) {
            return;
        }
        for (MxMenuItem item : items) {
            // Command ids are title string resource ids, set in buildItem and createSimpleItem.
            switch (item.getCommandId()) {
                case R.string.menu_ghost:
                    item.setSelectState(WebSettings2.getInstance().traceless);
                    break;
                case R.string.menu_pc_mode:
                    item.setSelectState(WebSettings2.getInstance().pcMode);
                    break;
                case R.string.menu_moon:
                    item.setSelectState(BrowserSettings.getInstance().isNightSkin());
                    break;
                case R.string.menu_bulb:
                    item.setSelectState(BrowserSettings.getInstance().defaultWakelock);
                    break;
                case R.string.menu_np:
                    item.setSelectState(SmartDisplayImageController.getInstance().isImagePolicyRestricted());
                    break;
            }
        }
    }

    @DebugLog
    private void addMenuItems() {
        // Clears menuView; the container is attached after this by refreshItemStates.
        menuView.removeAllViews();
        // The call order here is the item order the container receives. The last argument flags
        // the first six items as high priority and the remaining seven as not.
        addItem(createSimpleItem(R.drawable.max_browse_menu_icon_mifeng, R.string.menu_note, true));
        addItem(createSimpleItem(R.drawable.max_browse_menu_icon_history, R.string.account_history, true));
        addItem(createSimpleItem(R.drawable.max_browse_menu_icon_download, R.string.account_download, true));
        addItem(buildItem(R.drawable.max_browse_menu_icon_stealth_selected, R.drawable.max_browse_menu_icon_stealth_normal, R.string.menu_ghost, WebSettings2.getInstance().traceless, R.color.common_main, R.color.common_text_black_dark, R.drawable.max_browse_menu_icon_on, R.drawable.max_browse_menu_icon_off, true));
        addItem(buildItem(R.drawable.max_browse_menu_icon_night_selected, R.drawable.max_browse_menu_icon_night, R.string.menu_moon, BrowserSettings.getInstance().isNightSkin(), R.color.common_main, R.color.common_text_black_dark, R.drawable.max_browse_menu_icon_on, R.drawable.max_browse_menu_icon_off, true));
        addItem(createSimpleItem(R.drawable.max_browse_menu_icon_share, R.string.menu_share, true));
        addItem(createSimpleItem(R.drawable.max_browse_menu_icon_addhome, R.string.menu_launcher, false));
        addItem(buildItem(R.drawable.max_browse_menu_icon_stealth_nd_selected, R.drawable.max_browse_menu_icon_stealth_nd, R.string.menu_np, !SmartDisplayImageController.getInstance().isImagePolicyRestricted(), R.color.common_main, R.color.common_text_black_dark, R.drawable.max_browse_menu_icon_on, R.drawable.max_browse_menu_icon_off, false));
        addItem(buildItem(R.drawable.max_browse_menu_icon_pc_selected, R.drawable.max_browse_menu_icon_pc, R.string.menu_pc_mode, WebSettings2.getInstance().pcMode, R.color.common_main, R.color.common_text_black_dark, R.drawable.max_browse_menu_icon_on, R.drawable.max_browse_menu_icon_off, false));
        addItem(buildItem(R.drawable.max_browse_menu_icon_bulb_selected, R.drawable.max_browse_menu_icon_bulb, R.string.menu_bulb, BrowserSettings.getInstance().defaultWakelock, R.color.common_main, R.color.common_text_black_dark, R.drawable.max_browse_menu_icon_on, R.drawable.max_browse_menu_icon_off, false));
        addItem(createSimpleItem(R.drawable.max_browse_menu_icon_search, R.string.menu_find, false));
        addItem(createSimpleItem(R.drawable.max_browse_menu_icon_set, R.string.account_setting, false));
        addItem(createSimpleItem(R.drawable.max_browse_menu_icon_close, R.string.account_close, false));
    }

    /**
     * Inflates a new item from layout main_menu_item_3, bound to its text, icon and switch-icon
     * child ids; every item in this menu comes from here.
     */
    public MxMenuItem attachView() {
        return new MxMenuItemImpl(context, R.layout.main_menu_item_3, R.id.menu_main_view_item_text, R.id.menu_main_view_item_icon, R.id.menu_main_view_item_switch_icon);
    }

    /**
     * Builds a toggle item that swaps resource sets with its select state. Keys are a child view
     * id joined with "#1" for drawables (icon and switch icon) or with "#2" for the text color.
     * The title resource id also serves as the command id.
     */
    private MxMenuItem buildItem(int selectedIcon, int unSelectedIcon, int title, boolean status, int selectedTextColorId, int unSelectedTextColorId, int switchIconId, int switchUnIconId, boolean high) {
        MxMenuItem item = attachView();
        item.setIcon(selectedIcon);
        item.setTitle(context.getString(title));
        item.setCommandId(title);
        item.setSelectState(status);
        item.setIsHighPriority(high);
        item.setSwitchIconId(switchIconId);
        // Concatenating the int id with "#1" gives its decimal digits followed by "#1".
        item.setSelectedResourceId(R.id.menu_main_view_item_icon + "#1", selectedIcon);
        item.setUnSelectedResourceId(R.id.menu_main_view_item_icon + "#1", unSelectedIcon);
        item.setSelectedResourceId(R.id.menu_main_view_item_text + "#2", selectedTextColorId);
        item.setUnSelectedResourceId(R.id.menu_main_view_item_text + "#2", unSelectedTextColorId);
        item.setSelectedResourceId(R.id.menu_main_view_item_switch_icon + "#1", switchIconId);
        item.setUnSelectedResourceId(R.id.menu_main_view_item_switch_icon + "#1", switchUnIconId);
        return item;
    }

    @DebugLog
    private MxMenuItem createSimpleItem(int id, int title, boolean high) {
        MxMenuItem item = attachView();
        item.setIcon(id);
        item.setSelectedResourceId(R.id.menu_main_view_item_icon + "#1", id);
        item.setSelectState(true);
        item.setIsHighPriority(high);
        item.setTitle(context.getString(title));
        item.setCommandId(title);
        return item;
    }

    @Override
    public void onClick(View v) {
        // Assumes v is an MxMenuItem, as the cast requires; the menu is dismissed before the
        // listener is called, and with no listener the click only dismisses.
        MxMenuItem menuItem = (MxMenuItem) v;
        dismiss();
        if (listener != null)
            listener.onMenuItemClick(menuItem.getCommandId(), menuItem);
    }

    @Override
    protected AnimatorSet createEnterAnimator(int x,int y) {
        AnimatorSet animatorSet=new AnimatorSet();
        ObjectAnimator anima7 = ObjectAnimator.ofFloat(containerView, "alpha", new float[]{0.3f, 0.5f, 0.8f,1f,1f,1f,1f});
        ObjectAnimator anima1 = ObjectAnimator.ofFloat(containerView, "scaleX", new float[]{0.3f,0.6f, 0.8f,0.9f, 1f,1.1f,1f,0.98f,1f,});
        ObjectAnimator anima2 = ObjectAnimator.ofFloat(containerView, "scaleY", new float[]{0.3f,0.6f, 0.8f,0.9f, 1f,1.1f,1f,0.98f,1f,});
        int moveHeight=ApplicationHolder.getDimensionPixel(R.dimen.modesetting_move_height);
        // Intermediate offsets are truncated to whole pixels; moveHeight 45 gives 45, 31, 22, 13
        // and then zeros.
        ObjectAnimator anima3 = ObjectAnimator.ofFloat(containerView, "translationY", new float[]{moveHeight, (int) (moveHeight*0.7), (int) (moveHeight*0.5), (int) (moveHeight*0.3), 0, 0, 0,0,0});
        animatorSet.play(anima7);
        animatorSet.play(anima1);
        animatorSet.play(anima2);
        animatorSet.play(anima3);
        animatorSet.setDuration(800);
        return animatorSet;
    }

    @Override
    protected AnimatorSet createExitAnimator() {
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator hide1 = ObjectAnimator.ofFloat(containerView, "alpha", new float[]{1f, 0.5f, 0f});
        ObjectAnimator hide2 = ObjectAnimator.ofFloat(containerView, "scaleX", new float[]{1f,0.5f,0f});
        ObjectAnimator hide3 = ObjectAnimator.ofFloat(containerView, "scaleY", new float[]{1f,0.5f,0f});
        ObjectAnimator hide4 = ObjectAnimator.ofFloat(containerView, "translationY", new float[]{0,containerView.getHeight()/2,containerView.getHeight()});
        animatorSet.play(hide1);
        animatorSet.play(hide2);
        animatorSet.play(hide3);
        animatorSet.play(hide4);
        animatorSet.setDuration(450);
        return animatorSet;
    }
}
