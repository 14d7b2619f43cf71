/*
 * Represents one monitored device as stored in monitoring.json. It has fixed fields for identity,
 * addressing and protocol, plus a free map of string options that subclasses read and write as
 * int, boolean, float or string through the protected helpers. Ids and connections are kept as
 * UUID text and converted on each get or set. Items sort by virtual address, and two items are
 * equal when their id text matches.
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

import com.fasterxml.jackson.annotation.JsonIgnore;

import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.util.HashMap;
import java.util.UUID;

public class MonitoringItem implements Comparable<MonitoringItem> {

    /**
     * Holds the UUID in string form; getId parses it on every call, so a value that isn't a valid
     * UUID string makes getId throw IllegalArgumentException.
     */
    protected String id;

    protected boolean enabled;
    protected String category;
    protected String model;
    protected int address;
    protected String protocol;
    protected String connection;
    protected String isExposed;
    protected int virtualAddress;
    protected String description;
    protected String automaticallyAdded;
    protected int radioPollingPeriod;

    /**
     * Stores every option value as text; the typed getters parse it on read and fall back to a
     * default when the key is absent or parsing fails.
     */
    protected HashMap<String, String> options;

    public void setId(UUID id) {
        this.id = id.toString();
    }

    public UUID getId() {
        return UUID.fromString(this.id);
    }

    public int getVirtualAddress() {
        return virtualAddress;
    }

    public void setVirtualAddress(int virtualAddress) {
        this.virtualAddress = virtualAddress;
    }

    public String getIsExposed() {
        return isExposed;
    }

    public void setIsExposed(String isExposed) {
        this.isExposed = isExposed;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public int getAddress() {
        return address;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    /**
     * Uses the same conversion as getId: the stored string is parsed into a UUID on every call.
     */
    public UUID getConnection() {
        return UUID.fromString(this.connection);
    }

    public void setConnection(UUID connection) {
        this.connection = connection.toString();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAutomaticallyAdded() {
        return automaticallyAdded;
    }

    public void setAutomaticallyAdded(String value) {
        this.automaticallyAdded = value;
    }

    public int getRadioPollingPeriod() {
        return radioPollingPeriod;
    }

    public void setRadioPollingPeriod(int radioPollingPeriod) {
        this.radioPollingPeriod = radioPollingPeriod;
    }

    public HashMap<String, String> getOptions() {
        return options;
    }

    public void setOptions(HashMap<String, String> options) {
        this.options = options;
    }

    @JsonIgnore
    @Override
    public int compareTo(MonitoringItem monitoringItem) {
        // Sorts in ascending order of virtual address: an item at 3 compared with one at 7 gives
        // -4, so it sorts first.
        return (this.getVirtualAddress() - monitoringItem.getVirtualAddress());
    }

    @JsonIgnore
    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;

        if (object == null)
            return false;

        MonitoringItem monitoringItem = (MonitoringItem) object;
        // Equality depends only on the id text, so two items with the same id but different other
        // fields are equal.
        return this.id.equals(monitoringItem.id);
    }

    @JsonIgnore
    @Override
    public int hashCode() {
        // Hashes the parsed UUID; equal id strings parse to equal UUIDs, so this agrees with
        // equals.
        return UUID.fromString(this.id).hashCode();
    }

    /*
     * Options - convenient way of storing and retrieving VALUES
     * - int
     * - bool
     * - float
     * - string
     */
    protected int getOptionAsInt(String key, int defaultValue) {
        // Example: "12" returns 12; a missing key returns the default without logging; "abc" logs
        // the NumberFormatException and returns the default.
        try {
            if (!this.options.containsKey(key))
                return defaultValue;

            return Integer.parseInt(this.options.get(key));
        } catch (NumberFormatException exception) {
            Logger.logException(exception);
        }

        return defaultValue;
    }

    protected void setOption(String key, int value) {
        setOption(key, Integer.toString(value));
    }

    protected boolean getOptionAsBoolean(String key) {
        try {
            if (!this.options.containsKey(key))
                return false;

            // Only the text "true", in any letter case, gives true; any other value or a missing
            // key gives false.
            return Boolean.parseBoolean(this.options.get(key));
        } catch (NumberFormatException exception) {
            Logger.logException(exception);
        }

        return false;
    }

    protected void setOption(String key, boolean value) {
        setOption(key, Boolean.toString(value));
    }

    protected float getOptionAsFloat(String key, float defaultValue) {
        try {
            if (!this.options.containsKey(key))
                return defaultValue;

            // Example: "1.5" gives 1.5f; a non-numeric value is logged and the default is
            // returned.
            return Float.parseFloat(this.options.get(key));
        } catch (NumberFormatException exception) {
            Logger.logException(exception);
        }

        return defaultValue;
    }

    protected void setOption(String key, float value) {
        setOption(key, Float.toString(value));
    }

    /**
     * Returns an empty string for a missing key, never null.
     */
    protected String getOptionAsString(String key) {
        String ret = this.options.get(key);
        return ret == null ? "" : ret;
    }

    /**
     * Whether or not the key already exists, it ends up mapped to the new value. The typed
     * overloads above all end here after converting with toString, for example 2.5f is stored as
     * "2.5".
     */
    protected void setOption(String key, String value) {
        if (this.options.containsKey(key))
            this.options.replace(key, value);
        else
            this.options.put(key, value);
    }
    /*
     * End of options
     */
}
