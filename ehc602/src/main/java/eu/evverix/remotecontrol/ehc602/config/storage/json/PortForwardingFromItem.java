/*
 * Source side of a port forwarding rule: a port name, an IP port number and an IP protocol string,
 * each with a plain getter and setter for JSON mapping.
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

public class PortForwardingFromItem {
    protected String port;
    protected int IPPort;
    protected String IPProtocol;

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public int getIPPort() {
        return IPPort;
    }

    public void setIPPort(int IPPort) {
        this.IPPort = IPPort;
    }

    public String getIPProtocol() {
        return IPProtocol;
    }

    public void setIPProtocol(String IPProtocol) {
        this.IPProtocol = IPProtocol;
    }
}
