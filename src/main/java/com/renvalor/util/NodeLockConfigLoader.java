/*
 * Loads the node-lock configuration, a set of allowed IP strings, during class initialisation. It
 * reads the local node-locked.json first, and reads the copy in the S3 bucket only when the local
 * one is missing or fails to parse. Static state records the outcome: nodeLockConfigIps holds the
 * config, isBrokenConfig is raised by any failed parse, and nodeLockInitErrorMsg is filled when
 * getConfigData sees that flag. Calling reset and then getConfigData reloads everything from the
 * start.
 */
package com.renvalor.util;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.renvalor.entity.NodeLockConfig;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NodeLockConfigLoader {

    private static final Logger s_logger = LogManager.getLogger(NodeLockConfigLoader.class);

    /**
     * HTML text used both as the exception message and as nodeLockInitErrorMsg when the
     * configuration is broken.
     */
    public static final String INVALID_CONFIG_ERROR_MESSAGE = "<h3>Invalid configuration file</h3> <br/>It seems you have a syntax error in your node-locked.json file. " +
            "<a href=\"https://docs.vendor.example/administration/node-lock-license.html\" target=\"_blank\">Learn</a> how to configure IP address in node-locked.json file. <br/><br/>";

    public static final String NODE_LOCK_CONFIG_LOCATION = "node-locked.json";

    /**
     * Set by parse on any failure and cleared only by reset. A failed local parse leaves it true
     * even when the remote copy then parses.
     */
    public static boolean isBrokenConfig = Boolean.FALSE;

    public static String nodeLockInitErrorMsg = null;

    /**
     * Loaded during class initialisation. loadNodeLockConfig never returns null, so getConfigData
     * reloads only after reset has been called.
     */
    private static NodeLockConfig nodeLockConfigIps  = loadNodeLockConfig();

    /**
     * Throws IllegalAccessException with the HTML message whenever the broken flag is set, even if
     * a usable config was loaded.
     */
    public static NodeLockConfig getConfigData() throws IllegalAccessException {
        if(nodeLockConfigIps == null){
            init();
        }

        if(isBrokenConfig){
            nodeLockInitErrorMsg = INVALID_CONFIG_ERROR_MESSAGE;
            throw new IllegalAccessException(INVALID_CONFIG_ERROR_MESSAGE);
        } else {
            return nodeLockConfigIps;
        }
    }

    /**
     * Any failure falls through to an empty NodeLockConfig, so callers receive an object rather
     * than null.
     */
    private static NodeLockConfig loadNodeLockConfig(){
        try{
            String localNodeLockConfig = loadFromLocalStorage();
            if(localNodeLockConfig != null){
                s_logger.info("node-locked.json loaded from local storage");
                NodeLockConfig nodeLockConfig = parse(localNodeLockConfig);

                if(nodeLockConfig != null){
                    s_logger.info("returning local storage node lock configrations");
                    return nodeLockConfig;
                }
            }

            String remoteNodeLockConfig = loadFromRemoteStorage();
            if(remoteNodeLockConfig != null){
                s_logger.info("node-locked.json loaded from remote storage");
                NodeLockConfig nodeLockConfig = parse(remoteNodeLockConfig);

                if(nodeLockConfig != null){
                    s_logger.info("returning remote storage node lock configrations");
                    return nodeLockConfig;
                }
            }
        }catch (Exception e){
            s_logger.info("Failed to load node lock configurations: "+ ExceptionUtil.getDetails(e));
        }

        return new NodeLockConfig();
    }

    private static String loadFromLocalStorage() {
        return FileUtil.loadPropertiesBF(NODE_LOCK_CONFIG_LOCATION);
    }

    /**
     * Reads node-locked.json as UTF-8 text from the configured bucket. Missing storage
     * configuration or any read error gives null.
     */
    private static String loadFromRemoteStorage() {
        try {
            if(!StorageConfigurations.isS3Configured()){
                s_logger.info(NODE_LOCK_CONFIG_LOCATION + " will not be read from remote storage. Since no storage configuration is present.");
                return null;
            }

            InputStream iStream = S3Reader.getS3InputStream(StorageConfigurations.bucketName(), NODE_LOCK_CONFIG_LOCATION);
            return IOUtils.toString(iStream, StandardCharsets.UTF_8);
        } catch (Exception e) {
            s_logger.info("Failed to read " + NODE_LOCK_CONFIG_LOCATION + " from remote storage.");
            return null;
        }
    }

    /**
     * Expects a JSON object with an "ips" array. Each element becomes a key mapped to TRUE, so
     * duplicates collapse: {"ips":["a","b","a"]} gives a two-key map. A missing "ips" member, or
     * an element that is an object or array, throws, sets the broken flag and returns null.
     */
    public static NodeLockConfig parse(String json){
        try {
            NodeLockConfig nodeLockConfig = new NodeLockConfig();
            JsonObject jsonObject = (new Gson()).fromJson(json, JsonObject.class);

            JsonArray jsonArray = jsonObject.getAsJsonArray("ips");

            Map<String, Boolean> ips = new HashMap<>();

            for(int i = 0; i < jsonArray.size(); i++) {
                ips.put(jsonArray.get(i).getAsString(), Boolean.TRUE);
            }

            nodeLockConfig.setIps(ips);

            return nodeLockConfig;
        }catch(Exception e){
            isBrokenConfig = Boolean.TRUE;

            s_logger.error("Failed to parse NodeLockConfig: "+ ExceptionUtil.getDetails(e));
        }

        return null;
    }

    /**
     * Clears all three static fields, so the next getConfigData call runs init and parses again.
     */
    public static void reset() {
        nodeLockConfigIps = null;
        nodeLockInitErrorMsg = null;
        isBrokenConfig = Boolean.FALSE;
    }

    public static void init() {
        nodeLockConfigIps = loadNodeLockConfig();
    }
}
