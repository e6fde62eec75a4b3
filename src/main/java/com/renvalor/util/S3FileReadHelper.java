package com.renvalor.util;

import com.renvalor.framework.api.PayloadReaderOne;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * Reads a stored object's stream, decoding it first when its name shows a compression format.
 */
public class S3FileReadHelper {

	/**
	 * The lines of the stream, with the charset sniffed from its head.
	 */
	public static List<String> readS3FileContents(InputStream is, String path) throws IOException {
		ContentEncoding ce = UnCompressUtil.contentEncoding(path);
		if (ce == null) {
			return UncompressedContentReader.read(is);
		}
		byte[] content = PayloadReaderOne.readBinaryPayload(ce, is, new HttpUncompressUtilMemory());
		if (content == null) {
			throw new IOException("Failed to uncompress " + path);
		}
		return UncompressedContentReader.read(new ByteArrayInputStream(content));
	}

	/**
	 * Decodes the stream into a local archive file named after the object without its compression
	 * extension; the caller deletes the file when done.
	 */
	public static File decompressFile(String path, InputStream is) throws IOException {
		File file = FileUtil.getArchiveFilePath(FilenameUtils.removeExtension(path));
		PayloadReaderOne.readBinaryPayload(UnCompressUtil.contentEncoding(path), is, new HttpUncompressUtilFile(file.getAbsolutePath()));
		if (!file.exists()) {
			throw new IOException("Failed to uncompress " + path);
		}
		return file;
	}
}
