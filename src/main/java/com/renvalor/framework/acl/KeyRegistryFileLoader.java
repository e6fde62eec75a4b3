package com.renvalor.framework.acl;

import com.renvalor.util.FileUtil;
import com.renvalor.util.S3Reader;
import com.renvalor.util.StorageConfigurations;

import java.io.InputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
Supports key-registry.xml for loading API keys.
Takes keys from remote storage like S3 and also from the local file system. Keys from both sources are merged;
local entries override remote entries with the same key.

If remote storage is not configured or cannot be read, only local keys are used.
If neither source provides keys, the registry is empty.
*/
public class KeyRegistryFileLoader {
	
private static final Logger s_logger = LogManager.getLogger(KeyRegistry.class);
	
	private static Properties s_keyRegistry = loadKeyRegistry ();
	
	protected static Properties getKeyRegistry () {
		return s_keyRegistry;
	}
	
	private static Properties loadKeyRegistry () {
		
		s_logger.info("key-registry.xml initialization started");
		Properties keyRegistry = new Properties();
		Properties remoteKeyRegistry = loadFromRemoteStorage ();
		if (remoteKeyRegistry != null ) {
			s_logger.info("key-registry.xml loaded from remote storage");
			keyRegistry.putAll (remoteKeyRegistry);
		}
		
		Properties localKeyRegistry = loadFromLocalStorage ();
		if (localKeyRegistry != null ) {
			s_logger.info("key-registry.xml loaded from local storage");
			keyRegistry.putAll (localKeyRegistry);
		}
		
		return keyRegistry;
	}
	
	private static Properties loadFromRemoteStorage () {
		try {
			if (!StorageConfigurations.isS3Configured()) {
				s_logger.info("key-registry.xml will not be read from remote storage. Since no " +
						"storage configuration is present.");
				return null;
			}
			
			InputStream iStream = S3Reader.getS3InputStream(StorageConfigurations.bucketName(), "key-registry.xml");
			Properties remoteKeyRegistry = new Properties ();
			remoteKeyRegistry.loadFromXML(iStream);
			return remoteKeyRegistry;
		} catch(Exception e) {
			s_logger.info("Failed to read key-registry.xml from remote storage.");
		}
		return null;
	}
	
	private static Properties loadFromLocalStorage () {
		return FileUtil.loadKeyRegistryProperties ();
	}
	
	public static void reset () {
		s_keyRegistry = null;
	}
	
	public static void init () {
		s_keyRegistry = loadKeyRegistry ();
	}

}
