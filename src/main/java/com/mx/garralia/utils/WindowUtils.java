/*
 * Sets the status bar colour and icon shade, and switches immersive full-screen mode on and off
 * for windows and views. setupWindow reads the immersive-mode setting from BrowserSettings and the
 * status bar colour from the current skin, then applies both. Immersive mode sets FLAG_FULLSCREEN
 * on the window and ORs IMMERSIVE_FLAGS into the decor view's system UI visibility; leaving it
 * clears the same bits with their complement. Other visibility bits are left as they were. Several
 * public methods only forward to the same implementations under another name.
 */
package com.mx.garralia.utils;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.mx.garralia.R;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.skinlib.loader.SkinLoader;

/**
 * Status bar colour and immersive (full screen) mode of windows.
 */
public class WindowUtils {
    /**
     * The LAYOUT flags let content lay out behind the system bars. HIDE_NAVIGATION and FULLSCREEN
     * hide the bars. IMMERSIVE_STICKY shows the bars only briefly after a swipe, then hides them
     * again.
     */
    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * Colours the status bar; with lightBar the status bar icons are drawn dark (for a light
     * colour).
     */
    public static void setStatusBarColor(Window window, int color, boolean lightBar) {
        // The status bar colour API exists only from Lollipop (API 21). On older systems, or with
        // a null window, the call changes nothing.
        if (window == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        // The platform draws the status bar colour only when the window draws its system bar
        // backgrounds.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        // The light status bar flag exists only from API 23. On API 21–22 the colour is set, but
        // the icons keep their default shade.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = window.getDecorView();
            // A read-modify-write that changes only the light-bar bit, so the immersive flags set
            // by applyImmersive survive.
            int flags = decor.getSystemUiVisibility();
            if (lightBar) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decor.setSystemUiVisibility(flags);
        }
    }

    public static void setStatusBarColor(Window window, int color) {
        setStatusBarColor(window, color, false);
    }

    public static void setStatusBarColor(Activity activity, int color, boolean lightBar) {
        setStatusBarColor(activity.getWindow(), color, lightBar);
    }

    /**
     * The status bar takes the current skin's colour: light with dark icons by day, dark at night.
     */
    public static void applyStatusBarColor(Activity activity) {
        int color = SkinLoader.getInstance().getColor(R.color.status_bar_color);
        // The lightBar value is the inverse of night mode: dark icons by day, light icons at
        // night.
        setStatusBarColor(activity.getWindow(), color, !SkinLoader.getInstance().isNightMode());
    }

    /**
     * Follows the immersive-mode setting and the skin's status bar colour.
     */
    public static void setupWindow(Window window) {
        if (window == null) {
            return;
        }
        if (BrowserSettings.getInstance().immersiveMode) {
            enterImmersiveMode(window);
        } else {
            exitImmersiveMode(window);
        }
        // The colour is applied after the immersive state, so the same skin colour holds whichever
        // mode was chosen.
        int color = SkinLoader.getInstance().getColor(R.color.status_bar_color);
        setStatusBarColor(window, color, !SkinLoader.getInstance().isNightMode());
    }

    public static void setupWindow(Activity activity) {
        if (activity != null) {
            setupWindow(activity.getWindow());
        }
    }

    public static void applyWindowStyle(Window window) {
        setupWindow(window);
    }

    public static void enterImmersiveMode(Window window) {
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            applyImmersive(window.getDecorView());
        }
    }

    public static void exitImmersiveMode(Window window) {
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            clearImmersive(window.getDecorView());
        }
    }

    public static void setImmersive(Window window) {
        enterImmersiveMode(window);
    }

    public static void clearImmersive(Window window) {
        exitImmersiveMode(window);
    }

    /**
     * Hides the system bars while this view is shown (for popup contents).
     */
    public static void applyImmersive(View view) {
        if (view != null) {
            // ORing keeps the view's other bits, and calling this twice gives the same result as
            // calling it once.
            view.setSystemUiVisibility(view.getSystemUiVisibility() | IMMERSIVE_FLAGS);
        }
    }

    public static void setImmersive(View view) {
        applyImmersive(view);
    }

    public static void clearImmersive(View view) {
        if (view != null) {
            // Only the immersive bits are cleared, so the light-status-bar bit from
            // setStatusBarColor stays in effect after leaving immersive mode.
            view.setSystemUiVisibility(view.getSystemUiVisibility() & ~IMMERSIVE_FLAGS);
        }
    }

    public static void setWindowColor(Window window, int color) {
        if (window != null) {
            // Replaces the whole window background with a solid colour.
            window.setBackgroundDrawable(new ColorDrawable(color));
        }
    }
}
