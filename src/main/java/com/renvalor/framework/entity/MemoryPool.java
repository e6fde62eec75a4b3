/*
 * Groups the usage of four memory pools for the debug report, each a small wrapper around a
 * MemoryStats. The fields are filled through setters and written by Gson under their field names.
 */
package com.renvalor.framework.entity;

/**
 * Part of the debug information (DebugInformer), serialised with Gson.
 */
public class MemoryPool {

	private MetaSpace metaSpace;
	private PSEdenSpace psEdenSpace;
	private PSOldGen psOldGen;
	private PSSurvivorSpace psSurvivorSpace;

	public void setMetaSpace(MetaSpace metaSpace) {
		this.metaSpace = metaSpace;
	}

	public void setPsEdenSpace(PSEdenSpace psEdenSpace) {
		this.psEdenSpace = psEdenSpace;
	}

	public void setPsOldGen(PSOldGen psOldGen) {
		this.psOldGen = psOldGen;
	}

	public void setPsSurvivorSpace(PSSurvivorSpace psSurvivorSpace) {
		this.psSurvivorSpace = psSurvivorSpace;
	}
}
