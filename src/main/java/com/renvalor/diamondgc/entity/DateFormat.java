/*
 * Pairs each date-label style with a CanvasJS pattern and a JFreeChart pattern, so a caller picks
 * one constant and reads the pattern for whichever chart library it renders with.
 */
package com.renvalor.diamondgc.entity;

public enum DateFormat {

	/**
	 * Both patterns are a single space, so formatted labels come out as a space.
	 */
	HIDE_VALUES(" ", " "),
	MMM_D_HH_mm( "MMM D, HH:mm", "MMM d HH:mm"),
	MONTH_DAY_hh_mm_tt( "'month' MM-day D ", "'month' MM-'day' d"),
	/**
	 * CanvasJS writes the AM/PM marker as tt, while the JFreeChart pattern uses a.
	 */
	DAY_hh_mm_tt( "'day 'D hh:mm tt", "'day 'd hh:mm a"),
	hh_mm_tt( "hh:mm tt", "hh:mm a"),
	hh_mm_ss( "hh:mm:ss", "hh:mm:ss"),
	hh_mm_ss_tt( "hh:mm:ss tt", "hh:mm:ss a");

	private String canvasJSFormat;
	private String jFreeChartFormat;
	private DateFormat(final String canvasJSFormat, final String jFreeChartFormat) {
		this.canvasJSFormat = canvasJSFormat;
		this.jFreeChartFormat = jFreeChartFormat;
	}

	public String getCanvasJSFormat() {
		return canvasJSFormat;
	}

	public String getJFreeChartFormat() {
		return jFreeChartFormat;
	}
}
