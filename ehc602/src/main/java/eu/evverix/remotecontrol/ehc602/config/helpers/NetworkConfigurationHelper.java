/*
 * Connects the stored network and WiFi settings with the device's live network state. A
 * NetworkSection is turned into an interface file by NetworkConfigFile and, when asked, is also
 * stored, passed to the BACnet helper and followed by a reboot request. The WiFi enabled and
 * restart-pending flags live only in static fields here, while keepalive time and persistence are
 * stored in the WiFiSection. Port diagnostics join netstat output with the port and
 * port-forwarding helpers.
 */
package eu.evverix.remotecontrol.ehc602.config.helpers;

import eu.evverix.remotecontrol.ehc602.config.network.NetStatUtil;
import eu.evverix.remotecontrol.ehc602.config.network.NetworkConfigFile;
import eu.evverix.remotecontrol.ehc602.config.network.NetworkPort;
import eu.evverix.remotecontrol.ehc602.config.network.NetworkUtility;
import eu.evverix.remotecontrol.ehc602.config.storage.json.GeneralConfiguration;
import eu.evverix.remotecontrol.ehc602.config.storage.json.NetworkItem;
import eu.evverix.remotecontrol.ehc602.config.storage.json.NetworkSection;
import eu.evverix.remotecontrol.ehc602.config.storage.json.PortForwardingItem;
import eu.evverix.remotecontrol.ehc602.config.storage.json.PortItem;
import eu.evverix.remotecontrol.ehc602.config.storage.json.WiFiSection;
import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.SystemUtils;
import eu.evverix.remotecontrol.ehc602.wifi.WifiUtils;

import java.net.SocketException;
import java.util.HashMap;
import java.util.List;

public class NetworkConfigurationHelper {
    /**
     * Not persisted: both flags start as false each time the class loads.
     */
    private static boolean m_wifiEnabled = false;
    private static boolean m_wifiEnableAfterSSIDChange = false;

    public static boolean initNetwork() {
        Logger.log("Init network to fabric default");
        // The stored section is replaced with the factory copy only if restoring the file
        // succeeded.
        boolean ret = NetworkConfigFile.get().restoreDefault(SystemPropertiesHelper.getRestoreDir());
        if(ret)
            GeneralConfiguration.get().updateNetwork(NetworkConfigFile.getFactory(SystemPropertiesHelper.getRestoreDir()));
        return ret;
    }

    public static NetworkSection getNetwork() {
        return GeneralConfiguration.get().getNetwork();
    }

    public static void setNetwork(NetworkSection network) {
        updateNetwork(network, true);
    }

    public static void setNetwork(NetworkSection networkSection, boolean updateSystem) {
        updateNetwork(networkSection, updateSystem);
    }

    /**
     * Builds the interface file from the section and, when updateSystem is true, also stores the
     * section and requests a reboot. Interfaces other than eth0 and eth1 are ignored, and if an id
     * appears twice the later entry wins.
     */
    private static void updateNetwork(NetworkSection network, boolean updateSystem) {
        boolean dataChanged = false;
        boolean bridgeEnabled = network.getMode().equals("bridge");

        List<NetworkItem> networkList = network.getInterfaces();
        NetworkConfigFile file = NetworkConfigFile.get();
        HashMap<String, String> eth0 = null;
        HashMap<String, String> eth1 = null;

        for (NetworkItem iface : networkList) {
            if (iface.getId().equals("eth0")) {
                eth0 = file.createMap(iface.getIp(), iface.getMask(), iface.getGateway(),
                        iface.getDns(), iface.getDhcp());
            } else if (iface.getId().equals("eth1")) {
                eth1 = file.createMap(iface.getIp(), iface.getMask(), iface.getGateway(),
                        iface.getDns(), iface.getDhcp());
            }
        }

        // Bridge mode writes only eth0 and drops any eth1 entry; every other mode needs both. A
        // missing interface is logged at level 3 and nothing is written or stored.
        if (bridgeEnabled) {
            if(eth0 != null) {
                file.generateFile(bridgeEnabled, eth0, null);
                dataChanged = true;
            } else {
                Logger.log("Invalid configuration in bridge mode", 3);
            }
        } else {
            if (eth0 != null && eth1 != null) {
                file.generateFile(bridgeEnabled, eth0, eth1);
                dataChanged = true;
            } else {
                Logger.log("Invalid configuration in dual mode", 3);
            }
        }

        // With updateSystem false only the file changes; the reboot request comes after the
        // section and the BACnet interface are updated.
        if (dataChanged && updateSystem) {
            GeneralConfiguration.get().setNetwork(network);
            BacnetConfigurationHelper.changeBacnetNetworkInterface(network);
            SystemUtils.rebootSystem(false);
        }
    }

