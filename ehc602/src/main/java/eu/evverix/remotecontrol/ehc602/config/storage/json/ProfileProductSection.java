/*
 * Holds the product settings of the profile as plain fields with getters and setters: id, name,
 * hostname, update URL, feature flags, wifi settings, language and timezone. Nothing is checked or
 * defaulted, so unset strings read back null, flags false and id 0.
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

/**
 * Product section of the factory profile.
 */
public class ProfileProductSection {

    private int id;
    private String name;
    private String hostname;
    private String updateURL;
    private boolean bemsEnabled;
    private boolean wifiPersistent;
    /**
     * wifiTimeout is kept as a String rather than a number, so parsing it, and handling a value
     * that fails to parse, falls to the code that reads it.
     */
    private String wifiTimeout;
    private String language;
    private String timezone;
    private boolean httpsEnabled;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    /**
     * updateURL is a plain String; it is neither parsed nor validated as a URL here.
     */
    public String getUpdateURL() {
        return updateURL;
    }

    public void setUpdateURL(String updateURL) {
        this.updateURL = updateURL;
    }

    public boolean isBemsEnabled() {
        return bemsEnabled;
    }

    public void setBemsEnabled(boolean bemsEnabled) {
        this.bemsEnabled = bemsEnabled;
    }

    public boolean isWifiPersistent() {
        return wifiPersistent;
    }

    public void setWifiPersistent(boolean wifiPersistent) {
        this.wifiPersistent = wifiPersistent;
    }

    public String getWifiTimeout() {
        return wifiTimeout;
    }

    public void setWifiTimeout(String wifiTimeout) {
        this.wifiTimeout = wifiTimeout;
    }

    /**
     * Stored independently of LocalizationSection; changing one does not update the other.
     */
    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public boolean isHttpsEnabled() {
        return httpsEnabled;
    }

    public void setHttpsEnabled(boolean httpsEnabled) {
        this.httpsEnabled = httpsEnabled;
    }
}
