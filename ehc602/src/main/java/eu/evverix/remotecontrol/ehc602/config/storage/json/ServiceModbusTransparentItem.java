/*
 * Transparent serial service that adds a port name; create copies each argument into the matching
 * field and sets nothing else.
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

public class ServiceModbusTransparentItem extends ServiceTransparentItem {

    protected String port;

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    static public ServiceModbusTransparentItem create(String port, String protocol, int baudrate,
            String parity, int bits, String stopBits, int timeout) {
        ServiceModbusTransparentItem item = new ServiceModbusTransparentItem();
        item.port = port;
        item.protocol = protocol;
        item.baudrate = baudrate;
        item.parity = parity;
        item.bits = bits;
        item.stopBits = stopBits;
        item.timeout = timeout;

        return item;
    }
}
