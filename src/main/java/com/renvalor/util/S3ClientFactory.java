/*
 * Builds Amazon S3 clients aimed at the endpoint and region from StorageConfigurations, signed
 * with static credentials cached in this class. Every call to withEndPointURL creates a new client
 * using path-style addressing. resetCredentials clears the cache and reloads the storage
 * configuration, so clients built after it use the keys read afresh.
 */
package com.renvalor.util;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class S3ClientFactory {

	public final static Logger s_logger=LogManager.getLogger(S3Reader.class);
	/**
	 * Null until getCredentials first runs and again after resetCredentials; shared by all clients
	 * built here.
	 */
	private static AWSCredentials s_credentials ;

	public static AmazonS3 withEndPointURL() {

		ClientConfiguration clientConfiguration = new ClientConfiguration();
		// Forces Signature Version 4 signing for requests to the configured endpoint.
		clientConfiguration.setSignerOverride("AWSS3V4SignerType");

		AmazonS3  s3 = AmazonS3ClientBuilder.standard()
		    .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(StorageConfigurations.endPointURL(), StorageConfigurations.region()))
		    .withPathStyleAccessEnabled(true)
		    .withClientConfiguration(clientConfiguration)
		    .withCredentials(new AWSStaticCredentialsProvider(getCredentials()))
		    .build();
		 
		return s3;
		}
	
	public static AWSCredentials getCredentials() {
		
		// The keys are read from configuration only on the first call after start or reset; later
		// calls reuse the cached object.
		if(s_credentials == null) {
			s_logger.info("Reading crendentials");
			s_credentials = new BasicAWSCredentials(StorageConfigurations.accessKey(), StorageConfigurations.secreteKey());
		}
		
		return  s_credentials;
	}
	

	public static void resetCredentials() {
		
		s_credentials = null;
		StorageConfigurations.resetConfiguration();
		StorageConfigurations.isS3Configured();
	}
	
}
