/*
 * Supplies the process Application, found lazily by reflection on the framework activity thread
 * and then cached in a static field, plus small resource lookups built on it. Each lookup returns
 * a fixed default (black, -2 or an empty string) when no context is available.
 */
package com.mx.brisarex.log;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;

import com.mx.brisarex.reflect.Reflect;

public class ApplicationHolder {
	private static Application application;
	private static final Object lock = new Object();

	public static Context getApplicationContext() {
		Application app = getApplication();
		return app != null ? app.getApplicationContext() : null;
	}

	public static Application getApplication() {
		if (application == null) {
			// Double-checked under the lock so only one thread runs the reflection. A failed
			// attempt leaves the field null, so a later call retries.
			synchronized (lock) {
				if (application == null) {
					Reflect reflect;
					try {
						reflect = Reflect.forName("android.app.ActivityThread");
						reflect = reflect.invoke("currentActivityThread");
						reflect = reflect.invoke("getApplication");
						application = (Application) reflect.get();

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return application;
	}

	public static int getColorRes(int res) {
		return getApplicationContext() != null ? getApplicationContext().getResources().getColor(res) : Color.BLACK;
	}

	public static int getDimensionPixel(int res) {
		// The dimension is truncated to int, not rounded; -2 is returned when there is no context.
		return getApplicationContext() != null ? (int) getApplicationContext().getResources().getDimension(res) : -2;

	}

	public static String getFormattedString(int res, Object... type) {
		return getApplicationContext() != null ? getApplicationContext().getString(res, type) : "";
	}

	public static String getString(int res){
		return getApplicationContext() != null ? getApplicationContext().getString(res) : "";
	}

}
