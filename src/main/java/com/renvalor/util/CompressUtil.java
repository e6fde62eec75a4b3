package com.renvalor.util;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CompressUtil {

	/**
	 * Zips the files into the target, each as an entry named after the file.
	 */
	public static void zipFile(File[] files, File target) throws Exception {
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(target))) {
			for (File file : files) {
				zos.putNextEntry(new ZipEntry(file.getName()));
				Files.copy(file.toPath(), zos);
				zos.closeEntry();
			}
		}
	}
}
