package com.renvalor.ycrash.entity;

/**
 * Operations on notification rules; the request names them case-insensitively.
 */
public enum OperationType {
	CREATE, UPDATE, DELETE, STATUS;

	public static OperationType getOperationType(String operation) {
		for (OperationType type : values()) {
			if (type.name().equalsIgnoreCase(operation.trim())) {
				return type;
			}
		}
		return null;
	}
}
