/*
 * Loads the storage properties once and caches whether S3 is usable. isS3Configured fills
 * s3properties and the cached flag, the static block runs it at class load, and resetConfiguration
 * clears both so the next call reloads them. The accessors read from s3properties and return null
 * until it has been loaded.
 */
package com.renvalor.util;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StorageConfigurations {
	private static final Logger s_logger = LogManager.getLogger(StorageConfigurations.class);
	
	public static Properties s3properties;
	public static final String PROP_END_POINT_URL = "s3.endPointURL";
	public static final String PROP_BUCKET_NAME = "s3.bucketName";
    public static final String PROP_ACCESS_KEY = "s3.accessKey";
    public static final String PROP_SECRETE_KEY = "s3.secreteKey";
    public static final String PROP_REGION = "s3.region";
    public static final String AWS_COGNITO_IDENTITY_POOL_ID = "aws.cognito.identity.pool.id";

    private static Boolean isConfigured = null;

	static {
		isS3Configured();
	}
	
	public static void resetConfiguration() {
		isConfigured = null;
		s3properties = null;
		s_logger.info("StorageConfigurations are reset");
	}

	public static boolean isS3Configured() {
		try {
			// A cached answer returns at once, so property changes are seen only after
			// resetConfiguration.
			if(isConfigured != null)
				return isConfigured;

			s3properties = FileUtil.loadStorageProperties();
			if(s3properties == null) {
				s_logger.info("s3Properties is null!");
				isConfigured = Boolean.FALSE;
			} else if(!StringUtil.isValid(accessKey()) || !StringUtil.isValid(secreteKey())) {
				s_logger.info("s3Properties accessKey, secrete key configurations are missing!");
				isConfigured = Boolean.FALSE;
			} else {
				s_logger.info("s3Properties loaded successfully!");
				isConfigured = Boolean.TRUE;
			}
			return isConfigured;
		} catch(Exception e) {
			isConfigured = Boolean.FALSE;
			s_logger.error("Failed to computed isConfigured(): " + ExceptionUtil.getDetails(e));
		} finally {
			// Runs on every call, cached returns included, so each call logs the bucket.
			s_logger.info("StorageConfigurations is initialized. Bucket: " + bucketName());
		}
		return isConfigured;
	}
	
	/**
	 * S3 needs its keys; GCS, which signs in with its own token, needs only the bucket.
	 */
	public static boolean isStorageConfigured() {
		// isS3Configured runs first and may load the properties that bucketName then reads.
		return isS3Configured() || StringUtil.isValid(bucketName());
	}
	
	public static String bucketName() {
		// Properties.get returns Object, so the cast expects string values; an absent key gives
		// null.
		return s3properties != null ? (String)s3properties.get(PROP_BUCKET_NAME) : null;
	}
	
	public static String accessKey() {
		return s3properties != null ? (String)s3properties.get(PROP_ACCESS_KEY) : null;
	}
	
	
	public static String secreteKey() {
		return s3properties != null ? (String)s3properties.get(PROP_SECRETE_KEY) : null;
	}
	
	public static String endPointURL() {
		return s3properties != null ? (String)s3properties.get(PROP_END_POINT_URL) : null;
	}

	public static String region() {
		return s3properties != null ? (String)s3properties.get(PROP_REGION) : null;
	}

	public static String getAWSIdentityPoolId() {
		return s3properties != null ? (String)s3properties.get(AWS_COGNITO_IDENTITY_POOL_ID) : null;
	}

}
