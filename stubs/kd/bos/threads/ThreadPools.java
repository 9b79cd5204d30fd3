// Stand-in for the host platform's class kd.bos.threads.ThreadPools.
package kd.bos.threads;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {
	public static ThreadPool newFixedThreadPool(String name, int threads) {
		ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, 60L, TimeUnit.SECONDS,
				new LinkedBlockingQueue<>(), factory(name));
		executor.allowCoreThreadTimeOut(true);
		return new ThreadPool(executor);
	}

	/**
	 * Up to maxThreads threads; tasks beyond them wait in the queue and idle threads end after
	 * a minute. A queued executor only grows past its core size when the queue is full, so
	 * maxThreads is used as the core size.
	 */
	public static ThreadPool newCachedThreadPool(String name, int coreThreads, int maxThreads) {
		ThreadPoolExecutor executor = new ThreadPoolExecutor(maxThreads, maxThreads, 60L, TimeUnit.SECONDS,
				new LinkedBlockingQueue<>(), factory(name));
		executor.allowCoreThreadTimeOut(true);
		return new ThreadPool(executor);
	}

	/** Runs the task once on a new daemon thread with the given name. */
	public static void executeOnce(String name, Runnable task) {
		Thread t = new Thread(ThreadPool.withContext(task), name);
		t.setDaemon(true);
		t.start();
	}

	private static ThreadFactory factory(String name) {
		AtomicInteger count = new AtomicInteger();
		return r -> {
			Thread t = new Thread(r, name + "-" + count.incrementAndGet());
			t.setDaemon(true);
			return t;
		};
	}
}
