package com.mx.brisarex.async;

import android.os.Handler;

/**
 * A unit of background work run by {@link TaskManager#executeTask}. The handler and priority
 * are kept for the subclass, which does its work in {@link #doTaskInBackground()}.
 */
public abstract class AsyncTask2 {
	protected Handler handler;
	private final int priority;

	public AsyncTask2(Handler handler, int priority) {
		this.handler = handler;
		this.priority = priority;
	}

	public int getPriority() {
		return priority;
	}

	public void run() {
		doTaskInBackground();
	}

	protected abstract void doTaskInBackground();
}
