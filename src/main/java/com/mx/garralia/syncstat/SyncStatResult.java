/*
 * Sync result for stat calls: success means result code 0, and it never reports failure or
 * cancellation. It collects parsed StatRecords in a list that is created on the first add.
 */
package com.mx.garralia.syncstat;

import com.mx.garralia.sync.SyncResult;

import java.util.ArrayList;
import java.util.List;

public class SyncStatResult extends SyncResult {
    private List<SyncStatHelper.StatRecord> records = null;

    @Override
    public boolean isSuccess() {
        return getResult() == 0;
    }

    @Override
    public boolean isFailed() {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    public void addRecord(SyncStatHelper.StatRecord record) {
        if (records == null) {
            records = new ArrayList<>();
        }
        records.add(record);
    }
}
