/*
 * Holds the site's monitored device list and its per-category polling settings. Both are read from
 * monitoring.json in the site config directory through Jackson and kept in one lazily created
 * instance that get() returns. Every method that changes the device list calls save() afterwards,
 * so callers should edit through setDevices, addDevice, updateDevice or removeDevice rather than
 * through the list returned by getDevices. Reads scan the list linearly and match on category or
 * id. When the file can't be read, the code uses a default with an empty device list and a fixed
 * polling table.
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.evverix.remotecontrol.ehc602.config.helpers.SystemPropertiesHelper;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class MonitoringConfiguration extends GenericConfigurationFile {

    @JsonIgnore
    private static final String MONITORING_FILE_NAME = SystemPropertiesHelper.getSiteConfigDir()
            + "/monitoring.json";

    @JsonIgnore
    private static MonitoringConfiguration m_instance;

    /**
     * Holds one entry per category; getPolling(String) returns the first match, so a repeated
     * category hides its later entries.
     */
    private List<PollingItem> polling;
    private List<MonitoringItem> devices;

    /**
     * Keeps the caller's list object itself and saves it, so later changes the caller makes to
     * that object appear here too.
     */
    public synchronized void setDevices(List<MonitoringItem> devices) {
        this.devices = devices;
        save();
    }

    public synchronized List<MonitoringItem> getDevices() {
        return devices;
    }

    /**
     * Builds a new map of only the items whose category equals the argument; if two items share an
     * id, the later one in the list takes the key.
     */
    public synchronized HashMap<UUID, MonitoringItem> getDeviceMap(String category) {
        HashMap<UUID, MonitoringItem> deviceMap = new HashMap<>();
        for (int i = 0; i < devices.size(); ++i) {
            MonitoringItem item = devices.get(i);
            if (item.getCategory().equals(category)) {
                deviceMap.put(item.getId(), item);
            }
        }
        return deviceMap;
    }

    /**
     * Returns the first item with that id, or null when none matches.
     */
    public synchronized MonitoringItem getDevice(UUID id) {
        for (MonitoringItem item : devices) {
            if (item.getId().equals(id))
                return item;
        }
        return null;
    }

    public synchronized List<MonitoringItem> getDevices(String category) {
        List<MonitoringItem> items = new ArrayList<>();
        for (int i = 0; i < devices.size(); ++i) {
            MonitoringItem item = devices.get(i);
            if (item.getCategory().equals(category)) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Removes only the first item with the given id, and saves only when one was found; an unknown
     * id changes nothing and writes nothing.
     */
    public synchronized void removeDevice(UUID id) {
        for (int i = 0; i < devices.size(); ++i) {
            MonitoringItem item = devices.get(i);
            if (item.getId().equals(id)) {
                devices.remove(item);
                save();
                break;
            }
        }
    }

    public synchronized void addDevice(MonitoringItem newDeviceItem) {
        devices.add(newDeviceItem);
        save();
    }

    /**
     * Replaces the matching item in place, so its position in the list stays the same; when no id
     * matches there is no change and no save.
     */
    public synchronized void updateDevice(MonitoringItem updatedDeviceItem) {
        for (int i = 0; i < devices.size(); ++i) {
            MonitoringItem item = devices.get(i);
            if (item.getId().equals(updatedDeviceItem.getId())) {
                devices.set(i, updatedDeviceItem);
                save();
                break;
            }
        }
    }

    /**
     * Returns null when no polling entry has this category, so callers must handle a missing
     * entry.
     */
    public synchronized PollingItem getPolling(String category) {
        for (int i = 0; i < polling.size(); ++i) {
            PollingItem item = polling.get(i);
            if (item.getCategory().equals(category))
                return item;
        }
        return null;
    }

    public synchronized List<PollingItem> getPolling() {
        return this.polling;
    }

    /**
     * Parses the file on the first call only; later calls return the same object, even when it was
     * built from defaults after a read failure.
     */
    public static MonitoringConfiguration get() {
        if (m_instance == null) {
            m_instance = parseConfigurationFile();
        }

        return m_instance;
    }

    /**
     * The no-argument constructor lets Jackson create the instance, and it binds the object to the
     * monitoring file path that the inherited save uses.
     */
    protected MonitoringConfiguration() {
        super(MONITORING_FILE_NAME);
    }

    private static MonitoringConfiguration parseConfigurationFile() {
        MonitoringConfiguration configuration;

        try {
            // Unknown JSON properties are ignored instead of failing the read, so a file with
            // extra keys still loads.
            configuration = (MonitoringConfiguration) new ObjectMapper()
                    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                    .readValue(new File(MONITORING_FILE_NAME), MonitoringConfiguration.class);
            configuration.setInitialized();

            // A file with no polling section gets the full default table; that table already
            // contains rfg, so the check below then adds nothing.
            if (configuration.polling == null)
                configuration.polling = createDefaultConfiguration().polling;

            // If polling item for RFG protocol doesn't exist, add default value
            if (!pollingExist(configuration.polling, "rfg")) {
                // For example, a file whose polling holds only emr3 gets rfg with period 5
                // appended and is written back at once.
                configuration.polling.add(new PollingItem("rfg", 5));
                configuration.save();
            }
        } catch (Exception e) {
            // If the monitoring file can't be read, a default configuration is created; it is
            // written only when no monitoring file exists yet
            Logger.logException(e);
            configuration = createDefaultConfiguration();
            configuration.setInitialized();
            if (!new File(MONITORING_FILE_NAME).exists())
                configuration.save();
        }

        return configuration;
    }

    private static boolean pollingExist(List<PollingItem> polling, String category) {
        for (PollingItem item : polling) {
            if (item.getCategory().equals(category))
                return true;
        }

        return false;
    }

    /**
     * Defines eleven categories: brgc and csw get period 2, and the other nine get 5.
     */
    private static MonitoringConfiguration createDefaultConfiguration() {
        MonitoringConfiguration configuration = create();

        List<PollingItem> polling = configuration.getPolling();
        polling.add(new PollingItem("emr3", 5));
        polling.add(new PollingItem("emr1", 5));
        polling.add(new PollingItem("hmr", 5));
        polling.add(new PollingItem("gsp", 5));
        polling.add(new PollingItem("exp", 5));
        polling.add(new PollingItem("brgc", 2));
        polling.add(new PollingItem("csw", 2));
        polling.add(new PollingItem("mdbsensor", 5));
        polling.add(new PollingItem("act", 5));
        polling.add(new PollingItem("rfg", 5));
        polling.add(new PollingItem("cbusdev", 5));

        return configuration;
    }

    /**
     * Starts both lists empty, so the getters and add methods work without null checks.
     */
    private static MonitoringConfiguration create() {
        MonitoringConfiguration configuration = new MonitoringConfiguration();
        configuration.devices = new ArrayList<MonitoringItem>();
        configuration.polling = new ArrayList<PollingItem>();
        return configuration;
    }
}
