/*
 * Guesses the text encoding of a stream or file by sampling its first few lines, one at a time,
 * with Apache Tika's detector. The first charset name that Charset.isValidCharset accepts is
 * logged and returned. If no sampled line yields an accepted name, or reading fails, the result is
 * null. The file-path overload only opens the file and hands the stream to the stream overload.
 */
package com.renvalor.util;

import com.renvalor.entity.Charset;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tika.parser.txt.CharsetMatch;

public class CharsetDetector {

	public static final Logger s_logger = LogManager.getLogger(S3Reader.class);
	public static final int MAX_LINES = 5;
	
	public static String detect (InputStream is) {
		String detectedCharset = null;
		// ISO-8859-1 maps each byte to exactly one char, so detectCharset can turn each line back
		// into the same raw bytes before Tika inspects them.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.ISO_8859_1))) {
			String line;
			int lineCount = 1;
			
			// lineCount starts at 1, so at most MAX_LINES (5) lines are tried; a shorter stream
			// stops early and gives null.
			while (lineCount <= MAX_LINES && (line = reader.readLine()) != null) {
				detectedCharset = detectCharset(line);
				if (Charset.isValidCharset(detectedCharset)) {
					s_logger.info("Detected charset encoding: " + detectedCharset);
					return detectedCharset;
				}
				lineCount++;
			}
		} catch (Exception e) {
			s_logger.error("Failed to determine charset using Apache tika: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}
	
	/**
	 * Any failure, including a missing file, is logged and turned into null rather than thrown.
	 */
	public static String detect (String filePath) throws IOException {
		try (FileInputStream fis = new FileInputStream(filePath)) {
			return detect(fis);
		} catch (Exception e) {
			s_logger.error("Failed to determine charset: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}
	
	private static String detectCharset(String text) throws IOException {
		org.apache.tika.parser.txt.CharsetDetector detector = new org.apache.tika.parser.txt.CharsetDetector();
		detector.setText(text.getBytes(StandardCharsets.ISO_8859_1));
		CharsetMatch detectedCharset = detector.detect();
		String charset = detectedCharset.getName();
		return charset;
	}
}
