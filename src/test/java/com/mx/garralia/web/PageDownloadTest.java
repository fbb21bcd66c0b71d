/*
 * Tests downloads end to end against routes registered on Server, writing files under the app's
 * files directory, which is set as the download path. A file offered by the page goes through the
 * confirmation dialog to a finished record that DownloadActivity lists as complete. Removing one
 * of two rows from that list leaves the other. The confirmation still starts the download after
 * the browser activity is recreated. Because downloads finish in the background, the tests poll
 * DownloadDataProvider with SignedInUser.waitFor, then measure and lay out the RecyclerView by
 * hand so its row views exist before their text is read.
 */
package com.mx.garralia.web;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.mx.garralia.DownloadActivity;
import com.mx.garralia.MxBrowser;
import com.mx.garralia.R;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.downloads.DownloadConfirmFragment;
import com.mx.garralia.downloads.DownloadDataProvider;
import com.mx.garralia.downloads.DownloadInfo;
import com.mx.garralia.downloads.DownloadRecord;
import com.mx.garralia.downloads.DownloadRecyclerAdapter;
import com.mx.garralia.downloads.DownloadStatus;
import com.mx.garralia.note.SignedInUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import stubs.server.Server;

@RunWith(RobolectricTestRunner.class)
@Config(application = MxBrowser.class)
public class PageDownloadTest {

    @Test
    public void aFileAPageOffersIsConfirmedAndShowsInTheDownloadsListAsComplete() throws Exception {
        // The same bytes give the content length passed to onDownloadStart.
        final byte[] body = "%PDF report".getBytes(StandardCharsets.UTF_8);
        // The handler answers this host and path with status 200 and the PDF body.
        Server.route("downloads.example", "/files/report.pdf", exchange -> Server.send(exchange, 200, "application/pdf", body));
        try (PageInTab page = PageInTab.open("http://a.example/page")) {
            // Points downloads at the app's files directory, which exists under Robolectric.
            AppEnvironment.getInstance().setDownloadPath(page.activity, page.activity.getFilesDir().getPath());
            // what the WebView does when a link answers with a file: hands it to the download listener the program set
            shadowOf(page.webView()).getDownloadListener().onDownloadStart("http://downloads.example/files/report.pdf",
                    "Mozilla/5.0", "attachment; filename=report.pdf", "application/pdf", body.length);
            // The listener shows the confirmation through posted work; idling lets the fragment be
            // found by its tag.
            ShadowLooper.idleMainLooper();
            DownloadConfirmFragment confirm = (DownloadConfirmFragment) page.activity.getSupportFragmentManager().findFragmentByTag("downlaod_confirm");
            ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Polls the newest record until its status counts as finished; the record is null
            // until the enqueue has written it.
            SignedInUser.waitFor("the download to finish", () -> {
                DownloadRecord record = DownloadDataProvider.getInstance().query(latestId());
                return record != null && DownloadStatus.isFinished(record.status);
            });

            ((WebViewFragment) page.fragment).onMenuItemSelected(R.string.account_download, null);
            // The downloads menu item starts DownloadActivity; Robolectric only records that
            // intent, so it is used here to build the activity directly.
            Intent intent = shadowOf(page.activity).getNextStartedActivity();
            ActivityController<DownloadActivity> list = Robolectric.buildActivity(DownloadActivity.class, intent).setup();
            try {
                RecyclerView rows = (RecyclerView) list.get().findViewById(R.id.download_list);
                // Without a measure and layout pass the RecyclerView creates no child views, and
                // getChildAt(0) would be null.
                rows.measure(0, 0);
                rows.layout(0, 0, 480, 800);
                // Row 0 is the newest download, the one that just finished.
                assertEquals("report.pdf", ((TextView) rows.getChildAt(0).findViewById(R.id.tvFileName)).getText().toString());
                assertEquals(list.get().getString(R.string.download_item_complete),
                        ((TextView) rows.getChildAt(0).findViewById(R.id.tvStatus)).getText().toString());
            } finally {
                // Ends the list activity even when an assertion fails; the browser activity is
                // ended by the try-with-resources.
                list.pause().stop().destroy();
            }
        }
    }

