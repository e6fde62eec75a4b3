/*
 * Common contract for locating and reading stored GC, thread-dump and heap-dump data, implemented
 * by the local-disk and S3 readers.
 */
package com.renvalor.runmetrics.reader;

import java.io.File;
import java.util.List;

public interface StorageReader {
    public String selectGCFile();

    public List<String> readGCContents();

    public String selectTDFile();

    public List<String> readTDContents();

    public File selectHDFile();

    public String getStorageDir();

    public boolean isStorageDirValid();
}
