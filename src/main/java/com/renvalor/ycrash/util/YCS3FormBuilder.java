package com.renvalor.ycrash.util;

import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.StringUtil;

// The class is meant for S3 only cases! You need a bucket. 
public class YCS3FormBuilder {
	public static final String YCRASH_DEFAULT_BUCKET_NAME = "ycrashdumps";
	/**
	 * Computed once at class load, so bucket or key changes made to StorageConfigurations later
	 * are not picked up; may be null when neither a bucket name nor an access key is configured.
	 */
	public static final String DEFAULT_BUCKET_NAME = computeDefaultBucketName();
	
	private static String unitTestBucket;
	
	public static String ycrashBucket() {
		// do not use config values when we do use unit tests. it make is easy to implement if you specific inside the unit test itself
		if (StringUtil.isValid(unitTestBucket)) {
			return unitTestBucket;
		}
		return DEFAULT_BUCKET_NAME;
	}
	
	public static void setUnitTestBucket(String unitTestB) {
		unitTestBucket = unitTestB;
	}

	public static String computeDefaultBucketName() {
		String configuredBucket = StorageConfigurations.bucketName();
		
		if (StringUtil.isValid(configuredBucket)) {
			return configuredBucket;
		}
		
		// if there are admin keys and no bucket name, we imply internal backend work
		if (StringUtil.isValid(StorageConfigurations.accessKey())) {
			// when there is an admin private key, we will default to 'ycrashdumps', though you can always overwrite. 
			return YCRASH_DEFAULT_BUCKET_NAME;
		}
		
		// Null means no bucket is available, so callers of ycrashBucket() must handle null.
		return null;
	}
}
