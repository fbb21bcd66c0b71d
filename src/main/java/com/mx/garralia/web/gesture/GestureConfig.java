package com.mx.garralia.web.gesture;

import android.content.Context;

import com.mx.garralia.R;
import com.mx.brisarex.async.TaskManager;

import java.util.ArrayList;
import java.util.List;

public class GestureConfig {
    public static class GestureEntry {
        public int id;
        public String name;
        public String title;
        public String strokes;
    }

    private static volatile List<GestureEntry> gestures = new ArrayList<GestureEntry>();

    /**
     * The lock covers only handing the task to TaskManager. The new list is filled later on
     * that task and then published whole.
     */
    public static void load(final Context context) {
        synchronized (GestureConfig.gestures) {
            TaskManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    GestureInflater inflater = new GestureInflater(context);
                    List<GestureEntry> loaded = new ArrayList<GestureEntry>();
                    inflater.inflate(R.xml.gestureconfig, loaded);
                    gestures = loaded;
                }
            });

        }
    }

    /**
     * Returns the shared list itself, which stays the previous list until the load task has
     * finished.
     */
    public static List<GestureEntry> getGestures() {
        return gestures;
    }
}
