package com.renvalor.entity;

/**
 * The encodings a detected charset is trusted for. Guesses of single-byte encodings on a few lines
 * are unreliable, so only the Unicode encodings count; for anything else the reader falls back to
 * the platform default.
 */
public enum Charset {

	UTF_8("UTF-8"),
	UTF_16LE("UTF-16LE"),
	UTF_16BE("UTF-16BE"),
	UTF_32LE("UTF-32LE"),
	UTF_32BE("UTF-32BE");

	private final String text;

	Charset(String text) {
		this.text = text;
	}

	public static boolean isValidCharset(String name) {
		for (Charset charset : values()) {
			if (charset.text.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}
}
