/*
 * Turns close-system-dialogs broadcasts into Home key callbacks. setOnHomePressedListener builds
 * one receiver that reads the current listener at each broadcast, startWatch registers that
 * receiver with the context, and stopWatch unregisters it. The listener must be set before
 * startWatch: until then there is no receiver, so startWatch does nothing.
 */
package com.mx.brisarex.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Reports presses of the Home key (and a long press, which opens recent apps) through the
 * system's close-system-dialogs broadcast, between startWatch() and stopWatch().
 */
public class HomeWatcher {
	/**
	 * The broadcast's reason is read from this extra. Only the two values below trigger callbacks;
	 * any other reason, or none, is ignored.
	 */
	private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
	private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
	private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";

	public interface OnHomePressedListener {
		void onHomePressed();

		void onHomeLongPressed();
	}

	private final Context context;
	private final IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
	private OnHomePressedListener listener;
	private BroadcastReceiver receiver;

	public HomeWatcher(Context context) {
		this.context = context;
	}

	public void setOnHomePressedListener(OnHomePressedListener listener) {
		this.listener = listener;
		// Later calls only swap the listener. The existing receiver reads it through
		// HomeWatcher.this at each broadcast, so it is not rebuilt and need not be registered
		// again.
		if (this.receiver != null) {
			return;
		}
		this.receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
				if (HomeWatcher.this.listener == null || reason == null) {
					return;
				}
				if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
					HomeWatcher.this.listener.onHomePressed();
				} else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
					HomeWatcher.this.listener.onHomeLongPressed();
				}
			}
		};
	}

	public void startWatch() {
		if (receiver != null) {
			context.registerReceiver(receiver, filter);
		}
	}

	public void stopWatch() {
		if (receiver != null) {
			try {
				context.unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
				// was not registered
			}
		}
	}
}
