/*
 * Holds one interface's addressing: a dhcp flag plus static ip, mask, gateway and DNS list, built
 * by create or the setters. The static fields are kept whatever dhcp says; this class neither
 * clears nor checks them.
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

/**
 * Settings of one Ethernet interface; id is the interface name (eth0, eth1).
 */
public class NetworkItem {

	private String id;
	private String description;
	private boolean dhcp;
	private String ip;
	private String mask;
	private String gateway;
	private String[] dns;

	/**
	 * Stores the dns array itself, not a copy, so later changes to the caller's array show through
	 * getDns.
	 */
	public static NetworkItem create(String id, String description, boolean dhcp, String ip, String mask, String gateway, String[] dns) {
		NetworkItem out = new NetworkItem();
		out.id = id;
		out.description = description;
		out.dhcp = dhcp;
		out.ip = ip;
		out.mask = mask;
		out.gateway = gateway;
		out.dns = dns;

		return out;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean getDhcp() {
		return dhcp;
	}

	public void setDhcp(boolean dhcp) {
		this.dhcp = dhcp;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getMask() {
		return mask;
	}

	public void setMask(String mask) {
		this.mask = mask;
	}

	public String getGateway() {
		return gateway;
	}

	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	/**
	 * Returns the stored array itself; changing its elements changes this item.
	 */
	public String[] getDns() {
		return dns;
	}

	public void setDns(String[] dns) {
		this.dns = dns;
	}

}
