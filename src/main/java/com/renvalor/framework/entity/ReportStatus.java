package com.renvalor.framework.entity;

/**
 * Outcome of a report, stored in the status column of gc_report and ft_report by its code.
 */
public enum ReportStatus {

	GOOD,
	DETECTED_PROBLEMS,
	SHORT_DURATION,
	FAILED_TO_PARSE;

	public String getCode() {
		return name();
	}

	/** Null for a null or unknown code. */
	public static ReportStatus fromCode(String code) {
		for (ReportStatus status : values()) {
			if (status.getCode().equals(code)) {
				return status;
			}
		}
		return null;
	}
}
