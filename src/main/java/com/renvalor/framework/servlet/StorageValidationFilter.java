/*
 * Sends each request that reaches this filter to an error page while the storage check fails, and
 * lets it through otherwise. isValid caches only a passing result, so a failed check is retried on
 * each later request until one passes. The check passes without touching storage for the
 * enterprise-hosted and free offerings. When S3 is configured, it writes a small test file and
 * reads it back. The error text is built on the first failure and reused after that.
 */
package com.renvalor.framework.servlet;

import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.UserErrorUtil;
import com.renvalor.ycrash.storage.AWSS3Handler;
import com.renvalor.ycrash.storage.StorageHandler;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StorageValidationFilter implements Filter {

	/**
	 * Null until the first check; once true it is never checked again, while false makes the next
	 * call check again.
	 */
	private static Boolean s_isValid;
	private static String s_errorMsg;
	/**
	 * The single line written to the test file and looked for when the file is read back.
	 */
	private static final String CONTENT = "Test";

	public void init(FilterConfig filterConfig) throws ServletException {}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {

		// On failure the chain is not called, so no later filter or servlet sees the request.
		if(!isValid()) {
			UserErrorUtil.routeToErrorPage(errorMessage(),request.getServletContext(), (HttpServletRequest) request, (HttpServletResponse) response, App.NO_APP);
			return;
		}

		filterChain.doFilter(request, response);
	}

	public void destroy() {}

	/**
	 * Returns whether the storage permission is valid or not
	 * 
	 * @return
	 */
	public static boolean isValid() {

		if(s_isValid != null && s_isValid) {
			return Boolean.TRUE;
		}

		// Two threads can both reach this line; validateConnection is synchronized, so their
		// checks run one after another.
		s_isValid = validateConnection();

		return s_isValid;
	}

	/**
	 * Returns whether the storage connection is valid or not
	 * 
	 * @return
	 */
	private static synchronized boolean validateConnection() {
		try {
			if(AppOffering.isEnterpriseHosted() || AppOffering.isFree()) {
				return Boolean.TRUE;
			}

			if(StorageConfigurations.isS3Configured()) {
				return validateRemoteStorageConnection();
			}
		} catch(Exception e) {
			// Any exception above is logged and ends in the true below, so only
			// validateRemoteStorageConnection returning false makes the result false.
			LCFilter.s_logger.error("Storage connection validation failed: " + ExceptionUtil.getDetails(e));
		}

		return Boolean.TRUE;
	}

	public static synchronized boolean validateRemoteStorageConnection() {
		try {
			StorageHandler s3 = AWSS3Handler.getInstance();

			String storageFilePath = s3.ycRootDir() + s3.separator() + "entity" + s3.separator() + "storage-test.txt";
			s3.create(storageFilePath, Arrays.asList(CONTENT));

			List<String> content = s3.read(storageFilePath);
			if(content.contains(CONTENT)) {
				return Boolean.TRUE;
			}
		} catch(Exception e) {
			// Failures while creating or reading are logged without details and reported as false.
			LCFilter.s_logger.error("Storage connection failed!");
		}

		return Boolean.FALSE;
	}

	/**
	 * Returns error message depending on whether storage is remote or local
	 * 
	 * @return
	 */
	private static String errorMessage() {
		if(s_errorMsg != null) {
			return s_errorMsg;
		}

		// Chosen by storage kind: remote storage gets HTML with numbered hints and an escaped
		// sample storage.xml, and local storage gets a line naming the root directory whose
		// permissions to check.
		s_errorMsg = StoreMan.isRemoteStorage() ?
				"Failed to connect with remote storage."
						+ "<br/> 1. Check proper permissions/access are given to the remote storage"
						+ "<br/>2. Validate whether correct credentials are specified in storage.xml. Here is a sample configuration"
						+ "<br/><br/><i>&lt;?xml version=\"1.0\" encoding=\"UTF-8\"?&gt;"
						+ "<br/>&lt;!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\"&gt;"
						+ "<br/>&lt;properties&gt;"
						+ "<br/>  &lt;entry key=\"s3.endPointURL\"&gt;https://s3.us-west-1.amazonaws.com&lt;/entry&gt;"
						+ "<br/>	 &lt;entry key=\"s3.region\"&gt;us-west-1&lt;/entry&gt;"
						+ "<br/>  &lt;entry key=\"s3.bucketName\"&gt;my-bucket&lt;/entry&gt;"
						+ "<br/>	 &lt;entry key=\"s3.accessKey\"&gt;YOUR_ACCESS_KEY&lt;/entry&gt;"
						+ "<br/>	 &lt;entry key=\"s3.secreteKey\"&gt;YOUR_SECRET_KEY&lt;/entry&gt;"
						+ "<br/>&lt;/properties&gt;<br/></i>" :
							"Failed to access " + StoreMan.rootDir() + ". Check whether proper read/write permissions is given";

						return s_errorMsg;
	}
}
