/*
 * Supplies S3 upload form settings: a fixed default bucket name, and a success URL that points at
 * a progress page under the request's URL prefix.
 */
package com.renvalor.diamondgc.util;

import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.util.S3FormBuilder;

import javax.servlet.http.HttpServletRequest;

public class GCEasyS3FormBuilder extends S3FormBuilder {
	public static final String DEFAULT_BUCKET_NAME     = "gceasydumps";
	
	@Override
	public String getDefaultBucketName() {
		return DEFAULT_BUCKET_NAME;
	}

	/**
	 * Resolved once when the class loads, by asking a fresh instance for its bucket name.
	 */
	public static String BUCKET_NAME = new GCEasyS3FormBuilder().getBucketName();
	public static String SUCCESS_URL_PATH = "gc-easy-s3-progress.jsp";
	public static String SUCCESS_URL_SUFFIX = "/" + SUCCESS_URL_PATH; 
	
	
	@Override
	public String getSuccessURL(HttpServletRequest request) {
		return ShareURLUtil.urlPrefix(request) + SUCCESS_URL_SUFFIX;
	}


	
}
