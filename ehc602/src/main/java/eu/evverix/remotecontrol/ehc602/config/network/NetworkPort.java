package eu.evverix.remotecontrol.ehc602.config.network;

/**
 * One listening socket as netstat shows it: port is where it listens ("local", "all", eth0, eth1
 * or the raw address), ipport its number, type "ipv4" or "ipv6", and servicePort marks the
 * ports that a configured service forwards.
 */
public class NetworkPort {
	private String protocol;
	private String port;
	/**
	 * Holds 0 until set, since an int field cannot be null, so a port that was never filled in
	 * looks like port 0.
	 */
	private int ipport;
	private String type;
	private String state;
	/**
	 * Defaults to false, so a port counts as not forwarded unless a caller marks it.
	 */
	private boolean servicePort;

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public int getIpport() {
		return ipport;
	}

	public void setIpport(int ipport) {
		this.ipport = ipport;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public boolean isServicePort() {
		return servicePort;
	}

	public void setServicePort(boolean servicePort) {
		this.servicePort = servicePort;
	}
}
