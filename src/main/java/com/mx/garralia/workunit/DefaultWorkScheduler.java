/*
 * WorkScheduler that hands background work to TaskManager's io threads. It delivers success or
 * failure callbacks on the main thread through its own Handler bound to the main Looper.
 */
package com.mx.garralia.workunit;

import android.os.Handler;
import android.os.Looper;

import com.mx.garralia.workunit.MxWorkUnit.AppWorkUnitCallback;
import com.mx.garralia.workunit.MxWorkUnit.WorkResult;
import com.mx.brisarex.async.TaskManager;

public class DefaultWorkScheduler implements WorkScheduler {

	private final Handler mainHandler;

	public DefaultWorkScheduler() {
		mainHandler = new Handler(Looper.getMainLooper());
	}
	
	@Override
	public void execute(Runnable runnable) {
		TaskManager.getInstance().execute(runnable);
	}

	@Override
	public <R extends WorkResult> void postResult(final R result,
			final AppWorkUnitCallback<R> callback) {
		// Posting means callback runs on a later turn of the main loop, even when this is called
		// from the main thread.
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				callback.onSuccess(result);
			}
		});
	}

	@Override
	public <R extends WorkResult> void postFailure(
			final AppWorkUnitCallback<R> callback) {
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				callback.onFail();
			}
		});
	}
}
