/*
 * Reads a file or stream into a list of text lines, decoding with a charset that CharsetDetector
 * picks from the file path or from the stream's first 8000 bytes. Both public read methods end in
 * the private overload, which uses the platform default charset when no valid charset name was
 * found.
 */
package com.renvalor.util;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UncompressedContentReader {
    public static final Logger s_logger = LogManager.getLogger(UncompressedContentReader.class);

    /**
     * Returns null when the file cannot be opened or read, because the exception is logged, not
     * rethrown; try-with-resources closes the stream.
     */
    public static List<String> read(String filePath) throws IOException {
        List<String> content = null;
        String charset = CharsetDetector.detect(filePath);
        try(FileInputStream fis = new FileInputStream(filePath)) {
            content = read(fis, charset);
        } catch (Exception e) {
            s_logger.error("Failed to read file: " + filePath + ", "+ ExceptionUtil.getDetails(e));
        }
        return content;
    }

    public static List<String> read(InputStream iStream) throws IOException {
        String charset = null;
        try {
            // Sample the head of the stream for charset detection, then stitch it back in front
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // At most 8000 bytes are taken; the SequenceInputStream below replays them ahead of
            // the remaining bytes, so no content is lost.
            IOUtils.copy(ByteStreams.limit(iStream, 8000L), baos);
            byte[] bytes = baos.toByteArray();
            charset = CharsetDetector.detect(new ByteArrayInputStream(bytes));

            InputStream initialStream = new ByteArrayInputStream(bytes);
            iStream = new SequenceInputStream(initialStream, iStream);
            initialStream.close();
        } catch (Exception e) {
            s_logger.error("Failed to detect charset: " + ExceptionUtil.getDetails(e));
        }

        // The caller's stream is closed here, after all lines are read.
        List<String> content = read(iStream, charset);
        iStream.close();
        iStream = null;
        return content;
    }

    private static List<String> read(InputStream is, String cs) throws IOException {
        return StringUtil.isValid(cs) ? IOUtils.readLines(is, cs) : IOUtils.readLines(is);
    }
}
