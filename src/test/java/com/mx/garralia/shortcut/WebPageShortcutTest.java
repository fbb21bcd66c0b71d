package com.mx.garralia.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AdapterView;

import com.mx.garralia.Fragments;
import com.mx.garralia.MxBrowserActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A page's menu "Add to launcher" → the sheet's launcher row: the launcher is asked for a shortcut that opens the page. */
@RunWith(RobolectricTestRunner.class)
public class WebPageShortcutTest {

    /** Taps the shown text in the topmost window showing it, as a finger would: a list row or the nearest view taking clicks. */
    private static void tap(String text) {
        List<View> windows = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        java.util.Collections.reverse(windows);
        View view = null;
        for (int i = 0; i < windows.size() && view == null; i++)
            view = Fragments.withText(windows.get(i), text, true);
        assertNotNull(text, view);
        while (!view.isClickable() && !(view.getParent() instanceof AdapterView))
            view = (View) view.getParent();
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            list.performItemClick(view, list.getPositionForView(view), list.getItemIdAtPosition(list.getPositionForView(view)));
        } else
            view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPageAddedToTheLauncherGetsAShortcutThatOpensItInTheBrowser() {
        String url = "http://www.acmebrowser-com.example/mx/page.html";
        ActivityController<MxBrowserActivity> controller = Robolectric.buildActivity(MxBrowserActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup();
        shadowOf(Looper.getMainLooper()).idle();
        controller.get().findViewById(com.mx.garralia.R.id.max_home_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tap("Add to launcher");
        tap("Home screen");

        // the page engine loads the page off screen: its title, then the end of the load (no touch icon)
        WebView page = run.DeviceWebView.offScreen;  // the view no window holds
        assertEquals(url, page.getUrl());
        shadowOf(page).getWebChromeClient().onReceivedTitle(page, "Acme page");
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent install = sent.get(sent.size() - 1);
        assertEquals(ShortcutUtils.ACTION_ADD_SHORTCUT, install.getAction());
        assertEquals("Acme page", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(MxBrowserActivity.class.getName(), shortcut.getComponent().getClassName());
        assertEquals(Uri.parse(url), shortcut.getData());
        controller.pause().stop().destroy();
    }
}
