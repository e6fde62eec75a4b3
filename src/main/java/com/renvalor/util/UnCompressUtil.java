package com.renvalor.util;

import org.apache.commons.io.FilenameUtils;

/**
 * Tells from a file name whether it is compressed in a format that can be read, compressed in one
 * that cannot, or of a kind the log and thread dump tools do not read.
 */
public class UnCompressUtil {

	public static final String HPROF_EXTENSION = "hprof";

	/**
	 * The ContentEncoding of the name's extension (".tar.gz" is TGZ), or null. A stored key such as
	 * "archived/2024/03/5/--gc.log.gz--14-7-9" is judged by its original name "gc.log.gz".
	 */
	public static ContentEncoding contentEncoding(String filePath) {
		String name = originalName(filePath);
		if (name == null) {
			return null;
		}
		name = name.toLowerCase();
		return ContentEncoding.fromType(name.endsWith(".tar.gz") ? "tar.gz" : FilenameUtils.getExtension(name));
	}

	private static String originalName(String filePath) {
		if (!StringUtil.isValid(filePath)) {
			return null;
		}
		String name = FilenameUtils.getName(filePath);
		for (String token : name.split(S3Util.FILE_DELIMITER)) {
			if (StringUtil.isValid(token)) {
				return token;
			}
		}
		return name;
	}

	public static boolean isSupportedCompressedFormat(String filePath) {
		return contentEncoding(filePath) != null;
	}

	public static boolean isUnsupportedCompressedFormat(String filePath) {
		String name = originalName(filePath);
		return name != null && ContentEncodingUnsupported.fromType(FilenameUtils.getExtension(name)) != null;
	}

	/**
	 * Heap dumps (.hprof) hold neither GC logs nor thread dumps.
	 */
	public static boolean isUnSupportedFormat(String filePath) {
		String name = originalName(filePath);
		return name != null && HPROF_EXTENSION.equalsIgnoreCase(FilenameUtils.getExtension(name));
	}
}
