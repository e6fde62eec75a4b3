package com.renvalor.util;

/**
 * Compression formats that are known but cannot be read, as a Content-Encoding or a file
 * extension.
 */
public enum ContentEncodingUnsupported {

	RAR("rar"),
	SEVEN_ZIP("7z"),
	BROTLI("br");

	private final String extensionType;

	private ContentEncodingUnsupported(String extensionType) {
		this.extensionType = extensionType;
	}

	/**
	 * Matches "rar" or ".rar" in any case; null, blank or unknown input gives null.
	 */
	public static ContentEncodingUnsupported fromType(String fileType) {
		if (!StringUtil.isValid(fileType)) {
			return null;
		}
		String input = fileType.trim().toLowerCase();
		for (ContentEncodingUnsupported ceu : values()) {
			if (input.equals(ceu.extensionType) || input.equals("." + ceu.extensionType)) {
				return ceu;
			}
		}
		return null;
	}
}
