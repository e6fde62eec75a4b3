package com.renvalor.ycrash.storage;

import java.util.List;

/**
 * Storage operations shared by the local disk and S3 back ends; paths use the handler's own
 * separator.
 */
public interface StorageHandler {
	
	String separator();
	String ycRootDir();
	String m3RootDir();
	boolean doesFileExist(String filePath);
	boolean doesFolderExist(String folderPath);
	void getLeafDirectories(String parentDir, List<String> allDirs);
	String defaultOU();
	List<String> read(String storagePath);
	List<String> filterFiles(String parentDir, String filterToken);
	void create(String storagePath, List<String> content);
	void createOrAppend(String storagePath, List<String> content);
	void delete(String storagePath);
}
