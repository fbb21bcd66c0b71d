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

    private static List<GestureEntry> gestures = new ArrayList<GestureEntry>();

    /**
     * The lock covers only handing the task to TaskManager. The clear and refill happen later on
     * that task.
     */
    public static void load(final Context context) {
        synchronized (GestureConfig.gestures) {
            TaskManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    GestureInflater inflater = new GestureInflater(context);
                    gestures.clear();
                    inflater.inflate(R.xml.gestureconfig, gestures);
                }
            });

        }
    }

    /**
     * Returns the shared list itself, which stays empty or partly filled until the load task has
     * finished.
     */
    public static List<GestureEntry> getGestures() {
        return gestures;
    }
}
