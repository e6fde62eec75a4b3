package com.websina.license;

import java.io.File;

/**
 * Stand-in for the licence checker of the proprietary licence library com.websina (not on Maven
 * Central). It always refuses: no licence is ever valid and no feature is returned. It only reports
 * whether a license.lic file is present in the folder named by the system property uploadDir.
 */
public class LicenseManager {

	public static final String LICENSE_FILE = "license.lic";

	private static final LicenseManager INSTANCE = new LicenseManager();

	public static LicenseManager getInstance() {
		return INSTANCE;
	}

	public boolean isLicenseFileFound() {
		String uploadDir = System.getProperty("uploadDir");
		return uploadDir != null && new File(uploadDir, LICENSE_FILE).isFile();
	}

	public boolean isValid() {
		return false;
	}

	public String getFeature(String name) {
		return null;
	}
}
