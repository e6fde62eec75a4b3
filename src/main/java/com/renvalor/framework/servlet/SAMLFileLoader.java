/*
 * Loads SAML properties from saml.xml by merging a copy read from the configured S3 bucket with a
 * local copy. The merged result is cached in a static field until reset clears it.
 * getSamlProperties loads on first use, and local entries are applied last, so they win on
 * duplicate keys.
 */
package com.renvalor.framework.servlet;

import com.renvalor.util.FileUtil;
import com.renvalor.util.S3Reader;
import com.renvalor.util.StorageConfigurations;

import java.io.InputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SAMLFileLoader {
    private static final Logger s_logger = LogManager.getLogger(SAMLFileLoader.class);

    private static Properties s_samlProperties;

    /**
     * Fills the cache lazily; loadSamlProperties returns a Properties object, empty when neither
     * source yields one, so the cache is set after the first call.
     */
    protected static Properties getSamlProperties() {
        if (s_samlProperties == null) {
            s_samlProperties = SAMLFileLoader.loadSamlProperties();
        }
        return s_samlProperties;
    }

    protected static Properties loadSamlProperties() {
        s_logger.info("saml.xml initialization started");
        // combine properties from remote and local storage; local values override remote ones
        Properties samlProperty = new Properties();

        // read saml.xml from S3
        Properties remoteSamlProperty = loadFromRemoteStorage();
        if (remoteSamlProperty != null) {
            s_logger.info("saml.xml loaded from remote storage");
            samlProperty.putAll(remoteSamlProperty);
        }

        // read local file
        Properties localSamlProperty = loadFromLocalStorage();
        if (localSamlProperty != null) {
            s_logger.info("saml.xml loaded from local storage");
            // Applied after the remote copy, so a key present in both keeps the local value; for
            // example, auth.saml=false locally overrides true from S3.
            samlProperty.putAll(localSamlProperty);
        }

        return samlProperty;

    }

    private static Properties loadFromRemoteStorage() {
        try {
            if (!StorageConfigurations.isS3Configured()) {
                s_logger.info("saml.xml will not be read from remote storage. Since no storage configuration is present.");
                return null;
            }

            // The stream is parsed with Properties.loadFromXML, so saml.xml must use the Java XML
            // properties format; any failure, including a missing object, gives null.
            InputStream iStream = S3Reader.getS3InputStream(StorageConfigurations.bucketName(), "saml.xml");
            Properties remoteSamlProperty = new Properties();
            remoteSamlProperty.loadFromXML(iStream);
            return remoteSamlProperty;
        } catch (Exception e) {
            s_logger.info("Failed to read saml.xml from remote storage.");
            return null;
        }
    }

    private static Properties loadFromLocalStorage() {
        return FileUtil.loadSamlProperties();
    }

    /**
     * Clears the cache so the next getSamlProperties call reads both sources again.
     */
    public static void reset() {
        s_samlProperties = null;
    }

}
