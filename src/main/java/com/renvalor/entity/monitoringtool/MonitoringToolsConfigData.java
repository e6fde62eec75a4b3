/*
 * Holds the string settings for monitoring integrations: an agent port and protocol, a New Relic
 * key and URL, and an ELK endpoint with its auth token. Callers fill it through the empty
 * constructor plus setters or through the five-argument constructor, and nothing is validated, so
 * any field may be null.
 */
package com.renvalor.entity.monitoringtool;

public class MonitoringToolsConfigData {
    /**
     * Kept as text; callers must parse it, and nothing checks it is a valid port.
     */
    private String ycAgentPort;
    private String ycAgentProtocol;
    private String newRelicApiKey;
    private String newRelicApiUrl;
    private String elkAuthToken;
    private String elkApiUrl;
    
    public MonitoringToolsConfigData() {
        super();
    }
    
    /**
     * The last two arguments are the ELK token then the URL; both are Strings, so swapping them
     * still compiles.
     */
    public MonitoringToolsConfigData(String ycAgentPort, String ycAgentProtocol, String newRelicApiKey, String elkAuthToken, String elkApiUrl) {
        super();
        this.ycAgentPort = ycAgentPort;
        this.ycAgentProtocol = ycAgentProtocol;
        this.newRelicApiKey = newRelicApiKey;
        this.elkAuthToken = elkAuthToken;
        this.elkApiUrl = elkApiUrl;
    }

    public String getYcAgentPort() {
        return ycAgentPort;
    }

    public void setYcAgentPort(String ycAgentPort) {
        this.ycAgentPort = ycAgentPort;
    }

    public String getYcAgentProtocol() {
        return ycAgentProtocol;
    }

    public void setYcAgentProtocol(String ycAgentProtocol) {
        this.ycAgentProtocol = ycAgentProtocol;
    }

    public String getNewRelicApiUrl() {
        return newRelicApiUrl;
    }

    public String getNewRelicApiKey() {
        return newRelicApiKey;
    }

    public void setNewRelicApiKey(String newRelicApiKey) {
        this.newRelicApiKey = newRelicApiKey;
    }

    /**
     * These accessors use an upper-case ELK prefix, so their bean property names differ from the
     * field names.
     */
    public String getELKApiUrl() {
        return elkApiUrl;
    }

    public void setELKApiUrl(String elkApiUrl) {
        this.elkApiUrl = elkApiUrl;
    }

    public String getELKAuthToken() {
        return elkAuthToken;
    }

    public void setELKAuthToken(String elkAuthToken) {
        this.elkAuthToken = elkAuthToken;
    }
}
