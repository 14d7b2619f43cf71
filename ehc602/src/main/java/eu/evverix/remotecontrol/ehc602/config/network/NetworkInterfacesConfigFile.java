/*
 * Reads, patches and regenerates an interfaces(5) file, either at the system path or at
 * "interfaces" inside a given directory; the chosen path is kept in the inherited m_fileName.
 * readFile scans the stanzas for one interface or a br0 bridge, records in m_bridge whether a
 * bridge stanza was seen, and turns static settings into a map through createMap. generateFile
 * works the other way, building the whole file from such maps through addInterface and passing the
 * text to write. patchFile rewrites link-speed options in place, while restoreDefault and
 * createDefault always target the fixed system path, whatever path the instance holds.
 */
package eu.evverix.remotecontrol.ehc602.config.network;

import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;

public class NetworkInterfacesConfigFile extends NetworkConfigFile {

    public final static String NETWORK_CONFIG_FILENAME = "interfaces";
    public final static String NETWORK_CONFIG_PATHNAME = "/etc/network/interfaces";

    /**
     * Checks the path chosen by the constructor, which is not necessarily the system path.
     */
    public boolean exists() {
        return exists(m_fileName);
    }

    @Override
    public boolean restoreDefault(String defaultFileDir) {
        try {
            Logger.log("Restoring default network configuration...");
            // copia il file di default in /etc/network/interfaces
            File targetFile = new File(NETWORK_CONFIG_PATHNAME);
            Path targetPath = targetFile.toPath();
            // The target is always the fixed system path, even for an instance built with a
            // directory, and an existing target is overwritten; the source is the file named
            // interfaces inside defaultFileDir.
            Path sourcePath = new File(defaultFileDir + "/" + NETWORK_CONFIG_FILENAME).toPath();
            Files.copy(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
            Logger.log("File " + NETWORK_CONFIG_PATHNAME + " copied from default, size = " + Files.size(targetPath));
        }
        catch (IOException ex) {
            // A failure in the copy, or in the size query after a successful copy, is logged and
            // reported as false.
            Logger.logException(ex);
            return false;
        }
        return true;
    }

    public NetworkInterfacesConfigFile() {
        m_fileName = NETWORK_CONFIG_PATHNAME;
    }

    public NetworkInterfacesConfigFile(String pathName) {
        // Example: pathName /tmp/cfg gives /tmp/cfg/interfaces.
        m_fileName = pathName + "/" + NETWORK_CONFIG_FILENAME;
    }

    @Override
    public HashMap<String, String> readFile(String interfaceName) {
        boolean found = false;
        boolean dhcp = false;
        boolean staticConfig = false;
        String line;

        String address = new String();
        String netmask = new String();
        String gateway = new String();
        String dns1 = new String();
        String dns2 = new String();

        // Reset on every call so the flag reflects only the file read this time.
        m_bridge = false;
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(m_fileName))) {
            while ((line = bufferedReader.readLine()) != null) {
                line = line.trim();
                // An iface line for the requested name opens its stanza. Static turns on option
                // parsing and dhcp sets the dhcp flag, while any other method, such as manual,
                // stops option parsing.
                if (line.startsWith("iface " + interfaceName)) {
                    if (line.startsWith("iface " + interfaceName + " inet static")) {
                        staticConfig = true;
                    }
                    else if (line.startsWith("iface " + interfaceName + " inet dhcp")) {
                        dhcp = true;
                    }
                    else {
                        staticConfig = false;
                    }
                    found = true;
                }
                else if (line.startsWith("iface br0")) {
                    m_bridge = true;
                    if (line.startsWith("iface br0 inet static")) {
                        staticConfig = true;
                    }
                    else if (line.startsWith("iface br0 inet dhcp")) {
                        dhcp = true;
                    }
                    else {
                        staticConfig = false;
                    }
                    found = true;
                }
                else if (line.startsWith("iface ")) {
                    staticConfig = false;
                }

                if (staticConfig) {
                    if (line.startsWith("address")) {
                        String[] str = line.split(" ");
                        address = str[1];
                    }
                    else if (line.startsWith("gateway")) {
                        String[] str = line.split(" ");
                        gateway = str[1];
                        dhcp = false;
                    }
                    else if (line.startsWith("netmask")) {
                        String[] str = line.split(" ");
                        netmask = str[1];
                        dhcp = false;
                    }
                    else if (line.startsWith("dns-nameservers")) {
                        String[] strArray = line.split(" ");
                        dns1 = strArray[1];
                        if (strArray.length > 2) {
                            dns2 = strArray[2];
                        }
                        dhcp = false;
                    }
                }
            } // while
        }
        catch (IOException ex) {
            Logger.logException(ex);
            return null;
        }

