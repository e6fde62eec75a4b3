/*
 * Specialises S3FormBuilder with a default bucket name and a success URL formed from the request's
 * URL prefix plus the progress page path; BUCKET_NAME is resolved once, at class load, from a new
 * instance.
 */
package com.renvalor.fastthread.util;

import com.renvalor.util.S3FormBuilder;

import javax.servlet.http.HttpServletRequest;

public class FTS3FormBuilder extends S3FormBuilder
{
	public static String SUCCESS_URL_PATH = "ft-s3-progress.jsp";
	public static String SUCCESS_URL_SUFFIX = "/" + SUCCESS_URL_PATH;
	public static final String DEFAULT_BUCKET_NAME = "fastthreaddumps";
	
	public String getDefaultBucketName(){
		return DEFAULT_BUCKET_NAME;		
	}
	
	public static String BUCKET_NAME = (new FTS3FormBuilder()).getBucketName();
	
	public static String FILE_NAME_DELIMITER = ";;";
	
	public String getSuccessURL(HttpServletRequest request)
	{
		return ShareURLUtil.urlPrefix(request) + SUCCESS_URL_SUFFIX;
	}
}
