/*
 * Stores and reads text files as objects in an S3 bucket through the S3Reader and S3Writer
 * helpers, behind the StorageHandler operations. One shared instance is handed out by getInstance,
 * and "/" is the path separator throughout. Every bucket call except defaultOU goes to
 * ycrashBucket(); defaultOU lists DEFAULT_BUCKET_NAME instead. Files travel as lists of lines:
 * create joins and uploads them, read returns them, and createOrAppend reads, merges and
 * re-uploads through those two. filterLeafDirectories reduces a full key listing to the deepest
 * directories that hold files, and the catching methods log failures and return null or do
 * nothing.
 */
package com.renvalor.ycrash.storage;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.S3Reader;
import com.renvalor.util.S3Writer;
import com.renvalor.util.StringParserUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.util.YCS3FormBuilder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AWSS3Handler extends YCS3FormBuilder implements StorageHandler {
	public static final Logger s_logger = LogManager.getLogger(AWSS3Handler.class);
	
	public static final String SEP = "/";
	/**
	 * Passed with SEP to StringParserUtil.ploughTillLastIndex so it knows how long the separator
	 * it cuts at is.
	 */
	public static final int SEP_LEN = SEP.length();
	
	/**
	 * Built eagerly when the class loads; the private constructor keeps this the only instance.
	 */
	private static AWSS3Handler s_singleton = new AWSS3Handler();
	
	public static final String ROOT_DIR = "ycrash";
	public static final String M3_DIR = "ycrash-m3";
	
	private AWSS3Handler() {
		
	}
	
	public static AWSS3Handler getInstance() {
		return s_singleton;
	}

	@Override
	public String separator() {
		
		return SEP;
	}

	@Override
	public String ycRootDir() {
		
		return ROOT_DIR;
	}
	
	@Override
	public String m3RootDir() {
		
		return M3_DIR;
	}

	@Override
	public boolean doesFileExist(String filePath) {
		
		return S3Reader.doesObjectExist(ycrashBucket(), filePath);
	}
	
	@Override
	public boolean doesFolderExist(String folderPath) {
		
		// A null listing and an empty one both count as a missing folder.
		List<String> listings = S3Reader.listings(ycrashBucket(), folderPath);
		
		return (listings != null && listings.size() > 0);
	}
	
	@Override
	public void getLeafDirectories(String parentDir, List<String> allDirs) {
		
		List<String> listings = S3Reader.listings(ycrashBucket(), parentDir);
		
		// The filter returns null for an empty or failed listing, so the guard below leaves
		// allDirs untouched in that case.
		List<String> leafDirectories = filterLeafDirectories(listings); 
		
		if (leafDirectories != null) {
			allDirs.addAll(leafDirectories);
		}
	}
	
	
	// For a sample S3 bucket folder structure like this:
	// 
	// ycrash-<ou>/threaddump-2020-4-15-10-34-40/fd.json
	// ycrash-<ou>/threaddump-2020-4-15-10-34-40/stderr.txt
	// ycrash-<ou>/threaddump-2020-4-15-10-34-40/stdout.txt
	// ycrash-<ou>/threaddump-2020-4-15-10-34-40/threaddump-2020-4-15-10-34-40.png
	// ycrash-<ou>/threaddump-2020-4-15-10-34-40/timestamp-1586975080.txt
	// ycrash-<ou>/threaddump-2020-4-15-10-34-43/fd.json
	// ycrash-<ou>/threaddump-2020-4-15-10-34-43/stderr.txt
	// ycrash-<ou>/threaddump-2020-4-15-10-34-43/stdout.txt
	// ycrash-<ou>/threaddump-2020-4-15-10-34-43/timestamp-1586975080.txt
	//
	// List<String> listings passed to this method will be:
	//
	// ycrash-<ou>/threaddump-2020-4-15-10-34-40/
	// ycrash-<ou>/threaddump-2020-4-15-10-34-40/fd.json
	// ycrash-<ou>/threaddump-2020-4-15-10-34-40/stderr.txt
	// ycrash-<ou>/threaddump-2020-4-15-10-34-40/stdout.txt
	// ycrash-<ou>/threaddump-2020-4-15-10-34-40/threaddump-2020-4-15-10-34-40.png
	// ycrash-<ou>/threaddump-2020-4-15-10-34-40/timestamp-1586975080.txt
	// ycrash-<ou>/threaddump-2020-4-15-10-34-43/
	// ycrash-<ou>/threaddump-2020-4-15-10-34-43/fd.json
	// ycrash-<ou>/threaddump-2020-4-15-10-34-43/stderr.txt
	// ycrash-<ou>/threaddump-2020-4-15-10-34-43/stdout.txt
	// ycrash-<ou>/threaddump-2020-4-15-10-34-43/timestamp-1586975080.txt
	//
	// This method will return:
	//
	// ycrash-<ou>/threaddump-2020-4-15-10-34-40
	// ycrash-<ou>/threaddump-2020-4-15-10-34-43
	protected static List<String> filterLeafDirectories(List<String> listings) {
		
		try {
		
			// Empty input gives null, not an empty list, so callers must check for null.
			if (listings == null || listings.size() == 0) {
				return null;
			}

			// First remove all the directories
			
			List<String> files = new ArrayList<String>(listings.size());
			Iterator<String> iterator = listings.iterator();
			
			while (iterator.hasNext()) {
				
				String listing = iterator.next();
				
				// Keys ending in "/" are directory entries; only file keys go on, so every
				// directory reaching the leaf test holds at least one file.
				if (listing.endsWith(SEP)) {
					continue;
				}
				
				files.add(listing);
			}
			
			
			// Now exclude all paths which are already present in the list
			
			List<String> leafDirectories = new ArrayList<String>(files.size());

			// One parent path per file, duplicates included: in the sample, the 10-34-40 directory
			// appears five times and 10-34-43 four times.
			List<String> directories = extractDirectories(files);
			iterator = directories.iterator();
			
			while (iterator.hasNext()) {
				
				String dir = iterator.next();
				// Removing the entry before its check means it is compared only with entries after
				// it. The first four copies of 10-34-40 each find a later copy and are skipped,
				// and only the fifth is added, so each leaf appears once.
				iterator.remove();
				
				if (!isPathPresent(dir, directories)) {
					
					// This is a leaf directory, since no other filePaths in this list contain this filePath
					leafDirectories.add(dir);
				}
			}
			
			return leafDirectories;
		} catch (Exception e) {
			s_logger.error("Failed to filter leaf directories: " + ExceptionUtil.getDetails(e));
		}
		
		return null;
	}
	
	private static List<String> extractDirectories(List<String> files) {
		
		List<String> directories = new ArrayList<String>(files.size());
		
		for (String file: files) {
			
			// For an input like this
			// ycrash-<ou>/threaddump-2020-4-15-6-24-22/fd.json
			// this method should return
			// ycrash-<ou>/threaddump-2020-4-15-6-24-22
			
			directories.add(StringParserUtil.ploughTillLastIndex(file, SEP, SEP_LEN));
		}
		
		return directories;
	}
	
	private static boolean isPathPresent(String aListing, List<String> listings) {
		
		if (listings == null || listings.size() == 0 || !StringUtil.isValid(aListing)) {
			return Boolean.FALSE;
		}
		
		for (String listing: listings) {
			
			// This is a substring test, not a prefix match: "a/dir-1" is contained in "a/dir-10",
			// so "a/dir-1" would be treated as having a child.
			if (listing.contains(aListing)) {
				// This is NOT a leaf directory, since other filePaths in this list contain this filePath
				return Boolean.TRUE;
			}
		}
		
		return Boolean.FALSE;
	}
	
	@Override
	public String defaultOU() {
		// Lists the first level under ROOT_DIR, skips any entry containing "entity", and returns
		// the last segment of the first other entry. For "ycrash/ou1/", split drops the trailing
		// empty string, giving ["ycrash", "ou1"], so "ou1" is returned.
		List<String> listings = S3Reader.listingsFirstLevel(DEFAULT_BUCKET_NAME, ROOT_DIR);
		
		if (listings == null) {
			return null;
		}
		
		for (String listing: listings) {
			
			if (listing.contains("entity")) {
				continue;
			}
			
			String[] pathElements = listing.split(SEP);
			
			return pathElements[pathElements.length - 1];
		}
		
		return null;
	}
	
	@Override
	public List<String> read(String storagePath) {
		
		try {
			
			return S3Reader.readS3FileContents(ycrashBucket(), storagePath);
			
		} catch (Exception e) {
			s_logger.error("Failed to read: " + storagePath + ", " + ExceptionUtil.getDetails(e));
		}
		
		return null;
	}
	
	/**
	 * Ends each line with "\n" except a line that is exactly "\n": ["a", "\n", "b"] becomes
	 * "a\n\nb\n".
	 */
	static String oneLine(List<String> content) {
		
		StringBuilder builder = new StringBuilder();
		
		for (String oneLine: content) {
			// A line that is just "\n" gets no extra line break
			builder.append(oneLine);
			if (oneLine.length() == 1 && oneLine.equals("\n")) {
				continue;
			}
			builder.append("\n");
		}
		
		return builder.toString();
	}

	@Override
	public void create(String storagePath, List<String> content) {

		try {
			
			String oneLine = oneLine(content); 
			// String.getBytes() with no argument encodes with the platform default charset.
			InputStream is = new ByteArrayInputStream(oneLine.getBytes());
			S3Writer.upload(ycrashBucket(), storagePath, is);
			
		} catch (Exception e) {
			s_logger.error("Failed to read: " + storagePath + ", " + ExceptionUtil.getDetails(e));
		}
	}
	
	@Override
	public void createOrAppend(String storagePath, List<String> newContent) {

		try {
			// Appending means read, merge and re-upload the whole object; concurrent writers can
			// overwrite each other, and a failed read of an existing object skips the append.
			List<String> contentInStorage = read(storagePath);
			// A null read of an object that does exist means reading failed; returning here keeps
			// the create below from replacing the existing content with only the new lines.
			if (contentInStorage == null && doesFileExist(storagePath)) {
				s_logger.error("Could not read existing file, append skipped - " + storagePath);
				return;
			}
		
			// A missing or empty object is simply written with the new lines alone.
			if (contentInStorage == null || contentInStorage.size() == 0) {
				create(storagePath, newContent);
				return;
			}
			
			// Extends the list returned by read, then rewrites the whole object with the old and
			// new lines together.
			contentInStorage.addAll(newContent);
			
			create(storagePath, contentInStorage);
		} catch (Exception e) {
			s_logger.error("Failed to read: " + storagePath + ", " + ExceptionUtil.getDetails(e));
		}
	}
	
	@Override
	public void delete(String storagePath) {
		
		try {
			S3Reader.deleteFile(ycrashBucket(), storagePath);
		} catch (Exception e) {
			s_logger.error("Failed to delete: " + com.renvalor.util.ExceptionUtil.getDetails(e));
		}
	}
	
	@Override
	public List<String> filterFiles(String parentDir, String filterToken) {
		
		// Matching against filterToken is left entirely to S3Reader.listingFiles.
		return S3Reader.listingFiles(ycrashBucket(), parentDir, filterToken);
	}
}
