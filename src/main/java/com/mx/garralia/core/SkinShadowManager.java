/*
 * Lays a translucent shadow overlay over a window's content view and removes it again. Both paths
 * look up the window's android.R.id.content container. The overlay is a plain FrameLayout tagged
 * with the R.string.about_message resource used as a view id, which is how adding avoids
 * duplicates and removing finds it. One lazily created instance serves all callers through
 * getInstance.
 */
package com.mx.garralia.core;

import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.mx.garralia.R;
import com.mx.brisarex.log.LogUtils;

public class SkinShadowManager {
    private final String tag = "SkinResource";
    public final static String SKIN_NIGHT_TYPE = "nightskin.skin";
    private static SkinShadowManager instance = null;
    private SkinShadowManager() {
    }

    public static SkinShadowManager getInstance() {
        if (instance == null) {
            instance = new SkinShadowManager();
        }
        return instance;
    }

    public void addShadowLayer(Window window) {
        ViewGroup content = (ViewGroup) window.findViewById(android.R.id.content);
        addShadowLayer(content);
    }

    public void removeShadowLayer(Window window) {
        ViewGroup content = (ViewGroup) window.findViewById(android.R.id.content);
        View shadowLayer = content.findViewById(R.string.about_message);
        if (shadowLayer != null) {
            content.removeView(shadowLayer);
            LogUtils.warn(tag, "removeShadowLayer has exist");
        } else {
            LogUtils.warn(tag, "removeShadowLayer not exist");
        }
    }

    /**
     * Added as the last child, so the layer draws above the existing content; calling this when
     * the layer already exists only logs.
     */
    public void addShadowLayer(ViewGroup content) {
        View shadowLayer = content.findViewById(R.string.about_message);
        if (shadowLayer == null) {
            FrameLayout fl = new FrameLayout(content.getContext());
            fl.setBackgroundResource(R.drawable.common_translucent_shadow);
            fl.setId(R.string.about_message);
            content.addView(fl);
            LogUtils.warn(tag, "addShadowLayer has note exist");
        } else {
            LogUtils.warn(tag, "addShadowLayer has exist");
        }
    }

}