        // Fields that never appear stay empty strings. Null means either a read failure or no
        // stanza in the file for the requested name or for br0.
        return found ? createMap(address, netmask, gateway, new String[] {dns1, dns2}, dhcp) : null;
    }

    @Override
    public boolean patchFile() {
        String line;
        boolean applyPatch = false;
        StringBuffer buffer = new StringBuffer();

        // Lines are kept untrimmed so other content is reproduced exactly. A line containing
        // link-speed 100 is replaced by the ethtool pre-up line, and link-duplex full lines are
        // dropped.
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(m_fileName))) {
            while ((line = bufferedReader.readLine()) != null) {
                if (line.indexOf("link-speed 100") >= 0) {
                    buffer.append("pre-up ethtool -s $IFACE advertise 0x0f\n");
                    applyPatch = true;
                } else if (line.indexOf("link-duplex full") >= 0) {
                    // do not write
                } else {
                    buffer.append(line + "\n");
                }
            } // while
        }
        catch (IOException ex) {
            Logger.logException(ex);
        }

        // The file is rewritten only when a link-speed line was found; otherwise it is left
        // untouched and false is returned. A write failure is only logged, and true is still
        // returned.
        if (applyPatch) {
            try {
                write(buffer.toString());
                Logger.log("Patch a file " + m_fileName + " applicata");
            } catch (IOException ex) {
                Logger.logException(ex);
            }
        }
        else {
            Logger.log("Il file " + m_fileName + " \u00c3\u00a8 gi\u00c3\u00a0 corretto");
        }
        return applyPatch;
    }

    /**
     * Always reports false for this file type; updateSystem and setupDNS below do nothing.
     */
    @Override
    public boolean checkNetworkConfig() {
        return false;
    }

    @Override
    public void updateSystem() {
    }

    /**
     * Static, so it always writes the fixed system path, truncating it to the header, the source
     * include and the loopback stanza. An I/O failure is only logged.
     */
    public static void createDefault() {
        StringBuffer buffer = new StringBuffer();
        File file = new File(NETWORK_CONFIG_PATHNAME);

        buffer.append("# interfaces(5) file used by ifup(8) and ifdown(8)\n");
        buffer.append("# Include files from /etc/network/interfaces.d:\n");
        buffer.append("source /etc/network/interfaces.d/*\n\n");

        buffer.append("auto lo\n");
        buffer.append("iface lo inet loopback\n\n");

        try (FileWriter fw = new FileWriter(file.getAbsoluteFile());
             BufferedWriter bw = new BufferedWriter(fw)) {
            bw.write(buffer.toString());
        }
        catch (IOException ex) {
            Logger.logException(ex);
        }
    }

    @Override
    public void generateFile(boolean bridge, HashMap<String, String> data0, HashMap<String, String> data1) {
        // Nothing is written when bridge mode has no br0 data in data0, or when both maps are
        // null.
        if (bridge && data0 == null)
        {
            return;
        }
        if (data0 == null && data1 == null)
        {
            return;
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append("# interfaces(5) file used by ifup(8) and ifdown(8)\n");
        buffer.append("# Include files from /etc/network/interfaces.d:\n");
        buffer.append("source /etc/network/interfaces.d/*\n\n");

        buffer.append("auto lo\n");
        buffer.append("iface lo inet loopback\n\n");

        // In bridge mode both ports come up without addresses and in promiscuous mode, and
        // addInterface lists them as the bridge_ports of br0. Br0 takes its addressing from data0,
        // and data1 is not used.
        if (bridge) {
            // Configurazione bridge
            buffer.append("iface eth0 inet manual\n");
            buffer.append("iface eth0 inet6 manual\n");
            buffer.append("iface eth1 inet manual\n");
            buffer.append("iface eth1 inet6 manual\n\n");
            buffer.append("auto eth0\n");
            buffer.append("iface eth0 inet manual\n");
            buffer.append("pre-up ethtool -s $IFACE advertise 0x0f\n");
            buffer.append("up ifconfig $IFACE 0.0.0.0 up\n");
            buffer.append("up ip link set $IFACE promisc on\n");
            buffer.append("down ip link set $IFACE promisc off\n");
            buffer.append("down ifconfig $IFACE down\n\n");
            buffer.append("auto eth1\n");
            buffer.append("iface eth1 inet manual\n");
            buffer.append("up ifconfig $IFACE 0.0.0.0 up\n");
            buffer.append("up ip link set $IFACE promisc on\n");
            buffer.append("down ip link set $IFACE promisc off\n");
            buffer.append("down ifconfig $IFACE down\n\n");

            buffer.append(addInterface("br0", data0, bridge));
        } else {
            // Configurazione eth0
            buffer.append(addInterface("eth0", data0, bridge));
            // Placed right after the eth0 stanza so that it belongs to eth0; the blank line then
            // separates it from eth1.
            buffer.append("  post-up ethtool -s $IFACE advertise 0x0f\n\n");

            // Configurazione eth1
            buffer.append(addInterface("eth1", data1, bridge));
        }

        // A write failure is only logged, so the caller gets no sign that the file was not
        // updated.
        try {
            // scrive il testo nel file
            write(buffer.toString());
        } catch (IOException e) {
            Logger.logException(e);
        }
    }

    @Override
    public void setupDNS() {
    }

    /**
     * The map must hold a "dhcp" entry: the value "true" selects dhcp and any other value selects
     * static.
     */
    private String addInterface(String interfaceName, HashMap<String, String> data, boolean bridge) {
        StringBuffer text = new StringBuffer();
        if (data.get("dhcp").equals("true")) {
            text.append("auto " + interfaceName + "\n");
            text.append("iface " + interfaceName + " inet dhcp\n");
            if (bridge) {
                text.append("  bridge_ports eth0 eth1\n");
            }
        } else {
            text.append("auto " + interfaceName + "\n");
            text.append("iface " + interfaceName + " inet static\n");
            if (bridge) {
                text.append("  bridge_ports eth0 eth1\n");
            }
            text.append("  address " + data.get("address") + "\n");
            text.append("  netmask " + data.get("netmask") + "\n");
            String gateway = data.get("gateway");
            if (gateway != null && gateway.length() > 0) {
                text.append("  gateway " + gateway + "\n");
            }
            String dns1 = data.get("dns1");
            String dns2 = data.get("dns2");
            if (dns1 != null && dns1.length() > 0) {
                String dns = "  dns-nameservers " + dns1;
                if (dns2 != null && dns2.length() > 0) {
                    dns += " " + dns2;
                }
                text.append(dns + "\n");
            }
        }
        return text.toString();
    }

}
