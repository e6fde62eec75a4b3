package com.renvalor.common.dashboard;

/**
 * Pieces of the dashboard upload history table.
 */
public class UploadHistoryHTMLBuilder {

	public static final String NA = "N/A";
}
