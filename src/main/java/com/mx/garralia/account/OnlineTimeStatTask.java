/*
 * Periodic task that reports online time to the account server and holds the static state shared
 * with the connection listener. A run skips the request while there is no connection. Otherwise it
 * stores the result and sets onlineState to 1 on result 1, or to 0 on any other result.
 */
package com.mx.garralia.account;

import com.mx.brisarex.log.LogUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.TimerTask;

class OnlineTimeStatTask extends TimerTask {
    private static final String LOGTAG = "onlineTimeStatisticsTask";
    /**
     * 默认的在线时长统计请求间隔时间：10分钟
     */
    private static final long DEFAULT_INTERVAL = 600000L;

    public static long interval = DEFAULT_INTERVAL;

    static boolean hasConnection = false;

    //默认为离线
    public static int onlineState = 0;

    private static int lastResult = -1;

    public static void reset() {
        onlineState = 0;
        lastResult = -1;
        hasConnection = false;
        interval = DEFAULT_INTERVAL;
    }

    @Override
    public void run() {
        LogUtils.error(LOGTAG, "Sent Online Time Statistics Request");

        // Going offline restores the default interval, so the next enabled event schedules an
        // immediate run.
        if (!hasConnection) {
            LogUtils.error(LOGTAG, "has no connectivity");
            onlineState = 0;
            interval = DEFAULT_INTERVAL;
            return;
        }

        try {
            lastResult = AccountManager.getInstance().sendOnlineTimeStat(new URL(AccountManager.getInstance().getOnlineTimeStatUrl()));

            if (1 == lastResult) {

                if (0 == onlineState) {
                    onlineState = 1;
                }
            } else {
                onlineState = 0;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    long getInterval() {
        if (interval <= 0) {
            interval = DEFAULT_INTERVAL;
        }
        return interval;
    }

    boolean isOnline() {
        // The initial value -1 counts as offline.
        return hasConnection && (lastResult == 0 || lastResult == 1 || lastResult == 6);
    }
}
