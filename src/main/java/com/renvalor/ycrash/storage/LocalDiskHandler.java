/*
 * Implements StorageHandler on the local file system through one shared instance, using
 * File.separator and the root directories from FileUtil. Leaf directories are found by a recursive
 * walk, and the public overload converts them to absolute path strings. Read and create failures
 * are logged, and read then returns null.
 */
package com.renvalor.ycrash.storage;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileFilter;
import com.renvalor.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LocalDiskHandler implements StorageHandler {
	
	private static final Logger s_logger = LogManager.getLogger(LocalDiskHandler.class);
	/**
	 * This directory name is never taken as the default OU.
	 */
	public static final String ENTITY = "entity";
	
	private static LocalDiskHandler s_singleton = new LocalDiskHandler();
	
	private LocalDiskHandler() {
		
	}
	
	public static LocalDiskHandler getInstance() {
		return s_singleton;
	}

	@Override
	public String defaultOU() {
		// The first subdirectory in listFiles order wins, and the JDK does not specify that order.
		// An unreadable or missing root gives "", while a root with no qualifying subdirectory
		// gives null.
		File ycrashDir = new File(ycRootDir());
		File[] childFiles = ycrashDir.listFiles();
		
		if (childFiles == null) {
			return "";
		}
		
		for (File childFile: childFiles) {
			
			if (childFile.isDirectory() && !childFile.getName().equals(ENTITY)) {
				// We found the first sub-directory, consider this as the default OU
				return childFile.getName();
			}
		}
		
		return null;
	}
	
	@Override
	public void getLeafDirectories(String parentDirString, List<String> allDirs) {
		
		try {
			List<File> allDirsInFileFormat = new ArrayList<File>();
			
			// Results are copied to allDirs only after the whole walk succeeds, so a failure
			// part-way leaves the caller's list unchanged.
			getLeafDirectories(new File(parentDirString), allDirsInFileFormat);
			
			for (File file: allDirsInFileFormat) {
				allDirs.add(file.getAbsolutePath()); 
			}
			
		} catch (Exception e) {
			s_logger.error("Failed to get Leaf Directories: " + parentDirString + ", " + ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * This is a pre-order, depth-first walk in which regular files are ignored. A directory is
	 * added before its children are visited.
	 */
	protected static void getLeafDirectories(File parentDir, List<File> allDirs) {
		
		if (parentDir.isDirectory()) {
			
			if (isLeafDirectory(parentDir)) {
				allDirs.add(parentDir);
			}
			
			// listFiles returns null on an I/O error, and iterating over that throws
			// NullPointerException, which the public overload catches and logs.
			File[] childFiles = parentDir.listFiles();
			
			for (File childFile: childFiles) {
				getLeafDirectories(childFile, allDirs);
			}
		}
	}
	
	/**
	 * A directory with no subdirectories, including an empty one, is a leaf. For example, one
	 * holding b/ and x.txt is not a leaf, but b/ holding only files is.
	 */
	private static boolean isLeafDirectory(File parentDir) {
		
		File[] childFiles = parentDir.listFiles();
		
		for (File childFile: childFiles) {
			if (childFile.isDirectory()) {
				return Boolean.FALSE;
			}
		}
		
		return Boolean.TRUE;
	}
	
	@Override
	public List<String> read(String storagePath) {
		try {
			
			return FileUtil.readFileContents(storagePath);
			
		} catch (Exception e) {
			s_logger.error("Failed to read: " + storagePath + ", " + ExceptionUtil.getDetails(e));
		}
		
		return null;
	}
	
	@Override
	public void create(String storagePath, List<String> content) {
	
		try {
			
			FileUtil.writeReport(storagePath, content);
			
		} catch (Exception e) {
			s_logger.error("Failed to read: " + storagePath + ", " + ExceptionUtil.getDetails(e));
		}
	}
	
	@Override
	public String separator() {
		return File.separator;
	}
	
	@Override
	public String ycRootDir() {
		return FileUtil.getYcrashDir();
	}
	
	@Override
	public String m3RootDir() {
		return FileUtil.getM3Dir();
	}


	@Override
	public boolean doesFileExist(String filePath) {
		return new File(filePath).exists();
	}
	

	/**
	 * This checks whether anything exists at the path, so a regular file at folderPath also counts
	 * as an existing folder.
	 */
	@Override
	public boolean doesFolderExist(String folderPath) {
		return doesFileExist(folderPath);
	}

	
	@Override
	public void createOrAppend(String storagePath, List<String> content) {
		FileUtil.writeOrAppend(storagePath, content);
	}
	

	@Override
	public void delete(String storagePath) {
		FileUtil.delete(storagePath);
	}
	
	@Override
	public List<String> filterFiles(String parentDir, String filterToken) {
		
		
		String[] fileNames = FileFilter.filterFiles(parentDir, filterToken);
		 
		if (fileNames == null) {
			return null;
		}
		
		// A separator is added only when one is missing. For example, "/data/ycrash" and "a.txt"
		// give "/data/ycrash/a.txt" on a Unix-like system.
		parentDir = parentDir.endsWith(separator())? parentDir : parentDir + separator();
		
		List<String> completeFilePaths = new ArrayList<String>(fileNames.length);
		
		for (String fileName: fileNames) {
			
			completeFilePaths.add(parentDir + fileName);
		}
		
		return completeFilePaths;
	}
}
