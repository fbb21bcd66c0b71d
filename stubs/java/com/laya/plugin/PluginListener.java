// Stand-in for the Laya plugin listener com.laya.plugin.PluginListener (vendor SDK): told when the plugin
// started.
package com.laya.plugin;

import android.app.Activity;
import android.util.Log;

public class PluginListener {
    private final Activity activity;

    public PluginListener(Activity activity) {
        this.activity = activity;
    }

    void onStarted(String plugin) {
        Log.i("LayaStandIn", "started " + plugin + " in " + activity);
    }
}
