/*
 * Declares the contract between a client view and the code that manages and shows it: activation
 * callbacks, membership in a group, back and forward moves within that group, key handling and
 * results passed back from other screens. Store keys, commands and view access come from the three
 * parent interfaces.
 */
package com.mx.garralia.web.core;

import android.content.Intent;
import android.view.KeyEvent;

/**
 * 视图中的一个具体业务逻辑处理模块
 */
public interface ClientView extends StoreKeyed, CommandHandler, ViewProvider {
    public void onActive();

    public void afterActive();

    public void onDeActive();

    /**
     * ClientViewGroup calls this when a view is cut from forward history or when its group's views
     * are destroyed.
     */
    public void destory();

    /**
     * ClientViewGroup.addView sets this when the view joins a group.
     */
    public void setGroupId(String id);

    public String getGroupId();

    public void goBack();

    public void goForward();

    public boolean canGoBack();

    public boolean canForward();

    public boolean onKeyDown(int keyCode, KeyEvent event);

    public void onClientViewResult(Intent data, int requestCode, int resultCode);

}
