package com.renvalor.framework.acl;

import java.util.UUID;

/**
 * Makes new random API keys.
 */
public class KeyGenerator {

	public static String generateKey() {
		return UUID.randomUUID().toString();
	}
}
