/*
 * Manages the systemd-networkd configuration. generateFile and restoreDefault clear the prefixed
 * .netdev and .network files in /etc/systemd/network, then either write new files built by the
 * create* helpers or copy default files. readFile and setupDNS parse those files back into
 * settings maps. parseFile sets the shared m_bridge flag and m_bridgeName when it meets a Bridge=
 * line, which decides whether readFile returns the bridge file instead; setupDNS depends on that
 * state right after it calls readFile. updateSystem installs the wireless AP file, patches the
 * eth0 enable script, adds a wait-online drop-in and switches daemons with systemctl, and most
 * write paths end with a sync call.
 */
package eu.evverix.remotecontrol.ehc602.config.network;

import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Network configuration using the systemd
 */
public class NetworkdSystemdConfigFile extends NetworkConfigFile {

    /**
     * Systemd network configuration path name &mdash; all config files will be
     * stored in this dir.
     */
    protected final static String NETWORK_CONFIG_PATHNAME =
            "/etc/systemd/network";

    /**
     * Script for disabling/enabling the ETH0 interface
     */
    protected static final String ETH0_ENABLE_FILENAME =
            "/home/pi/eth_on.sh";

    /**
     * Prefix for bridge configuration files
     */
    protected final static String PREFIX_BRIDGE = "25-virt-";
    /**
     * @see {@link NetworkdSystemdConfigFile#PREFIX_BRIDGE}
     */
    protected final static String NAME_BRIDGE_NETDEV =
            PREFIX_BRIDGE + "%s.netdev";
    /**
     * Used as a regex with String.matches, so it must match the whole file name, e.g.
     * 25-virt-br0.netdev.
     */
    protected final static String FILTER_BRIDGE_NETDEV =
            PREFIX_BRIDGE + ".*\\.netdev";

    /**
     * @see {@link NetworkdSystemdConfigFile#PREFIX_BRIDGE}
     */
    protected final static String NAME_BRIDGE_NETWORK =
            PREFIX_BRIDGE + "%s.network";

    /**
     * Whole-name regex matching any bridge .network file, e.g. 25-virt-br0.network.
     */
    protected final static String FILTER_BRIDGE_NETWORK =
            PREFIX_BRIDGE + ".*\\.network";

    /**
     * Prefix for wired interface configuration files
     */
    protected final static String PREFIX_ETH = "20-wired-";
    /**
     * String.format with "eth0" yields 20-wired-eth0.network; the same name holds either
     * static/DHCP settings or, in bridged mode, just a Bridge= line.
     */
    protected final static String NAME_EHTX_NETWORK =
            PREFIX_ETH + "%s.network";
    /**
     * Matches every wired file, so delete and copy handle all interfaces at once.
     */
    protected final static String FILTER_EHTX_NETWORK =
            PREFIX_ETH + ".*\\.network";

    /**
     * Filename for the Wifi AP configuration file
     */
    protected final static String NAME_WLAN_NETWORK =
            "25-wireless.network";

    /**
     * Set by parseFile from the last Bridge= line read; parseFile resets m_bridge but never this
     * name, so it keeps the last bridge seen.
     */
    protected String m_bridgeName = "";

    public NetworkdSystemdConfigFile() {
        // Paths in this class are built from NETWORK_CONFIG_PATHNAME, not from m_fileName.
        this.m_fileName = NETWORK_CONFIG_PATHNAME;
    }

    public NetworkdSystemdConfigFile(String fileName) {
        this.m_fileName = fileName;
    }


