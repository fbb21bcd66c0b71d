// Stand-in for the Egret runtime class the Egret launcher downloads and hands to the host (vendor code).
// It keeps the options and plugins it is given; the host calls its lifecycle methods by reflection.
package org.egret.egretframeworknative.engine;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class EgretGameEngine {
    private static final String TAG = "EgretStandIn";

    public final Map<String, Object> options = new HashMap<>();
    public final Map<String, Object> plugins = new TreeMap<>();
    public String state = "created";

    public void game_engine_onPause() {
        state = "paused";
        Log.i(TAG, state);
    }

    public void game_engine_onResume() {
        state = "running";
        Log.i(TAG, state);
    }

    public void game_engine_onStop() {
        state = "stopped";
        Log.i(TAG, state);
    }

    public void game_engine_onDestroy() {
        state = "destroyed";
        Log.i(TAG, state);
    }
}
