/*
 * Common write contract for the local and S3 storage; each write returns the path it used.
 */
package com.renvalor.runmetrics.receiver.storage;

import java.io.InputStream;

public interface StorageWriter {

    String writeToSameFile(String filePath, InputStream is);

    String writeToNewFile(String filePath, InputStream is);

}
