package com.renvalor.framework.executor;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A pool of named daemon threads that runs Jobs. Idle threads end after a minute, so a pool held in
 * a static field costs nothing while unused.
 */
public class FastThreadExecutor {

	private static final Logger s_logger = LogManager.getLogger(FastThreadExecutor.class);

	public static final int DEFAULT_POOL_SIZE = 10;
	public static final int DEFAULT_QUEUE_SIZE = 1000;
	public static final long KEEP_ALIVE_SECONDS = 60L;

	private final ThreadPoolExecutor executor;

	public FastThreadExecutor(String name) {
		this(name, DEFAULT_POOL_SIZE, DEFAULT_POOL_SIZE, DEFAULT_QUEUE_SIZE);
	}

	public FastThreadExecutor(String name, int corePoolSize, int maxPoolSize, int queueSize) {
		AtomicInteger counter = new AtomicInteger();
		ThreadFactory factory = runnable -> {
			Thread thread = new Thread(runnable, name + "-" + counter.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		};
		executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
				new ArrayBlockingQueue<Runnable>(queueSize), factory);
		executor.allowCoreThreadTimeOut(true);
	}

	/** Starts the job in the background and returns its pending result. */
	public TimerFutureTask dropJobToExecutor(Job job) {
		TimerFutureTask task = new TimerFutureTask(job);
		executor.execute(task);
		return task;
	}

	/** Runs all the jobs and waits until they finish; those still running after the timeout are cancelled. */
	public void executeJobs(List<Job> jobs, long timeoutMs) throws InterruptedException {
		long startTime = System.currentTimeMillis();
		executor.invokeAll(jobs, timeoutMs, TimeUnit.MILLISECONDS);
		s_logger.info(jobs.size() + " jobs executed in " + (System.currentTimeMillis() - startTime) + " ms");
	}

	public void shutdown() {
		executor.shutdown();
	}
}
