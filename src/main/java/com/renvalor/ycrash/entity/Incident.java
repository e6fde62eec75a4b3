/*
 * Holds one stored incident: its WhereWhenWho location, storage path, report URL, metadata and
 * notes. Setting the location also copies its date, time and device into the public summary. The
 * app and host names come from the metadata when it has them and otherwise from the location, and
 * timeKey drives the most-recent-first natural order.
 */
package com.renvalor.ycrash.entity;

import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.entity.storage.WhereWhenWho;

/**
 * One stored incident record: where it is, its metadata and notes. Natural order is most recent first.
 */
public class Incident implements Comparable<Incident> {

	/**
	 * The record's date, time (HH-mm-ss) and device, as shown on the dashboards.
	 */
	public static class Summary {
		public String day;
		public String month;
		public String year;
		public String timestamp;
		public String ipAddress;
	}

	/**
	 * Public and also returned by getSummary; it is filled only through setwww.
	 */
	public Summary summary = new Summary();
	private WhereWhenWho www;
	private String storagePath;
	private String incidentURL;
	private MetaData metaData;
	private Notes notes;

	public String appName() {
		if (metaData != null && StringUtil.isValid(metaData.getAppName())) {
			return metaData.getAppName();
		}
		return www != null ? www.app : null;
	}

	public String hostName() {
		if (metaData != null && StringUtil.isValid(metaData.getHostName())) {
			return metaData.getHostName();
		}
		// The fallback is the location's device field, the same value that is shown as
		// summary.ipAddress.
		return www != null ? www.de : null;
	}

	public String getData(IncidentStatsType statsType) {
		switch (statsType) {
			case APP:
				return appName();
			case HOST:
				return hostName();
			// MONTH, and any other type, uses the location's year and month, so www must be set
			// for it.
			default:
				return www.yy + "-" + www.mm;
		}
	}

	/**
	 * yyyymmdd followed by HH-mm-ss: sorts in time order.
	 */
	public String timeKey() {
		return www == null ? "" : www.yy + www.mm + www.dd + www.ts;
	}

	@Override
	public int compareTo(Incident other) {
		// The arguments are reversed so that later keys come first. An incident without www has
		// the empty key and sorts last.
		return other.timeKey().compareTo(timeKey());
	}

	public Summary getSummary() {
		return summary;
	}

	public WhereWhenWho getwww() {
		return www;
	}

	public void setwww(WhereWhenWho www) {
		this.www = www;
		// A null location leaves the summary holding its previous values.
		if (www != null) {
			summary.day = www.dd;
			summary.month = www.mm;
			summary.year = www.yy;
			summary.timestamp = www.ts;
			summary.ipAddress = www.de;
		}
	}

	public String getStoragePath() {
		return storagePath;
	}

	public void setStoragePath(String storagePath) {
		this.storagePath = storagePath;
	}

	public String getIncidentURL() {
		return incidentURL;
	}

	public void setIncidentURL(String incidentURL) {
		this.incidentURL = incidentURL;
	}

	public MetaData getMetaData() {
		return metaData;
	}

	public void setMetaData(MetaData metaData) {
		this.metaData = metaData;
	}

	public Notes getNotes() {
		return notes;
	}

	public void setNotes(Notes notes) {
		this.notes = notes;
	}
}
