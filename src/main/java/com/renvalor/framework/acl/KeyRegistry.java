package com.renvalor.framework.acl;

import java.util.Properties;

/**
 * API keys listed in key-registry.xml (each entry's key is an API key).
 */
public class KeyRegistry extends KeyRegistryFileLoader {

	public static boolean exists() {
		Properties registry = getKeyRegistry();
		return registry != null && !registry.isEmpty();
	}

	public static boolean isAuthorized(String apiKey) {
		return apiKey != null && exists() && getKeyRegistry().containsKey(apiKey);
	}
}