    /**
     * When the file fails its check it is regenerated from the stored section without a reboot,
     * applied with updateSystem, and true is returned; otherwise the result of patchFile is
     * returned.
     */
    public static boolean checkNetworkConfig() {
        if (!NetworkConfigFile.get().checkNetworkConfig()){
            NetworkSection networkSection = NetworkConfigurationHelper.getNetwork();
            updateNetwork(networkSection, false);
            NetworkConfigFile.get().updateSystem();
            return true;
        } else {
            return NetworkConfigFile.get().patchFile();
        }
    }

    /**
     * Resolves a port name to an IP address: all is returned unchanged, local becomes localhost,
     * anything else is looked up on its interface, and a SocketException is logged and yields
     * null.
     */
    public static String getPortAddress(String port) {
        if (port.equals("all"))
            return port;

        if (port.equals("local"))
            return "localhost";

        try {
            // In bridge mode every other name, eth0 or eth1 alike, resolves to the br0 address.
            if (getNetwork().getMode().equals("bridge")) {
                port = "br0";
            }
            return (NetworkUtility.getIpAddress(port));
        } catch (SocketException e) {
            Logger.logException(e);
        }

        return null;
    }

    public static String getWiFiSSID() {
        return WifiUtils.getSSID();
    }

    /**
     * When an SSID change succeeds while WiFi is on, WiFi is marked off and a restart is flagged;
     * restartWiFiAfterSSIDChange keeps returning true until setWifiEnabled(true) clears the flag.
     */
    public static boolean setWiFiSSID(String ssid) {

        boolean changed = WifiUtils.changeSSID(ssid);

        if (changed && m_wifiEnabled) {
            m_wifiEnabled = false;
            m_wifiEnableAfterSSIDChange = true;

        }

        return changed;
    }

    public static boolean restartWiFiAfterSSIDChange() {
        return m_wifiEnableAfterSSIDChange;
    }

    public static String getWiFiPassword() {
        return WifiUtils.getPassword();
    }

    public static boolean setWiFiPassword(String password) {
        return WifiUtils.changePassword(password);
    }

    public static WiFiSection getWiFiSettings() {
        return GeneralConfiguration.get().getWiFi();
    }

    /**
     * Setting forever while WiFi is on also turns persistence on; any other value leaves the
     * stored persistent flag as it was.
     */
    public static void setWiFiKeepaliveTime(String keepaliveTime) {
            WiFiSection settings = getWiFiSettings();
            settings.setKeepaliveTime(keepaliveTime);
            if(keepaliveTime.equals("forever") && m_wifiEnabled)
                settings.setPersistentEnabled(true);
            GeneralConfiguration.get().setWiFi(settings);
    }

    /**
     * A stored true counts only while the keepalive time is forever.
     */
    public static boolean isPersistentEnabled() {
        if (getWiFiSettings().getKeepaliveTime().equals("forever"))
            return getWiFiSettings().isPersistentEnabled();
        return false;
    }

    /**
     * The enabled state is written to the stored settings only in forever mode, but the in-memory
     * flag is updated on every call.
     */
    public static void setWifiEnabled(boolean enabled) {
        if (getWiFiSettings().getKeepaliveTime().equals("forever")) {
            WiFiSection wifiSettings = getWiFiSettings();
            wifiSettings.setPersistentEnabled(enabled);
            GeneralConfiguration.get().setWiFi(wifiSettings);
        }

        if (enabled)
            m_wifiEnableAfterSSIDChange = false;
        m_wifiEnabled = enabled;
    }

    public static boolean getWifiEnabled() {
        return m_wifiEnabled;
    }

    /**
     * For each configured port, the forwarding rule for its service is looked up, and every tcp
     * netstat entry whose port equals the rule's from port is marked as a service port. For
     * example, a rule from port 10001 marks a tcp entry on 10001 but not a udp one.
     */
    public static List<NetworkPort> getPortsDiagnostic(){
        List<NetworkPort> ports = NetStatUtil.getPorts();

        List<PortItem> portItems = PortsConfigurationHelper.getPorts();

        for(PortItem portItem : portItems){
            PortForwardingItem fwRule = PortForwardingConfigurationHelper.getPortByService(portItem.getService());
            if(fwRule != null){
                int fwPort = fwRule.getFrom().getIPPort();
                for(NetworkPort port : ports){
                    if (port.getIpport() == fwPort && port.getProtocol().equals("tcp")){
                        port.setServicePort(true);
                    }
                }
            }
        }
        return ports;
    }
}
