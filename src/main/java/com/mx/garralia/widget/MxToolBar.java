/*
 * Provides a Toolbar with a custom title, back and close buttons, and up to three menu buttons.
 * All of these are taken from the inflated layout in onFinishInflate. Menu items live in a
 * SparseArray by id, and each change runs refreshMenu, which lays out the items in key order
 * across the three buttons. A click reports the item id through OnMenuClickListener. A Handler
 * that keeps only a weak reference re-measures the side views to size the title, retrying until
 * they have been measured.
 */
package com.mx.garralia.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.view.ScreenUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * The COMMAND constants are not used in this class.
 */
public class MxToolBar extends Toolbar implements View.OnClickListener {
    public final static int COMMAND_FIRST_BUTTON = 1;

    public final static int COMMAND_SECOND_BUTTON = 2;

    public final static int COMMAND_THIRD_BUTTON = 3;

    private TextView titleView = null;

    private LinearLayout rightContainer = null;

    private final static String KEY_ICON = "icon";

    private final static String KEY_TITLE = "title";

    private ImageTextView navigationView;

    private ImageTextView closeView;

    /**
     * Index 0 is the right button, 1 the center and 2 the left. getRightMenu, getMiddleMenu and
     * getLeftMenu follow that order.
     */
    private ImageTextView[] menuButtons;

    /**
     * Each entry maps KEY_ICON and/or KEY_TITLE to a resource id. Values of 0 or below are never
     * stored.
     */
    private SparseArray<HashMap<String, Integer>> menuItems;

    private OnMenuClickListener menuClickListener;

    private WidthCheckHandler widthHandler = null;

    public MxToolBar(Context context) {
        super(context);
    }

    public MxToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public MxToolBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    /**
     * All view fields stay null until this runs. onFinishInflate calls it, so the toolbar has to
     * be inflated from XML before any other method is used.
     */
    public void initViews() {
        menuItems = new SparseArray<HashMap<String, Integer>>();
        menuButtons = new ImageTextView[3];
        titleView = (TextView) findViewById(R.id.toolbar_title);
        rightContainer = (LinearLayout) findViewById(R.id.tool_bar_right_container_id);
        navigationView = (ImageTextView) findViewById(R.id.toolbar_navigation);
        initNavigation();
        closeView = (ImageTextView) findViewById(R.id.toolbar_close);
        initClose();
        menuButtons[0] = (ImageTextView) findViewById(R.id.toolbar_btn_right);
        menuButtons[1] = (ImageTextView) findViewById(R.id.toolbar_btn_center);
        menuButtons[2] = (ImageTextView) findViewById(R.id.toolbar_btn_left);
        widthHandler = new WidthCheckHandler(this);
    }

    /**
     * Titles go to the custom titleView rather than to the Toolbar's built-in title.
     */
    public void setTitle(String title) {
        titleView.setText(title);
    }

    @Override
    public void setTitle(int resid) {
        titleView.setText(resid);
    }

    @Override
    public String getTitle() {
        return titleView.getText().toString();
    }

    public TextView getTitleView() {
        return titleView;
    }

    public ImageTextView getRightMenu() {
        return menuButtons[0];
    }

    public ImageTextView getLeftMenu() {
        return menuButtons[2];
    }

    public ImageTextView getMiddleMenu() {
        return menuButtons[1];
    }

    /**
     * SparseArray.append replaces the entry when the id already exists. So adding the same id
     * twice updates that item.
     */
    public void addMenuItem(int id, int iconRes, int titleRes) {
        HashMap<String, Integer> menuItem = new HashMap<String, Integer>();
        if (iconRes > 0) {
            menuItem.put(KEY_ICON, iconRes);
        }
        if (titleRes > 0) {
            menuItem.put(KEY_TITLE, titleRes);
        }
        menuItems.append(id, menuItem);

        refreshMenu();
    }

    public void removeMenuItem(int id) {
        HashMap<String, Integer> menuItem = menuItems.get(id);
        if (menuItem != null) {
            menuItems.remove(id);

            refreshMenu();
        }

    }

    public void setOnMenuClickListener(OnMenuClickListener listener) {
        this.menuClickListener = listener;
    }

    public ImageTextView getNavigationView() {
        return navigationView;
    }

    public ImageTextView getCloseView() {
        return closeView;
    }

    public void setNavigationOnClickListener(OnClickListener listener) {
        navigationView.setOnClickListener(listener);
    }

    public void setCloseClickListener(OnClickListener listener) {
        closeView.setOnClickListener(listener);
    }

