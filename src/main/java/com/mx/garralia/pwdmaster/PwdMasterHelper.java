/*
 * Static helpers for the password master screens: they open the activity and its main fragment,
 * track a per-user active time in shared preferences, pick a password limit from the online user's
 * VIP level, and format a file's last update time. getPwdLimit stores the level in a static field
 * that showExceedToast reads later, so getPwdLimit must run first or the toast may not match the
 * user. Preference keys begin with the user id, so each account keeps its own values.
 */
package com.mx.garralia.pwdmaster;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.widget.MxAlertDialog;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.log.ActivityTracker;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.SharedPrefUtils;
import com.mx.brisarex.text.DateUtils;

public class PwdMasterHelper {
    /**
     * Grace period added to the stored active time: 5 * 60 * 1000 = 300000 ms.
     */
    private static final long ACTIVE_DELAY_TIME = 5 * 60 * 1000; // 5 minutes
    static final String KEY_PWD_ACTIVE_TIME = "pwd_active_time";
    private static final String KEY_PWD_NEED_SHOW_BACKUP_VIEW = "pwd_need_show_backup_view_";
    private static final int VIP0_EXCEED = 300;
    private static final int VIP1_EXCEED = 500;
    private static final int VIP2_EXCEED = 800;
    private static final int VIP3_EXCEED = Integer.MAX_VALUE;
    /**
     * Last level set by getPwdLimit; it stays 0 until that method runs, and only showExceedToast
     * reads it.
     */
    private static int vipLevel;

    protected static String buildActiveTimeKey() {
        // key is scoped to the current user
        return AccountManager.getInstance().getUserId() + KEY_PWD_ACTIVE_TIME;
    }

    public static void openPasswordMaster(Activity activity) {
        Intent intent = new Intent(activity, PasswordMasterActivity.class);
        activity.startActivity(intent);
        FlurryAnalytics.logEvent("user_center_password_master");
    }

    /**
     * Returns true once more than five minutes have passed since the stored active time. With
     * nothing stored, the default 0 puts the deadline at 300000 ms after the epoch, so the check
     * passes at once. A stored value of another type throws ClassCastException, and the method
     * then returns false.
     */
    public static boolean isActiveDelayPassed(Context context) {
        try {
            SharedPreferences sp = SharedPrefUtils.getPreferences(context);
            long activeTime = sp.getLong(buildActiveTimeKey(), 0) + ACTIVE_DELAY_TIME;
            long now = DateUtils.currentTimeMillis();
            if (now > activeTime) {
                return true;
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Stores 0 as the active time, written asynchronously, so isActiveDelayPassed returns true
     * from then on.
     */
    public static void resetActiveTime() {
        SharedPrefUtils.putLongAsync(ApplicationHolder.getApplicationContext(), buildActiveTimeKey(), 0);
    }

    /**
     * Anonymous users and level 0 get 300, level 1 gets 500 and level 2 gets 800. Level 3 and any
     * other level keep Integer.MAX_VALUE and record level 3.
     */
    public static int getPwdLimit() {
        int pwdLimit = VIP3_EXCEED;
        if (AccountManager.getInstance().isOnlineAnonymous() || AccountManager.getInstance().getOnlineUser().vipLevel == 0) {
            pwdLimit = VIP0_EXCEED;
            vipLevel = 0;
        } else {
            if (AccountManager.getInstance().getOnlineUser().vipLevel == 1) {
                pwdLimit = VIP1_EXCEED;
                vipLevel = 1;
            } else if (AccountManager.getInstance().getOnlineUser().vipLevel == 2) {
                pwdLimit = VIP2_EXCEED;
                vipLevel = 2;
            } else if (AccountManager.getInstance().getOnlineUser().vipLevel == 3) {
                pwdLimit = VIP3_EXCEED;
                vipLevel = 3;
            } else {
                vipLevel = 3;
            }
        }
        return pwdLimit;
    }

    /**
     * Shows the limit message for the level cached by the last getPwdLimit call; level 3 shows
     * nothing because its limit is Integer.MAX_VALUE.
     */
    public static void showExceedToast() {
        if (vipLevel == 0) {
            SnackbarManager.getInstance().showText(
                    ApplicationHolder.getApplicationContext().getString(R.string.pwd_exceed_toast_0, VIP0_EXCEED));
        } else if (vipLevel == 1) {
            SnackbarManager.getInstance().showText(
                    ApplicationHolder.getApplicationContext().getString(R.string.pwd_exceed_toast_1, VIP1_EXCEED));
        } else if (vipLevel == 2) {
            SnackbarManager.getInstance().showText(
                    ApplicationHolder.getApplicationContext().getString(R.string.pwd_exceed_toast_2, VIP2_EXCEED));
        }
    }

    /**
     * 显示密码管家主 fragment
     */
    public static void showMainFragment(FragmentActivity activity) {
        // replace removes any fragment already in the container, so repeated calls leave one main
        // fragment there.
        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();

        PwdMasterMainFragment fragment = new PwdMasterMainFragment();
        fragmentTransaction.replace(R.id.pwdmaster_activity_container, fragment, "pwdMainFragment");

        fragmentTransaction.commit();
    }

    public static void showRestoreDescDialog() {
        // Shows nothing when no activity is tracked as current.
        Activity currentActivity = ActivityTracker.getInstance().getActivity();
        if (currentActivity != null) {
            new MxAlertDialog.Builder(currentActivity).setActivityWidth(currentActivity).setCancelable(true)
                    .setPositiveButton(ApplicationHolder.getString(R.string.common_ok),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }

                            })
                    .setMessage(ApplicationHolder.getString(R.string.password_restore_desc))
                    .setFlags(MxAlertDialog.FLAG_BOTTOM_SHEET).create().show();
        }

    }

    /**
     * Reads the stored time for fileName and formats it, giving an empty string when none is
     * stored.
     */
    public static String getUpdateHint(String fileName) {
        long time = getLastUpdateTime(fileName);
        return formatUpdateHint(time);
    }

    public static String formatUpdateHint(long time){
        // -1 is the marker getLastUpdateTime returns when no time is stored.
        if(time != -1) {
            return ApplicationHolder.getFormattedString(R.string.password_restore_update_hint,
                    DateUtils.formatMinutes(time));
        }

        return "";


    }

    /**
     * The time is saved in seconds under the user id plus the file name and scaled to milliseconds
     * here, so 1500 becomes 1500000, while the marker -1 is returned unchanged.
     */
    public static long getLastUpdateTime(String fileName) {
        String soleId = AccountManager.getInstance().getUserId();
        SharedPreferences sp = SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext());
        long time = sp.getLong(soleId + fileName, -1);
        if (time != -1) {
            time = time * 1000;
        }
        return time;
    }

}
