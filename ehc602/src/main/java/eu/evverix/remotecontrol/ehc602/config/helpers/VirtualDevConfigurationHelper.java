package eu.evverix.remotecontrol.ehc602.config.helpers;

import eu.evverix.remotecontrol.ehc602.base.Connection;
import eu.evverix.remotecontrol.ehc602.comm.MonitoringManager;
import eu.evverix.remotecontrol.ehc602.comm.net.SocketConnection;
import eu.evverix.remotecontrol.ehc602.config.storage.json.MonitoringConfiguration;
import eu.evverix.remotecontrol.ehc602.config.storage.json.MonitoringItem;
import eu.evverix.remotecontrol.ehc602.config.storage.json.VirtualDevCategory;
import eu.evverix.remotecontrol.ehc602.config.storage.json.VirtualDevConfiguration;
import eu.evverix.remotecontrol.ehc602.config.storage.json.VirtualDevModel;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Helper class for getting virtual device configuration data
 */
public class VirtualDevConfigurationHelper
{
    public static final String ACTION_ADD = "add";
    public static final String ACTION_UPD = "upd";
    public static final String ACTION_DEL = "del";

    /**
     * Changes are queued here until a consumer drains them with getUpdated or getDeleted; all
     * access goes through synchronized methods.
     */
    private static List<MonitoringItem> m_updated = new ArrayList<MonitoringItem>();
    private static List<MonitoringItem> m_deleted = new ArrayList<MonitoringItem>();

    /**
     * Gets updated monitoring items
     * @return Monitoring items list
     */
    public static synchronized List<MonitoringItem> getUpdated()
    {
        // Copies then clears the list, so each queued item is handed out only once.
        List<MonitoringItem> ret = new ArrayList<MonitoringItem>(m_updated);
        m_updated.clear();
        return ret;
    }

    /**
     * Gets deleted monitoring items
     * @return  Monitoring items list
     */
    public static synchronized List<MonitoringItem> getDeleted()
    {
        List<MonitoringItem> ret = new ArrayList<MonitoringItem>(m_deleted);
        m_deleted.clear();
        return ret;
    }

    /**
     * Adds monitoring item on updated list
     * @param item Monitoring item
     */
    private static synchronized void addUpdate(MonitoringItem item)
    {
        m_updated.add(item);
    }

    /**
     * Adds monitoring item on deleted list
     * @param item Monitoring item
     */
    private static synchronized void addDelete(MonitoringItem item)
    {
        m_deleted.add(item);
    }

    /**
     * Returns virtual device categories
     * @return Virtual device categories
     */
    public static List<VirtualDevCategory> getCategories()
    {
        return VirtualDevConfiguration.get().getCategories();
    }

    /**
     * Returns virtual device models from all categories
     * @return Virtual device models
     */
    public static List<VirtualDevModel> getModels()
    {
        return VirtualDevConfiguration.get().getModels();
    }

    /**
     * Returns virtual device models from specified category
     * @param category Category
     * @return Virtual device models
     */
    public static List<VirtualDevModel> getModels(String category)
    {
        List<VirtualDevModel> models = VirtualDevConfiguration.get().getModels();
        List<VirtualDevModel> ret = new ArrayList<VirtualDevModel>();

        for(VirtualDevModel m : models)
        {
            // Throws NullPointerException if a model has no category.
            if(m.getCategory().equals(category))
            {
                ret.add(m);
            }
        }

        return ret;
    }

    /**
     * Returns virtual device model
     * @param modelId Model ID
     * @return Virtual device model
     */
    public static VirtualDevModel getModel(String modelId)
    {
        List<VirtualDevModel> models = VirtualDevConfiguration.get().getModels();

        for(VirtualDevModel m : models)
        {
            if(m.getId().equals(modelId))
            {
                return m;
            }
        }

        return null;
    }

    /**
     * Returns virtual device driver ID
     * @param modelId Model ID
     * @return Virtual device driver ID, or null if not set
     */
    public static String getModelDriver(String modelId)
    {
        String driver = null;
        VirtualDevModel m = getModel(modelId);

        if(m != null)
        {
            driver = m.getDriver();
            // An empty driver string is treated as no driver.
            if(driver != null && driver.length() <= 0)
            {
                driver = null;
            }
        }

        return driver;
    }

    /**
     * Returns polling period for model
     * @param modelId Model ID
     * @return Polling period for model
     */
    public static int getPollingPeriod(String modelId)
    {
        int period = 0;
        VirtualDevModel m = getModel(modelId);

        if(m != null)
        {
            period = m.getPollingPeriod();
        }

        return period;
    }

