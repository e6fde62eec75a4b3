package com.renvalor.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the file names that contain the token.
 */
public class SimpleFileNameFilter implements FilenameFilter {

	private final String token;

	public SimpleFileNameFilter(String token) {
		this.token = token;
	}

	@Override
	public boolean accept(File dir, String name) {
		return name.contains(token);
	}
}
