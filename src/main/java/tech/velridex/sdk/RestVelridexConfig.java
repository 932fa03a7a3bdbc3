/*
 * Holds the SDK configuration returned by the config endpoint, mapped by Gson from JSON fields of
 * the same names. Every field carries @Expose, so each is read even when Gson requires that
 * annotation. A field missing from the JSON keeps its Java default: null for the strings, 0 for
 * the ints and false for the booleans. Getters return the stored values, and setters change only
 * this object.
 */
package tech.velridex.sdk;

import com.google.gson.annotations.Expose;

class RestVelridexConfig {

    @Expose
    private String url;

    @Expose
    private String apiKey;

    /**
     * An absent apiVersion reads as 0, and nothing here tells that apart from a real 0 sent by the
     * server; the same holds for every int field.
     */
    @Expose
    private int apiVersion;

    @Expose
    private int gpsPollTime;

    @Expose
    private int serverPollTime;

    /**
     * False when the JSON omits it, so a response without this field reads as disabled.
     */
    @Expose
    private boolean enabled;

    @Expose
    private String reset;

    @Expose
    private String privacyText;

    @Expose
    private boolean automaticallyDisplayPrivacyView;

    @Expose
    private int distanceTolerance;

    @Expose
    private int numberOfPayloads;

    @Expose
    private int perDays;

    @Expose
    private int batteryPercentage;

    public int getGpsPollTime() {
        return gpsPollTime;
    }

    public void setGpsPollTime(int gpsPollTime) {
        this.gpsPollTime = gpsPollTime;
    }

    public int getServerPollTime() {
        return serverPollTime;
    }

    public void setServerPollTime(int serverPollTime) {
        this.serverPollTime = serverPollTime;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public int getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(int apiVersion) {
        this.apiVersion = apiVersion;
    }

    public String getReset() {
        return reset;
    }

    public void setReset(String reset) {
        this.reset = reset;
    }

    public String getPrivacyText() {
        return privacyText;
    }

    public int getNumberOfPayloads() {
        return numberOfPayloads;
    }

    public void setNumberOfPayloads(int numberOfPayloads) {
        this.numberOfPayloads = numberOfPayloads;
    }

    public int getPerDays() {
        return perDays;
    }

    public void setPerDays(int perDays) {
        this.perDays = perDays;
    }

    public int getBatteryPercentage() {
        return batteryPercentage;
    }

    public void setBatteryPercentage(int batteryPercentage) {
        this.batteryPercentage = batteryPercentage;
    }
}