    /**
     * The i-th item in ascending id order goes to menuButtons[i]. The lowest id therefore goes on
     * the right button, and the items must number at most three. An icon wins over a title. An
     * item with neither takes its slot but stays invisible.
     */
    private void refreshMenu() {
        hideMenuButtons();
        HashMap<String, Integer> menu;
        int menuSize = menuItems.size();
        for (int i = 0; i < menuSize; i++) {
            menu = menuItems.get(menuItems.keyAt(i));
            if (menu != null) {
                boolean visible = false;
                Integer icon = menu.get(KEY_ICON);
                if (icon != null) {
                    int iconRes = icon;
                    if (iconRes > 0) {
                        visible = true;
                        menuButtons[i].setImageDrawable(SkinLoader.getInstance().getDrawable(iconRes));
                    }
                }
                if (!visible) {
                    // 如果没有设置图标,看看是添加的文字菜单
                    Integer title = menu.get(KEY_TITLE);
                    if (title != null) {
                        int titleRes = title;
                        if (titleRes > 0) {
                            visible = true;
                            menuButtons[i].setText(titleRes);
                        }
                    }
                }

                // 根据前面是否成功添加菜单,显示/隐藏菜单Button
                if (visible) {
                    menuButtons[i].setVisibility(View.VISIBLE);
                    // The tag holds the item id, so onClick can report which item was pressed
                    // without knowing its slot.
                    menuButtons[i].setTag(menuItems.keyAt(i));
                    menuButtons[i].setOnClickListener(this);
                } else {
                    menuButtons[i].setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    private void initNavigation() {
        navigationView.setImageResource(R.drawable.toolbar_back_icon);
    }

    private void initClose() {
        if (closeView != null)
            closeView.setImageResource(R.drawable.navigation_bar_close_note_button_icon_normal);
    }

    public void setCloseViewVisibility(int visibility) {
        closeView.setVisibility(visibility);
    }

    private void hideMenuButtons() {
        for (int i = 0; i < menuButtons.length; i++) {
            menuButtons[i].setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (menuClickListener != null) {
            Object tag = v.getTag();
            if (tag != null && tag instanceof Integer) {
                menuClickListener.onMenuClick((Integer) tag, v);
            }
        }
    }

    public void hideBottomLine() {
        View bottomView = findViewById(R.id.toolbar_bottom_line);
        bottomView.setVisibility(View.INVISIBLE);
    }

    /**
     * The check runs as a message on the handler's queue rather than at once. cancelWidthCheck
     * removes it along with any pending retries, since all of them use what 0.
     */
    public void scheduleWidthCheck() {
        widthHandler.sendEmptyMessageDelayed(0, 0);
    }

    public void cancelWidthCheck() {
        widthHandler.removeMessages(0);
    }

    /**
     * The WeakReference lets the toolbar be collected while messages are still pending. If it is
     * gone, a message does nothing.
     */
    static class WidthCheckHandler extends Handler {
        WeakReference<MxToolBar> barRef = null;

        /**
         * The counter is never reset. Retries across all scheduled checks share one limit.
         */
        int retryCount = 0;

        WidthCheckHandler(MxToolBar bar) {
            barRef = new WeakReference<MxToolBar>(bar);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MxToolBar bar = barRef.get();
            if (bar != null) {
                int widthL = ScreenUtils.getScreenWidth(bar.getContext());
                int left = bar.navigationView.getMeasuredWidth();
                int right = bar.rightContainer.getMeasuredWidth();
                // The title gets the screen width less twice the wider side, which keeps it
                // centered. Example: screen 1080, left 120, right 200 gives 1080 - 400 = 680.
                int titleTargetWidth = widthL - Math.max(left, right) * 2;
                LogUtils.warn("MxToolbar:", "widthL" + widthL + " left:" + left + "right:" + right);
                if (titleTargetWidth == widthL) {
                    // Side views are not measured yet, check again later
                    retryCount++;
                    // After the first failed check there are up to 14 retries, 200 ms apart. Then
                    // the title keeps its current width.
                    if (retryCount < 15) {
                        bar.widthHandler.sendEmptyMessageDelayed(0, 200);
                    }
                } else {
                    // Three horizontal margins are taken off as well. With a 16 px margin, 680
                    // becomes 632, and that is written into the title's layout params.
                    titleTargetWidth = titleTargetWidth - bar.getContext().getResources().getDimensionPixelSize(R.dimen.common_horizontal_margin) * 3;
                    ViewGroup.LayoutParams params = bar.titleView.getLayoutParams();
                    params.width = titleTargetWidth;
                    bar.titleView.setWidth(widthL);
                }
            }
        }
    }

    public interface OnMenuClickListener {
        void onMenuClick(int id, View v);
    }
}
