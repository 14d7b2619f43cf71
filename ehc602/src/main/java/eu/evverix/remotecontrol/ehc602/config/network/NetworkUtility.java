/*
 * Static helpers that query the running system's network state. They read MAC addresses from
 * sysfs, get addresses, masks and up state from java.net.NetworkInterface, get the default gateway
 * from an ip route pipeline, and parse DNS servers from systemd-resolve output. getInterfaceConfig
 * combines these into a NetworkInterfaceConfig: it first finds a usable IPv4 address and only then
 * runs the gateway and DNS commands. The two converters translate between dotted netmasks and
 * prefix lengths. No state is kept between calls, apart from the preferIPv4Stack system property
 * that getBroadcast sets.
 */
package eu.evverix.remotecontrol.ehc602.config.network;

import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.SystemUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class NetworkUtility {

    public static String getMacAddress(String interfaceName) {
        try {
            // the folder /sys/class/net/ contains all the network related devices of your hardware.
            try (FileReader fr_mac = new FileReader("/sys/class/net/" + interfaceName + "/address")) {
                // Reads the first line of the kernel's address file for the interface. A missing
                // interface or a read error is logged and gives an empty string.
                String macAddress = new BufferedReader(fr_mac).readLine();
                Logger.log(String.format("%s: %s", interfaceName, macAddress));
                return macAddress;
            }
        }
        catch (IOException ex) {
            Logger.logException(ex);
            return "";
        }
    }

    /**
     * Returns an empty string when the interface has no usable IPv4 address; a SocketException
     * from enumeration propagates.
     */
    public static String getIpAddress(String interfaceName) throws SocketException {
        NetworkInterfaceConfig config = NetworkUtility.getInterfaceConfig(interfaceName);
        if (config != null)
            return config.getIp();
        else
            return "";
    }

    public static NetworkInterfaceConfig getInterfaceConfig(String interfaceName) throws SocketException {
        String ipAddress = "";
        String netMask = "";
        String gateway = "";

        // Every interface is scanned. For the named one, each qualifying IPv4 address overwrites
        // the one before, so when there are several, the last one enumerated wins.
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
            NetworkInterface networkInterface = interfaces.nextElement();
            Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
            if (networkInterface.getName().equals(interfaceName)) {
                Logger.log("Getting IP addresses of interface " + interfaceName);
                while (addresses.hasMoreElements()) {
                    InetAddress currentAddress = addresses.nextElement();
                    // IPv6, loopback and link-local addresses are skipped, so only a routable IPv4
                    // address is reported.
                    if (currentAddress instanceof Inet6Address) {
                        // Get only IPV4 address
                        Logger.log("Inet6 address found: " + currentAddress.getHostAddress().toString());
                        continue;
                    }

                    if (currentAddress.isLoopbackAddress()) {
                        // Get not loop back addreses
                        Logger.log("Loopback address found: " + currentAddress.getHostAddress().toString());
                        continue;
                    }

                    if (currentAddress.isLinkLocalAddress()) {
                        // Get not auto configured address
                        Logger.log("Link local address found: " + currentAddress.getHostAddress().toString());
                        continue;
                    }

                    Logger.log("Inet4 address found: " + currentAddress.getHostAddress().toString());
                    ipAddress = currentAddress.getHostAddress().toString();
                    // The mask comes from the InterfaceAddress whose address text equals the
                    // chosen IP, so prefix 24 becomes 255.255.255.0. If the conversion fails, the
                    // mask stays empty.
                    for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                        // get netmask
                        if (interfaceAddress.getAddress().getHostAddress().toString().equals(ipAddress)) {
                            short prefixLength = interfaceAddress.getNetworkPrefixLength();
                            try {
                                netMask = NetworkUtility.convertCIDRToNetmask(prefixLength);
                            }
                            catch (UnknownHostException ex) {
                                Logger.logException(ex);
                            }
                            Logger.log("Network prefix length: " + prefixLength + " mask = " + netMask);
                        }
                    }
                }
            }
        }

        // Without an address, null is returned and the external gateway and DNS commands are never
        // run.
        if (ipAddress.length() > 0) {
            // get the gateway
            gateway = NetworkUtility.getDefaultGateway(interfaceName);

            // get DNS servers
            List<String> dnsServers = NetworkUtility.getDNSServers(interfaceName);

            NetworkInterfaceConfig config = new NetworkInterfaceConfig(interfaceName, ipAddress, netMask, gateway, dnsServers);
            return config;
        }
        else
            return null;
    }

    private static String getDefaultGateway(String interfaceName) {
        // "ip route show default | grep eth0 | awk '/default/ {print $3}'"
        String cmd = "ip route show default | grep " + interfaceName + " | awk '/default/ {print $3}'";
        try {
            List<String> result = SystemUtils.execSystemCommand(cmd);
            if (result.size() > 0) {
                return result.get(0);
            }
        }
        catch (Exception ex) {
            Logger.logException(ex);
        }

        return "";
    }

    private static List<String> getDNSServers(String interfaceName) {
        List<String> lines;
        List<String> dnsServers = new ArrayList<>();
        boolean foundInterface = false;
        boolean readingDns = false;
        try {
            // execute command: systemd-resolve --status
            lines = SystemUtils.execSystemCommand("systemd-resolve --status");

            // The output is read as sections headed by lines starting with Link, such as "Link 2
            // (eth0)", and the name in parentheses selects the section. The next Link header after
            // the wanted section ends the scan.
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                if (line.startsWith("Link")) {
                    // the section of the wanted interface ends at the next link
                    if (foundInterface) {
                        break;
                    }
                    // get interface name
                    String iname;
                    int pos0 = line.indexOf("(") + 1;
                    int pos1 = line.indexOf(")");
                    if (pos0 >= 0 && pos1 >= 0) {
                        iname = line.substring(pos0, pos1);
                        if (iname != null && iname.equals(interfaceName)) {
                            foundInterface = true;
                        }
                    }
                }
                else if (line.contains("DNS Servers")) {
                    // Within the wanted section, the text after the first colon of the DNS Servers
                    // line is the first server, and readingDns turns on collection of the lines
                    // that follow.
                    if (foundInterface) {
                        int pos = line.indexOf(":") + 1;
                        if (pos >= 0) {
                            String dns = line.substring(pos);
                            if (dns != null) {
                                dns = dns.trim();
                                dnsServers.add(dns);
                                readingDns = true;
                            }
                        }
                    }
                }
                else if (readingDns) {
                    if (line.indexOf(":") >= 0) {
                        break;
                    }
                    line = line.trim();
                    if (line != null && line.length() > 0) {
                        dnsServers.add(line);
                    }
                }
            }
        }
        catch (Exception ex) {
            Logger.logException(ex);
        }

        return dnsServers;
    }

    /**
     * Returns false both when the interface is down and when no interface has that name.
     */
    public static boolean isUp(String interfaceName) throws SocketException {
        boolean result = false;
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
            NetworkInterface networkInterface = interfaces.nextElement();
            if (networkInterface.getName().equals(interfaceName)) {
                result = networkInterface.isUp();
                break;
            }
        }
        return result;
    }

    public static NetworkInterface getNetworkInterface(String interfaceName) throws SocketException {
        NetworkInterface result = null;
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
            NetworkInterface networkInterface = interfaces.nextElement();
            if (networkInterface.getName().equals(interfaceName)) {
                result = networkInterface;
                break;
            }
        }
        return result;
    }

    /**
     * Looks only at eth0 and returns the raw bytes of its first non-loopback, non-link-local
     * address. The address family is not filtered, so the array holds 4 or 16 bytes depending on
     * which address is enumerated first. Returns null when eth0 has no such address.
     */
    public static byte[] getIpAddressAsArray() throws SocketException {
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
            NetworkInterface networkInterface = interfaces.nextElement();
            Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
            if (networkInterface.getName().equals("eth0")) {
                while (addresses.hasMoreElements()) {
                    InetAddress currentAddress = addresses.nextElement();
                    if (!currentAddress.isLoopbackAddress() && !currentAddress.isLinkLocalAddress()) {
                        return currentAddress.getAddress();
                    }
                }
            }
        }
        return null;
    }

    public static String getBroadcast() throws SocketException {
        String result = null;
        // Sets the process-wide preference for the IPv4 stack before enumerating, and the setting
        // stays in place afterwards.
        System.setProperty("java.net.preferIPv4Stack", "true");
        Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces();
        while (niEnum.hasMoreElements()) {
            NetworkInterface ni = niEnum.nextElement();
            if (!ni.isLoopback()) {
                for (InterfaceAddress interfaceAddress : ni.getInterfaceAddresses()) {
                    if (interfaceAddress.getBroadcast()!=null){
                        return interfaceAddress.getBroadcast().toString().substring(1);
                    }
                }
            }
        }
        return result;
    }

    public static int convertNetmaskToCIDR(String netmask) throws UnknownHostException {
        byte[] netmaskBytes = InetAddress.getByName(netmask).getAddress();
        int cidr = 0;
        boolean zero = false;
        for(byte b : netmaskBytes) {
            int mask = 0x80;

            for(int i = 0; i < 8; i++) {
                int result = b & mask;
                if(result == 0) {
                    zero = true;
                } else if(zero) {
                    throw new IllegalArgumentException("Invalid netmask.");
                } else {
                    cidr++;
                }

                mask >>>= 1;
            }
        }
        return cidr;
    }

    public static String convertCIDRToNetmask(int prefixLength) throws UnknownHostException {
        int mask = 0xFFFFFFFF << (32 - prefixLength);
        int value = mask;
        byte[] bytes = new byte[]{
                (byte)(value >>> 24), (byte)(value >> 16 & 0xff), (byte)(value >> 8 & 0xff), (byte)(value & 0xff) };

        InetAddress netAddr = InetAddress.getByAddress(bytes);
        return netAddr.getHostAddress();
    }

}
