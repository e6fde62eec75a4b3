package com.renvalor.entity;

/**
 * Whether a file is uploaded to remote storage.
 */
public enum RemoteStoragePosition {
	UPLOAD,
	NO_UPLOAD
}
