package com.renvalor.framework.servlet;

import com.onelogin.saml2.settings.Saml2Settings;
import com.onelogin.saml2.settings.SettingsBuilder;
import com.renvalor.util.URLBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the OneLogin SAML settings from saml.xml; the service provider's entity id and
 * assertion consumer URL default to this server's address when saml.xml leaves them out.
 */
public class SAMLSettingsLoader {

	public static final String SP_ENTITY_ID = "onelogin.saml2.sp.entityid";
	public static final String SP_ACS_URL = "onelogin.saml2.sp.assertion_consumer_service.url";

	public static Saml2Settings loadSAMLSettings(HttpServletRequest request) {
		Map<String, Object> values = new HashMap<>();
		Properties samlProperties = SAMLFileLoader.getSamlProperties();
		if (samlProperties != null) {
			for (String key : samlProperties.stringPropertyNames()) {
				values.put(key, samlProperties.getProperty(key));
			}
		}
		String prefix = URLBuilder.urlPrefix(request);
		values.putIfAbsent(SP_ENTITY_ID, prefix);
		values.putIfAbsent(SP_ACS_URL, prefix + "/");
		return new SettingsBuilder().fromValues(values).build();
	}
}
