// Stand-in for VirtualApp's com.lody.virtual.client.ipc.VActivityManager (VirtualApp, served by no registry).
package com.lody.virtual.client.ipc;

import android.content.Intent;
import android.util.Log;

import com.lody.virtual.client.core.VirtualCore;
import com.lody.virtual.client.stub.StubActivity;

public class VActivityManager {
    private static final VActivityManager INSTANCE = new VActivityManager();

    public static VActivityManager get() {
        return INSTANCE;
    }

    /**
     * Only finishes StubActivity screens, whereas VirtualApp kills every virtual app process.
     */
    public void killAllApps() {
        StubActivity.finishAll();
    }

    public int startActivity(Intent intent, int userId) {
        Log.i("VirtualAppStandIn", "start " + intent + " as user " + userId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        VirtualCore.get().getContext().startActivity(intent);
        return 0;
    }
}
