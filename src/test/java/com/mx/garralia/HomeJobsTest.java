package com.mx.garralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.account.view.AccountActivity;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.history.HistoryDb;
import com.mx.brisarex.log.SharedPrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** The start (bundled quick dials on the first home, a returning user skips the sign-in pages) and the exit. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    private static List<String> tileTitles(View view) {
        List<String> titles = new ArrayList<>();
        if (view instanceof TextView && view.getId() == R.id.qd_item_title)
            titles.add(String.valueOf(((TextView) view).getText()));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                titles.addAll(tileTitles(((ViewGroup) view).getChildAt(i)));
        return titles;
    }

    @Test
    public void theFirstHomeShowsTheBundledQuickDials() throws Exception {
        // the "quickdial" resource as UpdateManager leaves it after its download
        Application app = RuntimeEnvironment.getApplication();
        File xml = new File(app.getFilesDir(), "quickdial.xml");
        Files.copy(Paths.get("stubs/server/update/resources/quickdial.xml"), xml.toPath());
        String lang = AppEnvironment.getSystemLanguage();
        SharedPrefUtils.getPreferences(app).edit().putString("res.quickdial", xml.getPath())
                .putString("res.quickdial.lang", lang).putInt("res.quickdial." + lang + ".ver", 1).commit();

        ActivityController<MxBrowserActivity> controller = Robolectric.buildActivity(MxBrowserActivity.class).setup();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 100 && !titles.contains("News"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            titles = tileTitles(controller.get().getWindow().getDecorView());
        }
        assertTrue(titles.toString(), titles.containsAll(java.util.Arrays.asList("Search", "News", "Video", "Games")));
        controller.destroy();
    }

    @Test
    public void exitWithClearHistoryClearsIt() throws Exception {
        HistoryDb.recordVisit("http://news.example/today", "Today");
        assertEquals(1, HistoryDb.getRecentHistory().size());
        ActivityController<MxBrowserActivity> controller = Robolectric.buildActivity(MxBrowserActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        controller.get().onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        ((CheckBox) exit.findViewById(R.id.clear_history_cb)).setChecked(true);
        exit.findViewById(R.id.dialog_positive_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(controller.get().isFinishing());
        for (int i = 0; i < 100 && !HistoryDb.getRecentHistory().isEmpty(); i++)
            Thread.sleep(50);
        assertTrue(HistoryDb.getRecentHistory().isEmpty());
    }

    @Test
    public void aReturningUserGoesStraightToTheHome() {
        AccountManager.getInstance().startGuestLogin();
        AccountManager.getInstance().loginAnonymous();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MxBrowserActivity.class.getName(), next.getComponent().getClassName());
        controller.destroy();
    }
}
