/*
 * Runs work off the UI thread through RxJava and sends follow-up actions back to it. executeTask,
 * execute and executeWithCallback all end in one Observable that runs the task on the io scheduler
 * and is observed on the Android main thread, where the optional callback runs after the task
 * returns. Separately, a lazily created Handler on the main Looper backs postToMainThread and
 * postDelayed.
 */
package com.mx.brisarex.async;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.mx.brisarex.log.LogUtils;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 任务管理类，采用线程池管理多线程工作，并和UI线程进行交互。
 * 
 */
public class TaskManager {
	private final static Object lock = new Object();
	private static TaskManager instance = null;
	private static Handler mainHandler;
	public final String tag = "MxTaskManager";

	private TaskManager() {
	}

	/**
	 * Creates the instance on the first call and returns that same instance on later calls.
	 */
	public static TaskManager getInstance() {
		if (instance == null)
			instance = new TaskManager();
		return instance;
	}

	public AsyncTask2 executeTask(final AsyncTask2 task) {
		execute(new Runnable() {
			@Override
			public void run() {
				task.run();
			}
		});
		return task;
	}

	public void execute(Runnable run) {
		executeWithCallback(run, null);
	}

	/**
	 * When task throws, onNext is never reached, so callback does not run; the failure surfaces
	 * only as the debug log in onError.
	 */
	public void executeWithCallback(final Runnable task, final Runnable callback) {
		Observable.create(new Observable.OnSubscribe<String>() {
			@Override
			public void call(Subscriber<? super String> subscriber) {
				task.run();
				// The emitted string is only a signal: onNext ignores its value and uses its
				// arrival on the main thread to run callback.
				subscriber.onNext("success");
				subscriber.onCompleted();
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
			@Override
			public void onCompleted() {

			}

			@Override
			public void onError(Throwable e) {
				LogUtils.debug(tag, "executeWithCallback task error: " + e);
			}

			@Override
			public void onNext(String s) {
				// execute passes null here, so plain tasks have no main-thread step.
				if (callback != null) {
					callback.run();
				}
			}
		});
	}

	/**
	 * Uses the same thread hop as executeWithCallback, but the caller supplies both the producing
	 * code and the observer, so emitted values and errors reach observer on the main thread.
	 */
	public void subscribe(Observable.OnSubscribe<?> ob, Observer observer) {
		Observable.create(ob).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
	}

	public final void runOnUiThread(Activity ctx, Runnable task) {
		// A null task is ignored silently, while a null activity is only logged and the task never
		// runs.
		if (task != null) {
			if (ctx != null) {
				ctx.runOnUiThread(task);
			} else {
				LogUtils.debug(this.tag, "runOnUiThread error");
			}
		}
	}

	/**
	 * 在主线程中执行Runnable
	 *
	 * @param action 要执行的Runnable
	 *
	 */
	public static void postToMainThread(Runnable action) {
		getMainHandler().post(action);
	}

	public static void postDelayed(Runnable action, long delaytime) {
		getMainHandler().postDelayed(action, delaytime);
	}


	public static Handler getMainHandler() {
		// The lock makes concurrent first callers share one Handler bound to the main Looper.
		synchronized (lock) {
			if (mainHandler == null) {
				mainHandler = new Handler(Looper.getMainLooper());
			}
		}
		return mainHandler;
	}
}
