/*
 * Holds command-line flags captured as one or more raw strings, along with configured sizes, a
 * new-ratio string and extra key/value properties set by callers. The raw-string list and the
 * property map start null and are created on first add, so getRawStrings and getMiscProperties may
 * return null. The static contains and extractValue helpers scan the raw strings in insertion
 * order with a case-insensitive substring match and stop at the first hit. getRawString only ever
 * returns the first string added.
 */
package com.renvalor.diamondgc.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandLineFlags {

	private Long configuredYoungGenSize;
	private Long configuredOldGenSize;
	private Long configuredPermGenSize;
	private Long configuredMetaSpaceSize;
	private Long configuredOverallSize;
	private List<String> rawStrings;
	private String newRatioString;

	private Map<String, String> miscProperties;
	
	public CommandLineFlags() {
		
	}
	
	/**
	 * Starts the list with this one entry, whereas the no-argument constructor leaves it null
	 * until addRawString is first called.
	 */
	public CommandLineFlags(String rawString) {
		rawStrings = new ArrayList<>();
		rawStrings.add(rawString);
	}

	/**
	 * Creates the list lazily, so this works on an instance from either constructor.
	 */
	public void addRawString(final String rawString) {
		if (rawStrings == null)
			rawStrings =  new ArrayList<>();
		rawStrings.add(rawString);
	}

	/**
	 * A LinkedHashMap keeps keys in insertion order; putting an existing key replaces its value
	 * but keeps the key's original position.
	 */
	public void addMiscProperty(final String key, final String value) {
		if (miscProperties == null)
			miscProperties = new LinkedHashMap<>();
		miscProperties.put(key, value);
	}

	/**
	 * The match is a substring test on lowercased text, so "gc" also matches "-XX:+UseG1GC". A
	 * null expectedArgument, or a null entry reached before any match, throws inside the try and
	 * yields false.
	 */
	public static boolean contains(final CommandLineFlags flags, final String expectedArgument) {
		try {
			if (flags == null ||
				flags.getRawStrings() == null ||
				flags.getRawStrings().size() == 0) {
				return Boolean.FALSE;
			}
			final List<String> rawStrings = flags.getRawStrings();
			final String toMatch = expectedArgument.toLowerCase();
			for (String rawString: rawStrings) {
				final String lowerCaseRawString = rawString.toLowerCase();
				if (lowerCaseRawString.contains(toMatch)) {
					return Boolean.TRUE;
				}
			}
		} catch (Exception ignored) {

		}
		return Boolean.FALSE;
	}

	/**
	 * Returns what follows the argument in the first raw string that holds it, matched
	 * case-insensitively: asking for "-Xmx" on "-Xmx2g" gives "2g". Null when nothing matches or
	 * on any exception.
	 */
	public static String extractValue(final CommandLineFlags flags, final String expectedArgument) {
		try {
			if (flags == null ||
					flags.getRawStrings() == null ||
					flags.getRawStrings().size() == 0) {
				return null;
			}
			final List<String> rawStrings = flags.getRawStrings();
			final String toMatch = expectedArgument.toLowerCase();

			for (String rawString: rawStrings) {
				final String lowerCaseRawString = rawString.toLowerCase();
				if (lowerCaseRawString.contains(toMatch)) {
					// The index is found in the lowercased copy but cut from the original string,
					// so the returned value keeps its original case, e.g. "2G" from "-Xmx2G".
					return rawString.substring(lowerCaseRawString.indexOf(toMatch) + toMatch.length());
				}
			}
		} catch (Exception ignored) {

		}
		return null;
	}

	public Long getConfiguredYoungGenSize() {
		return configuredYoungGenSize;
	}

	public void setConfiguredYoungGenSize(Long configuredYoungGenSize) {
		this.configuredYoungGenSize = configuredYoungGenSize;
	}

	public Long getConfiguredOldGenSize() {
		return configuredOldGenSize;
	}

	public void setConfiguredOldGenSize(Long configuredOldGenSize) {
		this.configuredOldGenSize = configuredOldGenSize;
	}

	public Long getConfiguredPermGenSize() {
		return configuredPermGenSize;
	}

	public void setConfiguredPermGenSize(Long configuredPermGenSize) {
		this.configuredPermGenSize = configuredPermGenSize;
	}

	public Long getConfiguredMetaSpaceSize() {
		return configuredMetaSpaceSize;
	}

	public void setConfiguredMetaSpaceSize(Long configuredMetaSpaceSize) {
		this.configuredMetaSpaceSize = configuredMetaSpaceSize;
	}

	public Long getConfiguredOverallSize() {
		return configuredOverallSize;
	}

	public void setConfiguredOverallSize(Long configuredOverallSize) {
		this.configuredOverallSize = configuredOverallSize;
	}

	public String getRawString() {
		if (rawStrings == null || (rawStrings.size() == 0)) {
			return null;
		} else {
			return rawStrings.get(0);
		}
	}

	/**
	 * Appends instead of replacing, so after two calls there are two entries and getRawString
	 * still returns the first.
	 */
	public void setRawString(String rawString) {
		this.addRawString(rawString);
	}

	public String getNewRatioString() {
		return newRatioString;
	}

	public void setNewRatioString(String newRatioString) {
		this.newRatioString = newRatioString;
	}

	public List<String> getRawStrings() {
		return rawStrings;
	}

	public Map<String, String> getMiscProperties() {
		return miscProperties;
	}

	public void setMiscProperties(Map<String, String> properties) {
		this.miscProperties = properties;
	}
}
