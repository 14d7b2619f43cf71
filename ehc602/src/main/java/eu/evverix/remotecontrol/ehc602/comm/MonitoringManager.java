package eu.evverix.remotecontrol.ehc602.comm;

import eu.evverix.remotecontrol.ehc602.config.helpers.Label;
import eu.evverix.remotecontrol.ehc602.config.helpers.LabelsConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.helpers.PortsConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.helpers.TAWConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.helpers.VirtualDevConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.storage.json.MonitoringItem;
import eu.evverix.remotecontrol.ehc602.config.storage.json.SensorItem;
import eu.evverix.remotecontrol.ehc602.config.storage.json.VirtualDevModel;
import eu.evverix.remotecontrol.ehc602.datalogger.DataloggerDb;
import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;
import eu.evverix.remotecontrol.ehc602.devices.DeviceModels;
import eu.evverix.remotecontrol.ehc602.devices.EditableDeviceInterface;
import eu.evverix.remotecontrol.ehc602.devices.LabelDataConnector;
import eu.evverix.remotecontrol.ehc602.devices.MonitoringDeviceFactory;
import eu.evverix.remotecontrol.ehc602.devices.PhysicalDevice;
import eu.evverix.remotecontrol.ehc602.devices.VirtualDevice;
import eu.evverix.remotecontrol.ehc602.devices.cbus.UPX798;
import eu.evverix.remotecontrol.ehc602.devices.node.RemoteYHCNode;
import eu.evverix.remotecontrol.ehc602.devices.radio.Bridge;
import eu.evverix.remotecontrol.ehc602.devices.radio.BridgeConcentrator;
import eu.evverix.remotecontrol.ehc602.devices.radio.Sensor;
import eu.evverix.remotecontrol.ehc602.devices.radio.SensorConcentrator;
import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.SysTime;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

/**
 * This class calling the devices in the network to read in, as need it
 */
public class MonitoringManager 
{
        
    /**
     * Groups the live device instances of one category, keyed by device UUID. m_id is the number
     * DeviceModels.getCategoryByDescr returned for the category description.
     */
    private class MonDeviceCategory
    {
        public int m_id;
        public HashMap<UUID, BaseDevice> m_list = null;
        
        public MonDeviceCategory(int id)
        {
            m_id = id;
            m_list = new HashMap<UUID, BaseDevice>();
        }
    }
    
    /**
     * Category number to category. Every category filled by the constructor is present, so the
     * fixed numbers used in read() and the scan methods resolve to non-null entries only when
     * those numbers match categories created here.
     */
    private Hashtable<Integer, MonDeviceCategory> m_devices = null;
    /**
     * Virtual address to virtual device. Only sensors and the categories handled in createDevice
     * are added, and a later device with the same virtual address replaces the earlier one.
     */
    private HashMap<Integer, VirtualDevice> m_vdevTable = null;
    
    /**
     * Protected constructor
     */
    protected MonitoringManager()
    {      
        // Both tables must exist before initCategory runs, because each initCategory call fills
        // them through createDevice.
        m_devices = new Hashtable<Integer, MonDeviceCategory>();
        m_vdevTable = new HashMap<Integer, VirtualDevice>();
        
        /* Get Ports configuration */
        PortsConfigurationHelper.initPortDevices();
        
        /* Devices that shoud be initialized the first time */
        initCategory("bus"); /* C-Bus Bus */
        // Parents come before their children: concentrators and bridges are created first, so
        // createDevice can find them through searchParent when it builds the sensors and bridges
        // that hang off them. Reordering these calls leaves children without a parent, and they
        // are then skipped.
        initCategory("brgc"); /* Bridge Concentrator */
        initCategory("bridge"); /* Bridge */
        initCategory("mbusgtw"); /* M-Bus Gateway */
        initCategory("csw"); /* Sensor Concentrator */
        initCategory("sensor"); /* Sensor */
        initCategory("emr3"); /* Energy meter */
        initCategory("emr1"); /* Single Phase Energy Meter */
        initCategory("gsp"); /* Modbus device */
        initCategory("exp"); /* Expenso */
        initCategory("mdbsensor"); /* Modbus Sensor */
        initCategory("hmr"); /* HMR Weather */
        initCategory("act"); /* Actuator */
        initCategory("rfg"); /* Radiofrequency Gateway */
        initCategory("cbusdev"); /* C-Bus device (Fieldpoint) */
        initCategory("remotedev"); /* Remote Yellow Handy Cell */
    }
    
