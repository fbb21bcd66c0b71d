/*
 * Exercises the download queue against a local stub server. Each network test routes a path on a
 * fake host to a fixed response, enqueues a DownloadInfo whose savePath lies under the app files
 * directory, then polls the provider until the record's status counts as finished. Other tests
 * check the parsing of Content-Disposition file names and the status and progress rules without
 * any network.
 */
package com.mx.garralia.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import stubs.server.Server;

@RunWith(RobolectricTestRunner.class)
public class DownloadDataProviderTest {

    /**
     * Polls every 50 ms, up to 200 times (about 10 seconds), because enqueue returns before the
     * transfer runs. A null record counts as not finished. After the last try it throws
     * AssertionError, so a download that never ends fails the test instead of blocking it.
     */
    private static DownloadRecord waitForFinish(long id) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            DownloadRecord record = DownloadDataProvider.getInstance().query(id);
            if (record != null && DownloadStatus.isFinished(record.status)) {
                return record;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("download did not finish");
    }

    @Test
    public void aConfirmedDownloadIsListedAndEndsCompleteWithTheFileSaved() throws Exception {
        final byte[] body = "report contents".getBytes(StandardCharsets.UTF_8);
        // The handler answers every request with the same 15 bytes, so both the record and the
        // saved file can be checked against body.length.
        Server.route("downloads.example", "/files/report.txt", exchange -> Server.send(exchange, 200, "text/plain", body));
        Application app = RuntimeEnvironment.getApplication();
        DownloadInfo info = new DownloadInfo.Builder().setUrl("http://downloads.example/files/report.txt")
                .setFileName("report.txt").build();
        info.savePath = app.getFilesDir().getPath();

        long id = DownloadDataProvider.getInstance().enqueue(info);
        // The listing is read right after enqueue, before the download can finish, so the row and
        // its "hint" column with the file name must exist from the start.
        Cursor cursor = DownloadDataProvider.getInstance().queryAll();
        assertTrue(cursor.moveToFirst());
        assertEquals("report.txt", cursor.getString(cursor.getColumnIndex("hint")));
        cursor.close();

        DownloadRecord record = waitForFinish(id);
        assertTrue(DownloadStatus.isComplete(record.status));
        assertEquals(body.length, record.currentBytes);
        // The record's byte count and the file on disk must both equal the body length, 15 for
        // this body.
        assertEquals(body.length, new File(record.dataPath).length());
    }

    @Test
    public void aServerErrorEndsTheDownloadFailedAndASecondFileOfTheSameNameIsNumbered() throws Exception {
        // A 404 with a short text body; the download must end failed and not complete.
        Server.route("downloads.example", "/files/missing.bin", exchange -> Server.send(exchange, 404, "text/plain", "gone"));
        Application app = RuntimeEnvironment.getApplication();
        // An empty file of the same name is created first so the chosen name collides and gets
        // "(1)" before the extension: missing.bin becomes missing(1).bin, as the hint assertion
        // below expects.
        new File(app.getFilesDir(), "missing.bin").createNewFile();
        DownloadInfo info = new DownloadInfo.Builder().setUrl("http://downloads.example/files/missing.bin")
                .setFileName("missing.bin").build();
        info.savePath = app.getFilesDir().getPath();

        DownloadRecord record = waitForFinish(DownloadDataProvider.getInstance().enqueue(info));
        assertTrue(DownloadStatus.isFailed(record.status));
        assertFalse(DownloadStatus.isComplete(record.status));
        assertEquals("missing(1).bin", record.hint);
    }

    @Test
    public void twoDownloadsOfOneNameEnqueuedTogetherEachGetTheirOwnFile() throws Exception {
        Server.route("downloads.example", "/one/notes.txt", exchange -> Server.send(exchange, 200, "text/plain", "first".getBytes(StandardCharsets.UTF_8)));
        Server.route("downloads.example", "/two/notes.txt", exchange -> Server.send(exchange, 200, "text/plain", "second".getBytes(StandardCharsets.UTF_8)));
        // Both downloads share one subdirectory that does not exist yet and ask for the same name,
        // notes.txt, and they are enqueued back to back.
        String dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "same-name").getPath();
        DownloadInfo one = new DownloadInfo.Builder().setUrl("http://downloads.example/one/notes.txt").setFileName("notes.txt").build();
        DownloadInfo two = new DownloadInfo.Builder().setUrl("http://downloads.example/two/notes.txt").setFileName("notes.txt").build();
        one.savePath = dir;
        two.savePath = dir;

        long oneId = DownloadDataProvider.getInstance().enqueue(one);
        long twoId = DownloadDataProvider.getInstance().enqueue(two);
        DownloadRecord first = waitForFinish(oneId);
        DownloadRecord second = waitForFinish(twoId);
        // The paths must differ and each file must hold its own body, 5 bytes for "first" and 6
        // for "second", so neither download overwrote the other.
        assertNotEquals(first.dataPath, second.dataPath);
        assertEquals("first".length(), new File(first.dataPath).length());
        assertEquals("second".length(), new File(second.dataPath).length());
    }

    @Test
    public void aDispositionNameLosesItsTrailingParametersAndIsDecodedInItsDeclaredCharset() {
        FileNameResolver resolver = FileNameResolver.getInstance();
        // The parameter after the name ("; size=3") must be dropped, leaving report.pdf.
        assertEquals("report.pdf", resolver.resolveFileName("http://downloads.example/get?id=1",
                "attachment; filename=report.pdf; size=3", "application/pdf", null));
        // The expected name is encoded as GBK bytes, then base64, and wrapped in a quoted
        // =?GBK?B?...?= encoded word. The resolver has to undo the base64 and then decode the
        // bytes with the charset the word names.
        String word = Base64.encodeToString("\u62a5\u544a.txt".getBytes(Charset.forName("GBK")), Base64.NO_WRAP);
        assertEquals("\u62a5\u544a.txt", resolver.resolveFileName("http://downloads.example/get?id=2",
                "attachment; filename=\"=?GBK?B?" + word + "?=\"", "text/plain", null));
    }

    @Test
    public void statusRulesSeparateRetryingFromPausedAndProgressNeedsAKnownSize() {
        // Waiting to retry counts as retrying only while the control says run; with the control
        // paused it does not.
        assertTrue(DownloadStatus.isRetrying(DownloadStatus.STATUS_WAITING_TO_RETRY, DownloadStatus.CONTROL_RUN));
        assertFalse(DownloadStatus.isRetrying(DownloadStatus.STATUS_WAITING_TO_RETRY, DownloadStatus.CONTROL_PAUSED));
        assertTrue(DownloadStatus.isPaused(DownloadStatus.STATUS_PAUSED_BY_APP));
        // An HTTP data error counts as finished, so waitForFinish would stop on it; a running
        // status does not.
        assertTrue(DownloadStatus.isFinished(DownloadStatus.STATUS_HTTP_DATA_ERROR));
        assertFalse(DownloadStatus.isFinished(DownloadStatus.STATUS_RUNNING));
        // A total of -1 (unknown size) gives 0 percent; 500 of 1000 gives 50.
        assertEquals(0, DownloadFormatter.calculateProgress(500, -1));
        assertEquals(50, DownloadFormatter.calculateProgress(500, 1000));
    }
}
