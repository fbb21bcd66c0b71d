/*
 * Keeps a weak handle to the activity last passed to setActivity. When that handle is unset or
 * cleared, it reads the framework's activity thread by reflection and returns the first activity
 * record whose paused flag is false. The reflected record map is cached in a static field after
 * the first successful lookup, so later fallbacks only iterate it.
 */
package com.mx.brisarex.log;

import android.app.Activity;

import com.mx.brisarex.reflect.Reflect;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;

public class ActivityTracker {
	private static ActivityTracker instance = new ActivityTracker();

	/**
	 * Weak so the tracker does not keep a finished activity alive; get() returns null once it has
	 * been collected.
	 */
	private WeakReference<Activity> activityRef;

	private static Map activities = null;

	private ActivityTracker() {

	}

	public static ActivityTracker getInstance() {
		return instance;
	}

	public void setActivity(Activity activity) {
		activityRef = new WeakReference<Activity>(activity);
	}

	public Activity getActivity() {
		Activity activity = null;
		if (activityRef != null) {
			activity = activityRef.get();
		}

		// Falls back whenever the reference was never set or has been cleared.
		return activity == null ? findActivityFromThread() : activity;
	}

	private Activity findActivityFromThread() {
		// A failed reflection leaves the cache null and returns null, so the next call tries the
		// reflection again.
		if (activities == null) {
			Reflect reflect;
			try {
				reflect = Reflect.forName("android.app.ActivityThread");
				reflect = reflect.invoke("currentActivityThread");
				activities = (Map) reflect.getField("mActivities");
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		Activity activity = null;
		// Walks the records in the map's own order; a record whose fields cannot be read is
		// skipped. Returns null if every record is paused or the map is empty.
		for (Iterator iter = activities.values().iterator(); iter.hasNext();) {
			Object activityThreadRecord = iter.next();

			try {
				// 找到第一个未暂停的Activity记录
				boolean paused = (Boolean) Reflect.wrap(activityThreadRecord).getField("paused");
				if (paused == false) {
					activity = (Activity) Reflect.wrap(activityThreadRecord).getField("activity");
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return activity;
	}
}
