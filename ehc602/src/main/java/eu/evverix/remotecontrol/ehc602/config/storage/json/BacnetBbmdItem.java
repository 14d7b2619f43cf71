package eu.evverix.remotecontrol.ehc602.config.storage.json;

/**
 * One entry of a BACnet agent's BBMD table; def marks the entries the program adds itself.
 */
public class BacnetBbmdItem {
    protected String ip_addr;
    protected String ip_mask;
    /**
     * The port is stored as given, with no range check.
     */
    protected int port;
    protected boolean valid;
    protected boolean def;

    /**
     * Fields are set only here and have no setters, so an entry is changed by replacing it.
     */
    public BacnetBbmdItem(String ip_addr, String ip_mask, int port, boolean valid, boolean def)
    {
        this.ip_addr = ip_addr;
        this.ip_mask = ip_mask;
        this.port = port;
        this.valid = valid;
        this.def = def;
    }

    public String getIp_addr() {
        return ip_addr;
    }

    public String getIp_mask() {
        return ip_mask;
    }

    public int getPort() {
        return port;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isDef() {
        return def;
    }
}
