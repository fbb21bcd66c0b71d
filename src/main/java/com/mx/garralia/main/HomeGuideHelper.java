/*
 * Shows one-time guide dialogs on the home screen, at most once per user id and only in portrait.
 * scheduleHomeGuide records a home click flag and then shows the setting guide.
 * scheduleMultiWindowGuide shows the close-page guide only if a multi-window click flag was
 * already stored. Both checks read SharedPreferences keys built from the current user id.
 * onGuideAction, called back by HomeGuideDialog, saves the shown flag and links the close-page
 * guide to the multi-page guide.
 */
package com.mx.garralia.main;

import android.content.res.Configuration;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.utils.ActivityUtils;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;

public class HomeGuideHelper implements HomeGuideDialog.GuideActionListener {
    public static final String LOG_TAG = "HomeGuideHelper";
    /**
     * Prefix of a click flag key, which is this prefix followed by the user id; for user "42" the
     * key is "home_guide_click_multi_window_42".
     */
    public static final String HOME_GUIDE_CLICK_MULTI_WINDOW = "home_guide_click_multi_window_";
    private static final String HOME_GUIDE_CLICK_HOME = "home_guide_click_home_";

    /**
     * Guide modes 0, 1 and 2 choose the dialog content in showGuide and form the last part of the
     * shown-flag key.
     */
    public static final int GUIDE_MODE_SETTING = 2;

    private static final int GUIDE_CLOSE_PAGE = 0;
    private static final int GUIDE_MULTI_PAGE = 1;

    private static final String HOME_GUIDE_HAS_SHOWN = "home_guide_has_shown_";
    /**
     * Single shared instance, created on the first getInstance call; it holds the in-memory
     * multiWindowGuideShown flag.
     */
    private static HomeGuideHelper instance;
    /**
     * Kept only in memory, so it stops the close-page guide from coming back within one process
     * even before the dialog reports back; the saved flag covers later launches.
     */
    private boolean multiWindowGuideShown = false;

    private HomeGuideHelper() {

    }


    public static HomeGuideHelper getInstance() {
        if (instance == null) {
            instance = new HomeGuideHelper();
        }
        return instance;
    }

    public void scheduleHomeGuide() {
        ActivityUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The click flag is written before showHomeGuide reads it, so the first tap
                // already shows the guide.
                //set flag, I clicked home guide
                markGuideClicked(HOME_GUIDE_CLICK_HOME, true);
                showHomeGuide();
            }
        }, 200);
    }

    /**
     * Unlike scheduleHomeGuide it writes no flag, so after the 500 ms delay the guide appears only
     * if the multi-window click flag was stored beforehand.
     */
    public void scheduleMultiWindowGuide() {
        ActivityUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                showMultiWindowGuide();
            }
        }, 500);
    }


    /**
     * Does nothing in landscape, so a click made in landscape never enables a guide; the key is
     * the prefix plus the current user id, so each account keeps its own flags.
     */
    public static void markGuideClicked(String prefix, boolean flag) {
        boolean isLandscape = ApplicationHolder.getApplicationContext().getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;
        if (!isLandscape) {
            LogUtils.info(LOG_TAG, "click " + prefix + flag);

            String uid = AccountManager.getInstance().getUserId();
            SharedPrefUtils.putBoolean(ApplicationHolder.getApplicationContext(), prefix + uid, flag);
        }

    }

    /**
     * The key order here is uid, then prefix, then mode, the reverse of the click flags; uid "42"
     * and mode 2 give "42home_guide_has_shown_2".
     */
    public static void setGuideShown(String uid, int guideMode, boolean isShown) {
        SharedPrefUtils.putBoolean(ApplicationHolder.getApplicationContext(), uid + HOME_GUIDE_HAS_SHOWN + guideMode, isShown);
    }

    private static boolean isGuideShown(String uid, int guideMode) {
        return SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext())
                .getBoolean(uid + HOME_GUIDE_HAS_SHOWN + guideMode, false);
    }


    /**
     * A missing key reads as false, so a guide stays hidden until its click flag has been written.
     */
    private static boolean isFlagSet(String uid, String flagPrefix) {
        return SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext())
                .getBoolean(flagPrefix + uid, false);
    }

    /**
     * All three must hold: not yet requested in this process, not saved as shown for this user,
     * and the multi-window click flag set.
     */
    private void showMultiWindowGuide() {
        String userId = AccountManager.getInstance().getUserId();
        if (!multiWindowGuideShown && !isGuideShown(userId, GUIDE_CLOSE_PAGE)
                && isFlagSet(userId, HOME_GUIDE_CLICK_MULTI_WINDOW)) {
            showGuide(GUIDE_CLOSE_PAGE);
            // Set whether or not showGuide displayed anything, so an attempt made in landscape
            // still blocks further attempts in this process.
            multiWindowGuideShown = true;
        }
    }

    private void showHomeGuide() {
        String userId = AccountManager.getInstance().getUserId();
        if (!isGuideShown(userId, GUIDE_MODE_SETTING) && isFlagSet(userId, HOME_GUIDE_CLICK_HOME)) {
            showGuide(GUIDE_MODE_SETTING);
        }
    }

    /**
     * The mode is saved as shown for the current user first. For the close-page guide, hasShown
     * true queues the multi-page guide 300 ms later, while false marks the multi-page guide as
     * shown too, so it is skipped.
     */
    @Override
    public void onGuideAction(int guideMode, boolean hasShown) {
        setGuideShown(AccountManager.getInstance().getUserId(), guideMode, true);

        if (guideMode == GUIDE_CLOSE_PAGE) {
            if (hasShown) {
                ActivityUtils.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showGuide(GUIDE_MULTI_PAGE);
                    }
                }, 300);
            } else {
                setGuideShown(AccountManager.getInstance().getUserId(), GUIDE_MULTI_PAGE, true);
            }
        }

    }


    /**
     * Portrait only. The dialog gets the mode, a top image (NONE_IMAGE for modes 0 and 1), a
     * description string, a bottom drawable and this helper as its action listener; any mode other
     * than 0, 1 or 2 matches no case and shows nothing.
     */
    private void showGuide(int guideMode) {
        boolean isLandscape = ApplicationHolder.getApplicationContext().getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;

        if(!isLandscape){
            switch (guideMode) {
                case GUIDE_CLOSE_PAGE:
                    HomeGuideDialog.showGuide(new HomeGuideDialog.GuideData(GUIDE_CLOSE_PAGE, HomeGuideDialog.NONE_IMAGE, R.string.home_guide_desc_to_left,
                            R.drawable.home_guide_bottom_left, this));
                    break;
                case GUIDE_MULTI_PAGE:
                    HomeGuideDialog.showGuide(new HomeGuideDialog.GuideData(GUIDE_MULTI_PAGE, HomeGuideDialog.NONE_IMAGE, R.string.home_guide_desc_to_right,
                            R.drawable.home_guide_bottom_right, this));
                    break;
                case GUIDE_MODE_SETTING:
                    HomeGuideDialog.showGuide(new HomeGuideDialog.GuideData(GUIDE_MODE_SETTING, R.drawable.max_guide_pic,
                            R.string.home_guide_desc_to_up, R.drawable.home_guide_bottom_up, this));
                    break;
            }

        }
    }
}
