/*
 * Stores and reads yCrash files in a Google Cloud Storage bucket through the StorageHandler
 * interface. It reuses the separator, root directory names, leaf-directory filtering and line
 * joining from AWSS3Handler, so paths are laid out the same way on both stores. Each operation
 * builds a new GCSReader or GCSWriter against ycrashBucket(). Read, write and delete failures are
 * caught and logged rather than thrown. A null from read is how createOrAppend tells a failed read
 * apart from a missing file.
 */
package com.renvalor.ycrash.storage;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.GCSReader;
import com.renvalor.util.GCSWriter;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.YCRemoteCaptureServlet;
import com.renvalor.ycrash.util.YCS3FormBuilder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCSHandler extends YCS3FormBuilder implements StorageHandler {
    public static final Logger s_logger = LogManager.getLogger(GCSHandler.class);

    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to obtain it.
     */
    private static GCSHandler s_singleton = new GCSHandler();
    private GCSHandler() {

    }

    public static GCSHandler getInstance() {
        return s_singleton;
    }


    @Override
    public String separator() {
        return AWSS3Handler.SEP;
    }

    @Override
    public String ycRootDir() {
        return AWSS3Handler.ROOT_DIR;
    }

    @Override
	public String m3RootDir() {
		return AWSS3Handler.M3_DIR;
	}

    @Override
    public boolean doesFileExist(String filePath) {
        GCSReader gcsReader = new GCSReader();
        return gcsReader.doesObjectExist(ycrashBucket(), filePath);
    }

    @Override
    public boolean doesFolderExist(String folderPath) {
        GCSReader gcsReader = new GCSReader();
        List<String> listings = gcsReader.listings(ycrashBucket(), folderPath);
        // A null listing and an empty one both count as the folder not existing.
        return listings != null && listings.size() > 0;
    }

    @Override
    public void getLeafDirectories(String parentDir, List<String> allDirs) {
        GCSReader gcsReader = new GCSReader();
        List<String> listings = gcsReader.listings(ycrashBucket(), parentDir);

        List<String> leafDirectories = AWSS3Handler.filterLeafDirectories(listings);
        // The helper's result may be null, in which case the caller's list is left unchanged;
        // otherwise results accumulate into it.
        if(leafDirectories != null) {
            allDirs.addAll(leafDirectories);
        }
    }

    @Override
    public String defaultOU() {
        GCSReader gcsReader = new GCSReader();
        // A valid licensee name takes priority, and the bucket is scanned only when there is none.
        String licenseFileOU = YCRemoteCaptureServlet.getLicenseeName();
        if (StringUtil.isValid(licenseFileOU)) {
        	return licenseFileOU;
        }

        // Scans DEFAULT_BUCKET_NAME rather than ycrashBucket(), skipping entries whose text
        // contains any of the three tokens and returning the last path segment of the first
        // remaining one. For example, "x/acme/" splits to ["x", "acme"] because trailing empty
        // strings are dropped, giving "acme".
        List<String> listings = gcsReader.listingsFirstLevel(DEFAULT_BUCKET_NAME, AWSS3Handler.ROOT_DIR);
        for (String listing : listings) {
            if (listing.contains("entity")
                    || listing.contains("null")
                    || listing.contains("yc-public")) {
                continue;
            }
            String pathElements[] = listing.split("/");
            return pathElements[pathElements.length - 1];
        }
        // Reached only when every listing was skipped, so the invalid licensee value is returned
        // as it is.
        return licenseFileOU;
    }

    @Override
    public List<String> read(String storagePath) {
        try {
            GCSReader gcsReader = new GCSReader();
            return gcsReader.readStorageFileContents(ycrashBucket(), storagePath);
        } catch (Exception e) {
            s_logger.error("Failed to read: " + storagePath + ", " + ExceptionUtil.getDetails(e));
            // Callers treat null as a failed read.
            return null;
        }
    }

	@Override
	public List<String> filterFiles(String parentDir, String filterToken) {
		return null;
	}

	public List<String> filterFiles(String parentDir, String startDate, String endDate) {
		return null;
	}

	public Map<String, List<String>> readM3Metrics(String filePath) {
		return null;
	}

	@Override
	public void create(String storagePath, List<String> content) {
        try {
            String oneLine = AWSS3Handler.oneLine(content);
            // getBytes() encodes with the platform default charset.
            InputStream is = new ByteArrayInputStream(oneLine.getBytes());
            GCSWriter gcsWriter = new GCSWriter();
            gcsWriter.upload(ycrashBucket(), storagePath, is);
        } catch (Exception e) {
            s_logger.error("Failed to upload file to GCS bucket - " + storagePath + ", " + ExceptionUtil.getDetails(e));
        }
	}

	@Override
	public void createOrAppend(String storagePath, List<String> content) {
		try {
            List<String> contentInStorage = read(storagePath);
            // A null read for a file that exists means the read failed, so the code stops rather
            // than overwrite the stored lines with only the new ones.
            if (contentInStorage == null && doesFileExist(storagePath)) {
                s_logger.error("Could not read existing file, append skipped - " + storagePath);
                return;
            }
            // With nothing stored yet, the new lines are written on their own.
            if (contentInStorage == null || contentInStorage.size() == 0) {
                create(storagePath, content);
                return;
            }
            // The object is rewritten whole, holding the old lines followed by the new ones.
            contentInStorage.addAll(content);
            create(storagePath, contentInStorage);
        } catch (Exception e) {
            s_logger.error("Failed to upload file to GCS bucket - " + storagePath + ", " + ExceptionUtil.getDetails(e));
        }
	}

	@Override
	public void delete(String storagePath) {
		try {
            GCSReader gcsReader = new GCSReader();
            gcsReader.deleteFile(ycrashBucket(), storagePath);
        } catch (Exception e) {
            s_logger.error("Failed to delete file from GCS bucket - " + ExceptionUtil.getDetails(e));
        }
	}

	public void crashRecord(String ou, String de, String app, String timestampMetaData, Boolean isCreate) {

	}
}
