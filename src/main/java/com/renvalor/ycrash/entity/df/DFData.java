/*
 * Holds one file system row of df output, with the report item numbers attached to it.
 */
package com.renvalor.ycrash.entity.df;

import java.util.ArrayList;
import java.util.List;

/**
 * One file system of the df output: total (formatted, and raw in KB), used and available in percent.
 */
public class DFData {
	private String fileSystem;
	/**
	 * Formatted text, as opposed to the numeric rawTotal.
	 */
	private String total;
	private float rawTotal;
	private float used;
	private float available;
	private String mountedOn;
	/**
	 * Created lazily, so it is null until the first item is added, and getRcaReportItems returns
	 * null for a file system without items.
	 */
	private List<Integer> rcaReportItems;

	public void addRCAReportItem(int item) {
		if (rcaReportItems == null) {
			rcaReportItems = new ArrayList<Integer>();
		}
		// Items are appended in call order, and duplicates are kept.
		rcaReportItems.add(item);
	}

	public List<Integer> getRcaReportItems() {
		return rcaReportItems;
	}

	public String getFileSystem() {
		return fileSystem;
	}

	public void setFileSystem(String fileSystem) {
		this.fileSystem = fileSystem;
	}

	public String getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = total;
	}

	public float getRawTotal() {
		return rawTotal;
	}

	public void setRawTotal(float rawTotal) {
		this.rawTotal = rawTotal;
	}

	public float getUsed() {
		return used;
	}

	public void setUsed(float used) {
		this.used = used;
	}

	public float getAvailable() {
		return available;
	}

	public void setAvailable(float available) {
		this.available = available;
	}

	public String getMountedOn() {
		return mountedOn;
	}

	public void setMountedOn(String mountedOn) {
		this.mountedOn = mountedOn;
	}
}