    /**
     * Lazily created singleton. It is not synchronized, so create() is expected to run from a
     * single thread, which here is the MonitoringThread constructor.
     */
    protected static MonitoringManager m_instance = null;
    public static MonitoringManager create()
    {
        if (m_instance == null) {
            m_instance = new MonitoringManager();
        }
        
        return m_instance;
    }
    
    public static MonitoringManager get()
    {
        return m_instance;
    }
    
    /**
     * Drops the singleton so the next create() rebuilds all categories from the configuration.
     */
    public static void clear()
    {
        m_instance = null;
    }
    
    /*****************************
     *  Communication methods
     *****************************/
    
    /**
     * Scan for sensors connected to a sensor concentrator
     * 
     * @param csDeviceId
     * @return List of new discovered devices
     */
    public List<MonitoringItem> scanSensorConcentrator(UUID csDeviceId)
    {
        List<MonitoringItem> newDevices = new ArrayList<MonitoringItem>();
        // The monitoring thread is parked before the bus is used for scanning, so cyclic reads
        // don't collide with scan traffic. Every path through this method reaches resumeActivity,
        // even when one of the calls in between throws.
        MonitoringThread.get().suspendActivity();
        try {
        
        /* Get device from manager list */
        BaseDevice device = m_devices.get(DeviceModels.CATEGORY_RADIO_SENSOR_CONCENTRATOR).m_list.get(csDeviceId);
        // Category 7 is taken to be the sensor concentrator table. A null id or an unknown id
        // simply yields an empty result.
        if (device != null && device instanceof SensorConcentrator)
        {
            /* Scan for sensors */
            Map<Integer, Sensor> sensors = ((SensorConcentrator)device).scanForSensors();
            
            /* Generate monitoring items for each new sensor */
            Iterator<Entry<Integer, Sensor>> it = sensors.entrySet().iterator();
            while (it.hasNext()) 
            {
                /* Get sensor */
                Map.Entry<Integer, Sensor> entry = (Map.Entry<Integer, Sensor>)it.next();
                Sensor sensor = entry.getValue();
                
                /* Delete the old sensor configuration if exists */
                deleteSensorIfExists((SensorConcentrator)device, sensor);
                
                /* Generate monitoring item */
                SensorItem newEntry = new SensorItem();
                newEntry.setId(sensor.getUUID());
                // Discovered sensors are stored disabled. createDevice skips disabled items, so
                // they are not polled until someone enables them.
                newEntry.setEnabled(false);
                newEntry.setCategory("sensor");
                VirtualDevModel model = VirtualDevConfigurationHelper.getModel(sensor.getModel());
                newEntry.setModel(model.getId());
                newEntry.setAddress(sensor.getAddress());
                newEntry.setIsExposed("yes");
                newEntry.setVirtualAddress(sensor.getVirtualAddress());
                newEntry.setProtocol("modbus");
                newEntry.setConnection(sensor.getParent().getUUID());
                newEntry.setDescription(sensor.getDescription());
                newEntry.setAutomaticallyAdded("yes");
                newEntry.setRadioPollingPeriod(0);
                newEntry.setOptions(new HashMap<String, String>());
                
                /* Note: for PCP868, initalize entries to 2 channels */
                if (model.getId().equals("pcp868"))
                {
                    // Channels are numbered from 1, so this loop initializes channels 1 and 2.
                    for (int i=0; i<2; i++) {
                        newEntry.setMult(i+1, 1.0f);
                        newEntry.setOffset(i+1, 0.0f);
                        newEntry.setUom(i+1, "");          
                    }
                }
                
                /* Store the monitoring item */
                VirtualDevConfigurationHelper.addDevice(newEntry);
                
                /* Add sensor to result list */
                newDevices.add(newEntry);
                
            }
        }
        } finally {
            MonitoringThread.get().resumeActivity();
        }
        
        return newDevices;
    }
    
