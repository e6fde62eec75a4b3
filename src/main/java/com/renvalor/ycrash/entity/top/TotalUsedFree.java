/*
 * Holds the memory or swap totals of one sample. The three-value constructor leaves buffCache and
 * buffers at 0, and the five-value constructor chains to it before setting them.
 */
package com.renvalor.ycrash.entity.top;

/**
 * Memory or swap figures of one top sample, in bytes.
 */
public class TotalUsedFree {
	private double total;
	private double used;
	private double free;
	private double buffCache;
	private double buffers;

	/**
	 * Nothing checks that used plus free equals total. The Alpine and Mac parsers build total as
	 * used + free.
	 */
	public TotalUsedFree(double total, double used, double free) {
		this.total = total;
		this.used = used;
		this.free = free;
	}

	public TotalUsedFree(double total, double used, double free, double buffCache, double buffers) {
		this(total, used, free);
		this.buffCache = buffCache;
		this.buffers = buffers;
	}

	public double getTotal() {
		return total;
	}

	public double getUsed() {
		return used;
	}

	public double getFree() {
		return free;
	}
}
