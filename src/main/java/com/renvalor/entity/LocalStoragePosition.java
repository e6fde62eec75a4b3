package com.renvalor.entity;

/**
 * Whether a local copy of a file is kept or deleted once it has been processed.
 */
public enum LocalStoragePosition {
	SAVE,
	DELETE
}
