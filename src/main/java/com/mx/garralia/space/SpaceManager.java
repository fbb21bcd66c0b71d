package com.mx.garralia.space;

import com.mx.garralia.account.AccountManager;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.bus.BusProvider;

/**
 * Fetches the signed-in user's cloud space. The profile server sends the space with the profile;
 * the result is kept with the user and posted as a {@link SpaceEvent}.
 */
public class SpaceManager {

    private static SpaceManager instance;
    private boolean fetching;

    public static synchronized SpaceManager getInstance() {
        if (instance == null) {
            instance = new SpaceManager();
        }
        return instance;
    }

    private SpaceManager() {
    }

    /** Starts a fetch unless one is running; guests have no cloud space. */
    public synchronized void fetchSpaceInfo() {
        if (fetching || AccountManager.getInstance().isOnlineAnonymous()) {
            return;
        }
        fetching = true;
        TaskManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                SpaceInfo info = null;
                try {
                    boolean light = android.text.TextUtils.isEmpty(AccountManager.getInstance().getOnlineUser().password);
                    if (AccountManager.getInstance().queryUserInfo(light, false) == 0) {
                        info = SpaceHelper.loadInfo();
                        if (info != null) {
                            info.updateTime = System.currentTimeMillis();
                            SpaceHelper.saveInfo(info);
                        }
                    }
                } finally {
                    synchronized (SpaceManager.this) {
                        fetching = false;
                    }
                }
                final SpaceEvent event = new SpaceEvent(info);
                TaskManager.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        BusProvider.getInstance().post(event);
                    }
                });
            }
        });
    }
}
