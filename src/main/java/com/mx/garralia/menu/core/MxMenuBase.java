/*
 * Shows a list-style popup menu anchored to a parent view. The constructor wraps a MenuConatiner
 * in an MxPopupWindow and creates the MenuAdapter, and subclasses supply the rows through
 * buildItems, createItem and createItemView. show fills the adapter on demand and opens the popup
 * only when the adapter holds rows and the popup isn't already open. The container turns the back
 * key, a menu-key release and touches outside its bounds into dismiss calls. addItem builds items
 * through createItem and keeps them in items without duplicates, and clear empties both the
 * adapter and that list so the next show calls buildItems again.
 */
package com.mx.garralia.menu.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import com.mx.garralia.core.MxPopupWindow;
import com.mx.garralia.menu.core.MxMenuItem.OnMenuItemClickListener;
import com.mx.brisarex.log.LogUtils;

import java.util.ArrayList;

public abstract class MxMenuBase {
    protected Context context;
    protected MenuConatiner menuContainer;
    private MxPopupWindow popupWindow;
    private ViewGroup parentView;
    public MenuAdapter menuAdapter = null;
    protected OnMenuItemClickListener listener;
    protected ArrayList<MxMenuItem> items = new ArrayList<MxMenuItem>();
    
    /**
     * Alpha byte of the black overlay painted over the menu; at 0x00 the overlay color is
     * 0x00000000 and nothing visible is drawn.
     */
    private static int overlayAlpha = 0x00;

    public MxMenuBase(ViewGroup view, OnMenuItemClickListener listener,
            int width, int height) {
        parentView = view;
        menuContainer = new MenuConatiner(parentView.getContext());
        popupWindow = new MxPopupWindow(menuContainer, width, height, true);
        this.listener = listener;
        context = view.getContext();
        menuAdapter = new MenuAdapter();
    }

    public void show(int gravity, int x, int y) {
        // If the adapter is empty, the subclass gets one chance to fill it. If it is still empty,
        // the method returns without opening anything, and calls made while the popup is open also
        // do nothing.
        if (menuAdapter.getCount() == 0)
            buildItems();

        if (menuAdapter.getCount() <= 0) {
            return;
        }

        if (!isShowing()) {
            menuAdapter.notifyDataSetChanged();
            showAtLocation(gravity, x, y);
        }
    }

    public void showAtLocation(int gravity, int x, int y) {
        LogUtils.warn("menu", "x: " + x + " y: " + y + " gravity: " + gravity);

        popupWindow.showAtLocation(parentView, gravity, x, y);
    }

    public abstract MxMenuItem createItem();

    public void setListener(OnMenuItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the content of the menu container with the given view.
     */
    public void setContentView(View view) {
        menuContainer.removeAllViews();
        menuContainer.addView(view);
    }

    public abstract void buildItems();

    public abstract View createItemView(int position);

    public class MenuAdapter extends ArrayAdapter<MxMenuItem> {
        /**
         * getView never calls super.getView, so the resource id 0 given to ArrayAdapter is not
         * used for rows.
         */
        public MenuAdapter() {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored, so every call builds a fresh row view through
            // createItemView.
            return createItemView(position);
        }
    }

    public class MenuConatiner extends FrameLayout {

        public MenuConatiner(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // BACK dismisses on both down and up and is consumed. MENU dismisses only on release
            // and returns false. Every other key, MENU down included, goes to the normal dispatch.
            boolean rc = true;

            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            	dismiss();
            }
            else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU
    				&& event.getAction() == KeyEvent.ACTION_UP) {
    			dismiss();
    			rc = false;
    		} 
            else {
                rc = super.dispatchKeyEvent(event);
            }

            return rc;
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            // Shifts the alpha into the top byte of an ARGB color with black RGB; for example 0x80
            // would give 0x80000000, a half-transparent black over the drawn children.
            canvas.drawColor(overlayAlpha << 24);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            boolean rc = true;

            int x = (int) ev.getX();
            int y = (int) ev.getY();

            // A down event outside the area 0..width-1 by 0..height-1, or an ACTION_OUTSIDE event
            // from the window, closes the menu and is consumed.
            if (ev.getAction() == MotionEvent.ACTION_DOWN
                    && (x < 0 || x >= getWidth() || y < 0 || y >= getHeight())) {
            	dismiss();
            } else if (ev.getAction() == MotionEvent.ACTION_OUTSIDE) {
            	dismiss();
            } else {
                rc = super.onTouchEvent(ev);
            }

            return rc;
        }

    }

    public void dismiss() {
        // Calling this while the popup is closed does nothing.
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }


    /**
     * Add a new item to the menu. This item displays the given title for its
     * label.
     * 
     * @param title
     *            The text to display for the item.
     * @return The newly added menu item.
     */
    public MxMenuItem addItem(CharSequence title,Drawable icon, int commandId) {
        // Items added through this overload go into group 0.
        return addItem(0, title,icon, commandId);
    }

    /**
     * Add a new item to the menu. This item displays the given title for its
     * label.
     * 
     * @param groupId
     *            The group the item belongs to.
     * @return The newly added menu item.
     */
    public MxMenuItem addItem(int groupId, CharSequence title,Drawable icon,
            int commandId) {
        MxMenuItem item = createItem();
        item.setGroupId(groupId);
        item.setTitle(title);
        item.setIcon(icon);
        item.setCommandId(commandId);
        // The duplicate check goes through the item's equals. With MxMenuItemImpl that compares
        // command ids, so a second item with an existing command id is still built and returned,
        // but it is not stored.
        addItemIfAbsent(item);

        return item;
    }

    public void addItemIfAbsent(MxMenuItem item) {
        if (!items.contains(item)) {
            items.add(item);
        }
    }

    public MxMenuItem getItem(int id) {
        // id is a list position, not a command id; a value outside 0..size-1 makes ArrayList throw
        // IndexOutOfBoundsException.
        return items.get(id);
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }
    
    public void clear(){
    	// Both the adapter and items are emptied, so the next show finds a count of 0 and calls
    	// buildItems again.
    	this.menuAdapter.clear();
    	items.clear();
    }
}
