/*
 * Re-applies per-window settings on every resume: status bar colour, the keep-screen-on flag, the
 * night shadow layer, orientation from the rotation preference, tablet sizing and immersive mode.
 * Module resume and leave events are reported to UeipAnalytics, with a plain pause told apart from
 * a user-initiated leave. The activity hands itself to LeakWatcher on destroy. Tablet mode is set
 * in onCreate when AppEnvironment reports a tablet, and it gates the open and close transitions
 * and the window sizing.
 */
package com.mx.garralia.core;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.mx.garralia.R;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.skinlib.base.SkinBaseActivity;
import com.mx.garralia.statistics.event.UeipAnalytics;
import com.mx.garralia.tablet.DialogWindowUtils;
import com.mx.garralia.utils.LeakWatcher;
import com.mx.garralia.utils.WindowUtils;
import com.mx.brisarex.log.ActivityTracker;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;

public class MxActivity extends SkinBaseActivity {
    private static final String TAG = MxActivity.class.getSimpleName();

    /**
     * A static handler shared by every instance and subclass and handed out by getHandler. Its
     * handleMessage does nothing, so it is only useful for posting Runnables. It is bound to the
     * Looper of the thread that first loads this class.
     */
    protected static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    public Handler getHandler() {
        return handler;
    }

    /**
     * 是否以平板模式显示
     */
    private boolean tabletMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is the only place tablet mode is set to true, so a phone enters tablet mode only if
        // a subclass calls setTabletMode.
        if (AppEnvironment.getInstance().isTablet()) {
            setTabletMode(true);
        }
        // Runs after tabletMode has been decided, because the transition check reads it.
        applyOpenAnimation();
    }


    @Override
    protected void onResume() {
        super.onResume();

        WindowUtils.applyStatusBarColor(this);

        LogUtils.info("StatusBar", "color");

        // Runs on both resume and pause, so changed wake-lock and skin settings apply on return.
        // FLAG_KEEP_SCREEN_ON is added or cleared here to match the setting.
        applyWindowFlags();

        ActivityTracker.getInstance().setActivity(this);

        if(isRotationSettingEnabled()) {
            // A missing preference falls back to "User". Any value other than the exact strings
            // "Portrait" and "Landscape", "User" included, gives SCREEN_ORIENTATION_USER.
            String rotation = PreferenceManager.getDefaultSharedPreferences(ApplicationHolder.getApplicationContext()).getString(
                    getApplicationContext().getString(R.string.pref_key_header_screen_rotation), "User");

            if("Portrait".equals(rotation)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }else if("Landscape".equals(rotation)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }
        }

        if (getTabletMode()) {
            applyTabletWindowStyle();
        }

        if(BrowserSettings.getInstance().immersiveMode) {
            WindowUtils.enterImmersiveMode(getWindow());
        } else {
            WindowUtils.exitImmersiveMode(getWindow());
        }

        // Keyed by the runtime subclass name, so each screen is counted separately. It pairs with
        // trackModuleLeave in onPause.
        UeipAnalytics.getInstance().onModuleResume(this.getClass().getSimpleName());
    }

    @Override
    protected void onPause() {
        super.onPause();

        applyWindowFlags();

        // false marks an ordinary pause. When the user leaves the app, onUserLeaveHint first
        // reports true, then this call reports false for the same module.
        UeipAnalytics.getInstance().trackModuleLeave(this.getClass().getSimpleName(), false);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        UeipAnalytics.getInstance().trackModuleLeave(this.getClass().getSimpleName(), true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LeakWatcher.getInstance().watch(this);
    }

    @Override
    public void finish() {
        super.finish();
        // The transition override comes after super.finish(), which is where
        // overridePendingTransition has to be called to affect the closing animation.
        applyCloseAnimation();
    }

    /**
     * Adds or clears FLAG_KEEP_SCREEN_ON and the shadow layer according to the current settings.
     * It is called from both onResume and onPause.
     */
    private void applyWindowFlags() {
        if (BrowserSettings.getInstance().defaultWakelock) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        if (BrowserSettings.getInstance().isNightSkin()) {
            SkinShadowManager.getInstance().addShadowLayer(getWindow());
        } else {
            SkinShadowManager.getInstance().removeShadowLayer(getWindow());
        }
    }

    protected boolean getTabletMode() {
        return tabletMode;
    }

    protected void setTabletMode(boolean enable) {
        tabletMode = enable;
    }

    protected void applyOpenAnimation() {
        // Requires both tablet mode and a tablet device. Opening and closing use the same pair of
        // bottom-in and bottom-out animations.
        if (getTabletMode() && AppEnvironment.getInstance().isTablet()) {
            overridePendingTransition(R.anim.tablet_activity_bottom_in, R.anim.tablet_activity_bottom_out);
        }
    }

    protected void applyCloseAnimation() {
        if (getTabletMode() && AppEnvironment.getInstance().isTablet()) {
            overridePendingTransition(R.anim.tablet_activity_bottom_in, R.anim.tablet_activity_bottom_out);
        }
    }

    protected void applyTabletWindowStyle() {
        // Checks the device again even when tablet mode is set, so a subclass that forces tablet
        // mode on a phone keeps the normal window size.
        if (AppEnvironment.getInstance().isTablet()) {
            DialogWindowUtils.sizeDialogWindow(getWindow());
        }
    }

    /**
     * Returns true here, so every activity applies the rotation preference unless a subclass
     * overrides this to return false.
     */
    public boolean isRotationSettingEnabled() {
        return true;
    }
}
