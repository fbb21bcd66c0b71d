/*
 * Lays a night-skin shadow layer over the popup's content view before each show. The layer is a
 * FrameLayout with the shadow drawable as its background. It takes that drawable's resource id as
 * its view id, so it can be found again. showAtLocation and showAsDropDown remove any existing
 * layer, then add a fresh one only in night skin. Only a content view that is a ViewGroup gets a
 * layer.
 */
package com.mx.garralia.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.mx.garralia.R;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.brisarex.log.LogUtils;

public class MxPopupWindow extends PopupWindow {
    private final String logTag = "MxPopupWindow";

    /**
     * Holds the layer added most recently. removeShadowLayer finds layers by id and does not use
     * this field.
     */
    FrameLayout shadowLayer = null;

    View contentView;

    public MxPopupWindow(Context context) {
        super(context);
    }

    public MxPopupWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MxPopupWindow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MxPopupWindow(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
    }

    @Override
    public void setContentView(View contentView) {
        super.setContentView(contentView);

        // The view is recorded here as well as passed to super. The show methods read it through
        // getContentView().
        this.contentView = contentView;
    }

    public void addShadowLayer(View rootView) {
        // Nothing is added in day skin, so after the removal in the show methods a day-skin popup
        // has no layer.
        if (BrowserSettings.getInstance().isNightSkin()) {
            if (rootView instanceof ViewGroup) {
                ViewGroup decorView = (ViewGroup) rootView;
                // The id lookup searches the whole subtree, so a layer anywhere below rootView
                // prevents a second one from being added.
                if (decorView.findViewById(R.drawable.common_translucent_shadow) == null) {
                    shadowLayer = new FrameLayout(rootView.getContext());
                    shadowLayer.setBackgroundResource(R.drawable.common_translucent_shadow);
                    shadowLayer.setId(R.drawable.common_translucent_shadow);
                    // The popup's configured width and height are passed straight through as the
                    // layer's LayoutParams, so MATCH_PARENT (-1) or WRAP_CONTENT (-2) keep their
                    // layout meaning.
                    decorView.addView(shadowLayer, new ViewGroup.LayoutParams(getWidth(), getHeight()));
                    LogUtils.warn(logTag, "addShadowLayer has not exist");
                } else {
                    LogUtils.warn(logTag, "addShadowLayer has exist");
                }
            }
        }
    }

    public void removeShadowLayer(View rootView) {
        if (!(rootView instanceof ViewGroup)) {
            return;
        }
        ViewGroup decorView = (ViewGroup) rootView;

        View layerView = decorView.findViewById(R.drawable.common_translucent_shadow);
        if (layerView != null) {
            decorView.removeView(layerView);
            LogUtils.warn(logTag, "removeShadowLayer has exist");
        } else {
            LogUtils.warn(logTag, "removeShadowLayer not exist");
        }
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // Removing and then adding on every show reflects a skin change made between shows. It
        // happens before super shows the popup, so the layer is already present when the popup
        // appears.
        removeShadowLayer(getContentView());
        addShadowLayer(getContentView());
        super.showAtLocation(parent, gravity, x, y);
    }

    @Override
    public void showAsDropDown(View anchor) {
        removeShadowLayer(getContentView());
        addShadowLayer(getContentView());
        super.showAsDropDown(anchor);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
}
