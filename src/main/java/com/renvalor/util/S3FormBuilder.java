/*
 * Prepares the fields a browser needs to post a file straight to an S3 bucket. build runs
 * buildPolicyDocument, which writes a JSON upload policy (bucket, key prefix, private ACL,
 * redirect URL and size range) and Base64-encodes it. It then runs buildSignature, which signs
 * that encoded text with HMAC-SHA1 under the secret key. The getters only return what build
 * stored, so they give null until build has run, and buildSignature relies on policyDocument
 * already being set. Subclasses supply the redirect URL and the default bucket.
 */
package com.renvalor.util;

import com.renvalor.framework.notification.EmailConfig;

import java.util.Calendar;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.util.Base64;

public abstract class S3FormBuilder extends S3Util {
	private static final Logger s_logger = LogManager.getLogger(S3FormBuilder.class);
	
	/**
	 * Copied from the static key when each instance is constructed, so a later initAWSKeys call
	 * reaches only builders created afterwards.
	 */
	private String AWSAccessKey = AWS_ACCESS_KEY;
	public static String RENVALOR_BUCKET_NAME = "uploads.example";
	public static String AWS_ACCESS_KEY = StorageConfigurations.accessKey();
	public static String AWS_SECRET_KEY = StorageConfigurations.secreteKey();
	
	/**
	 * Rereads both keys from StorageConfigurations, since the static initializers captured them
	 * once at class load; call it after that configuration is reloaded.
	 */
	public static void initAWSKeys() {
		AWS_ACCESS_KEY = StorageConfigurations.accessKey();
    	AWS_SECRET_KEY = StorageConfigurations.secreteKey();
	}
	
	public abstract String getSuccessURL(HttpServletRequest request);
	
	public abstract String getDefaultBucketName();
	
	/**
	 * A configured bucket wins; otherwise enterprise-hosted installs get the default plus "-" and
	 * the host client, e.g. default "uploads" and client "c1" give "uploads-c1"; any exception
	 * falls back to the plain default.
	 */
	public String getBucketName() {
		try {
			if(StringUtil.isValid(StorageConfigurations.bucketName()))
				return StorageConfigurations.bucketName();
			else if(AppOffering.isEnterpriseHosted()) 
				return getDefaultBucketName() + "-" + AppOffering.getEnterpriseHostClient();
		} catch(Exception e) {}
		return getDefaultBucketName();
	}
	
	public S3FormBuilder() {}
	