    /**
     * Removes at most one existing configuration entry under this concentrator whose address
     * matches, which is the first one found.
     */
    private void deleteSensorIfExists(SensorConcentrator sensorConcentrator, Sensor sensor)
    {
        List<MonitoringItem> sensors = VirtualDevConfigurationHelper.getChildren(sensorConcentrator.getUUID());
        for(MonitoringItem item : sensors) {
            // Compares the addresses with ==. This is value equality only if getAddress returns a
            // primitive.
            if (item.getAddress() == sensor.getAddress()) {
                VirtualDevConfigurationHelper.removeDevice(item.getId());
                break;
            }
        }
    }
    
    /**
     * Scan for bridges connected to a bridge concentrator
     * 
     * @param brcDeviceId
     * @return List of new discovered devices
     */
    public List<MonitoringItem> scanBridgeConcentrator(UUID brcDeviceId)
    {
        /* Return value */
        List<MonitoringItem> newDevices = new ArrayList<MonitoringItem>();
        
        /* First stop monitoring thread */
        
        Logger.log("SCAN bridge concentrator id = " + brcDeviceId);
        MonitoringThread.get().suspendActivity();
        try {
        
        /* Get device from manager list */        
        BaseDevice device = m_devices.get(DeviceModels.CATEGORY_RADIO_BRIDGE_CONCENTRATOR).m_list.get(brcDeviceId);
        if (device != null && device instanceof BridgeConcentrator)
        {
            /* Scan for bridges */
            Map<Integer, Bridge> bridges = ((BridgeConcentrator)device).scanForBridges();
            
            /* Generate monitoring items for each new bridge */
            Iterator<Entry<Integer, Bridge>> it = bridges.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, Bridge> entry = (Map.Entry<Integer, Bridge>)it.next();
                Bridge sensor = entry.getValue();
                
                /* Generate monitoring item */
                MonitoringItem newEntry = new MonitoringItem();
                newEntry.setId(sensor.getUUID());
                newEntry.setEnabled(false);
                newEntry.setCategory("bridge");
                newEntry.setModel(VirtualDevConfigurationHelper.getModel(sensor.getModel()).getId());
                newEntry.setAddress(sensor.getAddress());
                newEntry.setIsExposed("no");
                // Bridges are not exposed, so they get virtual address 0 rather than an address of
                // their own.
                newEntry.setVirtualAddress(0);
                newEntry.setProtocol("modbus");
                newEntry.setConnection(sensor.getParent().getUUID());
                newEntry.setDescription(sensor.getDescription());
                newEntry.setAutomaticallyAdded("yes");
                newEntry.setRadioPollingPeriod(0);
                newEntry.setOptions(new HashMap<String, String>());
                
                /* Store the monitoring item */
                VirtualDevConfigurationHelper.addDevice(newEntry);
                
                /* Add sensor to result list */
                newDevices.add(newEntry);
            }
        }
        } finally {
            MonitoringThread.get().resumeActivity();
        }
        
