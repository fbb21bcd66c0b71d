/*
 * Singleton entry point that runs an MxWorkUnit on a WorkScheduler and sends its outcome to the
 * main thread. execute stores the params, wraps the caller's callback in UICallbackWrapper and
 * schedules workUnit.execute. When doWork reports through getCallback, the wrapper forwards to
 * postResult or postFailure, which the scheduler posts to the main thread.
 */
package com.mx.garralia.workunit;

import com.mx.garralia.workunit.MxWorkUnit.AppWorkUnitCallback;
import com.mx.garralia.workunit.MxWorkUnit.WorkParams;
import com.mx.garralia.workunit.MxWorkUnit.WorkResult;

public class MxWorkUnitHandler {

	private static MxWorkUnitHandler instance;

	private WorkScheduler scheduler;

	private MxWorkUnitHandler() {
		scheduler = new DefaultWorkScheduler();
	}

	public static MxWorkUnitHandler getInstance() {
		if (instance == null) {
			instance = new MxWorkUnitHandler();
		}
		return instance;
	}

	public <Q extends WorkParams, R extends WorkResult> void execute(
			final MxWorkUnit<Q, R> workUnit, Q params,
			AppWorkUnitCallback<R> callback) {
		// Params and callback live on the unit itself, so executing the same unit again before it
		// runs overwrites them.
		workUnit.setParams(params);
		// Because of this wrapping, a unit that calls onSuccess from its worker thread never
		// invokes the caller's callback directly.
		workUnit.setCallback(new UICallbackWrapper<R>(this, callback));
		scheduler.execute(new Runnable() {

			@Override
			public void run() {
				workUnit.execute();
			}
		});
	}

	public <R extends WorkResult> void postResult(final R result,
			final AppWorkUnitCallback<R> callback) {
		scheduler.postResult(result, callback);
	}

	public <R extends WorkResult> void postFailure(final AppWorkUnitCallback<R> callback) {
		scheduler.postFailure(callback);
	}

	/**
	 * Turns a direct call from the worker thread into a post through the handler's scheduler, with
	 * the caller's original callback as the target.
	 */
	private static final class UICallbackWrapper<R extends WorkResult> implements
			AppWorkUnitCallback<R> {

		private MxWorkUnitHandler handler;

		public UICallbackWrapper(MxWorkUnitHandler handler,
				AppWorkUnitCallback<R> callback) {
			this.handler = handler;
			this.callback = callback;
		}

		private AppWorkUnitCallback<R> callback;

		@Override
		public void onSuccess(R result) {
			handler.postResult(result, callback);
		}

		@Override
		public void onFail() {
			handler.postFailure(callback);
		}
	}
}
