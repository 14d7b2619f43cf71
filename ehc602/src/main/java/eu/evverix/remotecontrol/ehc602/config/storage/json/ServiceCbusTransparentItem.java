/*
 * C-Bus variant of the transparent serial service. It adds settings for a server connection: an
 * enable flag, a URL and a port.
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

public class ServiceCbusTransparentItem extends ServiceTransparentItem {
    protected boolean serverEnabled;
    protected String serverUrl;
    protected int serverPort;

    public boolean isServerEnabled() {
        return serverEnabled;
    }

    public void setServerEnabled(boolean serverEnabled) {
        this.serverEnabled = serverEnabled;
    }

    public String getServerUrl() {
        return serverUrl;
    }
    
    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public int getServerPort() {
        return serverPort;
    }
    
    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    /**
     * Fills the serial settings from the arguments and fixes the rest: timeout 2000, protocol
     * "cbus", server off with an empty URL, and port 10002.
     */
    static public ServiceCbusTransparentItem create(int baudrate, String parity,
            int bits, String stopBits) {
        ServiceCbusTransparentItem item = new ServiceCbusTransparentItem();
        item.baudrate = baudrate;
        item.parity = parity;
        item.bits = bits;
        item.stopBits = stopBits;
        item.timeout = 2000;
        item.protocol = "cbus";
        item.serverEnabled = false;
        item.serverUrl = "";
        item.serverPort = 10002;
        return item;
    }
}
