/*
 * Reads and replaces port-forwarding rules held in ServicesConfiguration, matching them by id or
 * by service; each update stores the whole list and then reloads the services.
 */
package eu.evverix.remotecontrol.ehc602.config.helpers;

import eu.evverix.remotecontrol.ehc602.comm.Services;
import eu.evverix.remotecontrol.ehc602.config.storage.json.PortForwardingItem;
import eu.evverix.remotecontrol.ehc602.config.storage.json.ServicesConfiguration;

import java.util.List;

public class PortForwardingConfigurationHelper {

    public static List<PortForwardingItem> getPorts() {
        return ServicesConfiguration.get().getPortForwarding();
    }

    /**
     * Returns null when no rule has that id.
     */
    public static PortForwardingItem getPort(String id) {
        for (PortForwardingItem portForwardingItem : getPorts()) {
            if (portForwardingItem.getId().equals(id)) {
                return portForwardingItem;
            }
        }
        return null;
    }

    /**
     * Returns the first rule whose service matches and whose target port is itself configured for
     * that same service, or null.
     */
    public static PortForwardingItem getPortByService(String service) {
        for (PortForwardingItem portForwardingItem : getPorts()) {
            if (portForwardingItem.getService().equals(service) &&
                    PortsConfigurationHelper.isPortEnabledFor(portForwardingItem.getTo().getPort(), service)) {
                return portForwardingItem;
            }
        }
        return null;
    }

    /**
     * Replaces the rule with the same id and lets the BACnet helper react to the new rule before
     * services reload; an unknown id changes nothing.
     */
    public static void updatePort(PortForwardingItem portForwarding) {
        List<PortForwardingItem> ports = getPorts();
        for (int i=0; i < ports.size(); i++){
            if (ports.get(i).getId().equals(portForwarding.getId())) {
                ports.set(i, portForwarding);
                ServicesConfiguration.get().setPortForwarding(ports);
                BacnetConfigurationHelper.checkUpdateBacnetPort(portForwarding);
                Services.get().reload();
                return;
            }
        }
    }

    /**
     * Same replacement as updatePort but without the BACnet port check.
     */
    public static void updatePortWithNetwork(PortForwardingItem portForwarding) {
        List<PortForwardingItem> ports = getPorts();
        for (int i=0; i < ports.size(); i++){
            if (ports.get(i).getId().equals(portForwarding.getId())) {
                ports.set(i, portForwarding);
                ServicesConfiguration.get().setPortForwarding(ports);
                Services.get().reload();
                return;
            }
        }
    }
}
