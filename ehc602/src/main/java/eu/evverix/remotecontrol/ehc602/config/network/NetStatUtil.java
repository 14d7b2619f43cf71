/*
 * Runs "netstat -tuln" and turns each tcp or udp line into a NetworkPort. The local-address column
 * is mapped to "local", "all", an interface name or the raw address, and the number after its last
 * colon becomes the port. Command failures are logged, and the list gathered so far, possibly
 * empty, is returned.
 */
package eu.evverix.remotecontrol.ehc602.config.network;

import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.SystemUtils;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

public class NetStatUtil {
	public static List<NetworkPort> getPorts() {
		List<NetworkPort> ports = new ArrayList<NetworkPort>();
		
		try {
			List<String> list = SystemUtils.execSystemCommand("netstat -tuln");
			if (list != null) {
				for (String command_result: list) {
					if (command_result.startsWith("tcp") || command_result.startsWith("udp")) {
						// Columns are proto, recv-q, send-q, local address, foreign address and,
						// for TCP, state; at least five are needed.
						String[] splithed = command_result.split("\\s+");
						if (splithed.length >= 5)
							ports.add(parseLine(splithed));
					}
				}
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
		
		return ports;
	}
	
	private static NetworkPort parseLine(String[] line) {
		NetworkPort port = new NetworkPort();
		
		port.setProtocol(parseProtocol(line[0]));
		port.setPort(parsePort(line[3]));
		port.setIpport(parseIpPort(line[3]));
		port.setType(parseType(line[0]));
		if (line.length == 6)
			port.setState(parseState(line[5]));
		else
			port.setState("unconn");
			
		port.setServicePort(false);
		
		return port;
	}
	
	private static String parseProtocol(String protocol) {
		if (protocol.startsWith("tcp"))
			return "tcp";
		else if (protocol.startsWith("udp"))
			return "udp";
		
		return protocol;
	}
	
	private static String parsePort(String port) {
		// 0.0.0.0:80 tutte le interfacce
		// 127.0.0.1: localhost
		// 192.168.1.1:80 indirizzo interfaccia
		String Port = port;
		
		if (port.startsWith("127.0.0.1"))
			Port = "local";
		else if (port.startsWith("0.0.0.0") || port.startsWith(":::"))
			Port = "all";
		else {
			String[] split = port.split(":");
			if (split.length >= 2) {
				String address = split[0];
				
				if (NetStatUtil.checkInterfaceIP("br0", address))
					Port = "all";
				else if (NetStatUtil.checkInterfaceIP("eth0", address))
					Port = "eth0";
				else if (NetStatUtil.checkInterfaceIP("eth1", address))
					Port = "eth1";
				else
					Port = address;
			}
		}
		
		return Port;
	}
	
	/**
	 * Returns false when the interface has no address, has an empty one, or its lookup throws.
	 */
	private static boolean checkInterfaceIP(String interfaceName, String address) {
		boolean equal = false;
		
		try {
			String alias = NetworkUtility.getIpAddress(interfaceName);
			if (alias != null) {
				if (alias.length() > 0) {
					equal = alias.equals(address);
				}
			}
		} catch (SocketException e) {
			Logger.logException(e);
		}
		
		return equal;
	}
	
	/**
	 * Takes the last colon-separated field, so ":::22" gives 22. A non-numeric field such as "*"
	 * is logged and gives -1.
	 */
	private static int parseIpPort(String ipport) {
		int ip = -1;
		
		String[] split = ipport.split(":");
		if (split.length > 0) {
			try {
				ip = Integer.parseInt(split[split.length - 1]);
			}
			catch (NumberFormatException e) {
				Logger.logException(e);
			}
		}
		return ip;
	}
	
	private static String parseType(String command) {
		if (command.startsWith("tcp6") || command.startsWith("udp6"))
			return "ipv6";
		
		return "ipv4";
	}
	
	private static String parseState(String state) {
		return state.toLowerCase();
	}
}
