/*
 * Groups the serial line settings as plain fields with getters and setters. No value is checked
 * against a valid set, so an unset baud rate, bit count or timeout reads back as 0.
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

/**
 * Serial settings shared by the transparent services.
 */
public class ServiceTransparentItem {
    protected String protocol;
    protected int baudrate;
    protected String parity;
    protected int bits;
    /**
     * stopBits is held as a String, unlike bits, so the code that applies it must parse it.
     */
    protected String stopBits;
    protected int timeout;

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public int getBaudrate() {
        return baudrate;
    }

    public void setBaudrate(int baudrate) {
        this.baudrate = baudrate;
    }

    public String getParity() {
        return parity;
    }

    public void setParity(String parity) {
        this.parity = parity;
    }

    public int getBits() {
        return bits;
    }

    public void setBits(int bits) {
        this.bits = bits;
    }

    public String getStopBits() {
        return stopBits;
    }

    public void setStopBits(String stopBits) {
        this.stopBits = stopBits;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
