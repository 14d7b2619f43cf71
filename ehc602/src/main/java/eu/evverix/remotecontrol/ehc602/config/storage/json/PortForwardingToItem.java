package eu.evverix.remotecontrol.ehc602.config.storage.json;

/**
 * Target side of a forwarding rule: the serial port the service runs on.
 */
public class PortForwardingToItem {
    /**
     * Stays null until setPort is called; no constructor sets it.
     */
    protected String port;

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }
}
