/*
 * Loads threshold settings from a JSON file, trying local storage first, then an S3 bucket, and
 * falling back to a default ThresholdSettings when both are missing or unparsable. The result
 * lives in one static field filled when the class loads. reset clears it so the next settings()
 * call reloads through init, while calling init reloads at once.
 */
package com.renvalor.util;

import com.google.gson.Gson;
import com.renvalor.entity.threshold.ThresholdSettings;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThresholdLoader {


    private static final Logger s_logger = LogManager.getLogger(ThresholdLoader.class);

    /**
     * Filled during class initialization, so s_logger must stay declared above it; the location
     * string is a compile-time constant and is inlined, so its place below does not matter.
     */
    private static ThresholdSettings s_thresholdSettings = loadThresholdSettings();

    public static final String THRESHOLD_SETTINGS_LOCATION = "threshold-settings.json";

    public static ThresholdSettings settings() {
        if (s_thresholdSettings == null) {
            init();
        }
        return s_thresholdSettings;
    }

    /**
     * A source is used only if its text is non-null and parses to a non-null object; otherwise,
     * and on any exception, the default instance is returned, so the result is never null.
     */
    private static ThresholdSettings loadThresholdSettings() {
        s_logger.info("threshold-settings.json initialization started");
        try {
            String localSettingsJson = loadFromLocalStorage();
            if (localSettingsJson != null) {
                s_logger.info("threshold-settings.json loaded from local storage");
                ThresholdSettings localSettings = parse(localSettingsJson);

                if (localSettings != null) {
                    s_logger.info("returning local storage threshold settings");
                    return localSettings;
                }
            }

            String remoteSettingsJson = loadFromRemoteStorage();
            if (remoteSettingsJson != null) {
                s_logger.info("threshold-settings.json loaded from remote storage");
                ThresholdSettings remoteSettings = parse(remoteSettingsJson);

                if (remoteSettings != null) {
                    s_logger.info("returning remote storage threshold settings");
                    return remoteSettings;
                }
            }
        } catch (Exception e) {
            s_logger.info("Failed to load threshold settings: " + ExceptionUtil.getDetails(e));
        }
        return new ThresholdSettings();
    }

    /**
     * Returns null without a network call when S3 is not configured; read failures are logged and
     * also give null, letting the caller fall back to defaults.
     */
    private static String loadFromRemoteStorage() {
        try {
            if (!StorageConfigurations.isS3Configured()) {
                s_logger.info("threshold-settings.json will not be read from remote storage. Since no storage configuration is present.");
                return null;
            }
            InputStream iStream = S3Reader.getS3InputStream(StorageConfigurations.bucketName(), THRESHOLD_SETTINGS_LOCATION);
            return IOUtils.toString(iStream, StandardCharsets.UTF_8);
        } catch (Exception e) {
            s_logger.info("Failed to read " + THRESHOLD_SETTINGS_LOCATION + " from remote storage.");
        }
        return null;
    }

    /**
     * Malformed JSON gives null instead of an exception, which loadThresholdSettings treats like a
     * missing source.
     */
    public static ThresholdSettings parse(String json) {
        try{
            return new Gson().fromJson(json, ThresholdSettings.class);
        } catch (Exception e) {
            s_logger.error("Failed to parse ThresholdSettings: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    private static String loadFromLocalStorage() {
        return FileUtil.loadPropertiesBF(THRESHOLD_SETTINGS_LOCATION);
    }

    public static void reset() {
        s_thresholdSettings = null;
    }

    public static void init() {
        s_thresholdSettings = loadThresholdSettings();
    }

}
