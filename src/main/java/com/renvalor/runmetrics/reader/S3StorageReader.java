/*
 * Reads stored GC, thread-dump and heap-dump data from S3 under the key prefix held in storageDir,
 * always passing the name "runmetrics" to S3Reader. GC content comes from the most recent gc
 * object, and thread-dump content is the concatenation of every td object. The heap dump is
 * downloaded to local disk, decompressed and returned as a local File. Downloaded archives are
 * tracked in downloadedHDFiles and deleted once selectHDFile finishes.
 */
package com.renvalor.runmetrics.reader;

import com.renvalor.runmetrics.entity.DataType;
import com.renvalor.runmetrics.receiver.storage.S3StorageWriter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.S3Reader;
import com.renvalor.util.StringParserUtil;
import com.renvalor.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class S3StorageReader implements StorageReader {

    private static final Logger s_logger = LogManager.getLogger(S3StorageReader.class);

    private String storageDir;
    private String gcFilePath;
    private String hdFilePath;

    public S3StorageReader(String storageDir) {
        this.storageDir = storageDir;
    }

    /**
     * Throws IllegalStateException when computeStorageDir yields null, so this constructor never
     * leaves storageDir null.
     */
    public S3StorageReader(String apiKey, String token) {
        this.storageDir = computeStorageDir(apiKey, token);

        if (storageDir == null) {
            throw new IllegalStateException();
        }
    }

    /**
     * With a valid token the prefix is built directly, without checking that it exists. Otherwise
     * the most recent directory under the API key's prefix is looked up. Any exception is logged
     * and gives null.
     */
    public static String computeStorageDir(String apiKey, String token) {
        try {
            String dirPath = null;

            if (StringUtil.isValid(token)) {
                dirPath = S3StorageWriter.computeS3DirPath(apiKey, token);
            } else {
                String clientDirPath = S3StorageWriter.computeS3DirPath(apiKey);
                dirPath = S3Reader.mostRecentDir("runmetrics", clientDirPath);
            }

            return dirPath != null ? dirPath : null;
        } catch (Exception e) {
            s_logger.error("Failed to computeStoredDir: " + ExceptionUtil.getDetails(e));

        }

        return null;
    }

    public String selectGCFile() {
        // Caches only a non-null key, so a missing gc object is looked up again on every call.
        if (gcFilePath != null) {
            return gcFilePath;
        }
        gcFilePath = S3Reader.mostRecentFile("runmetrics", storageDir, DataType.GC.getText());
        return gcFilePath;
    }

    public List<String> readGCContents() {
        return S3Reader.readS3FileContents("runmetrics", selectGCFile());
    }

    public String selectTDFile() {
        // Always null here, because S3 thread dumps are not selected as one file; readTDContents
        // lists and reads them all.
        return null;
    }

    public List<String> readTDContents() {
        // The contents of each listed td object are appended in listing order, so files of 10 and
        // 5 lines give a 15-line list. No matching objects give an empty list.
        List<String> tdFiles = S3Reader.listingFiles("runmetrics", storageDir, DataType.THREAD_DUMP.getText());
        List<String> contents = new ArrayList<>();

        for (String tdFile : tdFiles) {
            List<String> currentFileContents = S3Reader.readS3FileContents("runmetrics", tdFile);
            contents.addAll(currentFileContents);
        }

        return contents;
    }

    /**
     * Local paths of every archive downloaded by validS3ZipFile, including archives that failed to
     * decompress; cleanup deletes them.
     */
    private List<String> downloadedHDFiles = new ArrayList<String>(5);

    public File selectHDFile() {
        try {
            String s3HDFilePath = S3Reader.mostRecentFile("runmetrics", storageDir, DataType.HEAP_DUMP.getText());

            return validS3ZipFile(s3HDFilePath);

        } finally {
            // Runs whether validS3ZipFile returns or throws, and deletes the downloaded archives.
            cleanup();
        }
    }

    public File validS3ZipFile(String s3FilePath) {
        // Mirrors the S3 key under the local run-metric directory. "k/t/hd.3" becomes that
        // directory plus k, t and hd.3 joined with the platform separator. Decompression targets
        // the same path with "-folder" appended.
        String localDiskFilePath = FileUtil.getRunMetricDir() + File.separator + s3FilePath.replace("/", File.separator);
        S3Reader.downloadFile("runmetrics", s3FilePath, localDiskFilePath);
        downloadedHDFiles.add(localDiskFilePath);
        String decompressedFolder = localDiskFilePath + "-folder";
        File decompressedFile = FileUtil.decompressZipFileAlone(decompressedFolder, localDiskFilePath);

        if (decompressedFile != null) {
            return decompressedFile;
        } else {
            // fall back to the file with the next lower counter if this one can't be decompressed
            String previousFile = selectPreviousFile(s3FilePath);
            // The recursion walks hd.3, hd.2, hd.1 and hd.0 and stops once selectPreviousFile
            // returns null, so at most counter+1 downloads happen.
            return previousFile != null ? validS3ZipFile(previousFile) : null;
        }
    }

    /**
     * For "dir/hd.3" returns "dir/hd.2"; a non-numeric suffix or "hd.0" gives null.
     */
    public static String selectPreviousFile(String filePath) {
        try {
            String filePathPrefix = StringParserUtil.ploughBeforeLastIndex(filePath, ".", 1);
            String counter = StringParserUtil.ploughFromLast(filePath, ".", 1);
            int countValue = Integer.valueOf(counter);
            countValue--;
            return countValue < 0 ? null : filePathPrefix + "." + countValue;

        } catch (Exception e) {
            // Any parse failure, such as NumberFormatException from Integer.valueOf, is logged
            // here before null is returned.
            s_logger.error("Failed to compute selectPreviousFile: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    public boolean isStorageDirValid() {
        try {
            // Throws NullPointerException for a null storageDir, which the catch turns into false.
            new File(storageDir);
            String prefix = "";
            // Adds a separator only when one is missing, so "k/t" and "k/t/" both lead to a check
            // of "k/t/gc.0".
            if (!storageDir.endsWith("/")) {
                prefix = "/";
            }

            // The directory counts as valid when its gc or td object with counter 0 exists. A
            // directory that holds only heap dumps reports false.
            if (S3Reader.doesObjectExist("runmetrics", storageDir + prefix + "gc.0")) {
                return Boolean.TRUE;
            }

            if (S3Reader.doesObjectExist("runmetrics", storageDir + prefix + "td.0")) {
                return Boolean.TRUE;
            }

        } catch (Exception e) {
            // an unusable path is reported as not valid
        }

        return Boolean.FALSE;
    }

    private void cleanup() {
        try {
            // A delete that throws ends the loop and is logged, and the later paths in the list
            // are left on disk.
            for (String hdFilePath : downloadedHDFiles) {
                FileUtil.delete(hdFilePath);
            }
        } catch (Exception e) {
            s_logger.error("Failed to delete file: " + hdFilePath);
        }
    }

    public String getStorageDir() {
        return storageDir;
    }

}
