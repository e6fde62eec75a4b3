/*
 * Holds one trial row in plain fields filled through setters; only user id, licence S3 path and
 * API key have getters, so the other fields cannot be read through this class.
 */
package com.renvalor.license.entity;

import java.sql.Timestamp;

/**
 * One row of the trial table: a trial licence handed to a user for a product.
 */
public class TrialData {

	private int trialId;
	private int userId;
	private String product;
	private String licenseS3Path;
	private int downloadCount;
	/**
	 * A java.sql.Timestamp, which keeps nanoseconds beyond the milliseconds of java.util.Date.
	 */
	private Timestamp trialStart;
	private int duration;
	private String ip;
	private String apiKey;

	public void setTrialId(int trialId) {
		this.trialId = trialId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public String getLicenseS3Path() {
		return licenseS3Path;
	}

	public void setLicenseS3Path(String licenseS3Path) {
		this.licenseS3Path = licenseS3Path;
	}

	public void setDownloadCount(int downloadCount) {
		this.downloadCount = downloadCount;
	}

	public void setTrialStart(Timestamp trialStart) {
		this.trialStart = trialStart;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setIP(String ip) {
		this.ip = ip;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}
}
