/*
 * Read-only holder, with no setters, for one interface's name, IPv4 address, netmask, gateway and
 * DNS server list; NetworkUtility.getInterfaceConfig fills it from the live system.
 */
package eu.evverix.remotecontrol.ehc602.config.network;

import java.util.List;

public class NetworkInterfaceConfig {
    private String name;
    private String ip;
    private String mask;
    private String gateway;
    private List<String> dns;

    public NetworkInterfaceConfig(String name, String ip, String mask, String gateway, List<String> dns) {
        this.name = name;
        this.ip = ip;
        this.mask = mask;
        this.gateway = gateway;
        this.dns = dns;
    }

    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }

    public String getMask() {
        return mask;
    }

    public String getGateway() {
        return gateway;
    }

    /**
     * Returns the same list object that was given to the constructor, so changes made through it
     * are seen by every holder of this config.
     */
    public List<String> getDns() {
        return dns;
    }
}