    @Test
    public void aDownloadRemovedFromTheListLeavesOnlyTheOtherRow() throws Exception {
        final byte[] body = "%PDF report".getBytes(StandardCharsets.UTF_8);
        // The route is registered for /files/, and both first.pdf and second.pdf below it are
        // expected to be served by it.
        Server.route("downloads.example", "/files/", exchange -> Server.send(exchange, 200, "application/pdf", body));
        // No browser activity is started here; the Application context is enough for the download
        // path and the provider.
        android.content.Context app = RuntimeEnvironment.getApplication();
        AppEnvironment.getInstance().setDownloadPath(app, app.getFilesDir().getPath());
        for (String name : new String[] {"first.pdf", "second.pdf"}) {
            // Enqueues straight through the provider, with no page or dialog; each download is
            // awaited before the next is enqueued, so they finish in order.
            final long id = DownloadDataProvider.getInstance().enqueue(new DownloadInfo.Builder()
                    .setUrl("http://downloads.example/files/" + name).setFileName(name).build());
            SignedInUser.waitFor(name + " to finish", () -> DownloadStatus.isFinished(DownloadDataProvider.getInstance().query(id).status));
        }
        ActivityController<DownloadActivity> list = Robolectric.buildActivity(DownloadActivity.class).setup();
        try {
            final RecyclerView rows = (RecyclerView) list.get().findViewById(R.id.download_list);
            // The count includes rows that an earlier test in the same process left, so later
            // checks are relative to before.
            final int before = ((DownloadRecyclerAdapter) rows.getAdapter()).getCursor().getCount();  // the two, newest first, after any an earlier test left
            rows.measure(0, 0);
            // 2000 px is tall enough to lay out every row plus the trailing remove-all row; with
            // before = 2, three children are expected.
            rows.layout(0, 0, 480, 2000);
            assertEquals(before + 1, rows.getChildCount());  // and the remove-all row
            // second.pdf was enqueued last, and the list shows the newest first.
            assertEquals("second.pdf", ((TextView) rows.getChildAt(0).findViewById(R.id.tvFileName)).getText().toString());
            // The remove button on the top row removes second.pdf.
            rows.getChildAt(0).findViewById(R.id.removeDownloadView).performClick();
            // Removal and the cursor reload happen later, so this waits until the cursor holds one
            // row fewer.
            SignedInUser.waitFor("the list to reload", () -> ((DownloadRecyclerAdapter) rows.getAdapter()).getCursor().getCount() == before - 1);
            // Lays out again so the RecyclerView binds rows from the adapter's new cursor.
            rows.measure(0, 0);
            rows.layout(0, 0, 480, 2000);
            // before - 1 download rows plus the remove-all row make before children.
            assertEquals(before, rows.getChildCount());
            assertEquals("first.pdf", ((TextView) rows.getChildAt(0).findViewById(R.id.tvFileName)).getText().toString());
        } finally {
            list.pause().stop().destroy();
        }
    }

    @Test
    public void theConfirmDialogStillStartsTheDownloadAfterTheBrowserIsRecreated() throws Exception {
        final byte[] body = "%PDF kept".getBytes(StandardCharsets.UTF_8);
        Server.route("downloads.example", "/files/kept.pdf", exchange -> Server.send(exchange, 200, "application/pdf", body));
        try (PageInTab page = PageInTab.open("http://a.example/page")) {
            AppEnvironment.getInstance().setDownloadPath(page.activity, page.activity.getFilesDir().getPath());
            // Offers kept.pdf the same way the WebView would, through the download listener the
            // program set.
            shadowOf(page.webView()).getDownloadListener().onDownloadStart("http://downloads.example/files/kept.pdf",
                    "Mozilla/5.0", "attachment; filename=kept.pdf", "application/pdf", body.length);
            ShadowLooper.idleMainLooper();
            // the system recreates the browser, and the dialog with it, e.g. for a restored process
            page.controller.recreate();
            // Runs restore work so that the restored dialog fragment is attached to the new
            // activity.
            ShadowLooper.idleMainLooper();
            // page.activity is the instance from before recreate; the restored confirmation
            // belongs to the new one returned by controller.get().
            DownloadConfirmFragment confirm = (DownloadConfirmFragment) page.controller.get().getSupportFragmentManager().findFragmentByTag("downlaod_confirm");
            ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            // The started toast shows that the restored dialog's positive button still reached the
            // download code, even though the framework, not the listener, created this dialog
            // instance.
            assertEquals(page.activity.getString(R.string.download_confirm_started), ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Returns the _id of the first row of queryAll, or -1 when there are no rows; the caller
     * treats that first row as the newest download.
     */
    private static long latestId() {
        android.database.Cursor cursor = DownloadDataProvider.getInstance().queryAll();
        try {
            return cursor.moveToFirst() ? cursor.getLong(cursor.getColumnIndex("_id")) : -1;
        } finally {
            // Closes the cursor even when the column lookup throws.
            cursor.close();
        }
    }
}
