/*
 * Keeps a per-thread map of named values. getTContext lazily creates a context and attaches it to
 * the calling thread, and the static readers take the test, sleep and network-error flags and the
 * storage path from it. clear detaches the context, init replaces it with an empty one, and
 * setTContext installs a given one.
 */
package com.renvalor.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class TContext {
	private static final ThreadLocal<TContext> threadLocalTContext = new ThreadLocal<TContext>();
	
	public static final String IS_TEST = "isTest";
	public static final String IS_NETWORK_ERROR = "isNetworkError";
	public static final String STORAGE_PATH = "storagePath";
	public static final String IS_SLEEP = "isSleep";

	public static boolean isTest() {
		// A missing key and false both give false; a non-Boolean value would throw
		// ClassCastException.
		Boolean isTest = (Boolean) getTContext().get(IS_TEST);
		if (isTest != null && isTest) {
			return Boolean.TRUE;
		} else {
			return Boolean.FALSE;
		}
	}

	public static boolean isSleep() {
		Boolean isSleep = (Boolean) getTContext().get(IS_SLEEP);
		if (isSleep != null && isSleep) {
			return Boolean.TRUE;
		} else {
			return Boolean.FALSE;
		}
	}

	public static boolean isNetworkError() {
		Boolean isNetwork = (Boolean) getTContext().get(IS_NETWORK_ERROR);
		if (isNetwork != null && isNetwork) {
			return Boolean.TRUE;
		} else {
			return Boolean.FALSE;
		}
	}

	public static boolean isUsageCount() {
		// Only whether a value is present matters, not what it is.
		return getTContext().get("fileUploadcount") != null;
	}

	public static String storagePath() {
		return (String) getTContext().get(STORAGE_PATH);
	}

	public static TContext getTContext() {
		TContext tContext = threadLocalTContext.get();
		// Creates the context on first use, so this method never returns null.
		if (tContext == null) {
			tContext = new TContext();
			threadLocalTContext.set(tContext);
		}
		return tContext;
	}

	public static void clear() {
		threadLocalTContext.set(null);
	}
	
	public static void init() {
		clear();
		getTContext();
	}
	
	public static void setTContext(TContext pTContext) {
		threadLocalTContext.set(pTContext);
	}
	
	// Values held by the current thread's context
	private final Map<String, Object> map = Collections.synchronizedMap(new LinkedHashMap<String, Object>());

	/**
	 * Unlike getTContext, this does not create a context.
	 */
	public static boolean isTContextPresent() {
		return threadLocalTContext.get() != null;
	}
	
	public void put(String key, Object value) {
		map.put(key, value);
	}

	public Object get(String key) {
		return map.get(key);
	}

}
