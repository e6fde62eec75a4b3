/*
 * Reads stored GC, thread-dump and heap-dump files from a directory on local disk. The directory
 * is fixed at construction, either given directly or resolved from an API key and an optional
 * token. Each select method finds its file once and caches the result in a field. The read methods
 * go through those selectors, so they reuse the cached path.
 */
package com.renvalor.runmetrics.reader;

import com.renvalor.runmetrics.entity.DataType;
import com.renvalor.runmetrics.receiver.storage.LocalStorageWriter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileFilter;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;

import java.io.File;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LocalStorageReader implements StorageReader {

    private static final Logger s_logger = LogManager.getLogger(LocalStorageReader.class);

    private String storageDir;
    private String gcFilePath;
    private String threadDumpPath;
    private File heapDumpPath;

    /**
     * Throws IllegalStateException when no existing directory can be resolved, so an instance
     * built this way always starts with a non-null storageDir.
     */
    public LocalStorageReader(String apiKey, String token) {
        this.storageDir = computeStorageDir(apiKey, token);
        if (storageDir == null) {
            throw new IllegalStateException();
        }

    }

    /**
     * Takes the path as given without any check; call isStorageDirValid before reading.
     */
    public LocalStorageReader(String storageDir) {
        this.storageDir = storageDir;
    }

    public String getStorageDir() {
        return storageDir;
    }

    /**
     * With a valid token the directory is fully determined. Without one, the most recent entry
     * under the API key's directory is picked. A path that does not exist gives null, and any
     * exception is logged and also gives null.
     */
    public static String computeStorageDir(String apiKey, String token) {
        try {
            File dirPath = null;

            if (StringUtil.isValid(token)) {
                dirPath = new File(LocalStorageWriter.computeDirPath(apiKey, token));
            } else {
                String clientDirPath = LocalStorageWriter.computeDirPath(apiKey);
                dirPath = FileFilter.mostRecent(clientDirPath);
            }

            return dirPath.exists() ? dirPath.getAbsolutePath() : null;
        } catch (Exception e) {
            s_logger.error("Failed to computeStoredDir: " + ExceptionUtil.getDetails(e));

        }

        return null;
    }

    public String selectGCFile() {
        // Only a non-null path is cached, so a failed lookup is tried again on the next call.
        if (gcFilePath != null) {
            return gcFilePath;
        }
        gcFilePath = FileFilter.mostRecent(storageDir, DataType.GC.getText());
        return gcFilePath;
    }

    public List<String> readGCContents() {
        return FileUtil.readFileContents(selectGCFile());
    }

    public String selectTDFile() {
        if (threadDumpPath != null) {
            return threadDumpPath;
        }
        threadDumpPath = FileFilter.compressSampeTypeFiles(storageDir, DataType.THREAD_DUMP);
        return threadDumpPath;
    }

    public List<String> readTDContents() {
        return FileUtil.decompressAndReadFileContents(selectTDFile());
    }

    public File selectHDFile() {
        if (heapDumpPath != null) {
            return heapDumpPath;
        }

        String heapDumpPathFilePath = FileFilter.mostRecent(storageDir, DataType.HEAP_DUMP.getText());
        // The most recent hd file is passed through validZipFile, and its result, which may be
        // null, becomes the cached File.
        heapDumpPath = FileFilter.validZipFile(heapDumpPathFilePath);

        return heapDumpPath;
    }

    public boolean isStorageDirValid() {
        try {
            // With a null storageDir the File constructor throws NullPointerException, which the
            // catch turns into false.
            File file = new File(storageDir);
            return file.isDirectory() && file.exists();
        } catch (Exception e) {
            // an unusable path is reported as not valid
        }

        return Boolean.FALSE;
    }
}
