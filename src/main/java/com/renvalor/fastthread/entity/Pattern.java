/*
 * Enumerates the analysis patterns the program can report, each tagged with a Type naming the kind
 * of analysis it belongs to, an Effect naming the kind of problem, and a reference URL string that
 * is empty for many constants. getAllPatterns filters the constants by that Type in declaration
 * order, while getEffect and getUrl expose the other two tags. There are no setters, so the
 * constructors alone fix each constant's values.
 */
package com.renvalor.fastthread.entity;

import java.util.ArrayList;
import java.util.List;

public enum Pattern {

	// Thread Dump Analyser
	PORTFOLIO(Type.SINGLE_DUMP, Effect.NONE, ""), 
	EXECUTION_STATS(Type.SINGLE_DUMP, Effect.NONE,""), 
	CALL_TREE(Type.SINGLE_DUMP, Effect.NONE, ""), 
	RSI(Type.SINGLE_DUMP,Effect.UNRESPONSIVE, "https://blog.analyzer.example/2016/02/22/thread-dump-analysis-pattern-repetitive-strain-injury-rsi/"),

	ALL_ROADS_TO_ROME(Type.SINGLE_DUMP, Effect.UNRESPONSIVE, "https://blog.analyzer.example/2016/02/01/thread-dump-analysis-pattern-all-roads-lead-to-rome/"), ATHLETE(Type.SINGLE_DUMP, Effect.CPU,
			"https://blog.analyzer.example/2016/06/23/really-running/"), TRAFFIC_JAM(Type.SINGLE_DUMP, Effect.UNRESPONSIVE,
					"https://blog.analyzer.example/2016/03/07/thread-dump-analysis-pattern-ripple-effect/"), SEVERAL_SCAVENGERS(Type.SINGLE_DUMP, Effect.UNRESPONSIVE,
							"https://blog.analyzer.example/2015/09/02/thread-dump-analysis-pattern-several-scavengers/"), LENGTHY_THREADS(Type.SINGLE_DUMP,
									Effect.UNRESPONSIVE, "https://blog.analyzer.example/2018/09/24/stackoverflowerror/"), CIRCULAR_DEADLOCK(Type.SINGLE_DUMP, Effect.UNRESPONSIVE,
											"https://blog.analyzer.example/2016/05/18/circular-deadlock/"), DEADLOCK(Type.SINGLE_DUMP, Effect.UNRESPONSIVE, "https://blog.analyzer.example/2016/04/25/deadlock/"), // Thread
											// Dump
											// Analyser
	LEPRECHAUN_TRAP(Type.SINGLE_DUMP, Effect.MEMORY, "https://blog.analyzer.example/2015/11/20/thread-dump-analysis-pattern-leprechaun-trap/"), NOMAD_FINALIZER(Type.SINGLE_DUMP, Effect.MEMORY, ""), WEBLOGIC_STUCK_THREADS(
			Type.SINGLE_DUMP, Effect.UNRESPONSIVE, ""),
	TOP_DATA(Type.SINGLE_DUMP, Effect.CPU, "https://blog.analyzer.example/2018/12/13/how-to-troubleshoot-cpu-problems/"), 
	EXCEPTION(Type.SINGLE_DUMP, Effect.UNRESPONSIVE, "https://blog.analyzer.example/2020/06/10/threads-throwing-exception/"),

	/**
	 * THREAD_MILL through ADDITIVES are the only MULTIPLE_DUMP constants, so
	 * getAllPatterns(Type.MULTIPLE_DUMP) yields exactly these five, in this order.
	 */
	THREAD_MILL(Type.MULTIPLE_DUMP, Effect.CPU, "https://blog.analyzer.example/2016/03/16/thread-dump-analysis-pattern-thread-mill/"), CONTINUED_WAITING(Type.MULTIPLE_DUMP,
			Effect.UNRESPONSIVE, ""), CONTINUED_TIMED_WAITING(Type.MULTIPLE_DUMP, Effect.UNRESPONSIVE, ""), ATHEROSCLEROSIS(Type.MULTIPLE_DUMP, Effect.UNRESPONSIVE,
					"https://blog.analyzer.example/2016/03/21/thread-dump-analysis-pattern-atherosclerosis/"), ADDITIVES(Type.MULTIPLE_DUMP, Effect.UNRESPONSIVE,
					"https://blog.analyzer.example/2016/01/14/thread-dump-analysis-pattern-additives/"),

	// evaluated for HeapHero/Other
	MEMORY_LEAK(Type.HEAP_HERO, Effect.MEMORY, ""),

	

	// This is from YCrash's Report
	DISK_USAGE(Type.YCRASH, Effect.UNRESPONSIVE, ""), CPU_USAGE(Type.YCRASH, Effect.UNRESPONSIVE, ""), MEMORY_USAGE(Type.YCRASH, Effect.UNRESPONSIVE, ""), THREAD(Type.YCRASH,
			Effect.UNRESPONSIVE, ""), GC(Type.YCRASH, Effect.UNRESPONSIVE, ""), HEAP(Type.YCRASH, Effect.UNRESPONSIVE, ""),

	// Parameters from parsed TOP data
	SYS_TIME(Type.YCRASH, Effect.UNRESPONSIVE, ""), US_TIME(Type.YCRASH, Effect.UNRESPONSIVE, ""), HI_TIME(Type.YCRASH, Effect.UNRESPONSIVE, ""), SI_TIME(Type.YCRASH,
			Effect.UNRESPONSIVE, ""), ST_TIME(Type.YCRASH, Effect.UNRESPONSIVE, ""), WA_TIME(Type.YCRASH, Effect.UNRESPONSIVE, ""), NI_VALUE(Type.YCRASH,
					Effect.UNRESPONSIVE, ""), MEM_WARN(Type.YCRASH, Effect.UNRESPONSIVE, ""), MEM_DANGER(Type.YCRASH, Effect.UNRESPONSIVE, ""), SWAP_WARN(Type.YCRASH,
							Effect.UNRESPONSIVE, ""),

	// From the application log of a capture
	APP_LOG(Type.YCRASH, Effect.UNRESPONSIVE, "");

	/**
	 * Not final, but with no setters only the constructors write them; type has no getter and is
	 * read only inside getAllPatterns.
	 */
	private Type type;
	private Effect effect;
	private String url;

	public static enum Type {
		SINGLE_DUMP, MULTIPLE_DUMP, HEAP_HERO, YCRASH
	};

	public static enum Effect {
		MEMORY, UNRESPONSIVE, CPU, CRASH, NONE
	}

	/**
	 * Scans values() and compares by identity, building a new list on each call. Every constant
	 * has a non-null Type, so a null argument yields an empty list rather than an error.
	 */
	public static List<Pattern> getAllPatterns(Type type) {
		List<Pattern> allPatterns = new ArrayList<Pattern>();
		for (Pattern pattern : Pattern.values()) {
			if (pattern.type == type) {
				allPatterns.add(pattern);
			}
		}
		return allPatterns;
	}

	/**
	 * Leaves effect and url null, so getEffect and getUrl return null for any constant built this
	 * way.
	 */
	Pattern(Type applicable) {
		this.type = applicable;
	}

	Pattern(Type applicable, Effect effect, String url) {
		this.type = applicable;
		this.effect = effect;
		this.url = url;
	}

	public Effect getEffect() {
		return this.effect;
	}

	/**
	 * Returns the empty string, not null, for constants declared without a reference.
	 */
	public String getUrl() {
		return this.url;
	}
}
