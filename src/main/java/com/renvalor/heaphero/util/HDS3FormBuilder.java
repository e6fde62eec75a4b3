/*
 * Supplies heap-dump-specific settings to the shared S3 upload form builder. These are the default
 * bucket, the page the upload returns to, and the permitted upload size. It also holds file count
 * limits that depend on the edition.
 */
package com.renvalor.heaphero.util;

import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.util.AppOffering;
import com.renvalor.util.S3FormBuilder;

import javax.servlet.http.HttpServletRequest;

public class HDS3FormBuilder extends S3FormBuilder {

    public static String SUCCESS_URL_PATH = "heap-s3-progress.jsp";
    /**
     * Built once at class load, so later changes to SUCCESS_URL_PATH do not reach this suffix.
     */
    public static String SUCCESS_URL_SUFFIX = "/" + HDS3FormBuilder.SUCCESS_URL_PATH;

    public static final String DEFAULT_BUCKET_NAME = "heapherodumps";
    @Override
    public String getDefaultBucketName() {
        return DEFAULT_BUCKET_NAME;
    }

    /**
     * Resolved once at class load from the base builder's getBucketName, which can consult
     * getDefaultBucketName above.
     */
    public static String BUCKET_NAME = new HDS3FormBuilder().getBucketName();

    /**
     * Delimiter between file names, for example:
     *   file1.txt;;file2.txt;;file3.txt
     */
    public static String FILE_NAME_DELIMITER = ";;";

    /**
     * Evaluated once at class load: 4 outside the enterprise editions, 500 in them.
     */
    public static int EDITION_LIMIT = !AppOffering.isEnterprise() && !AppOffering.isEnterpriseHosted() ? 4 : 500;

    /**
     * Limit for the compressed heap dump.
     */
    public static int EDITION_LIMIT_COMPRESSED = !AppOffering.isEnterprise() && !AppOffering.isEnterpriseHosted() ? 1 : 500;


    @Override
    public String getSuccessURL(HttpServletRequest request) {
        return ShareURLUtil.urlPrefix(request) + HDS3FormBuilder.SUCCESS_URL_SUFFIX;
    }

    private static long CONTENT_SIZE = -2147483648L;
    
    @Override
    public long permittedUploadSize(HttpServletRequest request) {
        return CONTENT_SIZE;
    }

}
