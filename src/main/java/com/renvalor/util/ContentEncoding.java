/*
 * Recognizes compressed and archive formats by file extension or type string. Each constant holds
 * one or more extension strings, and the first is its primary extension. fromType resolves a
 * string through a lazily built map keyed by every extension, with and without a leading dot.
 * isFileType matches a file name against a single constant's extensions.
 */
package com.renvalor.util;

import java.util.HashMap;
import java.util.Map;

public enum ContentEncoding {
	
	ZIP ("zip", "application/zip"),
	GZ ("gz", "application/gzip"),
	XZ("xz"),
	Z("z"),
	LZMA("lzma"),
	DEFLATE("deflate"),
	SNAPPY("sz"),
	LZ4("lz4"),
	ZSTD("zstd"),
	BZ2("bz2"),
	TGZ("tgz", "tar.gz"),
	TAR("tar");
	
	/**
	 * The first entry is the primary extension; ZIP and GZ also carry a media type, and TGZ also
	 * tar.gz.
	 */
	private String[] extensionTypes;
	private static Map<String, ContentEncoding> contentEncodingMap;
	
	
	private ContentEncoding(String... extensionType) {
		this.extensionTypes = extensionType;
	}
	
	public String fileExtension() {
		return extensionTypes[0];
	}
	
	/**
	 * Lists primary extensions in declaration order, each followed by a comma and a space, so the
	 * result ends with a separator: zip, gz, xz, and so on through tar.
	 */
	public static String getSupportedEncodings() {
		StringBuilder content = new StringBuilder();
		for (ContentEncoding ce : ContentEncoding.values()) {
			content.append(ce.extensionTypes[0]).append(", ");
		}
		return content.toString();
	}
	
	/**
	 * The lookup ignores case: GZ and .gz both give GZ, tar.gz gives TGZ and application/zip gives
	 * ZIP; unknown or invalid input gives null.
	 */
	public static  ContentEncoding fromType(String fileType) {
		if (!StringUtil.isValid(fileType)) return null;
		
		String input = fileType.toLowerCase();

		Map<String, ContentEncoding> fileExtensionMap = getFileExtensionMap();
		return fileExtensionMap.get(input);
	}
	
	public boolean isFileType(String input) {
		if (!StringUtil.isValid(input))	return Boolean.FALSE;
		
		input = input.toLowerCase();
		
		for (String extensionType : extensionTypes) {
			// Each extension is tried with a leading dot through FileUtil.stringMacher; for GZ,
			// that means .gz and .application/gzip.
			if (FileUtil.stringMacher(input, "."+extensionType)) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	private static Map<String, ContentEncoding> getFileExtensionMap() {
		// Built once on first lookup and reused for every later call.
		if (contentEncodingMap == null) {
			contentEncodingMap = initializeFileExtensionMap();
		}
		return contentEncodingMap;
	}

	private static Map<String, ContentEncoding> initializeFileExtensionMap() {
		Map<String, ContentEncoding> map = new HashMap<>();
		
		for (ContentEncoding contentEncoding : ContentEncoding.values()) {
			for (String extensionType : contentEncoding.extensionTypes) {
				// Bare and dotted keys are both stored so callers may pass either form; no
				// extension appears under two constants, so no entry is overwritten.
				map.put(extensionType, contentEncoding);
				map.put("."+extensionType, contentEncoding);
			}
		}
		
		return map;
	}
}