	/**
	 * Errors from either step are logged, not thrown, so callers cannot assume the policy and
	 * signature were set.
	 */
	public void build(HttpServletRequest request) {
		try {
			buildPolicyDocument(request);
			buildSignature();
		} catch(Exception e) {
			s_logger.error("Severe error. MAJOR PROBLEM. Form will not be submitted: " + ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * 60 MiB is 62,914,560 bytes and fits an int, while the 100 GiB value (107,374,182,400) needs
	 * the long operands to avoid overflow.
	 */
	public static long PUBLIC_CONTENT_SIZE = 60 * 1024 * 1024;//60mb
	public static long PRO_CONTENT_SIZE = 300L * 1024L * 1024L;//300mb
	public static long ENTERPRISE_CONTENT_SIZE = 100L * 1024L * 1024L * 1024L; //100gb
	public static String ENTERPRISE_CONTENT_SIZE_TEXT = "100GB";
	
	private static String UPLOAD_DIR = "<<UPLOAD_DIR>>";
	private static String SUCCESS_URL = "<<SUCCESS_URL>>";

	public static final String FT_CONTENT_SIZE_EXCEED_PUBLIC = "Apologies. We are offering this as a free service. Your file size is too large. We recommend:<br/>"
			+ "1. Break down the file in to smaller files and upload once again<br/>"
			+ "2. Please purchase <a href=\"ft-pricing.jsp\"><u>Enterprise Edition</u></a> for 10x faster, secure and unlimited file size uploads";
	public static final String FT_CONTENT_SIZE_EXCEED_ENTERPRISE = 
			"Your file size greater than " + ENTERPRISE_CONTENT_SIZE_TEXT + ". We recommend:<br/>"
			+ "1. Break down the file in to smaller files and upload once again<br/>"
			+ "2. Reach out to " + EmailConfig.supportEmail() + ", if you would like file limit size to be increased."; 
	
	/**
	 * Chosen once at class initialization from the offering.
	 */
	public static final String FT_CONTENT_SIZE_EXCEED = (AppOffering.isEnterprise() || AppOffering.isEnterpriseHosted()) ? 
							FT_CONTENT_SIZE_EXCEED_ENTERPRISE : FT_CONTENT_SIZE_EXCEED_PUBLIC;
	
	/**
	 * The month is zero-padded and the day is not, so month 3, day 5 ends the path with "-03-5/"
	 * after the license root and the encoded enterprise and email segments.
	 */
	public static String getLicenseDir(String enterprise, Calendar cal, String emailId) {
		String monthStr="";
		int month = cal.get(Calendar.MONTH)+1;
		if ( month < 10 )
			monthStr = "0" + month;
		else
			monthStr = String.valueOf(month);
		StringBuilder licenseDir = new StringBuilder();
		licenseDir.append(S3_LICENSE_DIR).append("/").append(CodecUtil.base64Encode(enterprise)).append("/").append(CodecUtil.base64Encode(emailId)).append("/")
			.append(cal.get(Calendar.YEAR))
			.append("-")
			.append(monthStr)
			.append("-")
			.append(cal.get(Calendar.DAY_OF_MONTH))
			.append("/");
		return licenseDir.toString();
	}
	
	/**
	 * buildPolicyDocument calls AppOffering directly, so overriding this method does not change
	 * the limit in the signed policy.
	 */
	public long permittedUploadSize(HttpServletRequest request) {
		return AppOffering.permittedUploadSize(request);
	}

	
	private void buildPolicyDocument(HttpServletRequest request) throws Exception {
		// A test prefix replaces the dated one and skips computing uploadFilePath, which then
		// keeps any earlier value.
		String uploadDir = testMethodGetUploadDir();
		if(!StringUtil.isValid(uploadDir)) {
			Calendar cal = Calendar.getInstance();
			// Parts are unpadded, e.g. 14:05:09 gives "14-5-9".
			String fileSuffix = cal.get(Calendar.HOUR_OF_DAY) + "-" + cal.get(Calendar.MINUTE) + "-" + cal.get(Calendar.SECOND);
			uploadDir = getUploadDir(cal);
			uploadFilePath = getUploadFilePath(cal, uploadDir, fileSuffix);
		}
		long contentSize = AppOffering.permittedUploadSize(request);

		// starts-with limits uploaded keys to uploadDir, and content-length-range caps the size at
		// the permitted byte count.
		policyDocument =
			"{\"expiration\": \"" + EXPIRATION_DATE + "\",  \"conditions\": [    {\"bucket\": \"" + getBucketName() + "\"},"
			+ "    [\"starts-with\", \"$key\", \"" + uploadDir + "\"],"
			+ "    {\"acl\": \"private\"},    {\"success_action_redirect\": \""
			+ getSuccessURL(request) + "\"},"
			+ "    [\"content-length-range\", 0, " + contentSize + "]  ]}";
		// The form and the signature both use this Base64 text, not the raw JSON, with line breaks
		// stripped.
		policyDocument = 
			Base64.getEncoder().encodeToString(policyDocument.getBytes("UTF-8")).replaceAll("\n","").replaceAll("\r","");
	}
	
	private String policyDocument;
	private String signature;
	private String uploadFilePath;
	/**
	 * Keyed by the UTF-8 bytes of whatever the static secret holds at call time, and applied to
	 * the already encoded policy.
	 */
	private void buildSignature() throws Exception {
		Mac hmac = Mac.getInstance("HmacSHA1");
		hmac.init(new SecretKeySpec(AWS_SECRET_KEY.
			getBytes("UTF-8"), "HmacSHA1"));
		signature = Base64.getEncoder().encodeToString(hmac.doFinal(policyDocument.
			getBytes("UTF-8"))).replaceAll("\n", "");
	}
	
	public String getPolicyDocument() {
		return policyDocument;
	}
	
	public String getSignature() {
		return signature;
	}
	
	public String getAWSAccessKey() {
		return AWSAccessKey;
	}
	
	public String getUploadFilePath() {
		return uploadFilePath;
	}
	
	private String testUploadDir;
	public String testMethodGetUploadDir() {
		return testUploadDir;
	}
	
	/**
	 * Set before build to fix the key prefix; a value StringUtil.isValid rejects brings back the
	 * dated prefix.
	 */
	public void testMethodSetUploadDir( String testUploadDir) {
		this.testUploadDir = testUploadDir;
	}

}
