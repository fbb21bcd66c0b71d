/*
 * Shows the download records from DownloadDataProvider in a RecyclerView and acts on taps. The
 * adapter holds the cursor from queryAll. Its count listener swaps the list for the empty text
 * whenever the count reaches or leaves zero. Its click listener passes each tap, with the id of
 * the tapped view, to onRowClick, which reads the row's record from that same cursor and calls the
 * provider.
 */
package com.mx.garralia;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mx.garralia.core.MxActivity;
import com.mx.garralia.downloads.DownloadDataProvider;
import com.mx.garralia.downloads.DownloadFormatter;
import com.mx.garralia.downloads.DownloadRecord;
import com.mx.garralia.downloads.DownloadRecyclerAdapter;
import com.mx.garralia.downloads.DownloadStatus;
import com.mx.garralia.downloads.ItemViewHelper;

import java.io.File;

/**
 * The downloads list. Tapping a row opens a finished file, pauses a running download and
 * resumes a paused or failed one; the row's buttons remove it or download it again, the last row
 * removes them all.
 */
public class DownloadActivity extends MxActivity {
    private RecyclerView listView;
    private TextView emptyView;
    private DownloadRecyclerAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_activity);
        setTitle(R.string.download_list_title);
        listView = (RecyclerView) findViewById(R.id.download_list);
        emptyView = (TextView) findViewById(R.id.download_empty);
        findViewById(R.id.download_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        listView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is built on one cursor of all records; recordAt and onDestroy later reach
        // that same cursor through adapter.getCursor().
        adapter = new DownloadRecyclerAdapter(DownloadDataProvider.getInstance().queryAll());
        adapter.setItemCountListener(new DownloadRecyclerAdapter.ItemCountListener() {
            @Override
            public void onCountChanged(int count) {
                showEmpty(count == 0);
            }
        });
        adapter.setItemClickListener(new DownloadRecyclerAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int id) {
                onRowClick(view, id);
            }
        });
        listView.setAdapter(adapter);
        // Sets the first state from the current count, since the count listener was attached only
        // after the adapter already had its data.
        showEmpty(adapter.getItemCount() == 0);
    }

    private void showEmpty(boolean empty) {
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        listView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    /**
     * Maps a row view back to its record by moving the adapter's cursor to the row's position.
     * Gives null when the position is negative, the cursor is missing, or the cursor cannot reach
     * the position, e.g. position 5 on a cursor of 3 rows.
     */
    private DownloadRecord recordAt(View row) {
        int position = ItemViewHelper.getPosition(row);
        Cursor cursor = adapter.getCursor();
        if (position < 0 || cursor == null || !cursor.moveToPosition(position)) {
            return null;
        }
        return DownloadRecord.fromCursor(null, cursor, position);
    }

    void onRowClick(View row, int viewId) {
        DownloadDataProvider provider = DownloadDataProvider.getInstance();
        // The remove-all row needs no record, so it is handled before any record is looked up.
        if (viewId == R.id.downloadRemovalAll) {
            provider.deleteAll(false);
            return;
        }
        DownloadRecord record = recordAt(row);
        if (record == null) {
            return;
        }
        if (viewId == R.id.removeDownloadView) {
            provider.delete(record.downloadId, false);
        } else if (viewId == R.id.redownloadView) {
            provider.restart(record.downloadId);
        } else if (DownloadStatus.isComplete(record.status)) {
            openFile(record);
        } else if (DownloadStatus.isDownloading(record.status)) {
            provider.pause(record.downloadId);
        } else {
            provider.resume(record.downloadId);
        }
    }

    private void openFile(DownloadRecord record) {
        File file = new File(record.dataPath);
        // The stored path may no longer exist on disk; then only a toast is shown and no intent is
        // sent.
        if (!file.exists()) {
            Toast.makeText(this, R.string.download_item_file_not_found, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The MIME type comes from the record's hint name, not from the stored path.
        intent.setDataAndType(Uri.fromFile(file), DownloadFormatter.getMimeTypeFromFileName(record.hint));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.download_no_app_to_open, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Guards against a null adapter, then hands the adapter a null cursor so it no longer
        // holds the one from queryAll.
        Cursor cursor = adapter != null ? adapter.getCursor() : null;
        if (cursor != null) {
            adapter.changeCursor(null);
        }
        super.onDestroy();
    }
}
