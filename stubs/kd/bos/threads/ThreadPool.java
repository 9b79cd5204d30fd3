// Stand-in for the host platform's class kd.bos.threads.ThreadPool.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

/**
 * A named pool over a real executor. Each task runs with a copy of the submitter's
 * RequestContext, which is cleared when it ends.
 */
public class ThreadPool {
	private final ExecutorService executor;

	ThreadPool(ExecutorService executor) {
		this.executor = executor;
	}

	public <T> Future<T> submit(Callable<T> task) {
		final RequestContext rc = RequestContext.get();
		return executor.submit(() -> {
			RequestContext.copyAndSet(rc);
			try {
				return task.call();
			} finally {
				RequestContext.set(null);
			}
		});
	}

	public void execute(Runnable task) {
		executor.execute(withContext(task));
	}

	static Runnable withContext(Runnable task) {
		final RequestContext rc = RequestContext.get();
		return () -> {
			RequestContext.copyAndSet(rc);
			try {
				task.run();
			} finally {
				RequestContext.set(null);
			}
		};
	}
}
