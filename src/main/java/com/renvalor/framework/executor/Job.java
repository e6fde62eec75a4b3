package com.renvalor.framework.executor;

import com.renvalor.util.ExceptionUtil;

import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A unit of work for FastThreadExecutor. A failure of doWork is logged and gives a null result.
 */
public abstract class Job implements Callable<Object> {

	protected static final Logger s_logger = LogManager.getLogger(Job.class);

	public abstract Object doWork() throws Exception;

	@Override
	public Object call() {
		long startTime = System.currentTimeMillis();
		try {
			return doWork();
		} catch (Throwable e) {
			s_logger.error("Failed to do " + getClass().getSimpleName() + ": " + ExceptionUtil.getDetails(e));
		} finally {
			s_logger.info(getClass().getSimpleName() + " took " + (System.currentTimeMillis() - startTime) + " ms");
		}
		return null;
	}
}
