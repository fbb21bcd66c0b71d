/*
 * Re-applies the night shadow layer and immersive mode to the dialog's window each time it is
 * shown. Both are applied after super.show(), once the window is up.
 */
package com.mx.garralia.core;

import android.content.Context;

import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.skinlib.base.SkinBaseDialog;
import com.mx.garralia.utils.WindowUtils;

public class MxDialog extends SkinBaseDialog {

    public MxDialog(Context context, int theme) {
        super(context, theme);
    }

    public MxDialog(Context context) {
        super(context);
    }


    @Override
    public void show() {
        super.show();
        applyThemeToWindow();
        if(BrowserSettings.getInstance().immersiveMode) {
            WindowUtils.enterImmersiveMode(getWindow());
        } else {
            WindowUtils.exitImmersiveMode(getWindow());
        }

    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Public, so it can also be called while the dialog is showing to re-sync its window with the
     * current skin setting.
     */
    public void applyThemeToWindow() {
        if (BrowserSettings.getInstance().isNightSkin()) {
            SkinShadowManager.getInstance().addShadowLayer(getWindow());
        } else {
            SkinShadowManager.getInstance().removeShadowLayer(getWindow());
        }
    }
}
