/*
 * Fetches favicons for stored hosts that lack one, on a background task and only when the
 * connection is not mobile, saves each decoded icon and then posts a FaviconEvent.
 * requestFaviconDownload and the task share the downloading and pendingRefetch flags under the
 * manager's lock. A request made while a task runs only marks pendingRefetch, and the running task
 * then performs another pass instead of a second task starting.
 */
package com.mx.garralia.config;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.mx.garralia.database.FaviconDb.FaviconStore;
import com.mx.garralia.event.FaviconEvent;
import com.mx.brisarex.async.AsyncTask2;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.network.HttpClient;
import com.mx.brisarex.network.NetworkUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class FaviconManager {
    private static FaviconManager instance = null;
    private boolean pendingRefetch = false;
    private boolean downloading = false;
    private final String tag = "FaviconManager";

    private FaviconManager() {
    }

    public static FaviconManager getInstance() {
        if (instance == null) {
            instance = new FaviconManager();
        }
        return instance;
    }

    public synchronized void requestFaviconDownload() {
        // Any number of requests made during a run collapse into one extra pass.
        if (downloading) {
            pendingRefetch = true;
        } else if (NetworkUtils.isMobileConnected()) {
            LogUtils.error(tag,
                    "It is not execute to download favicon,because of the mobile network.");
        } else {
            // wifi连接状态才下载备用图标
            FaviconDownloadTask faviconDownloadTask = new FaviconDownloadTask(
                    null, 8388633);
            // Set before the task is handed over, so a request arriving before the background work
            // begins is folded into it.
            downloading = true;
            TaskManager.getInstance().executeTask(faviconDownloadTask);
        }
    }

    private static void closeQuietly(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                LogUtils.error("FaviconManager", "close favicon stream failed");
            }
        }
    }

    class FaviconDownloadTask extends AsyncTask2 {

        public FaviconDownloadTask(Handler target, int what) {
            super(target, what);
            this.handler = target;
        }

        /**
         * Repeats passes while a request arrived during the previous one. The host list is read
         * again at the start of each pass.
         */
        @Override
        protected void doTaskInBackground() {
            do {
                synchronized (FaviconManager.this) {
                    pendingRefetch = false;
                    downloading = true;
                }
                List<String> hosts = FaviconStore.getHostsWithoutFavicon();
                for (String host : hosts) {
                    if (host != null && !host.equals("")
                            && host.indexOf(".") >= 0) {
                        String favUrl = "http://" + host + "/favicon.ico";
                        LogUtils.info("FaviconManager", "download favicon:"
                                + favUrl);
                        InputStream is = HttpClient.getStream(HttpClient.get(favUrl));
                        Bitmap bm;
                        // The stream is closed in finally even if decoding throws; a null bitmap
                        // is logged and not stored.
                        try {
                            bm = BitmapFactory.decodeStream(is);
                        } finally {
                            closeQuietly(is);
                        }
                        LogUtils.info("FaviconManager",
                                "download is success :" + (bm != null));
                        if (bm != null) {
                            FaviconStore.saveFaviconIfMissing(favUrl, bm);
                        }
                    }
                }
                synchronized (FaviconManager.this) {
                    // Checked under the same lock as requestFaviconDownload, so a request either
                    // sets pendingRefetch before this check and gets another pass, or finds
                    // downloading false and starts a new task.
                    if (!pendingRefetch) {
                        downloading = false;
                        break;
                    }
                }
            } while (true);
            // Posted once after the last pass, not once per icon.
            BusProvider.getInstance().post(new FaviconEvent());
        }
    };
}
