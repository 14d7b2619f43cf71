/*
 * Keeps the configured ports in ServicesConfiguration in step with the virtual bus devices that
 * represent them. Each write of the port list follows the same order: store the list, add or
 * remove port devices, then reload services, so the reloaded services already see the matching
 * devices.
 */
package eu.evverix.remotecontrol.ehc602.config.helpers;

import eu.evverix.remotecontrol.ehc602.comm.Services;
import eu.evverix.remotecontrol.ehc602.config.storage.json.ConfigurationDefs;
import eu.evverix.remotecontrol.ehc602.config.storage.json.MonitoringItem;
import eu.evverix.remotecontrol.ehc602.config.storage.json.PortItem;
import eu.evverix.remotecontrol.ehc602.config.storage.json.ServicesConfiguration;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class PortsConfigurationHelper {

    public static void initPortDevices() {
        updatePortDevices(getPorts());
    }

    public static List<PortItem> getPorts() {
        return ServicesConfiguration.get().getPorts();
    }

    public static void setPorts(List<PortItem> ports) {
        ServicesConfiguration.get().setPorts(ports);
        updatePortDevices(ports);
        Services.get().reload();
    }

    /**
     * Returns the port whose id equals the argument, or null when none does.
     */
    public static PortItem getPort(String port) {
        PortItem item = null;
        List<PortItem> ports = getPorts();
        for (int i=0; i < ports.size(); i++) {
            PortItem candidate = ports.get(i);
            if (candidate.getId().equals(port)) {
                item = candidate;
                break;
            }
        }
        return item;
    }

    /**
     * An id that matches no port leaves the configuration and the devices untouched.
     */
    public static void setPort(String port, PortItem item) {
        List<PortItem> ports = getPorts();
        for (int i=0; i < ports.size(); i++) {
            if (ports.get(i).getId().equals(port)) {
                ports.set(i, item);
                ServicesConfiguration.get().setPorts(ports);
                updatePortDevices(ports);
                Services.get().reload();
                break;
            }
        }
    }

    /**
     * Matches each port to a bus device by the numeric address for its id. A port whose service is
     * virtual_device gets a device created if none matches; a port with any other service has its
     * matching device removed.
     */
    private static void updatePortDevices(List<PortItem> ports) {
        List<MonitoringItem> pollDevices = VirtualDevConfigurationHelper.getDevices("bus");
        for(PortItem port : ports) {
            MonitoringItem dev = null;
            int portAddress = VirtualDevConfigurationHelper.getPortAddress(port.getId());

            for(MonitoringItem pollDev : pollDevices) {
                if (pollDev.getAddress() == portAddress) {
                    dev = pollDev;
                    break;
                }
            }

            //Create device for port
            if (port.getService().equals("virtual_device")) {
                //Port is used, create virtual device if missing
                if (dev == null) {
                    dev = new MonitoringItem();
                    // The device id comes from a fixed table indexed by the port address, so the
                    // same port always gets the same UUID and the address must be a valid index
                    // into that table.
                    dev.setId(UUID.fromString(ConfigurationDefs.PORT_DEVICE_UUID[portAddress]));
                    dev.setEnabled(true);
                    dev.setCategory("bus");
                    dev.setModel(VirtualDevConfigurationHelper.getPortModel(port.getId()));
                    dev.setAddress(portAddress);
                    dev.setIsExposed("no");
                    dev.setVirtualAddress(0);
                    dev.setProtocol(VirtualDevConfigurationHelper.getPortProtocol(port.getId()));
                    dev.setConnection(UUID.fromString("00000000-0000-0000-0000-000000000000"));
                    dev.setDescription(VirtualDevConfigurationHelper.getPortDescription(port.getId()));
                    dev.setAutomaticallyAdded("yes");
                    dev.setRadioPollingPeriod(0);
                    dev.setOptions(new HashMap<String, String>());
                    VirtualDevConfigurationHelper.addDevice(dev);
                }
            } else {
                //Remove device if exists
                if (dev != null) {
                    VirtualDevConfigurationHelper.removeDevice(dev.getId());
                }
            }
        }
    }

    /**
     * Index 0 selects rs485_1 and 1 selects rs485_2; other indexes and missing ports are ignored.
     * The change goes through setPort, so devices are synced and services reload.
     */
    public static void setTerminator(int rs485idx, boolean enable) {

        String port = null;
        if (rs485idx == 0) {
            port = "rs485_1";
        } else if (rs485idx == 1){
            port = "rs485_2";
        }
        if (port != null) {
            PortItem portItem = getPort(port);
            if (portItem != null) {
                portItem.setTerminator(enable ? "enabled" : "disabled");
                setPort(port, portItem);
            }
        }

    }

    /**
     * Returns true only when the selected port's terminator is exactly enabled; unknown indexes,
     * missing ports and null values give false.
     */
    public static boolean getTerminator(int rs485idx) {

        PortItem port = null;
        if (rs485idx == 0) {
            port = getPort("rs485_1");
        } else if (rs485idx == 1){
            port = getPort("rs485_2");
        }
        if (port != null) {
            return ("enabled".equals(port.getTerminator()));
        }

        return false;

    }

    /**
     * The first argument is a port id and the second a service name; true only when that port
     * exists and runs that service.
     */
    public static boolean isPortEnabledFor(String portIndex, String port) {
        PortItem item = getPort(portIndex);
        if(item != null)
            if (item.getService().equals(port)) {
                return true;
             }
        return false;
    }
}
