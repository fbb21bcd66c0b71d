/*
 * Checks the whole-data sync of the news channel list against the local sync server. An upload
 * through TotalSyncHelper must raise the server's version by exactly one. Then the local file is
 * removed, and a download must write back the same text and report that same version. The server,
 * its settings routes, the bootstrap and the environment are set up before the syncer is made,
 * since the helper's calls go out through them.
 */
package com.mx.garralia.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.homepage.news.channel.NewsChannelSyncer;
import com.mx.brisarex.startup.AppBootstrap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.Server;
import stubs.server.SettingsServer;

/** The whole-data block sync (news channel list) against the local sync server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TotalSyncHelperTest {

    @Test
    public void uploadRaisesTheVersionAndDownloadWritesTheSameData() throws Exception {
        Server.start();
        SettingsServer.register();
        Application app = RuntimeEnvironment.getApplication();
        AppBootstrap.init(app);
        AppEnvironment.getInstance().init(app);
        NewsChannelSyncer syncer = new NewsChannelSyncer();

        // The starting version is read from the server rather than assumed, so every later check
        // is relative to whatever version the server already had.
        int before = TotalSyncHelper.getServerVersion(syncer).getVersion();
        // Larger than one block, so the data travels in several blocks.
        StringBuilder data = new StringBuilder();
        // Each entry is "channel-", the number and a semicolon, from 10 characters for
        // "channel-0;" to 13 for "channel-8999;", giving 115,890 ASCII characters in all.
        for (int i = 0; i < 9000; i++) {
            data.append("channel-").append(i).append(';');
        }
        SyncResponse upload = TotalSyncHelper.uploadData(syncer, data.toString());
        // The response's error message is the assertion message, so a failed upload shows its
        // reason.
        assertTrue(upload.getErrorMessage(), upload.isSuccess());
        assertEquals(before + 1, upload.getVersion());
        assertEquals(before + 1, TotalSyncHelper.getServerVersion(syncer).getVersion());

        File target = new File(syncer.getSyncFilePath());
        // Removing the file first makes the final comparison prove that the download wrote it, not
        // that the uploaded copy was still there.
        target.delete();
        SyncResponse download = TotalSyncHelper.download(syncer);
        assertTrue(download.getErrorMessage(), download.isSuccess());
        assertEquals(before + 1, download.getVersion());
        assertEquals(data.toString(), new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
    }
}
