package com.websina.util;

import java.util.HexFormat;

/**
 * Stand-in for the hex helper of the proprietary licence library com.websina (not on Maven
 * Central). Does the real work: decodes a hex string to bytes.
 */
public class ByteHex {

	public static byte[] convert(String hex) {
		return HexFormat.of().parseHex(hex);
	}
}
