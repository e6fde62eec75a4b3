package com.renvalor.fastthread.entity;

/**
 * Families of garbage collector threads, told apart by the thread name.
 */
public enum GCThreadType {
	G1("G1 GC", "G1 "), PARALLEL("Parallel GC", "ParallelGC", "GC task thread"), CMS("CMS GC", "Concurrent Mark-Sweep", "CMS "),
	SHENANDOAH("Shenandoah GC", "Shenandoah"), ZGC("Z GC", "ZGC", "ZDirector", "ZStat", "ZUnmapper"), GC("GC", "GC Thread", "Gang worker", "GC Daemon");

	private final String displayText;
	private final String[] namePatterns;

	GCThreadType(String displayText, String... namePatterns) {
		this.displayText = displayText;
		this.namePatterns = namePatterns;
	}

	public String getDisplayText() {
		return displayText;
	}

	/** The family of a thread name, or null when it is not a GC thread. */
	public static GCThreadType fromThreadName(String name) {
		if (name == null) {
			return null;
		}
		for (GCThreadType type : values()) {
			for (String pattern : type.namePatterns) {
				if (name.contains(pattern)) {
					return type;
				}
			}
		}
		return null;
	}
}
