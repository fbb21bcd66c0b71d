package com.mx.garralia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.mx.garralia.MxBrowser;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.event.OpenUrlEvent;
import com.mx.brisarex.bus.BusProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = MxBrowser.class)
public class InternalUrlTest {

    @Test
    public void telMailtoAndIntentUrlsGoToOtherAppsWithoutOpeningATab() {
        try (PageInTab page = PageInTab.open("http://a.example/one")) {
            MxBrowserActivity activity = page.activity;
            WebViewFragment fragment = (WebViewFragment) page.fragment;
            // Drains the started-activity queue so that later getNextStartedActivity calls return
            // only intents caused by the posted events; the loop body is empty because each call
            // removes one intent.
            while (shadowOf(activity).getNextStartedActivity() != null) {
                // activities the start itself opened
            }

            // The started intent is read right after posting, without idling the looper, so the
            // test relies on the handler running during post.
            BusProvider.getInstance().post(new OpenUrlEvent("tel:5550100", true));
            Intent tel = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, tel.getAction());
            assertEquals("tel:5550100", tel.getDataString());

            BusProvider.getInstance().post(new OpenUrlEvent("mailto:someone@mail.example", true));
            Intent mail = shadowOf(activity).getNextStartedActivity();
            // mailto uses ACTION_SENDTO with the URL as data, where tel uses ACTION_VIEW.
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertEquals("mailto:someone@mail.example", mail.getDataString());

            // The intent: URL is expected to become an Intent that keeps the package named in it
            // and carries the BROWSABLE category.
            BusProvider.getInstance().post(new OpenUrlEvent("intent://scan/#Intent;scheme=zxing;package=com.other.app;end", true));
            Intent other = shadowOf(activity).getNextStartedActivity();
            assertEquals("com.other.app", other.getPackage());
            assertTrue(other.hasCategory(Intent.CATEGORY_BROWSABLE));

            // Runs anything the three events posted before checking that no tab was added.
            ShadowLooper.idleMainLooper();
            assertEquals(1, fragment.getClientViewManager().getGroupCount());
        }
    }

    @Test
    public void aTelUrlOnADeviceWithoutADialerOpensNothing() {
        try (PageInTab page = PageInTab.open("http://a.example/one")) {
            // With checkActivities(true), startActivity fails when no activity resolves the
            // intent, as on a device without a dialer; the browser must cope with that without
            // opening a tab.
            shadowOf(page.activity.getApplication()).checkActivities(true);
            BusProvider.getInstance().post(new OpenUrlEvent("tel:5550100", true));
            ShadowLooper.idleMainLooper();
            assertEquals(1, page.fragment.getClientViewManager().getGroupCount());
        }
    }

    @Test
    public void qrloginWithoutAQueryOpensNothing() {
        try (PageInTab page = PageInTab.open("http://a.example/one")) {
            // The URL stops at qrlogin, with no query part.
            BusProvider.getInstance().post(new OpenUrlEvent("mx://qrlogin", true));
            ShadowLooper.idleMainLooper();
            assertEquals(1, page.fragment.getClientViewManager().getGroupCount());
        }
    }

    @Test
    public void infoShowsTheDeviceInfoAndErrorCrashesOnPurposeWithoutOpeningATab() {
        try (PageInTab page = PageInTab.open("http://a.example/one")) {
            BusProvider.getInstance().post(new OpenUrlEvent("mx://info", true));
            ShadowLooper.idleMainLooper();
            // Reads the toast's text from its standard message TextView.
            TextView shown = (TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
            assertEquals(AppEnvironment.getInstance().getDeviceInfoString(), shown.getText().toString());
            // The device info string begins with the channelid= field.
            assertTrue(shown.getText().toString().startsWith("channelid="));

            Throwable crash = null;
            // Whatever the handler throws comes out of post, possibly wrapped by the bus, so the
            // loop below walks the cause chain.
            try {
                BusProvider.getInstance().post(new OpenUrlEvent("mx://error", true));
            } catch (RuntimeException e) {
                crash = e;
            }
            // Stops at the first ArithmeticException, or at null when the chain holds none, which
            // fails the assertion.
            while (crash != null && !(crash instanceof ArithmeticException)) {
                crash = crash.getCause();
            }
            assertTrue("mx://error throws for the crash handler", crash instanceof ArithmeticException);
            // Runs any posted work from the crash path before checking that no tab appeared.
            ShadowLooper.idleMainLooper();
            assertEquals(1, page.fragment.getClientViewManager().getGroupCount());
        }
    }
}