        return newDevices;
    }
    
    /**
     * Force the reading of a specific device
     * @param monThread
     * @param deviceId
     * @return True if the read was successful, False either
     */
    public boolean readForced(MonitoringThread monThread, UUID deviceId) throws Exception
    {
        Logger.log("Forced read of device ID " + deviceId);
        
        // Searches every category for the UUID. The result is true as soon as one matching virtual
        // device reads with status 0. A device that is found but is not virtual is never read
        // here.
        for (Enumeration<MonDeviceCategory> e = m_devices.elements(); e.hasMoreElements();) 
        {
            MonDeviceCategory cat = e.nextElement();
            
            /* Retrieve the device instance */
            BaseDevice device = cat.m_list.get(deviceId);
            if (device != null && device instanceof VirtualDevice)
            {
                /* Try to read the device */
                readDevice(monThread, (VirtualDevice)device, true);
                
                /* Retrieve status */
                if (((VirtualDevice)device).getStatus() == 0) {
                    // Status 0 after the read is the success criterion.
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Main function to call to read each device
     * @param monThread
     */
    public void read(MonitoringThread monThread) throws Exception
    {
        /* First, check if the configuration has changed and refresh it */
        checkConfigurationUpdate();
        
        /* Calls to read all devices */
        readCategory(monThread, m_devices.get(DeviceModels.CATEGORY_RADIO_BRIDGE_CONCENTRATOR));      
        // Parents are read before their children (concentrators before sensors and bridges).
        // Category 12 is read just before its season markers are checked, and the remote node in
        // category 21 is read last.
        readCategory(monThread, m_devices.get(DeviceModels.CATEGORY_RADIO_SENSOR_CONCENTRATOR));
        readCategory(monThread, m_devices.get(DeviceModels.CATEGORY_EMR_THREE_PHASE));
        readCategory(monThread, m_devices.get(DeviceModels.CATEGORY_EMR_MONO_PHASE));
        readCategory(monThread, m_devices.get(DeviceModels.CATEGORY_PULSE_COUNTER));
        readCategory(monThread, m_devices.get(DeviceModels.CATEGORY_EXPANSION_MODULE));
        readCategory(monThread, m_devices.get(DeviceModels.CATEGORY_MODBUS_SENSOR));
        readCategory(monThread, m_devices.get(DeviceModels.CATEGORY_HEAT_METER));
        readCategory(monThread, m_devices.get(DeviceModels.CATEGORY_ACTUATOR));
        readCategory(monThread, m_devices.get(DeviceModels.CATEGORY_RFG));
        
        /* Operations on HMR devices */
        readCategory(monThread, m_devices.get(DeviceModels.CATEGORY_CBUS_DEVICES));
        // Runs after category 12 has been read, so it sees that cycle's data.
        checkSeasonMarkers(m_devices.get(DeviceModels.CATEGORY_CBUS_DEVICES));
                
        readCategory(monThread, m_devices.get(DeviceModels.CATEGORY_REMOTE_DEVICES));
    }
    
    /**
     * Initialize all device instance of the given category
     * @param descr
     */
    private void initCategory(String descr)
    {
        /* Get ID of category from description */
        int id = DeviceModels.getCategoryByDescr(descr);
        
        /* Create monitoring category */
        MonDeviceCategory cat = new MonDeviceCategory(id);
        // A second initCategory call for the same description replaces the whole category, along
        // with its devices.
        m_devices.put(id, cat);
        
        /* Special category (remote) */
        if (id == 21)
        {
            UUID remoteId = UUID.randomUUID();
            cat.m_list.put(remoteId, new RemoteYHCNode(remoteId));
        } else {
            /* Retrieve list of devices cat from configuration */
            List<MonitoringItem> items = VirtualDevConfigurationHelper.getDevices(descr);
            for (MonitoringItem item : items) {
                createDevice(cat, item);
            }
        }
    }
    
    /**
     * Check if the configuration has changed and create devices if it need
     */
    private void checkConfigurationUpdate()
    {
        /* Devices added or updated */
        List<MonitoringItem> updateDev = VirtualDevConfigurationHelper.getUpdated();
        // Updated items go through createDevice, which replaces the stored instance under the same
        // UUID. Disabled items are skipped, so an entry that has been disabled keeps its running
        // instance unless it also appears among the deleted items.
        for (MonitoringItem item : updateDev) {
            Logger.log("Update of device: " + item.getId());
                        
            // This check comes after getId() has already been called on item, so a null item
            // throws first, in the log call above.
            if (item != null) {
                int category = DeviceModels.getCategoryByDescr(item.getCategory());
                // Categories that getCategoryByDescr does not know (-1) are ignored.
                if (category != -1) {
                    createDevice(m_devices.get(category), item);
                }
            }
        }
        
        /* Devices deleted */
        List<MonitoringItem> deleteDev = VirtualDevConfigurationHelper.getDeleted();
        for (MonitoringItem item : deleteDev) {
            Logger.log("Delete of device: " + item.getId());
            
            if (item != null) {
                int category = DeviceModels.getCategoryByDescr(item.getCategory());
                if (category != -1) {
                    removeDevice(m_devices.get(category), item);
                }
            }
        }        
    }
    
    /**
     * Removes the instance and its virtual address, then detaches it from its concentrator.
     * Category 8 is detached only from a sensor concentrator parent, category 10 only from a
     * bridge concentrator.
     */
    private void removeDevice(MonDeviceCategory category, MonitoringItem item)
    {
        /* Get parent device */
        BaseDevice parentDevice = searchParent(item.getConnection());
        
        /* Delete the device from memory */
        BaseDevice device = category.m_list.remove(item.getId());
        Logger.log("Removed device slave address: " + (device == null ? "null" : device.getAddress()));
        
        /* Remove from virtual addresses table */
        if (device != null && device instanceof VirtualDevice)
        {
            VirtualDevice vDevice = (VirtualDevice)device;
            m_vdevTable.remove(vDevice.getVirtualAddress());
        }
        
        /* See if we need specific operations for this category */
        switch(category.m_id)
        {
        case DeviceModels.CATEGORY_RADIO_SENSOR:
            if (device != null && parentDevice != null && parentDevice instanceof SensorConcentrator)
            {
                SensorConcentrator csw = (SensorConcentrator)parentDevice;
                if (csw != null) {
                    csw.removeSensor((Sensor)device);
                }
            }
            break;
        case DeviceModels.CATEGORY_RADIO_BRIDGE:
            if (parentDevice != null && parentDevice instanceof BridgeConcentrator)
            {
                BridgeConcentrator brc = (BridgeConcentrator)parentDevice;
                if (brc != null) {
                    brc.removeBridge((Bridge)device);
                }
            }
            break;
        }
    }
    
    /**
     * Builds and registers a driver instance for an enabled item. The parent must already exist,
     * except in category 0. Any registration specific to the category (datalogger, virtual
     * address, concentrator) happens only once the instance is stored.
     */
    private void createDevice(MonDeviceCategory category, MonitoringItem item)
    {
        /* Create just enabled devices */
        if (!item.isEnabled()) {
            return;
        }
        
        Logger.log("Create device " + item.getId() + " at address: " + item.getAddress() + ", model: " + item.getModel());
        
        /* Get parent device for the driver */
        BaseDevice parentDevice = searchParent(item.getConnection());
        // Only category 0 may be created without a parent. Any other item whose connection UUID is
        // not yet loaded is skipped, and it is not retried unless it shows up again among the
        // updated items.
        if (parentDevice == null && category.m_id != DeviceModels.CATEGORY_BUS)
        {
            /* If there is no parent, do not create the device (exception for virtual devices) */
            Logger.log("Can't create device id: " + item.getId() + ": no parent found!");
            return;
        }
        
        /* Create the device */
        BaseDevice deviceInstance = MonitoringDeviceFactory.create(item, parentDevice);
        Logger.log("Device created : " + (deviceInstance == null ? "null" : deviceInstance.getAddress()));
        
        /* Store the device instance in the table */
        if (deviceInstance != null) {
            if (category.m_list.containsKey(item.getId())) {
                removeDevice(category, item);
            }
            category.m_list.put(item.getId(), deviceInstance);
        }
              
        /* See if we need specific operations for this category */
        switch(category.m_id)
        {
        case DeviceModels.CATEGORY_RADIO_SENSOR:
            if (deviceInstance != null && parentDevice != null && parentDevice instanceof SensorConcentrator)
            {
                DataloggerDb.get().addSensor((SensorConcentrator)parentDevice, (Sensor)deviceInstance);
                addVirtualDevice(deviceInstance);
                
                /* Add sensor to scsw entry */
                SensorConcentrator csw = (SensorConcentrator)parentDevice;
                if (csw != null) {
                    csw.addSensor((Sensor)deviceInstance);
                }
            }
            break;
        case DeviceModels.CATEGORY_RADIO_BRIDGE:
            if (parentDevice != null && parentDevice instanceof BridgeConcentrator)
            {
                /* Add bridge to bridge concentrator entry */
                BridgeConcentrator brc = (BridgeConcentrator)parentDevice;
                if (brc != null) {
                    brc.addBridge((Bridge)deviceInstance);
                }
            }
            break;
            /* The following work in the same way */
        case DeviceModels.CATEGORY_EMR_THREE_PHASE:
        case DeviceModels.CATEGORY_EMR_MONO_PHASE:
        case DeviceModels.CATEGORY_HEAT_METER:
        case DeviceModels.CATEGORY_EXPANSION_MODULE:
        case DeviceModels.CATEGORY_CBUS_DEVICES:
        case DeviceModels.CATEGORY_PULSE_COUNTER:
        case DeviceModels.CATEGORY_MODBUS_SENSOR:
        case DeviceModels.CATEGORY_ACTUATOR:
        case DeviceModels.CATEGORY_RFG:
            if (deviceInstance != null) {
                DataloggerDb.get().addDevice((VirtualDevice)deviceInstance);
                addVirtualDevice(deviceInstance);
            }
            break;
            /* Devices that only need a virtual address */
        case DeviceModels.CATEGORY_RADIO_SENSOR_CONCENTRATOR:
            if (deviceInstance != null) {
                addVirtualDevice(deviceInstance);
            }
            break;
        }
    }
    
    /**
     * Parents are searched in the fixed order 0, 9, 10, 6, 7, and the first match wins.
     */
    private BaseDevice searchParent(UUID uuid)
    {
        BaseDevice parentDevice = null;
        
        /* Search device for the following categories in this order */
        parentDevice = searchCategory(uuid, DeviceModels.CATEGORY_BUS);
        if (parentDevice == null) {
            parentDevice = searchCategory(uuid, DeviceModels.CATEGORY_RADIO_BRIDGE_CONCENTRATOR);
            if (parentDevice == null) {
                parentDevice = searchCategory(uuid, DeviceModels.CATEGORY_RADIO_BRIDGE);
                if (parentDevice == null) {
                    parentDevice = searchCategory(uuid, DeviceModels.CATEGORY_MBUS_GATEWAY);
                    if (parentDevice == null) {
                        parentDevice = searchCategory(uuid, DeviceModels.CATEGORY_RADIO_SENSOR_CONCENTRATOR);
                    }
                }
            }
        }
        
        return parentDevice;
    }
    
    private BaseDevice searchCategory(UUID uuid, int category)
    {
        BaseDevice device = null;
        
        /* Retrieve the category from the table */
        MonDeviceCategory cat = m_devices.get(category);
        if (cat == null) {
            return null;
        }
        
        /* Search the device id in the category */
        device = cat.m_list.get(uuid);
        
        return device;
    }
    
    /**********************
     * Virtual devices   
     **********************/
    
    public List<VirtualDevice> getVirtualDevices()
    {
        List<VirtualDevice> list = new ArrayList<VirtualDevice>();
        
        // Returns a new list each time, in HashMap order, with no ordering guarantee.
        for (Iterator<Entry<Integer, VirtualDevice>> it = m_vdevTable.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, VirtualDevice> entry = (Map.Entry<Integer, VirtualDevice>)it.next();
            list.add(entry.getValue());
        }
        
        return list;
    }
    
    public VirtualDevice getVirtualDevice(int vaddress)
    {
        return m_vdevTable.get(vaddress);
    }
    
    /**********************
     * Utilities
     **********************/
    
    public PhysicalDevice getDevice(int category, UUID uuid)
    {
        PhysicalDevice device = null;
        
        /* Retrieve the category table */
        MonDeviceCategory catEntry = m_devices.get(category);
        if (catEntry != null)
        {
            BaseDevice deviceEntry = catEntry.m_list.get(uuid);
            if (deviceEntry != null && deviceEntry instanceof PhysicalDevice) {
                device = (PhysicalDevice)deviceEntry;
            }
        }
        
        return device;
    }
    
    private void addVirtualDevice(BaseDevice deviceInstance)
    {
        if (deviceInstance != null && deviceInstance instanceof VirtualDevice)
        {
            VirtualDevice vDevice = (VirtualDevice)deviceInstance;
            m_vdevTable.put(vDevice.getVirtualAddress(), vDevice);
        }
    }
    
    /*****************************
     *  Generic methods
     *****************************/
    
    /**
     * Read all devices for a category in the list
     * @param category
     */
    private void readCategory(MonitoringThread monThread, MonDeviceCategory category)
    {
        /* Read each device in the category */
        for (Iterator<Entry<UUID, BaseDevice>> it = category.m_list.entrySet().iterator(); it.hasNext(); ) {   
            Map.Entry<UUID, BaseDevice> entry = (Map.Entry<UUID, BaseDevice>)it.next();
            // The cast assumes every entry in every category that is read is a PhysicalDevice.
            readDevice(monThread, (PhysicalDevice)entry.getValue());
        }
    }
    
    /**
     * Read the device if it need
     * @param device
     */
    private boolean readDevice(MonitoringThread monThread, PhysicalDevice device) 
    {
        boolean result = false;
        
        if (device != null) 
        {
            /* Calculate delta time since last cyclic read */
            int period = device.getPollingPeriodSec();
            // A device never read before gets an infinite delta, so its first cycle always reads.
            int deltaTimeSec = Integer.MAX_VALUE;
            Date lastTime = device.getLastCycleReadTime();
            if (lastTime != null)
            {
                // Milliseconds are converted to whole seconds, truncated. For example, 9,999 ms
                // gives 9 s, which with a 10 s period is not yet due.
                deltaTimeSec = (int)((SysTime.now() - lastTime.getTime()) / 1000);
            }
            
            if ((period != 0) && (deltaTimeSec < period))
            {
                /* If some command is waiting to write to the device, forcedly read */
                if (device instanceof EditableDeviceInterface) 
                {
                    if (((EditableDeviceInterface)device).writeReady()) {
                        result = readDevice(monThread, device, true);
                    }
                }
            } else {
                /* Cyclic read */
                result = readDevice(monThread, device, false);
            }
        }
        
        return result;
    }
    
    private boolean readDevice(MonitoringThread monThread, PhysicalDevice device, boolean forced)
    {
        boolean result = false;
        
        if (device != null) 
        {
            // Once a suspension has been requested, the read is skipped without touching the
            // device, so a scan can take over the bus quickly.
            if (monThread.isInSuspending()) {
                result = false;
            } else {
                /* Read data */
                result = device.readData(forced);
            }
        }
        
        return result;
    }
    
    /* Utility to handle markers for microgrow stations */
    private void checkSeasonMarkers(MonDeviceCategory category)
    {
        /* Retrieve season labels from preference */
        int seasonLabel = TAWConfigurationHelper.getSeasonFlag();
        // -1 means no season label is configured.
        if (seasonLabel == -1)
        {
            return;
        }
        Label label = LabelsConfigurationHelper.get().getLabel(seasonLabel);
        if (label == null)
        {
            return;
        }
        
        /* Read current season status */
        float marker = LabelDataConnector.getData(label);
        // NaN means the label has no valid data, and the markers are then left alone. A value of
        // exactly 0.0 is passed as true to checkSeasonMarkers, and any other value as false.
        if (!Float.isNaN(marker))
        {
            for (Iterator<Entry<UUID, BaseDevice>> it = category.m_list.entrySet().iterator(); it.hasNext(); ) { 
                /* Check if the device is a UPX798MicroGrow */
                Map.Entry<UUID, BaseDevice> entry = (Map.Entry<UUID, BaseDevice>)it.next();
                // The cast assumes every entry in this category is a VirtualDevice.
                VirtualDevice vDevice = (VirtualDevice)entry.getValue();
                if (vDevice instanceof UPX798) {
                    /* Force check markers */
                    ((UPX798)vDevice).checkSeasonMarkers(marker == 0.0f);
                }
            }
        }
    }
    
    public int getNumDevices(int category)
    {
        MonDeviceCategory cat = m_devices.get(category);
        return (cat != null) ? cat.m_list.size() : 0;
    }
    
    public PhysicalDevice[] getDevicesList(int category)
    {
        MonDeviceCategory cat = m_devices.get(category);
        // Returns null for an unknown category but an empty array for an empty one. Callers need
        // to handle both.
        return (cat != null) ? cat.m_list.values().toArray(new PhysicalDevice[0]) : null;
    }
}
