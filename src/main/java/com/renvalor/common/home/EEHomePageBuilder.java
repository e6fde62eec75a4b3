/*
 * Answers two licensing questions through static methods: whether a product is among the
 * configured products, and which API key to use. The key falls back to a fixed default whenever
 * the license gives none or the lookup fails.
 */
package com.renvalor.common.home;

import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.Product;
import com.renvalor.util.StringUtil;
import com.websina.license.LicenseManager;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EEHomePageBuilder {
	private static final Logger s_logger = LogManager.getLogger(EEHomePageBuilder.class);
	public static final String DEFAULT_API_KEY = "YOUR-DEFAULT-API-KEY";
	
	/**
	 * Returns false both when the product is absent and when reading the configured products
	 * throws, so callers cannot tell the two apart.
	 */
	public static boolean isSubscribed(Product product) {
		
		try {
			List<Product> products = LCFilter.getConfiguredProducts();
			if(products.contains(product)){
				return Boolean.TRUE;
			}
			s_logger.info("License subscription hasn't been purchased for " + product);
			
		} catch (Exception e) {
			s_logger.error("Failed in isSubscribed: " + ExceptionUtil.getDetails(e));
		}

		return Boolean.FALSE;
	}
	
	public static String getApiKey(){
		try {
			LicenseManager manager = LicenseManager.getInstance();
			String licenseAPIKey = manager.getFeature("UserNo");
			
			 if( !StringUtil.isValid(licenseAPIKey)) {
				 return DEFAULT_API_KEY;
			 }	
			 
			 return licenseAPIKey;
			
		} catch (Exception e) {
			s_logger.error("Failed to retrive API - "+ ExceptionUtil.getDetails(e));
			return DEFAULT_API_KEY;
		}	
	}

}