    /**
     * @see {@link NetworkConfigFile#restoreDefault}
     * @return {@code true} if a restore is successful, {@code false} otherwise
     */
    @Override
    public boolean restoreDefault(String defaultNWConfigPathname) {

        /**
         * Remove existing configuration files
         */
        deleteFiles(NETWORK_CONFIG_PATHNAME, FILTER_BRIDGE_NETDEV);
        // Deleting before copying keeps stale files that have no counterpart among the defaults
        // from surviving; failed deletes are only logged.
        deleteFiles(NETWORK_CONFIG_PATHNAME, FILTER_BRIDGE_NETWORK);
        deleteFiles(NETWORK_CONFIG_PATHNAME, FILTER_EHTX_NETWORK);
        // The exact file name is passed as a regex; its unescaped dot matches any character, which
        // still matches the literal name.
        deleteFiles(NETWORK_CONFIG_PATHNAME, NAME_WLAN_NETWORK);
        try {
            Logger.log("Restoring default network configuration...");
            // The first failing copy throws, leaving files copied so far in place, and the method
            // returns false; a defaults directory that cannot be listed fails the same way.
            copyFiles(defaultNWConfigPathname, NETWORK_CONFIG_PATHNAME, FILTER_BRIDGE_NETDEV);
            copyFiles(defaultNWConfigPathname, NETWORK_CONFIG_PATHNAME, FILTER_BRIDGE_NETWORK);
            copyFiles(defaultNWConfigPathname, NETWORK_CONFIG_PATHNAME, FILTER_EHTX_NETWORK);
            copyFiles(defaultNWConfigPathname, NETWORK_CONFIG_PATHNAME, NAME_WLAN_NETWORK);
            // sync runs only when every copy succeeded.
            flushFs();
            return true;
        } catch (IOException e) {
            Logger.logException(e);
            return false;
        }


    }

    /**
     * @see {@link NetworkConfigFile#generateFile}
     */
    @Override
    public void generateFile(boolean bridged,
                             HashMap<String, String> eth0Settings,
                             HashMap<String, String> eth1Settings) {


        /**
         * Remove existing configuration files
         */
        deleteFiles(NETWORK_CONFIG_PATHNAME, FILTER_BRIDGE_NETDEV);
        // The wireless file is not deleted here, unlike in restoreDefault, so the AP file written
        // by updateSystem survives regeneration.
        deleteFiles(NETWORK_CONFIG_PATHNAME, FILTER_BRIDGE_NETWORK);
        deleteFiles(NETWORK_CONFIG_PATHNAME, FILTER_EHTX_NETWORK);

        // Bridged mode writes four files: the br0 netdev, a br0 network carrying eth0's
        // addressing, and two port files attaching eth0 and eth1 to br0; eth1Settings is not read
        // in this branch.
        if (bridged) {
            try {

                // The bridge device must be declared in a .netdev file before the port files can
                // refer to it by name.
                writeCfgFile(String.format(NAME_BRIDGE_NETDEV, "br0"),
                        createBridgeNetdev("br0"));

                /**
                 * While bridged EH has no local IP address,
                 * all configuration is done over bridge
                 */


                /**
                 * Configure bridge [br0]
                 */
                writeCfgFile(String.format(NAME_BRIDGE_NETWORK, "br0"),
                        createEthxNetwork("br0",
                                eth0Settings.get("dhcp").equals("true"),
                                eth0Settings.get("address"),
                                eth0Settings.get("netmask"),
                                eth0Settings.get("gateway"),
                                new String[]{eth0Settings.get("dns1"), eth0Settings.get("dns2")}));


                /**
                 * Append bridge [br0] to interfaces [eth0] and [eth1]
                 */
                writeCfgFile(String.format(NAME_EHTX_NETWORK, "eth0"),
                        createEthxBridgeNetwork("eth0", "br0"));

                // Port files hold no addressing, so only the bridge gets an IP.
                writeCfgFile(String.format(NAME_EHTX_NETWORK, "eth1"),
                        createEthxBridgeNetwork("eth1", "br0"));

            } catch (IOException e) {
                // An IOException stops the remaining writes in this branch; files already written
                // remain and sync still runs below.
                Logger.logException(e);
            }
        } else {
            try {

                // Each settings map must hold a "dhcp" entry, because a missing key makes get
                // return null and equals throws.
                writeCfgFile(String.format(NAME_EHTX_NETWORK, "eth0"),
                        createEthxNetwork("eth0",
                                eth0Settings.get("dhcp").equals("true"),
                                eth0Settings.get("address"),
                                eth0Settings.get("netmask"),
                                eth0Settings.get("gateway"),
                                new String[]{eth0Settings.get("dns1"), eth0Settings.get("dns2")}));

                // eth1 gets its own independent file, with addressing taken from eth1Settings.
                writeCfgFile(String.format(NAME_EHTX_NETWORK, "eth1"),
                        createEthxNetwork("eth1",
                                eth1Settings.get("dhcp").equals("true"),
                                eth1Settings.get("address"),
                                eth1Settings.get("netmask"),
                                eth1Settings.get("gateway"),
                                new String[]{eth1Settings.get("dns1"), eth1Settings.get("dns2")}
                                ));
            } catch (IOException e) {
                Logger.logException(e);
            }
        }
        // Runs after either branch, even when a write failed.
        flushFs();
    }

