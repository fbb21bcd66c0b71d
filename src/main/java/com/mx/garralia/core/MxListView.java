/*
 * A ListView with shared defaults (a transparent cache colour hint and no dividers) whose long
 * press opens a context menu. The view acts as the MxContextMenuListener that menu code sees, and
 * passes menu creation and item clicks on to the listener that was set last. When no listener is
 * set, it does nothing. It also offers a tiled bitmap background for cases where an ordinary
 * background would not fill the view.
 */
package com.mx.garralia.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ListView;

import com.mx.garralia.menu.MxContextMenu;
import com.mx.garralia.menu.MxContextMenu.MxContextMenuListener;
import com.mx.garralia.menu.core.MxMenuItem;

/**
 * ListView的包装类，统一管理ListView和外部的交互接口以及ListView本身的初始化基础配置。
 */
public class MxListView extends ListView implements MxContextMenuListener {

    /**
     * A single delegate: setting a new one replaces the old one, and null turns forwarding off.
     */
    private MxContextMenuListener contextMenuListener;

    public void setMxContextMenuListener(MxContextMenuListener listener) {
        contextMenuListener = listener;
    }

    public MxListView(Context context) {
        super(context);
        setupListView();
    }

    public MxListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupListView();
    }

    public MxListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupListView();
    }

    /**
     * 设置一些通用初始默认值
     */
    private void setupListView() {
        setCacheColorHint(Color.TRANSPARENT);
        setDividerHeight(0);
        //配置长按回调
        setLongClickable(true);
        // The listener returns true, so the long press is consumed once it has opened the context
        // menu.
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showContextMenu();
                return true;
            }
        });
    }

    @Override
    public boolean onCreateMxContextMenu(MxContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        if (null != contextMenuListener) {
            return contextMenuListener.onCreateMxContextMenu(menu, view, info);
        }
        // Without a delegate, false is returned, meaning no menu was created.
        return false;
    }

    @Override
    public void onMxMenuItemClick(MxMenuItem item, ContextMenu.ContextMenuInfo info) {
        if (null != contextMenuListener) {
            contextMenuListener.onMxMenuItemClick(item, info);
        }
    }

    /**
     * 增加带background的功能，一些控件在设置背景的时候无法铺满屏幕大小
     *
     * @param resources
     * @param resid
     */
    public void setBackground(Resources resources, int resid) {
        // A resid of 0 means no background, and the current background is left as it is.
        if (resid != 0) {
            Bitmap bitmap = BitmapFactory.decodeResource(resources, resid);
            BitmapDrawable bd = new BitmapDrawable(bitmap);
            // Tiling in both directions makes a small bitmap repeat to fill the view instead of
            // being stretched.
            bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            bd.setDither(true);
            setBackgroundDrawable(bd);
        }
    }
}
