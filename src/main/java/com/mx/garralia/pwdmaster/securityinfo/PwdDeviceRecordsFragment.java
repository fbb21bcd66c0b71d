/*
 * Shows the account's device login records in a RecyclerView, with an empty-state text when there
 * are none. onCreateView wires the list and adapter, then calls loadRecords, which runs on a
 * TaskManager task. Without a network, that task merges locally pending records with records
 * parsed from a cache file and sorts them newest first; with a network, it takes the server's
 * records. Either branch then posts MSG_REFRESH_LIST to refreshHandler, which updates the views.
 * The records field is shared between the background task and the handler.
 */
package com.mx.garralia.pwdmaster.securityinfo;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.pwdmaster.PwdFragment;
import com.mx.garralia.pwdmaster.cardbase.view.PwdMxToolBar;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.log.ApplicationHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PwdDeviceRecordsFragment extends PwdFragment
{
    private static final String LOGTAG = "PwdDeviceRecordsFragment";
    private View rootView;
    private PwdMxToolBar toolBar;
    private TextView emptyText;
    private RecyclerView recordList;
    private DeviceRecordAdapter adapter;
    private List<DeviceRecord> records = new ArrayList<DeviceRecord>();
    private static final int MSG_REFRESH_LIST = 0;
    /**
     * A no-argument Handler runs messages on the looper of the thread that creates this fragment,
     * so handleMessage touches views on that thread.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case MSG_REFRESH_LIST:
                // If the fragment is no longer visible when loading finishes, the message is
                // dropped and no view is changed.
                if (isVisible())
                {
                    if (!records.isEmpty())
                    {
                        if (recordList.getVisibility() != View.VISIBLE)
                        {
                            recordList.setVisibility(View.VISIBLE);
                        }
                        // The adapter gets this same list object, so later reassignments of
                        // records here are not seen until setRecords is called again.
                        adapter.setRecords(records);
                    }
                    else
                    {
                        // Only this branch touches emptyText; showing records does not hide it
                        // again.
                        emptyText.setVisibility(View.VISIBLE);
                        emptyText.setText(getContext().getString(R.string.pwd_no_content));
                        if (recordList.getVisibility() != View.GONE)
                        {
                            recordList.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.pwd_device_record_layout, null);
        toolBar = (PwdMxToolBar) rootView.findViewById(R.id.toolbar);
        toolBar.setmNavigationIcon(R.drawable.max_icon_back);
        emptyText = (TextView) rootView.findViewById(R.id.history_empty_tv);

        recordList = (RecyclerView) rootView.findViewById(R.id.pwd_account_info_listview);
        // Shortens the item-removal animation to 90 ms.
        recordList.getItemAnimator().setRemoveDuration(90L);
        adapter = new DeviceRecordAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recordList.setLayoutManager(layoutManager);
        recordList.setAdapter(adapter);
        setupToolbar();
        loadRecords();
        return rootView;
    }

    // Newest records first
    private Comparator<DeviceRecord> recordComparator = new Comparator() {
        public int compare(Object o1, Object o2)
        {
            return compareRecords((DeviceRecord) o1, (DeviceRecord) o2);
        }

        public int compareRecords(DeviceRecord record1, DeviceRecord record2)
        {
            // Sorts in descending updatedTime order: a record with time 200 comes before one with
            // time 100. Equal times return 0, and Collections.sort is stable, so those records
            // keep their merged order.
            if (record1.updatedTime > record2.updatedTime)
            {
                return -1;
            }
            else if (record1.updatedTime == record2.updatedTime)
            {
                return 0;
            }
            else
            {
                return 1;
            }
        }
    };

    private void loadRecords()
    {
        TaskManager.getInstance().execute(new Runnable() {
            @Override
            public void run()
            {
                // Both branches then replace the field with a new list, so this clear mainly
                // empties the list the adapter may still hold.
                records.clear();
                if (!NetworkUtils.isNetworkAvailable(ApplicationHolder.getApplicationContext()))
                {
                    // get records list in the cache
                    records = DeviceRecordDbWrapper.getInstance().queryPendingRecords();
                    // The cache file's text is parsed into records and appended after the pending
                    // ones; the sort below then mixes them by time.
                    String cache = DeviceRecordDbWrapper.getInstance().readCacheFile();
                    List<DeviceRecord> cacheRecords = DeviceRecordUploader.parseRecords(cache);
                    for (DeviceRecord record : cacheRecords)
                    {
                        records.add(record);
                    }
                    Collections.sort(records, recordComparator);
                    refreshHandler.sendEmptyMessage(MSG_REFRESH_LIST);
                }
                else
                {
                    // Server records are used in the order returned; the comparator is applied
                    // only in the offline branch.
                    records = DeviceRecordUploader.fetchServerRecords();
                    refreshHandler.sendEmptyMessage(MSG_REFRESH_LIST);
                }
            }
        });
    }

    private void setupToolbar()
    {
        toolBar.setTitle(getResources().getString(R.string.pwd_devices_record));
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                activity.handleBackPress();
            }
        });
    }
}
