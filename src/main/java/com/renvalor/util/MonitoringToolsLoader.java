/*
 * Keeps one process-wide monitoring configuration, parsed with Gson from a JSON file and loaded
 * eagerly when the class initialises. Loading tries the local copy first and reads remote storage
 * only when the local text is not valid. If both fail or parsing throws, a default object with
 * agent port 8085 and https is used rather than null. After parsing, a missing port or protocol is
 * filled with the same defaults. reset clears the cache so that the next getMonitoringConfigData
 * call reloads it.
 */
package com.renvalor.util;

import com.google.gson.Gson;
import com.renvalor.entity.monitoringtool.MonitoringToolsConfigData;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MonitoringToolsLoader {
    private static final Logger s_logger = LogManager.getLogger(MonitoringToolsLoader.class);
    public static final String HTTPS = "https";
    public static final String YC_AGENT_PORT = "8085";
    public static final String MONITORING_INTEG_CONFIG = "monitoring-tools.json";

    /**
     * loadMonitoringToolsConfig catches Exception itself, so a read or parse failure yields the
     * defaults instead of failing class initialisation.
     */
    private static MonitoringToolsConfigData monitoringToolsConfig = loadMonitoringToolsConfig();

    public static MonitoringToolsConfigData getMonitoringConfigData(){
        try {
            // The field is null only after reset(); the reloaded result is cached, so later calls
            // reuse it until the next reset.
            if(monitoringToolsConfig == null){
                s_logger.info("Loading fresh monitoring-tools.json");
                monitoringToolsConfig = loadMonitoringToolsConfig();
            }
            return monitoringToolsConfig;
        } catch (Exception e) {
            s_logger.error("Failed to read monitoring-tools.json config file - "+ ExceptionUtil.getDetails(e));
        }
        // This is reached only if the reload throws. The field then stays null and this default is
        // not cached, so the next call tries loading again.
        return new MonitoringToolsConfigData(YC_AGENT_PORT, HTTPS, null, null, null);
    }

    private static MonitoringToolsConfigData loadMonitoringToolsConfig(){
        try {
            String localJsonStr = loadFromLocalStorage();
            if(StringUtil.isValid(localJsonStr)){
                return getConfigObject(localJsonStr);
            }
            String remoteJsonStr = loadFromRemoteStorage();
            if(StringUtil.isValid(remoteJsonStr)){
                return getConfigObject(remoteJsonStr);
            }
        }catch(Exception e){
            s_logger.error("Failed to read monitoring-tools.json config file from local/remote - "+ ExceptionUtil.getDetails(e));
        }
        return new MonitoringToolsConfigData(YC_AGENT_PORT, HTTPS, null, null, null);
    }

    private static MonitoringToolsConfigData getConfigObject(String monitoringToolsJsonStr){
        try {
            MonitoringToolsConfigData monitoringConfig = new Gson().fromJson(monitoringToolsJsonStr, MonitoringToolsConfigData.class);
            // Writing back the getter results replaces a null port or protocol with 8085 or https
            // and keeps values that are set. If Gson yields null, this call throws and the catch
            // returns the defaults.
            monitoringConfig.setYcAgentPort(getAgentPort(monitoringConfig));
            monitoringConfig.setYcAgentProtocol(getActionAPIProtocol(monitoringConfig));
            return monitoringConfig;
        } catch (Exception e) {
            s_logger.error("Failed to read the yc agent port from the json - "+ ExceptionUtil.getDetails(e));
        }
        return new MonitoringToolsConfigData(YC_AGENT_PORT, HTTPS, null, null, null);
    }

    /**
     * This null-safe accessor serves both the parser and callers; a missing object or port yields
     * 8085.
     */
    public static String getAgentPort(MonitoringToolsConfigData monitoringConfigData){
        try {
            if(monitoringConfigData == null || monitoringConfigData.getYcAgentPort() == null){
                return YC_AGENT_PORT;
            } else {
                return monitoringConfigData.getYcAgentPort();
            }
        } catch (Exception e) {
            s_logger.error("Failed to get the yc agent port from "+MONITORING_INTEG_CONFIG+" - "+ ExceptionUtil.getDetails(e));
        }
        return YC_AGENT_PORT;
    }

    public static String getActionAPIProtocol(MonitoringToolsConfigData monitoringConfigData){
        try {
            if(monitoringConfigData == null || monitoringConfigData.getYcAgentProtocol() == null){
                return HTTPS;
            } else {
                return monitoringConfigData.getYcAgentProtocol();
            }
        } catch (Exception e) {
            s_logger.error("Failed to get the protocol for action api from "
                    +MONITORING_INTEG_CONFIG+" - "+ ExceptionUtil.getDetails(e));
        }
        return HTTPS;
    }

    /**
     * Unlike port and protocol, there is no default key, so absence is reported as an empty string
     * rather than null.
     */
    public static String getNewRelicAPIKey(MonitoringToolsConfigData monitoringConfigData){
        try {
            if(monitoringConfigData == null || monitoringConfigData.getNewRelicApiKey() == null){
                return "";
            } else {
                return monitoringConfigData.getNewRelicApiKey();
            }
        } catch (Exception e) {
            s_logger.error("Failed to get the new relic api key from "+MONITORING_INTEG_CONFIG+" - "+ ExceptionUtil.getDetails(e));
        }
        return "";
    }

    /**
     * As with the key, a missing object or URL yields an empty string, so callers can test
     * emptiness instead of null.
     */
    public static String getELKApiUrl(MonitoringToolsConfigData monitoringConfigData){
        try {
            if(monitoringConfigData == null || monitoringConfigData.getELKApiUrl() == null){
                return "";
            } else {
                return monitoringConfigData.getELKApiUrl();
            }
        } catch (Exception e) {
            s_logger.error("Failed to get the ELK api url from "+MONITORING_INTEG_CONFIG+" - "+ ExceptionUtil.getDetails(e));
        }
        return "";
    }

    private static String loadFromLocalStorage() {
        return FileUtil.loadPropertiesBF(MONITORING_INTEG_CONFIG);
    }

    private static String loadFromRemoteStorage() {
        try {
            // Without storage configuration this returns null, so the loader falls through to the
            // default object.
            if(!StorageConfigurations.isStorageConfigured()) {
                s_logger.info(MONITORING_INTEG_CONFIG+" will not be read from remote storage. Since no storage configuration is present.");
                return null;
            }
            StorageReader reader = StorageUtil.getReader();
            InputStream iStream = reader.getStorageInputStream(StorageConfigurations.bucketName(), MONITORING_INTEG_CONFIG);
            // The whole object is decoded as UTF-8; any failure from the reader or decoding is
            // logged at info level and becomes null.
            return IOUtils.toString(iStream, StandardCharsets.UTF_8);
        } catch (Exception e) {
            s_logger.info("Failed to read " + MONITORING_INTEG_CONFIG + " from remote storage.");
        }
        return null;
    }

    /**
     * This does not reload by itself; the next getMonitoringConfigData call performs a fresh
     * local-then-remote load.
     */
    public static void reset() {
        monitoringToolsConfig = null;
    }
}
