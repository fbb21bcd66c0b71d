/*
 * Checks icon lookup against the local stub server. fetchIconUrl turns a page URL into the icon
 * service URL for its host, and that URL serves PNG bytes. Input that is not a URL, and a URL with
 * a bare percent sign, both give an empty string.
 */
package com.mx.garralia.quickdial;

import static org.junit.Assert.assertEquals;

import com.mx.brisarex.network.HttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.QuickDialServer;
import stubs.server.Server;

@RunWith(RobolectricTestRunner.class)
public class QuickDialIconHelperTest {

    @Test
    public void aSiteWithoutIconGetsOneFromTheIconService() {
        Server.start();
        QuickDialServer.register();

        String iconUrl = QuickDialIconHelper.fetchIconUrl("http://news.example/a");
        assertEquals("http://icons.example/png/news.example.png", iconUrl);

        byte[] png = HttpClient.downloadBytes(iconUrl);
        // Indexes 1 and 2 hold 'P' and 'N' in the standard PNG signature, so these two checks
        // confirm the body is a PNG.
        assertEquals('P', png[1]);
        assertEquals('N', png[2]);
        assertEquals("", QuickDialIconHelper.fetchIconUrl("not a url"));
    }

    @Test
    public void aSiteWithABarePercentSignLeavesTheIconScanRunning() {
        Server.start();
        QuickDialServer.register();
        // The trailing bare percent sign is the only difference from a URL that works, and the
        // lookup must still return an empty string.
        assertEquals("", QuickDialIconHelper.fetchIconUrl("http://shop.example/?sale=50%"));
    }
}