    /**
     * The create* builders return null when netmask conversion fails; a null or empty content is
     * logged and skipped, so that interface simply gets no file.
     */
    protected void writeCfgFile(String filename, String content) throws IOException {

        String path = NETWORK_CONFIG_PATHNAME + "/" + filename;
        if (content == null || content.isEmpty()) {
            Logger.log("Cannot write file: " + path + "(buffer is empty)");
            return;
        }
        writeFile(path, content);
    }

    /**
     * @param ifaceName - interface name option [eth0|eth1|etc..]
     * @return HashMap with all required parameters like:
     * IP, netmask, etc...
     */
    @Override
    public HashMap<String, String> readFile(String ifaceName) {

        // Parsing resets m_bridge and sets it again only if the file has a Bridge= line, as the
        // port files written in bridged mode do.
        HashMap<String, String> result = parseFile(NETWORK_CONFIG_PATHNAME + "/" + String.format(NAME_EHTX_NETWORK, ifaceName));

        // For a bridge port, the settings come from the bridge file named by m_bridgeName, e.g.
        // 25-virt-br0.network.
        if (m_bridge) {
            result = parseFile(NETWORK_CONFIG_PATHNAME + "/" + String.format(NAME_BRIDGE_NETWORK, m_bridgeName));
            // Parsing the bridge file cleared m_bridge, because it has no Bridge= line; setting it
            // back lets callers such as setupDNS still see bridged mode.
            m_bridge = true;
        }

        return result;
    }

    /**
     * Returns true only when the eth0 enable script was rewritten.
     */
    @Override
    public boolean patchFile() {
        return patchETH0();
    }

    @Override
    public boolean checkNetworkConfig() {

        // Fails when there is no .network file at all, or when any .network or .netdev file has
        // zero length; .netdev files are checked only after every .network file passed.
        boolean result = true;
        File suspicious = null;
        File folder = new File(NETWORK_CONFIG_PATHNAME);
        // These filters match every .network and .netdev file in the directory, not only the
        // prefixed ones this class writes.
        File[] listOfNetworkFiles = folder.listFiles((dir, name) -> name.matches(".*\\.network"));
        File[] listOfNetdevFiles = folder.listFiles((dir, name) -> name.matches(".*\\.netdev"));

        if (listOfNetworkFiles.length == 0) {
            result = false;
        } else {
            for (File nfile : listOfNetworkFiles) {
                if (nfile.length() == 0) {
                    suspicious = nfile;
                    result = false;
                    break;
                }
            }

            if (result) {
                for (File nfile : listOfNetdevFiles) {
                    if (nfile.length() == 0) {
                        suspicious = nfile;
                        result = false;
                        break;
                    }
                }
            }
        }

        if (suspicious != null) {
            // Only the first empty file found is named in the log.
            Logger.log("Fatal: find a config file with zero length: " + suspicious.getName());
        }
        return result;
    }

    @Override
    public void updateSystem() {

        try {
            // Fixed AP addressing for wlan0; if the netmask cannot be converted, the builder
            // returns null and writeCfgFile skips the file.
            writeCfgFile(NAME_WLAN_NETWORK, createWirelessNetwork("wlan0", "192.168.64.1", "255.255.255.0"));
        } catch (IOException e) {
            Logger.logException(e);
        }

        patchETH0();
        addWaitDeviceSetting();
        NetworkInterfacesConfigFile.createDefault();
        // Flushes all files written above before the enabled daemons are switched.
        flushFs();

        try {
            // exec does not wait for these commands, and enable/disable only change which units
            // start at boot, so the switch to networkd and resolved takes effect on the next boot.
            Runtime.getRuntime().exec("sudo systemctl disable dhcpcd");
            Runtime.getRuntime().exec("sudo systemctl disable dnsmasq");
            Runtime.getRuntime().exec("sudo systemctl enable systemd-networkd");
            Runtime.getRuntime().exec("sudo systemctl enable systemd-resolved");
            // Gives the unwaited systemctl processes time to run before returning.
            Thread.sleep(2000);
        } catch (IOException | InterruptedException e) {
            Logger.log("Exception on restarting network daemons", 3);
            Logger.logException(e);
        }
    }

