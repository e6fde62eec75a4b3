/*
 * Lists logo image file names, each paired with a generic alternative-text label numbered
 * "Customer 01" to "Customer 28" in declaration order.
 */
package com.renvalor.diamondgc.entity;

public enum CustomerLogo {

	IBM("ibm-logo.png", "Customer 01"),
	SAP("sap-logo.png", "Customer 02"),
	ORACLE("oracle-logo.png", "Customer 03"),
	CISCO("cisco-logo.png", "Customer 04"),
	INTUIT("intuit-logo.png", "Customer 05"),
	BLOOMBERG("bloomberg-logo.png", "Customer 06"),
	KAYAK("kayak-logo.png", "Customer 07"),
	ESPN("espn-logo.png", "Customer 08"),
	LSEG("lseg-logo.png", "Customer 09"),
	LINKEDLN("linkedln-logo.png", "Customer 10"),
	TMOBILE("t-mobile-logo.png", "Customer 11"),
	SERVICENOW("servicenow-logo.png", "Customer 12"),
	WELLSFARGO("wellsfargo-logo.png", "Customer 13"),
	METLIFE("metlife-logo.png", "Customer 14"),
	ATLASSIAN("atlassian-logo.png", "Customer 15"),
	ZENDESK("zendesk-logo.png", "Customer 16"),
	CLOUDBEES("cloudbees-logo.png", "Customer 17"),
	WORKDAY("workday-logo.png", "Customer 18"),
	MOTOROLA("motorola-logo.png", "Customer 19"),
	SAMSUNG("samsung-logo.png", "Customer 20"),
	ALLYBANK("allybank-logo.png", "Customer 21"),
	CERNER("cerner-logo.png", "Customer 22"),
	TDBANK("td-bank.png", "Customer 23"),
	LIFERAY("life-ray-logo.png", "Customer 24"),
	TELUS("telus-logo.png", "Customer 25"),
	THALESGROUP("thalesgroup-logo.png", "Customer 26"),
	TIPICO("tipico-logo.png", "Customer 27"),
	/**
	 * The trailing comma before the semicolon is legal Java and adds no constant.
	 */
	SENTRY("sentry-logo.png", "Customer 28"),;

	/**
	 * A bare file name with no directory part, so the caller supplies the location.
	 */
	private String fileName;
	/**
	 * Generic label that does not depend on the constant's name. Swapping two constants changes
	 * which number each logo shows.
	 */
	private String alt;
 
	private CustomerLogo(String fileName, String alt) {
		this.fileName = fileName;
		this.alt = alt;
	}

	public String getFileName() {
		return fileName;
	}

	public String getAlt() {
		return alt;
	}
}
