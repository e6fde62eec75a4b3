package com.renvalor.ycrash.entity.search;

import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.entity.notes.Notes;

/**
 * A stored record as the recent-incidents search sees it: its path, metadata and notes.
 */
public class Searchable {
	private String storagePath;
	private MetaData metaData;
	private Notes notes;

	public Searchable(String storagePath) {
		this.storagePath = storagePath;
	}

	/**
	 * Case-insensitive match of the word against the path (which holds ou, date, device and app),
	 * the app and host names of the metadata and the tags.
	 */
	public boolean contains(String word) {
		String lowerWord = word.toLowerCase();
		if (storagePath != null && storagePath.toLowerCase().contains(lowerWord)) {
			return true;
		}
		if (metaData != null) {
			if (metaData.getAppName() != null && metaData.getAppName().toLowerCase().contains(lowerWord)) {
				return true;
			}
			if (metaData.getHostName() != null && metaData.getHostName().toLowerCase().contains(lowerWord)) {
				return true;
			}
		}
		return notes != null && notes.contains(lowerWord);
	}

	public String getStoragePath() {
		return storagePath;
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

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Searchable && storagePath != null && storagePath.equals(((Searchable) obj).storagePath);
	}

	@Override
	public int hashCode() {
		return storagePath == null ? 0 : storagePath.hashCode();
	}
}
