/*
 * String codec helpers for URL-safe Base64 over UTF-8 bytes and for MD5 hex digests, plus a main
 * method that prints sample conversions.
 */
package com.renvalor.util;

import com.google.common.base.Charsets;
import com.google.common.io.BaseEncoding;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.codec.digest.DigestUtils;

public class CodecUtil {
	
	public static String base64Encode (String stringValue) {
		// Uses the URL-safe alphabet with padding; input that StringUtil.isValid rejects returns
		// null, and for example 6990 encodes to Njk5MA==.
		if(!StringUtil.isValid(stringValue)) return null;
		
		return BaseEncoding.base64Url().encode(stringValue.getBytes(Charsets.UTF_8));
	}
	
	/**
	 * No validity check: Guava throws IllegalArgumentException on characters outside the URL-safe
	 * alphabet, such as + or /.
	 */
	public static String base64Decode (String stringValue) throws Exception {
		return new String (BaseEncoding.base64Url().decode(stringValue), "utf-8");
	}
	
	public static String md5Hex (String stringValue) {
		// Returns 32 lowercase hex characters, or null when StringUtil.isValid rejects the input.
		if(!StringUtil.isValid(stringValue)) return null;
		
		return DigestUtils.md5Hex(stringValue);
	}

	public static void main(String[] args) throws Exception {
		
		new ArrayList<String>(3);
		
		String s1 = new String("Hello World");
		
		String s2 = new String("Hello World");
		
		// Prints true then false: the contents are equal, but new String makes two distinct
		// objects.
		System.out.println(s1.equals(s2));
		System.out.println(s1==s2);
		
		String enc = "c2hhcmVkLzIwMjEvMDEvMjgvLS1nY19sb2dfMjhKYW4wOTA0XzEubG9nLS0yMy0zOC0yOA==";
		String dec = CodecUtil.base64Decode(enc);
		System.out.println("Decoded:" + dec);
		
		enc = CodecUtil.base64Encode("6990");
		System.out.println("6990:" + enc);
		System.out.println("Calendar Timezone: " + Calendar.getInstance().getTimeZone());
		
		Date date = new Date();
		System.out.println("Calendar Timezone: " + date.getHours());
	}
}
