package com.renvalor.framework.executor;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The pending result of a Job handed to FastThreadExecutor.
 */
public class TimerFutureTask extends FutureTask<Object> {

	public TimerFutureTask(Job job) {
		super(job);
	}

	/**
	 * Waits at most the given milliseconds for the result; throws TimeoutException when it is not
	 * ready by then (the job keeps running, so a later call can still get it).
	 */
	public Object timedGet(long timeoutMs) throws Exception {
		return get(timeoutMs, TimeUnit.MILLISECONDS);
	}
}
