/*
 * Groups threads that share one String type under an Integer id, with an optional nested list of
 * further groups. Ordering ranks groups by thread count, largest first, and toString prints the
 * type, that count and the id.
 */
package com.renvalor.fastthread.entity;

import java.util.ArrayList;
import java.util.List;

public class SameTypeThreads implements Comparable<SameTypeThreads> {
	
	@Override
	public String toString() {
		
		return this.type + ": " + (this.threads!=null? this.threads.size() : 0) + ", id:" + this.id;
	}

	private String type;
	private List<FThread> threads;
	private Integer id;
	private List<SameTypeThreads> threadStates;
	
	/**
	 * Always yields a one-element list, even when thread is null, because addThread does not check
	 * its argument.
	 */
	public SameTypeThreads(String method, FThread thread, Integer id) {
		this.type = method;
		this.setId(id);
		this.addThread(thread);
	}

	/**
	 * Keeps the caller's list reference, which may be null; a later addThread then either appends
	 * to that shared list or creates a new one.
	 */
	public SameTypeThreads(String method, List<FThread> threads, Integer id) {
		this.type = method;
		this.setId(id);
		this.threads = threads;

	}

	public void addThread(FThread thread) {
		if (threads == null) {
			threads = new ArrayList<FThread>();
		}
		threads.add(thread);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<FThread> getThreads() {
		return threads;
	}

	public void setThreads(List<FThread> threads) {
		this.threads = threads;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public List<SameTypeThreads> getThreadStates() {
		return threadStates;
	}

	public void setThreadStates(List<SameTypeThreads> threadStates) {
		this.threadStates = threadStates;
	}

	/**
	 * Descending by thread count, with null lists counting as 0: a group of 5 against one of 3
	 * gives -1, so sorting puts it first. Equal counts give 0, and a null argument gives -1.
	 */
	@Override
	public int compareTo(SameTypeThreads anotherObject) {
		if(anotherObject == null) {
			return -1;
		}
		
		int anotherObjectThreadCount = anotherObject.getThreads()!=null? anotherObject.getThreads().size() : 0;
		int thisObjectThreadCount = this.getThreads()!=null? this.getThreads().size() : 0;
		
		if(anotherObjectThreadCount == thisObjectThreadCount) {
			return 0;
		}else if(thisObjectThreadCount > anotherObjectThreadCount) {
			return -1;
		}
		
		return 1;
	}
}
