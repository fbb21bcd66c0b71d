/*
 * Helpers that size dialog-style activity windows and compute tablet content width, both derived
 * from the shorter screen side, so results do not change with orientation.
 */
package com.mx.garralia.tablet;

import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.mx.garralia.R;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.brisarex.log.ApplicationHolder;

public class DialogWindowUtils {


    /**
     * Width comes from the activity_dialog_width dimension; height is the shorter screen side,
     * reduced by two status-bar heights outside immersive mode, e.g. 1600x2560 with a 48 px bar
     * gives 1600 - 96 = 1504.
     */
    public static void sizeDialogWindow(final Window activityDialogWindow) {
        Context context = activityDialogWindow.getContext();
        Point screenSize = com.mx.brisarex.view.ScreenUtils.getScreenSize(context);
        int lWidth = screenSize.x < screenSize.y ? screenSize.x : screenSize.y;
        int lHeight = lWidth;
        if (!BrowserSettings.getInstance().immersiveMode) {
            lHeight = lWidth - 2 * com.mx.brisarex.view.ScreenUtils.getStatusBarHeight(activityDialogWindow.getContext());
        }
        setWindowLayout(activityDialogWindow, activityDialogWindow.getContext().getResources()
                .getDimensionPixelSize(R.dimen.activity_dialog_width), lHeight, Gravity.CENTER);
    }


    /**
     * Writes into the window's attribute object; a height of 0 or less keeps the current height,
     * while width and gravity are always set.
     */
    public static void setWindowLayout(Window window, int width, int height, int gravity) {
        WindowManager.LayoutParams layout = window.getAttributes();
        layout.width = width;
        if (height > 0) {
            layout.height = height;
        }
        layout.gravity = gravity;
    }

    public static int getTabletContentWidth(Context context) {
        Point screenSize = com.mx.brisarex.view.ScreenUtils.getScreenSize(context);
        int lWidth = screenSize.x < screenSize.y ? screenSize.x : screenSize.y;
        // Shorter screen side minus tablet_home_margin on both sides, e.g. 1600 with a 40 px
        // margin gives 1520.
        return lWidth - ApplicationHolder.getDimensionPixel(R.dimen.tablet_home_margin) * 2;
    }
}
