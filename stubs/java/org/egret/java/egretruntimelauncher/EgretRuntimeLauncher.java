// Stand-in for the Egret runtime launcher org.egret.java.egretruntimelauncher.EgretRuntimeLauncher (vendor SDK,
// served by no registry). The real one downloads the runtime from Egret's servers; this one reports the
// runtime as ready at once (on the main thread) and hands over the stand-in runtime class.
package org.egret.java.egretruntimelauncher;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.egret.egretframeworknative.engine.EgretGameEngine;

public class EgretRuntimeLauncher {

    public interface EgretRuntimeDownloadListener {
        void onSuccess(Class<?> runtime);

        void onProgress(String key, int value, int total);

        void onError(String key);

        void onProgressTotal(int current, int total);
    }

    private final String root;
    private final String appId;
    private boolean stopped = false;

    public EgretRuntimeLauncher(Activity activity, String root, String appId, String appKey, int devModel) {
        this.root = root;
        this.appId = appId;
    }

    public void run(final EgretRuntimeDownloadListener listener) {
        Log.i("EgretStandIn", "launcher run: root " + root + ", app " + appId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (stopped) {
                    return;
                }
                listener.onProgress("runtime", 1, 1);
                listener.onProgressTotal(1, 1);
                listener.onSuccess(EgretGameEngine.class);
            }
        });
    }

    public void stop() {
        stopped = true;
    }
}
