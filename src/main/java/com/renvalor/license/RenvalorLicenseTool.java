/*
 * Creates signed enterprise trial licenses: a License gets licensor, licensee, a generated API key
 * and offering and product features, expires a fixed number of days from today, and is signed with
 * the lazily decoded private key. The signed license is written to a dated local directory and
 * then uploaded to S3. The caller gets a map of the local path, the API key and, if the upload
 * worked, the S3 path; upload failures are only logged, while any other failure turns into an
 * IllegalStateException.
 */
package com.renvalor.license;

import com.renvalor.framework.acl.KeyGenerator;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.Product;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.S3Writer;
import com.websina.license.License;
import com.websina.license.SignatureUtil;
import com.websina.util.ByteHex;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RenvalorLicenseTool 
{
	private static final Logger s_logger = LogManager.getLogger(RenvalorLicenseTool.class);
	
	// hex-encoded private key used to sign licenses
	private static String PRIVATE_KEY = "PRIVATE_KEY_PLACEHOLDER";
	
	/**
	 * Decoded form of PRIVATE_KEY, filled on first getPrivateKey call and reused afterwards.
	 */
	private static byte[] privateKey;
	
	public static final int TRIAL_DAYS=14;
	// ---------------------------- features ---------------------------
	public static final String LICENSOR     	= "Licensor";
	public static final String RENVALOR    		= "RenvaLor";
	public static final String LICENSEE 		= "Licensee";
	public static final String USER_NO   		= "UserNo";
	public static final String IP_ADDRESS   	= "IPAddress";
	
	public static final String LOCAL_PATH  	    = "local-path";
	public static final String S3_PATH  	    = "s3-path";
	public static final String API_KEY  	    = "api-key";
	
	public static byte[] getPrivateKey() 
	{
		if(privateKey == null){
		    privateKey = ByteHex.convert(PRIVATE_KEY);
		}
		
	    return privateKey;
	}
	
	public static String computeTrialEndDate()
	{
		// DAY_OF_YEAR addition carries into month and year, so day 20 of a 31-day month becomes
		// day 3 of the next month.
		Calendar today = Calendar.getInstance();
				
		// compute end date
		today.add(Calendar.DAY_OF_YEAR, TRIAL_DAYS);
		
		SimpleDateFormat formatter=new SimpleDateFormat("yyyy-MM-dd");
	    String endDate=formatter.format(today.getTime());
	    
	    return endDate;
	}
	
	public static Map<String, String> createEnterpriseTrialLicenseKey(App app, String enterprise, String emailId, Product... products) throws IllegalStateException 
	{
		try {
			Map<String, String> result = new HashMap<String, String>();
			
		    String productsString = productString(products);
		    String endDate=computeTrialEndDate();
		    String apiKey = KeyGenerator.generateKey();
		    s_logger.info("Generating License key: " + endDate + ", products: " + productsString);

		    License lic = License.newLicense();
		    
		    lic.setFeature(LICENSOR,     RENVALOR);
		    lic.setFeature(LICENSEE,     enterprise);
		    lic.setFeature(USER_NO, apiKey);
		    lic.setFeature(IP_ADDRESS,   "");
		    lic.setFeature(AppOffering.FEATURE_1, AppOffering.ENTERPRISE.toString() + "." + AppOffering.TRIAL.toString());
		    lic.setFeature(AppOffering.FEATURE_2, productsString);
			    
		    lic.setExpiration(endDate);
		    
		    // The signature covers the formatted features and expiration, so every setFeature and
		    // setExpiration must come before this call.
		    String signature  =  SignatureUtil.sign(lic.format(), getPrivateKey());
		    lic.setSignature(signature);
		    
		    // create local file
		    String localFilePath = FileUtil.createTodaysLicenseDir() 
		    		                                           + enterprise + emailId + "-" + "license.lic";
		    lic.create(localFilePath);
		    result.put(LOCAL_PATH, localFilePath);
		    result.put(API_KEY, apiKey);

		    String s3FilePath = null;
		    // Upload runs in its own try so a storage failure still returns the local path and API
		    // key, just without S3_PATH.
		    try {
			    // upload the license
		    	String s3LicenseDir = S3FormBuilder.getLicenseDir(enterprise, Calendar.getInstance(), emailId);
		        s3FilePath = s3LicenseDir + "license.lic";
			    S3Writer.upload(S3FormBuilder.RENVALOR_BUCKET_NAME, s3FilePath, new File(localFilePath));
			    result.put(S3_PATH, s3FilePath);
			    
		    } catch (Exception e) {
		    	s_logger.error("Failed to upload to S3: " + ExceptionUtil.getDetails(e));
		    }
		    
			return result;
			
		} catch (Exception e) {
			s_logger.error("Failed to create License Key: " + ExceptionUtil.getDetails(e));
		}

		// Reached only when an exception was caught above; the successful path returns earlier.
		throw new IllegalStateException("Failed to create License Key");
	}

	public static String productString(Product... products)
	{
		StringBuilder builder = new StringBuilder();
		int counter=0;
		for(Product product: products)
		{
			builder.append(product);
			counter++;
			// Comparing with the array length skips the separator after the last item, so A and B
			// give "A, B" and no products give "".
			if(counter<products.length)
				builder.append(", ");
		}
		
		return builder.toString();
	}
}
