package eu.evverix.remotecontrol.ehc602.config.storage.json;

import java.util.UUID;

/**
 * YLC700 control unit record; connection is the port it is reached on (rs485_1, rs485_2 or an
 * eth port, then through ip). The id is stored as a string, as in MonitoringItem.
 */
public class YlcItem implements Comparable<YlcItem> {

    protected String id;
    protected boolean enabled;
    protected String description;
    protected String connection;
    protected int address;
    protected String ip;
    protected boolean enableDatalogger;

    /**
     * Parsed on every call, so a null or malformed stored id throws here rather than when the file
     * is loaded.
     */
    public UUID getId() {
        return UUID.fromString(this.id);
    }

    public void setId(UUID id) {
        // A null id throws at toString, before anything is stored.
        this.id = id.toString();
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getConnection() {
        return connection;
    }

    public void setConnection(String connection) {
        this.connection = connection;
    }

    public int getAddress() {
        return address;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public boolean getEnableDatalogger() {
        return enableDatalogger;
    }

    public void setEnableDatalogger(boolean enableDatalogger) {
        this.enableDatalogger = enableDatalogger;
    }

    /**
     * Orders the units by slave address.
     */
    @Override
    public int compareTo(YlcItem ylcItem) {
        // Integer.compare avoids the overflow that subtracting two addresses could give. Units on
        // the same address compare equal, and the stable sort keeps their relative order.
        return Integer.compare(this.address, ylcItem.address);
    }
}
