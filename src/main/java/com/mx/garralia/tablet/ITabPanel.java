/*
 * Contract between a tab strip view and its owner: the owner adds, removes, retitles and re-icons
 * tabs by index, and it receives tab switches, close requests, long presses and new-tab requests
 * through the nested listener.
 */
package com.mx.garralia.tablet;

import android.graphics.Bitmap;
import android.view.View;

public interface ITabPanel {

    public interface TabPanelEventListener {

        public void onTabSwitch(int position, boolean bUserSwitch);

        public boolean canCloseTab(int position);

        public void onTabLongPress(int index);

        public void onAddNewTab();
    }

    public void addItem(String title, boolean isSelected, int index);

    public void removeItem(int index, boolean toClose);

    public void clearItems();

    public void updateItemTitle(String title, int index);

    public void updateItemIcon(Bitmap bitmap, int index);

    public void setTabPanelEventListener(ITabPanel.TabPanelEventListener listener);

    public View getView();

}
