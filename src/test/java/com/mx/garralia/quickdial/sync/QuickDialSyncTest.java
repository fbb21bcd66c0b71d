/*
 * Plays two devices against the stub server. The first pushes two local tiles and gets back a
 * version above 0. The table is then emptied to stand for a second device, which reads the same
 * version from the server and pulls the tiles back. Both sync objects use the one table, so
 * emptying it between the two halves is what makes the pulled rows observable.
 */
package com.mx.garralia.quickdial.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.quickdial.QuickDialDbUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.QuickDialServer;
import stubs.server.Server;

@RunWith(RobolectricTestRunner.class)
public class QuickDialSyncTest {

    @Test
    public void tilesGoUpAndComeBackOnAnotherDevicesFirstSync() {
        // the database stays open across tests in this JVM; start from an empty table
        BrowserDatabase.getInstance().getCurrentDatabase().delete("mxquickdial", null, null);
        Server.start();
        QuickDialServer.register();
        QuickDialDbUtils.addQuickDialWithIcon("Mail", "http://mail.example/", null, null);
        QuickDialDbUtils.addQuickDialWithIcon("Maps", "http://maps.example/", null, null);

        QuickDialSync sync = new QuickDialSync();
        assertTrue(sync.pushNewDataToServer());
        // The version is read only when the result is a SyncResponse; any other type gives -1,
        // which the next assert rejects.
        int version = sync.getSyncResult() instanceof com.mx.garralia.sync.SyncResponse
                ? ((com.mx.garralia.sync.SyncResponse) sync.getSyncResult()).getVersion() : -1;
        assertTrue(version > 0);

        // another device: nothing local yet
        BrowserDatabase.getInstance().getCurrentDatabase().delete("mxquickdial", null, null);
        assertNull(QuickDialDbUtils.getQuickDialByUrl("http://mail.example/"));

        QuickDialSync other = new QuickDialSync();
        // The version the server reports must equal the one the push returned, so nothing else may
        // have written in between.
        assertEquals(version, other.fetchServerVersion());
        assertTrue(other.getSyncResult().isSuccess());
        // pullServerData is called only after fetchServerVersion has succeeded, and the test keeps
        // that order.
        assertTrue(other.pullServerData());
        assertNotNull(QuickDialDbUtils.getQuickDialByUrl("http://mail.example/"));
        assertNotNull(QuickDialDbUtils.getQuickDialByUrl("http://maps.example/"));
    }
}
