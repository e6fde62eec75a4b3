/*
 * Gathers small static encoding helpers: URL-safe Base64 text conversion, MD5 hex digests, and
 * salted PBKDF2 password hashing. passwordHash builds a "prefix$salt$hash" string, and
 * matchesPasswordHash splits that string and recomputes the hash with the stored salt. Both rely
 * on the shared private pbkdf2 routine, so they always agree on iteration count and key length.
 * main is a console scratch run that prints a few sample values.
 */
package com.renvalor.util;

import com.google.common.base.Charsets;
import com.google.common.io.BaseEncoding;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.codec.digest.DigestUtils;

public class CodecUtil {
	
	public static String base64Encode (String stringValue) {
		if(!StringUtil.isValid(stringValue)) return null;
		
		// The URL-safe alphabet uses '-' and '_' in place of '+' and '/', so the output must be
		// read back with base64Decode, not a standard-alphabet decoder.
		return BaseEncoding.base64Url().encode(stringValue.getBytes(Charsets.UTF_8));
	}
	
	public static String base64Decode (String stringValue) throws Exception {
		// Unlike base64Encode there is no validity check, so malformed input surfaces as Guava's
		// IllegalArgumentException.
		return new String (BaseEncoding.base64Url().decode(stringValue), "utf-8");
	}
	
	public static String md5Hex (String stringValue) {
		// Input rejected by StringUtil.isValid yields null instead of a digest.
		if(!StringUtil.isValid(stringValue)) return null;
		
		return DigestUtils.md5Hex(stringValue);
	}

	private static final String PASSWORD_HASH_PREFIX = "pbkdf2$";

	/** The stored form of a password: "pbkdf2$&lt;base64 salt&gt;$&lt;base64 PBKDF2-HMAC-SHA256 hash&gt;", salted anew each time. */
	public static String passwordHash (String password) {
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		return PASSWORD_HASH_PREFIX + Base64.getEncoder().encodeToString(salt) + "$" + pbkdf2(password, salt);
	}

	/** True when the stored value is a passwordHash of this password; false for the older MD5 and plain forms. */
	public static boolean matchesPasswordHash (String password, String storedPassword) {
		// The split runs first, but the && chain decodes parts[1] only after the prefix and
		// part-count checks pass. For example, "pbkdf2$s$h" splits into three parts.
		// MessageDigest.isEqual then compares the two Base64 texts in time that does not depend on
		// where they differ.
		String[] parts = storedPassword.split("\\$");
		return storedPassword.startsWith(PASSWORD_HASH_PREFIX) && parts.length == 3
				&& MessageDigest.isEqual(pbkdf2(password, Base64.getDecoder().decode(parts[1])).getBytes(Charsets.UTF_8), parts[2].getBytes(Charsets.UTF_8));
	}

	private static String pbkdf2 (String password, byte[] salt) {
		try {
			// 210000 iterations of HMAC-SHA256 derive a 256-bit (32-byte) key, which Base64
			// encodes to 44 characters.
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 210000, 256);
			return Base64.getEncoder().encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
		} catch (GeneralSecurityException e) {
			// Wraps the checked error as unchecked, so the hashing methods need no throws clause.
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws Exception {
		
		new ArrayList<String>(3);
		
		String s1 = new String("Hello World");
		
		String s2 = new String("Hello World");
		
		System.out.println(s1.equals(s2));
		// Each new String creates a distinct object, so this prints false while the equals line
		// prints true.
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
