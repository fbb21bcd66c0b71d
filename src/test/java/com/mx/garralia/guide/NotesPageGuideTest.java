/*
 * Opens the browser with a VIEW intent for a web address, finds the visible WebView and calls its
 * WebViewClient's onPageStarted directly. The first call must show the notes guide dialog with its
 * confirm text, and clicking that dismisses it. A second call must open no new dialog, so the
 * latest dialog is still the dismissed one.
 */
package com.mx.garralia.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The notes guide on a page: the first page started shows it; its button closes it for good. */
@RunWith(RobolectricTestRunner.class)
public class NotesPageGuideTest {

    /**
     * Depth-first search of the view tree for the first WebView whose isShown is true, meaning it
     * is attached and it and all its ancestors are visible. Hidden WebViews are skipped, and the
     * result is null when none qualifies.
     */
    private static WebView shownPage(View view) {
        if (view instanceof WebView && view.isShown())
            return (WebView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = shownPage(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void theFirstPageStartedShowsTheNotesGuideOnce() {
        String url = "http://www.acmebrowser-com.example/mx/page.html";
        ActivityController<MxBrowserActivity> controller = Robolectric.buildActivity(MxBrowserActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup();
        // Idling lets the activity finish posted setup so the page's WebView exists and is shown
        // before the search.
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = shownPage(controller.get().getWindow().getDecorView());

        // the page engine starts the page
        shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide instanceof MxNoteWebInnerPage);
        TextView button = (TextView) guide.findViewById(R.id.btn_confirm);
        assertEquals("Save this page as a note from the menu. Got it", button.getText().toString());
        button.performClick();
        assertTrue(shadowOf(guide).hasBeenDismissed());

        shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
        // getLatestDialog still returns the dismissed guide, so the second page start showed
        // nothing new.
        assertEquals(guide, ShadowDialog.getLatestDialog());
        controller.pause().stop().destroy();
    }
}