    /**
     * Finds first unused virtual address, starting at the given address and going up to 249
     * @param initialAddress Initial address
     * @return Free virtual address or -1 if not found
     */
    public static int findFirstFreeVirtualAddress(int initialAddress)
    {
        int address = -1;
        // Checks initialAddress itself before any increment. For example, a start of 248 with 248
        // taken checks 249; if 249 is also taken, the result is -1. A start above 249 is still
        // checked once.
        do
        {
            MonitoringItem foundItem = getByVirtualAddress(initialAddress);

            if (foundItem == null)
            {
                address = initialAddress;
                break;
            }
        }
        while (++initialAddress <= 249);

        return address;
    }

    /**
     * Gets monitoring device by virtual address
     * @param address Virtual device address
     * @return Monitoring device
     */
    public static MonitoringItem getByVirtualAddress(int address)
    {
        List<MonitoringItem> devices = getDevices();
        for (MonitoringItem item : devices)
        {
            if (item.getVirtualAddress() == address)
            {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns all virtual devices
     * @return Virtual devices
     */
    public static List<MonitoringItem> getDevices()
    {
        return MonitoringConfiguration.get().getDevices();
    }

    /**
     * Returns all virtual devices which are connected to a valid parent
     * @return Virtual devices
     */
    public static List<MonitoringItem> getValidDevices()
    {
        List<MonitoringItem> ret = new ArrayList<MonitoringItem>();
        List<MonitoringItem> devices = MonitoringConfiguration.get().getDevices();

        for(MonitoringItem item : devices)
        {
            // The all-zero UUID marks a device with no parent device, so it is always kept.
            if(item.getConnection().equals(UUID.fromString("00000000-0000-0000-0000-000000000000")))
            {
                ret.add(item);
            }
            else
            {
                MonitoringItem conn = getDevice(item.getConnection());
                if(conn != null)
                {
                    ret.add(item);
                }
            }
        }

        return ret;
    }

    /**
     * Gets devices by specified category
     * @param category Category
     * @return Monitoring devices
     */
    public static List<MonitoringItem> getDevices(String category)
    {
        return MonitoringConfiguration.get().getDevices(category);
    }

    /**
     * Gets devices by category organized in UUID-keyed hash map for faster lookup
     * @param category Device category
     * @return Hash map with devices
     */
    public static HashMap<UUID, MonitoringItem> getDeviceMap(String category)
    {
        return MonitoringConfiguration.get().getDeviceMap(category);
    }

    /**
     * Gets children of device groups
     * @param parentId Parent ID
     * @return Monitoring devices
     */
    public static List<MonitoringItem> getChildren(UUID parentId)
    {
        List<MonitoringItem> devices = getDevices();
        List<MonitoringItem> children = new ArrayList<MonitoringItem>();

        for(MonitoringItem device : devices)
        {
            // Only direct children match; this does not search recursively.
            if(device.getConnection().equals(parentId))
            {
                children.add(device);
            }
        }

        return children;
    }

    /**
     * Gets polling period for group
     * @param group Group
     * @return Polling period
     */
    public static int getPolling(String group)
    {
        // Throws NullPointerException if no polling entry exists for the group.
        return MonitoringConfiguration.get().getPolling(group).getPeriod();
    }

    /**
     * Sets polling period for group
     * @param group Group
     * @param period Polling period
     */
    public static void setPolling(String group, int period)
    {
        MonitoringConfiguration.get().getPolling(group).setPeriod(period);
    }

    /**
     * Gets communication port for specified device by its parent address.
     * @param id Device ID
     * @return Communication port
     */
    public static Connection getPort(UUID id)
    {
        MonitoringItem itm = getDevice(id);

        if(itm != null)
        {
            // For bus items the address holds a port index (see getPortByAddress), not a device's
            // parent UUID.
            if(itm.getCategory().equals("bus"))
            {
                return getPort(getPortByAddress(itm.getAddress()));
            }

            // Recurses through parent devices until a bus item is reached. A missing parent yields
            // null.
            return getPort(itm.getConnection());
        }

        return null;
    }

    /**
     * Sends scan command to radio/bridge concentrator
     * @param deviceId Device ID
     * @return Scanned devices
     */
    public static List<MonitoringItem> scanRadioConcentrator(UUID deviceId)
    {
        List<MonitoringItem> scannedDevices = new ArrayList<MonitoringItem>();

        Logger.log("Scan Radio concentator id = " + deviceId);

        MonitoringItem concentrator = getDevice(deviceId);
        if (concentrator != null)
        {
            Logger.log("Device category = " + concentrator.getCategory());

            if (concentrator.getCategory().equals("csw"))
            {
                scannedDevices = MonitoringManager.get().scanSensorConcentrator(deviceId);
            }
            else if (concentrator.getCategory().equals("brgc"))
            {
                scannedDevices = MonitoringManager.get().scanBridgeConcentrator(deviceId);
            }
        }
        else
        {
            Logger.log("device is null!");
        }

        return scannedDevices;
    }

    /**
     * Enables devices which were automatically added by a concentrator scan and are still disabled.
     * @param deviceId Device ID
     */
    public static void confirmAddedNodes(UUID deviceId)
    {
        List<MonitoringItem> children = getChildren(deviceId);
        for (MonitoringItem item : children)
        {
            // The value is compared as the string "yes", not as a boolean.
            if (item.getAutomaticallyAdded().equals("yes"))
            {
                if (!item.isEnabled())
                {
                    item.setEnabled(true);
                    MonitoringConfiguration.get().updateDevice(item);
                    // Queues the item so consumers of getUpdated see the newly enabled device.
                    addUpdate(item);
                }
            }
        }
    }

    /**
     * Removes devices which were automatically added by a concentrator scan and are still disabled.
     * @param deviceId Device ID
     */
    public static void removeAddedNodes(UUID deviceId)
    {
        List<MonitoringItem> children = getChildren(deviceId);
        for (MonitoringItem item : children)
        {
            if (item.getAutomaticallyAdded().equals("yes"))
            {
                if (!item.isEnabled())
                {
                    // Unlike removeDevice, this does not queue the item in the deleted list or
                    // clean up the M-Bus gateway.
                    MonitoringConfiguration.get().removeDevice(item.getId());
                }
            }
        }
    }

    /**
     * Gets communication port for specified device by its parent address. Specific ip port and device address can
     * be specified for TCP communication.
     * @param id Device ID
     * @param ipAddr Target IP address if ETH connection is used
     * @param ipPort Target IP port if ETH connection is used
     * @return Communication port
     */
    public static Connection getPort(UUID id, String ipAddr, int ipPort)
    {
        MonitoringItem itm = getDevice(id);

        if(itm != null)
        {
            if(itm.getCategory().equals("bus"))
            {
                String portName = getPortByAddress(itm.getAddress());

                // Handle eth
                if(portName.equals("eth"))
                {
                    SocketConnection conn = null;
                    try
                    {
                        conn = new SocketConnection(ipAddr, ipPort, false);
                    }
                    catch(IOException e)
                    {
                        Logger.logException(e);
                    }
                    return conn;
                }

                return getPort(portName);
            }

            return getPort(itm.getConnection());
        }

        return null;
    }

    public static void releasePort(String portName)
    {
        // BusConfigurationHelper numbers the ports as getPort(String) does (mbus=3, cbus=2), not as
        // getPortAddress (mbus=2, cbus=3).
        int portAddress = portName.equals("mbus") ? 3 : portName.equals("cbus") ? 2 : getPortAddress(portName);
        if (portAddress != -1)
        {
            BusConfigurationHelper.releasePort(portAddress);
        }
    }

    /**
     * Gets unique address used as device parent in Virtual device configuration
     * @param portName Port name
     * @return Address
     */
    public static int getPortAddress(String portName)
    {

        // These addresses must stay the inverse of getPortByAddress, because stored bus items keep
        // them.
        if(portName.equals("rs485_1"))
        {
            return 0;
        }

        if(portName.equals("rs485_2"))
        {
            return 1;
        }

        if(portName.equals("mbus"))
        {
            return 2;
        }

        if(portName.equals("cbus"))
        {
            return 3;
        }

        if(portName.equals("eth"))
        {
            return 4;
        }

        return -1;
    }

    /**
     * Gets device model port name
     * @param portName Port name
     * @return Model name
     */
    public static String getPortModel(String portName)
    {
        String model = null;

        if(portName.equals("rs485_1") || portName.equals("rs485_2"))
        {
            model = "rs485";
        }

        if(portName.equals("mbus"))
        {
            model = "mbus";
        }

        if(portName.equals("cbus"))
        {
            model = "cbus";
        }

        if(portName.equals("eth"))
        {
            model = "eth";
        }

        return model;
    }

    /**
     * Gets device model port protocol
     * @param portName Port name
     * @return Protocol
     */
    public static String getPortProtocol(String portName)
    {
        if(portName.equals("rs485_1") || portName.equals("rs485_2"))
        {
            return "modbus";
        }

        if(portName.equals("mbus"))
        {
            return "mbus";
        }

        if(portName.equals("cbus"))
        {
            return "cbus";
        }

        if(portName.equals("eth"))
        {
            // The eth port is reported with the cbus protocol.
            return "cbus";
        }

        return "";
    }

    /**
     * Gets device port description
     * @param portName Port name
     * @return Description
     */
    public static String getPortDescription(String portName)
    {
        if(portName.equals("rs485_1"))
        {
            return "RS 485 1";
        }

        if(portName.equals("rs485_2"))
        {
            return "RS 485 2";
        }

        if(portName.equals("mbus"))
        {
            return "M-Bus";
        }

        if(portName.equals("cbus"))
        {
            return "C-Bus";
        }

        if(portName.equals("eth"))
        {
            return "Ethernet";
        }

        return "";
    }

    /**
     * Gets port name which is used on specific address
     * @param addr Address
     * @return Port name
     */
    public static String getPortByAddress(int addr)
    {
        if(addr == 0)
        {
            return "rs485_1";
        }

        if(addr == 1)
        {
            return "rs485_2";
        }

        if(addr == 2)
        {
            return "mbus";
        }

        if(addr == 3)
        {
            return "cbus";
        }

        if(addr == 4)
        {
            return "eth";
        }

        return "";
    }

    /**
     * Gets monitoring communication port by port name, if the port is enabled for virtual devices.
     * @param portName Port name
     * @return Communication port
     */
    public static Connection getPort(String portName)
    {
        Connection conn = null;
        int portAddress = -1;

        // The eth port never gets a connection here because it is not in the mapping below.
        if (PortsConfigurationHelper.isPortEnabledFor(portName, "virtual_device"))
        {
            if (portName.equals("rs485_1"))
            {
                portAddress = 0;
            }
            else if (portName.equals("rs485_2"))
            {
                portAddress = 1;
            }
            else if (portName.equals("mbus"))
            {
                portAddress = 3;
            }
            else if (portName.equals("cbus"))
            {
                portAddress = 2;
            }

            if (portAddress != -1)
            {
                conn = BusConfigurationHelper.getMonitoringPort(portAddress);
            }
        }

        return conn;
    }

    /**
     * Gets virtual device
     * @param deviceId Device ID
     * @return Monitoring device
     */
    public static MonitoringItem getDevice(UUID deviceId)
    {
        return MonitoringConfiguration.get().getDevice(deviceId);
    }

    /**
     * Removes virtual device; CDP and RF heat meter devices are first removed from the M-Bus gateway
     * @param deviceId Device ID
     */
    public static void removeDevice(UUID deviceId)
    {
        boolean canBeRemoved = true;
        MonitoringItem device = getDevice(deviceId);

        if (device != null)
        {
            String model = device.getModel();
            // Is CDP?
            if (model.equals("cdpv2") || model.equals("cdpv1"))
            {
                // The local device is deleted only if removal from the gateway succeeds; otherwise
                // it is left unchanged.
                canBeRemoved = MbusGatewayConfigurationHelper.removeCDP(device);
            }
            else // Is RF heat meter on M-Bus?
            if (device.getCategory().equals("hmr"))
            {
                canBeRemoved = MbusGatewayConfigurationHelper.removeHeatMeter(device);
            }

            if (canBeRemoved)
            {
                MonitoringConfiguration.get().removeDevice(deviceId);
                addDelete(device);
            }
        }
    }

    /**
     * Add virtual monitoring device
     * @param item Virtual monitoring device
     */
    public static void addDevice(MonitoringItem item)
    {
        MonitoringConfiguration.get().addDevice(item);

        // A disabled device is stored but not queued, so consumers only see it once it is enabled.
        if(item.isEnabled())
        {
            addUpdate(item);
        }
    }

    /**
     * Update virtual monitoring device
     * @param item Virtual monitoring device
     */
    public static void updateDevice(MonitoringItem item)
    {
        MonitoringConfiguration.get().updateDevice(item);
        addUpdate(item);
    }

    /**
     * Has configuration changed
     * @return Has configuration changed
     */
    public static boolean isConfigurationChanged()
    {
        return MonitoringConfiguration.get().isConfigurationChanged();
    }

    /**
     * Marks configuration changes as accepted
     */
    public static void configurationChangesAccepted()
    {
        MonitoringConfiguration.get().configurationChangesAccepted();
    }

}
