/*
 * Base for a unit of work that stores its params and callback before it runs. Subclasses implement
 * doWork and report through getCallback. execute is package-private, so only code in this package
 * starts a unit.
 */
package com.mx.garralia.workunit;

/**
 * 工作单元，用来抽象将耗时工作进行拆分并在非UI线程中运行，同时提供回调给UI线程。
 * 
 */
public abstract class MxWorkUnit<Q extends MxWorkUnit.WorkParams, R extends MxWorkUnit.WorkResult> {

	private Q params;

	private AppWorkUnitCallback<R> callback;

	public interface AppWorkUnitCallback<R> {

		/**
		 * 当工作完成时回调
		 */
		public void onSuccess(R result);

		/**
		 * 当工作失败时回调
		 */
		void onFail();
	}

	public void setParams(Q params) {
		this.params = params;
	}

	/**
	 * 执行工作
	 */
	void execute() {
		// Passes whatever setParams stored last, which is null if it was never called.
		doWork(params);
	}

	/**
	 * 实现具体的工作内容,在非UI线程中被调用
	 */
	protected abstract void doWork(Q params);

	/**
	 * 设置工作结果回调
	 */
	public void setCallback(AppWorkUnitCallback<R> callback) {
		this.callback = callback;
	}

	public AppWorkUnitCallback<R> getCallback() {
		return callback;
	}

	public static interface WorkParams {
	}

	public static interface WorkResult {
	}
}
