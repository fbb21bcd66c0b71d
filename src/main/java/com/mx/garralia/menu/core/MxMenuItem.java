package com.mx.garralia.menu.core;

import android.graphics.drawable.Drawable;
import android.view.ContextMenu;

/**
 * 菜单选项接口 设计一个一个简单的Item描述，记录处于该项时的命令和图标，和未处于该项时的命令和图标
 * 
 */
public interface MxMenuItem {

    /**
     * In MxMenuItemImpl the command id alone decides equality, so it also decides duplicate
     * detection in the menus.
     */
    public void setCommandId(int id);

    /**
     * 该菜单项的命令
     * 
     * @return 该项命令
     */
    public int getCommandId();

    /**
     * 获得按钮图标Id
     * 
     * @return 图标Id
     */
    public int getIconId();
    
    /**
     * MxMenuItemImpl needs the switch icon view id from its five-argument constructor for this to
     * find a view.
     */
    public void setSwitchIconId(int mSwitchIconId);
    
    public boolean isHighPriority();
    
    public void setIsHighPriority(boolean highPriority);

    /**
     * 获得按钮文本标题Id
     * 
     * @return 标题资源Id
     */
    public int getTitleId();

    /**
     * 设置该菜单项所在的组
     * 
     * @param groupId
     *            该菜单项所在的组
     */
    public void setGroupId(int groupId);

    /**
     * 设置该项的Icon
     */
    void setIcon(int id);
    
    /**
     * In MxMenuItemImpl, setting a Drawable records no icon id, so getIconId does not reflect it.
     */
    void setIcon(Drawable drawable);

    public void setTitle(CharSequence title);

    /**
     * 项是否显示
     * 
     * @return true 显示,false 不显示
     */
    public boolean isVisible();

    /**
     * 将选中时的资源Id设置到View上<br>
     */
    public void applySelectedResources();

    /**
     * 将未选中时的资源Id设置到View上<br>
     */
    public void applyUnselectedResources();

    /**
     * The state shows on screen only once applySelectedResources or applyUnselectedResources runs,
     * as MxMenuImpl does before showing.
     */
    public void setSelectState(boolean state);

    public boolean getSelectState();

    /**
     * 设置选中时的资源ID，
     * 
     * @param key
     *            资源ID + # + 类型，例如：key=viewId#1
     */
    void setSelectedResourceId(String key, int resourceId);

    /**
     * 设置未选中时的资源ID
     * 
     * @param key
     *            资源ID + # + 类型，例如：key=viewId#1
     */
    void setUnSelectedResourceId(String key, int resourceId);

    /**
     * Interface definition for a callback to be invoked when a menu item is
     * clicked.
     */
    public interface OnMenuItemClickListener {
        /**
         * Called when a menu item has been invoked.
         * 
         * @param item
         *            The menu item that was invoked.
         */
        public void onMxMenuItemClick(MxMenuItem item, ContextMenu.ContextMenuInfo contextMenuInfo);
    }

}
