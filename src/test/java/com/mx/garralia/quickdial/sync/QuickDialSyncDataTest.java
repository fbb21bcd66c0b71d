/*
 * Feeds QuickDialSyncData a pulled JSON list and checks how it lands in the quick dial table and
 * goes back out through toJson. A top-level item becomes a tile, and an entry with content becomes
 * a locked folder holding its children. A folder with a single child is dropped along with that
 * child, and the local tile that was not in the pull is gone after afterDeleteQuickDial. The
 * second test checks that a list whose folder content is null makes dealPullData return false.
 */
package com.mx.garralia.quickdial.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.quickdial.QuickDialDbUtils;
import com.mx.garralia.quickdial.QuickDialInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuickDialSyncDataTest {

    /**
     * Builds one pulled tile as JSON text. title and url are pasted in without escaping, so they
     * must not contain a quote or a backslash. Every other field has the same value for each item.
     */
    private static String item(int qdid, String title, String url) {
        return "{\"qdid\":" + qdid + ",\"title\":\"" + title + "\",\"url\":\"" + url
                + "\",\"pltc\":1,\"iu\":\"\",\"del\":1,\"screen\":\"normal\",\"sdk\":0,\"from\":0,\"language\":\"en\"}";
    }

    @Test
    public void pulledListBecomesTilesAndFoldersAndGoesBackUpTheSame() throws Exception {
        // the database stays open across tests in this JVM; start from an empty table
        BrowserDatabase.getInstance().getCurrentDatabase().delete("mxquickdial", null, null);
        // This row exists only locally, and it is expected to be gone once the pull has been
        // applied.
        long local = QuickDialDbUtils.addQuickDialWithIcon("Old", "http://old.example/", null, null);
        String pulled = "{\"ver\":0,\"data\":["
                + item(1, "News", "http://news.example/") + ","
                + "{\"qdid\":-1,\"title\":\"Folder\",\"url\":\"\",\"content\":["
                + item(-1, "Mail", "http://mail.example/") + "," + item(-1, "Maps", "http://maps.example/") + "]},"
                + "{\"qdid\":-1,\"title\":\"One\",\"url\":\"\",\"content\":[" + item(-1, "Lone", "http://lone.example/") + "]}"
                + "]}";

        QuickDialSyncData data = new QuickDialSyncData();
        // dealPullData must succeed and run before afterDeleteQuickDial; the check that the local
        // tile is gone is made after both calls.
        assertTrue(data.dealPullData(pulled));
        data.afterDeleteQuickDial();

        QuickDialInfo news = QuickDialDbUtils.getQuickDialByUrl("http://news.example/");
        // News comes first in the pulled list and gets position 0; the folder comes second and
        // gets 1.
        assertEquals(0, news.position);
        assertEquals(1, news.source);
        QuickDialInfo mail = QuickDialDbUtils.getQuickDialByUrl("http://mail.example/");
        QuickDialInfo folder = QuickDialDbUtils.getQuickDial(mail.folderId);
        assertTrue(folder.locked);
        assertEquals(1, folder.position);
        // The folder with one child is not kept, and neither is its tile, so Lone has no row.
        assertNull(QuickDialDbUtils.getQuickDialByUrl("http://lone.example/"));
        assertNull(QuickDialDbUtils.getQuickDial(local));

        JSONArray up = new JSONObject(data.toJson()).getJSONArray("data");
        // Only News and the two-tile folder go back up: 2 top-level entries, with the folder
        // carrying its 2 children in the order they were pulled.
        assertEquals(2, up.length());
        assertEquals("http://news.example/", up.getJSONObject(0).getString("url"));
        JSONArray content = up.getJSONObject(1).getJSONArray("content");
        assertEquals(2, content.length());
        assertEquals("http://mail.example/", content.getJSONObject(0).getString("url"));
    }

    @Test
    public void aPulledListThatBreaksOffHalfwayIsNotReportedAsApplied() {
        // (QuickDialSync then keeps the local tiles instead of deleting the ones not pulled)
        String pulled = "{\"ver\":0,\"data\":[" + item(1, "News", "http://news.example/") + ","
                + "{\"qdid\":-1,\"title\":\"Folder\",\"url\":\"\",\"content\":null}]}";
        // A folder whose content is null stands in for a list that breaks off partway.
        assertFalse(new QuickDialSyncData().dealPullData(pulled));
    }
}
