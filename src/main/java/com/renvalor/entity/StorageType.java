package com.renvalor.entity;

import com.renvalor.util.StringUtil;

/**
 * Where run data is kept: in the S3 bucket or on the local disk.
 */
public enum StorageType {
	S3,
	LOCAL;

	/**
	 * Case-insensitive; null, blank or unknown text gives null.
	 */
	public static StorageType fromText(String text) {
		if (!StringUtil.isValid(text)) {
			return null;
		}
		for (StorageType storageType : values()) {
			if (storageType.name().equalsIgnoreCase(text.trim())) {
				return storageType;
			}
		}
		return null;
	}
}
