/*
 * Writes incoming streams to files on local disk through FileUtil, either appending to one file or
 * creating a distinct file per call. The static helpers build directories under the run metric
 * directory, named after the API key's hash code.
 */
package com.renvalor.runmetrics.receiver.storage;

import com.renvalor.util.FileUtil;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LocalStorageWriter implements StorageWriter {

	public static final Logger s_logger = LogManager.getLogger(LocalStorageWriter.class);

	public static String computeDirPath(final String apiKey) {
		// The folder name is apiKey.hashCode(), which may be negative, giving for example
		// "<runMetricDir>/-1234/"; a null key throws.
		return FileUtil.getRunMetricDir() + File.separator + apiKey.hashCode() + File.separator;
	}

	public static String computeDirPath(final String apiKey, final String token) {
		return computeDirPath(apiKey) + token;
	}

	@Override
	public String writeToSameFile(String filePath, InputStream is) {
		s_logger.info(":-] LocalStoreMan- writeToSameFile: " + filePath);
		FileUtil.writeOrAppend(filePath, is);
		return filePath;
	}

	@Override
	public String writeToNewFile(String filePath, InputStream is) {
		s_logger.info(":-] LocalStoreMan- writeToNewFile: " + filePath);
		if (FileUtil.exists(filePath)) {
			// The suffix holds the day of month and the time down to milliseconds, and it is
			// appended after the whole name, extension included.
			SimpleDateFormat formatter = new SimpleDateFormat("-dd-HH-mm-ss-SSS");
			String suffix = formatter.format(Calendar.getInstance().getTime());
			filePath += suffix;
		}
		FileUtil.write(filePath, is);
		return filePath;
	}
}
