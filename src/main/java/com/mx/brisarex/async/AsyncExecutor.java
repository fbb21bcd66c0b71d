package com.mx.brisarex.async;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared pool of background threads. start() is called at app start; a task handed over before
 * start() or after stop() starts a new pool.
 */
public class AsyncExecutor {
	private static final int POOL_SIZE = Math.max(2, Runtime.getRuntime().availableProcessors());
	private static AsyncExecutor instance;

	private ScheduledExecutorService executor;

	private AsyncExecutor() {
	}

	public static synchronized AsyncExecutor getInstance() {
		if (instance == null) {
			instance = new AsyncExecutor();
		}
		return instance;
	}

	public static Executor getExecutor() {
		return getInstance().getService();
	}

	public static TaskManager getTaskManager() {
		return TaskManager.getInstance();
	}

	public synchronized void start() {
		if (executor == null) {
			executor = Executors.newScheduledThreadPool(POOL_SIZE, new ThreadFactory() {
				private final AtomicInteger count = new AtomicInteger();

				@Override
				public Thread newThread(final Runnable r) {
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							ProcessUtils.lowerThreadPriority();
							r.run();
						}
					}, "AsyncExecutor-" + count.incrementAndGet());
					thread.setDaemon(true);
					return thread;
				}
			});
		}
	}

	/**
	 * Queued tasks still run; no new ones are accepted by this pool.
	 */
	public synchronized void stop() {
		if (executor != null) {
			executor.shutdown();
			executor = null;
		}
	}

	private synchronized ScheduledExecutorService getService() {
		start();
		return executor;
	}

	/**
	 * Runs the task on a background thread.
	 */
	public void execute(Runnable task) {
		getService().execute(task);
	}

	/**
	 * Runs the task on a background thread after the delay in milliseconds.
	 */
	public void postDelayed(Runnable task, long delayMillis) {
		getService().schedule(task, delayMillis, TimeUnit.MILLISECONDS);
	}
}
