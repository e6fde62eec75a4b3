package com.renvalor.framework.entity;

/**
 * Part of the debug information (DebugInformer), serialised with Gson.
 */
public class MemoryStats {

	private String init;
	private String committed;
	private String used;
	private String max;

	public void setInit(String init) {
		this.init = init;
	}

	public void setCommitted(String committed) {
		this.committed = committed;
	}

	public void setUsed(String used) {
		this.used = used;
	}

	public void setMax(String max) {
		this.max = max;
	}
}
