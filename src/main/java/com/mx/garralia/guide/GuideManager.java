/*
 * Tracks two one-time in-app guide dialogs, the first-page guide and the web guide, and whether
 * each has been seen. Each seen flag is stored in shared preferences under a fixed prefix plus the
 * current user id, so every account sees each guide once. The dialogs set and clear the in-memory
 * showing flags in their own show and dismiss. Each shouldShow method combines the stored flag
 * with the showing flag, so a second copy is not opened while one is on screen. Web guide dialogs
 * opened here are kept in a list so that one confirm can close them all.
 */
package com.mx.garralia.guide;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.mx.garralia.account.AccountManager;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.SharedPrefUtils;

import java.util.LinkedList;
import java.util.List;

public class GuideManager {
    private static GuideManager instance;
    private static final String PREF_NOTE_FIRST_INNER_PAGE = "pref_note_first_inner_page";
    private static final String PREF_NOTE_WEB_INNER_PAGE = "pref_note_web_inner_page";
    /**
     * Created lazily on the first web page; holds every web guide dialog opened since the last
     * dismissWebInnerPages.
     */
    private List<Dialog> dialogs;

    /**
     * Set by MxNoteFirstInnerPage.show and cleared by its dismiss; never persisted, so it resets
     * with the process.
     */
    public boolean firstInnerPageShowing = false;
    public boolean webInnerPageShowing =false;

    private GuideManager(){
    }

    public static GuideManager getInstance() {
        if (instance == null) {
            synchronized (GuideManager.class) {
                if (instance == null) {
                    instance = new GuideManager();
                }
            }
        }
        return instance;
    }

    public boolean shouldShowFirstInnerPage() {
        return !hasShownFirstInnerPage() && !firstInnerPageShowing;
    }

    public static boolean hasShownFirstInnerPage() {
        Context ctx = ApplicationHolder.getApplicationContext();
        SharedPreferences pref = SharedPrefUtils.getPreferences(ctx);
        // The key is the prefix with the user id appended, so if the id is 42 the key is
        // "pref_note_first_inner_page42"; a key never written reads as false.
        return pref.getBoolean(PREF_NOTE_FIRST_INNER_PAGE + AccountManager.getInstance().getUserId(), false);
    }

    public final void markFirstInnerPageShown() {
        Context ctx = ApplicationHolder.getApplicationContext();
        SharedPreferences pref = SharedPrefUtils.getPreferences(ctx);
        // commit writes synchronously, so a hasShownFirstInnerPage call made right afterwards
        // already returns true.
        pref.edit().putBoolean(PREF_NOTE_FIRST_INNER_PAGE + AccountManager.getInstance().getUserId(), true).commit();
    }


    public void showFirstInnerPage(Activity activity) {
        new MxNoteFirstInnerPage(activity).show();
    }

    public boolean shouldShowWebInnerPage() {
        return !hasShownWebInnerPage()&& !webInnerPageShowing;
    }

    public boolean hasShownWebInnerPage() {
        Context ctx = ApplicationHolder.getApplicationContext();
        SharedPreferences pref = SharedPrefUtils.getPreferences(ctx);
        return pref.getBoolean(PREF_NOTE_WEB_INNER_PAGE + AccountManager.getInstance().getUserId(), false);
    }

    public final void markWebInnerPageShown() {
        Context ctx = ApplicationHolder.getApplicationContext();
        SharedPreferences pref = SharedPrefUtils.getPreferences(ctx);
        pref.edit().putBoolean(PREF_NOTE_WEB_INNER_PAGE + AccountManager.getInstance().getUserId(), true).commit();
    }

    public void showWebInnerPage(Activity activity) {
        if (dialogs == null) {
            dialogs = new LinkedList<Dialog>();
        }

        Dialog page = new MxNoteWebInnerPage(activity);
        // The page is added before it is shown, so dismissWebInnerPages can reach it from the
        // moment it appears.
        dialogs.add(page);
        page.show();
    }

    public void dismissWebInnerPages() {
        if (dialogs != null && dialogs.size() > 0) {
            for (Dialog dialog : dialogs) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
            // Emptied after dismissing so that later calls do not dismiss the same dialogs again.
            dialogs.clear();
        }
    }
}
