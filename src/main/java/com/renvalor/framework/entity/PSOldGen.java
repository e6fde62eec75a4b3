package com.renvalor.framework.entity;

/**
 * Part of the debug information (DebugInformer), serialised with Gson.
 */
public class PSOldGen {

	private MemoryStats usage;

	public void setUsage(MemoryStats usage) {
		this.usage = usage;
	}
}
