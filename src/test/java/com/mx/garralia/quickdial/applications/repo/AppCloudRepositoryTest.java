/*
 * Loads the app catalogue from the stub server into a new AppCloudRepository and checks its shape.
 * The category names must come in order. Within News there must be three entries; the first has
 * the expected id, URL and a count of at least 1520, and the second is marked new.
 */
package com.mx.garralia.quickdial.applications.repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mx.garralia.quickdial.applications.AppEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import stubs.server.QuickDialServer;
import stubs.server.Server;

@RunWith(RobolectricTestRunner.class)
public class AppCloudRepositoryTest {

    @Test
    public void theAppCatalogueArrivesByCategoryWithItsCounts() throws Exception {
        Server.start();
        QuickDialServer.register();

        AppCloudRepository repo = new AppCloudRepository();
        // The call is made to start the load. isLoaded is then polled up to 200 times, 50 ms
        // apart, which is about 10 seconds.
        repo.hasError();
        for (int i = 0; i < 200 && !repo.isLoaded(); i++) {
            Thread.sleep(50);
        }
        // This is checked after the loop, so a load that never finishes fails here rather than in
        // the asserts below.
        assertTrue(repo.isLoaded());
        assertEquals(Arrays.asList("News", "Shopping", "Video"), repo.getCategoryNames());
        List<AppEntry> news = repo.getHotApps("News");
        assertEquals(3, news.size());
        assertEquals(101, news.get(0).appId);
        assertEquals("http://news.example/daily", news.get(0).appUrl);
        assertTrue(news.get(0).addTimes >= 1520);
        assertTrue(news.get(1).isNew);
    }
}
