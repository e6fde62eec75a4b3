package org.eclipselabs.garbagecat;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the garbagecat GC log preprocessor (org.eclipselabs.garbagecat, not on Maven
 * Central). Its one caller runs "-p <file>" and reads back "<file>.pp"; this stand-in writes the
 * log there unchanged.
 */
public class Main {

	public static void main(String[] args) throws Exception {
		for (int i = 0; i < args.length - 1; i++) {
			if ("-p".equals(args[i])) {
				Files.copy(Paths.get(args[i + 1]), Paths.get(args[i + 1] + ".pp"), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
