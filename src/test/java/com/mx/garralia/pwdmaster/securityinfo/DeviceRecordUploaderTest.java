/*
 * Checks a round trip of one device record: it is stored locally, pushed by syncDeviceRecords, and
 * read back from the server list by fetchServerRecords. The push counts as done only when
 * queryPendingRecords comes back empty, so the fetch afterwards sees the pushed row. The test
 * needs signIn to run first, and the server must hold no other record for this user because
 * exactly one is expected back.
 */
package com.mx.garralia.pwdmaster.securityinfo;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.mx.garralia.note.SignedInUser;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The device that unlocked the password manager is pushed to the record service and listed back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceRecordUploaderTest {

    @Test
    public void aPushedDeviceRecordIsListedWithItsName() throws Exception {
        SignedInUser.signIn();
        DeviceRecord record = new DeviceRecord();
        record.recordKey = "rec-1";
        // updatedTime is in seconds: currentTimeMillis divided by 1000, so 1700000000123 ms
        // becomes 1700000000.
        record.updatedTime = System.currentTimeMillis() / 1000L;
        record.localTime = "2026-12-16 10:00";
        record.deviceType = "mxa";
        record.deviceName = "Pixel 9";
        record.ipAddress = "10.0.0.7";
        record.online = true;
        // The row gets the wrapper's add-flag constant as extraData before it is inserted. The
        // later wait on queryPendingRecords expects this row to count as pending until it has been
        // pushed.
        record.extraData = DeviceRecordDbWrapper.EXTRA_DATA_FOR_ADD_FLAG;
        DeviceRecordDbWrapper.getInstance().insertRecord(record, true);

        DeviceRecordUploader.syncDeviceRecords();
        // The fetch must wait until the pending list is empty; fetching earlier could list
        // nothing.
        SignedInUser.waitFor("push", () -> DeviceRecordDbWrapper.getInstance().queryPendingRecords().isEmpty());

        List<DeviceRecord> listed = DeviceRecordUploader.fetchServerRecords();
        assertEquals(1, listed.size());
        assertEquals("Pixel 9", listed.get(0).deviceName);
        assertEquals("10.0.0.7", listed.get(0).ipAddress);
    }
}