    @Override
    public void setupDNS() {
        try {

            Logger.log("Setting up DNS servers...");

            // Called first mainly for its side effect of setting m_bridge and m_bridgeName; the
            // map itself is used only in the non-bridged branch.
            HashMap<String, String> eth0Settings = readFile("eth0");

            if (m_bridge) {
                // Reads the bridge file directly, because its addressing replaces that of the
                // ports.
                HashMap<String, String> bridgeSettings = parseFile(NETWORK_CONFIG_PATHNAME + "/" + String.format(NAME_BRIDGE_NETWORK, m_bridgeName));
                setDNS(m_bridgeName, bridgeSettings);
            } else {
                setDNS("eth0", eth0Settings);
                // A missing eth1 file makes readFile return null, and the null map then throws
                // inside setDNS and is caught below.
                setDNS("eth1", readFile("eth1"));
            }

        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Set DNS server via systemd-resolved utility
     *
     * @param interfaceName - interface name
     * @param settings      - hash map generated by readFile function
     */
    private void setDNS(String interfaceName, HashMap<String, String> settings) {

        // Interfaces on DHCP keep the servers DHCP supplies, and only static ones get dns1/dns2; a
        // null map throws here.
        if (Boolean.parseBoolean(settings.get("dhcp")))
            return;
        else {
            setResolvedDNS(interfaceName, new String[]{settings.get("dns1"), settings.get("dns2")});
        }
    }

    /**
     * @param dnsServers - list of DNS servers
     */
    private void setResolvedDNS(String interfcaeName, String[] dnsServers) {

        // Each non-empty server gets its own systemd-resolve call, so a null or empty dns2 is
        // skipped.
        for (int i = 0; i < dnsServers.length; ++i) {
            if (dnsServers[i] != null && dnsServers[i].length() > 0) {
                String cmd = "sudo systemd-resolve -i " + interfcaeName + " --set-dns=" + dnsServers[i];
                try {
                    Logger.log("Execute command: " + cmd);
                    // Passing an argument array keeps the interface and server strings from being
                    // split on whitespace; cmd serves only the log line.
                    Runtime.getRuntime().exec(new String[]{"sudo", "systemd-resolve", "-i", interfcaeName, "--set-dns=" + dnsServers[i]});
                } catch (IOException e) {
                    Logger.logException(e);
                }
            }
        }
    }
     /**
     * @return <code>true</code> if file was patched
     */
    private boolean patchETH0() {
        // Starts true and turns false if any line already contains the ethtool advertise command,
        // so a script that is already patched is left untouched.
        boolean result = true;
        try {
            BufferedReader br = new BufferedReader(new FileReader(ETH0_ENABLE_FILENAME));
            try {
                String line;
                while ((line = br.readLine()) != null) {
                    if (line.contains("/usr/sbin/ethtool -s eth0 advertise")) {
                        result = false;
                    }
                }
                // The script is overwritten as a whole with three lines (set GPIO 23 through
                // raspi-gpio, wait a second, then run ethtool on eth0), not appended to.
                if (result) {
                    StringBuffer fileContent = new StringBuffer();
                    fileContent.append("raspi-gpio set 23 op pn dh\n");
                    fileContent.append("sleep 1\n");
                    fileContent.append("/usr/sbin/ethtool -s eth0 advertise 0x0f\n");

                    File file = new File(ETH0_ENABLE_FILENAME);

                    try (FileWriter fw = new FileWriter(file.getAbsoluteFile());
                         BufferedWriter bw = new BufferedWriter(fw)) {
                        bw.write(fileContent.toString());
                        flushFs();
                    } catch (IOException e) {
                        Logger.logException(e);
                    }
                }
            } finally {
                br.close();
            }
        } catch (IOException e) {
            // A script that cannot be opened is only logged, and result keeps its current value.
            Logger.logException(e);
        }
        return result;
    }

    /**
     * The empty ExecStart= clears the unit's existing command so the next line replaces it rather
     * than adding a second one, and --any lets wait-online succeed once any interface is online.
     */
    private void addWaitDeviceSetting() {

        /**
         * Ensure directory exists
         */
        File dir = new File("/etc/systemd/system/systemd-networkd-wait-online.service.d");
        // This path is the drop-in directory of the service, and mkdir
        // creates only the last level.
        if (!dir.exists())
            dir.mkdir();

        // Only the last directory level is created; if its parent is missing, mkdir fails silently
        // and writeFile below fails and is logged.
        StringBuffer fileContent = new StringBuffer();
        fileContent.append("[Service]\n");
        fileContent.append("ExecStart=\n");
        fileContent.append("ExecStart=/usr/lib/systemd/systemd-networkd-wait-online --any\n");

        try {
            writeFile("/etc/systemd/system/systemd-networkd-wait-online.service.d/wait-for-only-one-interface.conf",
                    fileContent.toString());
        } catch (IOException e) {
            Logger.logException(e);
        }
    }


    /**
     * @param fileName - config file name
     * @return hash map with all settings
     */
    private HashMap<String, String> parseFile(String fileName) {

        // Lines before [Network] are skipped; processing is never switched off, so lines of any
        // later section are examined too.
        boolean networkSectionFound = false;
        boolean processing = false;

        String address = new String();
        String netmask = new String();
        String gateway = new String();
        List<String> dnss = new ArrayList<>();
        boolean dhcp = false;

        Logger.log("Parsing file: " + fileName);

        // Reset on every parse, so a file without Bridge= reports non-bridged.
        m_bridge = false;

        try {
            BufferedReader br = new BufferedReader(new FileReader(fileName));
            try {
                String line;
                while ((line = br.readLine()) != null) {
                    String trimmedLine = line.trim();

                    if (trimmedLine.startsWith("[Network]")) {
                        networkSectionFound = true;
                        processing = true;
                        Logger.log("Section [Network] found!");
                        continue;
                    }

                    if (!processing) {
                        continue;
                    }

                    if (trimmedLine.startsWith("Address")) {
                        String rawCIDR = trimmedLine.split("=")[1];

                        String[] parameters = getAddressAndMaskFromCIDR(rawCIDR);
                        address = parameters[0];
                        netmask = parameters[1];
                        dhcp = false;

                        Logger.log("Find address: " + rawCIDR + " = " + parameters[0] + " " + parameters[1]);

                    } else if (trimmedLine.startsWith("Gateway")) {

                        String[] pairs = trimmedLine.split("=");
                        if (pairs.length >= 2 && pairs[1] != null && pairs[1].length() > 0) {
                            gateway = pairs[1];
                            dhcp = false;
                            Logger.log("Find gateway: " + gateway);
                        }
                    } else if (trimmedLine.startsWith("DNS")) {

                        // Keeps at most the first two DNS values; the literal text "null" is
                        // ignored.
                        if (dnss.size() < 2) {
                            String[] pairs = trimmedLine.split("=");
                            if (pairs.length >= 2 && pairs[1] != null && pairs[1].length() > 0 && !pairs[1].equals("null")) {
                                dnss.add(pairs[1]);
                                dhcp = false;
                                Logger.log("Find DNS: " + pairs[1]);
                            }
                        }
                    } else if (trimmedLine.startsWith("DHCP")) {
                        // Only DHCP=yes counts; a value such as ipv4 yields false, and a later
                        // Address, Gateway or DNS line resets dhcp to false.
                        String DHCPString = trimmedLine.split("=")[1];
                        dhcp = DHCPString.equals("yes");
                        Logger.log("Find DHCP: " + DHCPString);
                    } else if (trimmedLine.startsWith("Bridge")) {
                        m_bridgeName = trimmedLine.split("=")[1];
                        m_bridge = true;
                        Logger.log("Find bridge: " + m_bridgeName);
                    }
                }
            } finally {
                br.close();
            }

        } catch (IOException e) {
            Logger.logException(e);
            // An unreadable file yields null, and so does a file without a [Network] line.
            return null;
        }

        if (networkSectionFound) {
            // dnss holds zero, one or two servers at this point.
            return createMap(address, netmask, gateway, dnss.toArray(new String[0]), dhcp);
        } else {
            return null;
        }
    }

    /**
     * "br0" gives [NetDev] with Name=br0 and Kind=bridge.
     */
    protected String
    createBridgeNetdev(String bridge) {

        StringBuilder result = new StringBuilder();
        result.append("[NetDev]\n");
        result.append("Name=" + bridge + "\n");
        result.append("Kind=bridge\n");

        return result.toString();
    }

    /**
     * Attaches the interface to the bridge and gives it no addressing of its own; this Bridge=
     * line is what makes parseFile report bridged mode.
     */
    protected String
    createEthxBridgeNetwork(String eth, String bridgeInterface) {
        StringBuilder result = new StringBuilder();
        result.append("[Match]\n");
        result.append("Name=" + eth + "\n\n");
        result.append("[Network]\n");
        result.append("Bridge=" + bridgeInterface + "\n");

        return result.toString();
    }

    protected String
    createEthxNetwork(
            String eth,
            boolean dhcp,
            String address,
            String netmask,
            String gateway,
            String[] dns) {
        // RequiredForOnline=routable makes systemd-networkd count the link as online only once it
        // is routable.
        StringBuilder result = new StringBuilder();

        result.append("[Match]\n");
        result.append("Name=" + eth + "\n\n");
        result.append("[Link]\n");
        result.append("RequiredForOnline=routable\n\n");
        result.append("[Network]\n");

        if (dhcp) {
            result.append("DHCP=yes\n");
        } else {
            try {
                int cidr = 24;
                if (netmask != null && !netmask.isEmpty()) {
                    cidr = NetworkUtility.convertNetmaskToCIDR(netmask);
                }
                result.append("Address=" + address + "/" + cidr + "\n");

                if (gateway != null && gateway.length() > 0) {
                    result.append("Gateway=" + gateway + "\n");
                }

                // dns must be non-null, while null or empty entries inside it are skipped.
                for (int i = 0; i < dns.length; i++) {
                    if (dns[i] != null && dns[i].length() > 0) {
                        result.append("DNS=" + dns[i] + "\n");
                    }
                }
            } catch (UnknownHostException | IllegalArgumentException e) {
                Logger.logException(e);
                // A null result makes writeCfgFile skip writing this interface's file.
                return null;
            }
        }

        return result.toString();
    }

    /**
     * Builds an AP file: a static address, IPv4 masquerading, and the built-in DHCP server bound
     * to the same address and prefix.
     */
    protected String createWirelessNetwork(String wlan, String address, String netmask) {

        try {
            StringBuilder result = new StringBuilder();

            result.append("[Match]\n");
            result.append("Name=" + wlan + "\n\n");
            result.append("[Network]\n");
            int cidr = NetworkUtility.convertNetmaskToCIDR(netmask);
            result.append("Address=" + address + "/" + cidr + "\n");
            result.append("IPMasquerade=ipv4\n");
            result.append("DHCPServer=yes\n\n");
            result.append("[DHCPServer]\n");
            result.append("ServerAddress=" + address + "/" + cidr + "\n");

            return result.toString();
        } catch (UnknownHostException e) {
            // A null result makes writeCfgFile skip writing the file.
            return null;
        }
    }

    /**
     * @param network - string in format [address/CIDR]
     * @return address, network mask
     */
    private String[] getAddressAndMaskFromCIDR(String network) {

        String address = "";
        String mask = "";

        if (network != null) {
            String[] pair = network.split("/");
            if (pair.length >= 2) {
                address = pair[0];
                try {
                    mask = NetworkUtility.convertCIDRToNetmask(Integer.parseInt(pair[1]));
                } catch (Exception e) {
                    mask = "";
                }
            } else if (pair.length >= 1) {
                address = pair[0];
            }
        }
        return new String[]{address, mask};
    }

    private void deleteFiles(String path, String filter) {
        File folder = new File(path);
        // The filter must match the whole file name.
        File[] listOfFiles = folder.listFiles((dir, name) -> name.matches(filter));

        for (File file : listOfFiles) {
            if (!file.delete()) {
                Logger.log("Can't remove " + file.getAbsolutePath(), 3);
            }
        }
    }

    /**
     * Same-named targets are overwritten; a source directory that cannot be listed raises
     * IOException.
     */
    private void copyFiles(String srcPath, String dstPath, String filter) throws IOException {
        File folder = new File(srcPath);
        File[] listOfFiles = folder.listFiles((dir, name) -> name.matches(filter));
        if (listOfFiles == null) {
            throw new IOException("Cannot list directory " + srcPath);
        }

        for (File file : listOfFiles) {
            File dstFile = new File(dstPath + "/" + file.getName());
            Path dstPath2 = dstFile.toPath();
            Files.copy(file.toPath(), dstPath2, StandardCopyOption.REPLACE_EXISTING);
            // Logs the copied size, read back from the destination file.
            Logger.log("File " + dstPath + "/" + file.getName() + " copied from default, size = " + Files.size(dstPath2));
        }
    }

    /**
     * exec starts sync without waiting for it to finish.
     */
    private void flushFs() {
        try {
            Runtime.getRuntime().exec("sync");
        } catch (IOException e) {
            Logger.logException(e);
        }
    }
}
