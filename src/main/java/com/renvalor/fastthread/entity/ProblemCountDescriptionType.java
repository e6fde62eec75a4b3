/*
 * Picks which text of a ProblemCountDescription a caller gets, one getter per constant.
 */
package com.renvalor.fastthread.entity;

/**
 * Which of a problem's texts a caller wants.
 */
public enum ProblemCountDescriptionType {
	API_DESCRIPTION, YC_HEADER, HEADER;

	public String getDescription(ProblemCountDescription description) {
		switch (this) {
		case API_DESCRIPTION:
			return description.getApiDescription();
		case YC_HEADER:
			// Falls back to the plain header when the description has no YC header.
			return description.getYCHeaderDescription() != null ? description.getYCHeaderDescription() : description.getHeaderDescription();
		// Reached only by HEADER.
		default:
			return description.getHeaderDescription();
		}
	}
}
