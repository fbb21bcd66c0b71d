/*
 * Keeps the online-time task's static hasConnection flag in step with network events. When the
 * network returns while the task is offline, it starts statistics again at once. The context
 * methods and release do nothing except set a one-time flag.
 */
package com.mx.garralia.account;

import android.content.Context;

import com.mx.garralia.event.NetworkEvent;
import com.squareup.otto.Subscribe;

class OnlineTimeStatConnListener {

    private static final String LOGTAG = "AccountManager_" + OnlineTimeStatConnListener.class.getSimpleName();

    private boolean initialized = false;

    OnlineTimeStatConnListener(Context context) {
        onContextChanged(context);
    }

    public void onContextChanged(Context context) {
        ensureInitialized();
    }

    public void release() {
    }

    private void ensureInitialized() {
        if (!initialized) {
            initialized = true;
        }
    }

    @Subscribe
    public void onNetworkEvent(NetworkEvent event) {
        String action = event.getAction();

        // Actions other than these two change nothing; an enabled event while already online only
        // refreshes the flag.
        if ("com.mx.action.network.disabled".equals(action)) {
            OnlineTimeStatTask.hasConnection = false;
        } else {
            if ("com.mx.action.network.enabled".equals(action)) {
                if (0 == OnlineTimeStatTask.onlineState && !OnlineTimeStatTask.hasConnection) {
                    OnlineTimeStatTask.hasConnection = true;
                    AccountManager.getInstance().scheduleOnlineTimeStat(0L);
                }
                OnlineTimeStatTask.hasConnection = true;
            }
        }
    }
}
