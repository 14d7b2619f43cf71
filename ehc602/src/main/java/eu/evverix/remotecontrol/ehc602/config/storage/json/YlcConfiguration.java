/*
 * Keeps a process-wide list of YlcItem devices that is loaded once from ylc.json in the site
 * configuration directory. Every add, remove, update or replace of the list is followed by a call
 * to the inherited save(). get() creates the single instance on first use by parsing the file, and
 * falls back to an empty list when parsing fails. Lookups and edits match devices by UUID, and the
 * instance methods that touch the list are synchronized on the instance.
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.evverix.remotecontrol.ehc602.config.helpers.SystemPropertiesHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class YlcConfiguration extends GenericConfigurationFile
{
    @JsonIgnore
    private static final String YLC_FILE_NAME = SystemPropertiesHelper.getSiteConfigDir() + "/ylc.json";
    @JsonIgnore
    private static YlcConfiguration m_instance = null;
    private List<YlcItem> devices;

    // ACCESSORS
    //------------
    public synchronized List<YlcItem> getDevices()
    {
        // Sorts the stored list in place on every call and returns that same list, so callers see,
        // and can change, the stored order and contents directly.
        Collections.sort(devices);
        return devices;
    }

    public synchronized void setDevices(List<YlcItem> devices)
    {
        this.devices = devices;
        save();
    }

    @JsonIgnore
    public static YlcConfiguration get()
    {
        // The file is read only on the first call; later calls return the cached instance even if
        // the file has changed since.
        if (m_instance == null) {
            m_instance = parseConfigurationFile();
        }
        return m_instance;
    }

    @JsonIgnore
    public synchronized YlcItem getDevice(UUID id)
    {
        YlcItem retVal = null;
        for (int i = 0; i < devices.size(); i++) {
            YlcItem item = devices.get(i);
            // The first device with an equal UUID wins, and null is returned when none matches.
            if (item.getId().equals(id)) {
                retVal = item;
                break;
            }
        }
        return retVal;
    }

    // REMOVE ITEM
    //------------
    public synchronized void removeDevice(UUID id)
    {
        for (int i = 0; i < devices.size(); i++) {
            YlcItem item = devices.get(i);
            if (item.getId().equals(id)) {
                devices.remove(item);
                save();
                break;
            }
        }
    }

    public synchronized void addDevice(YlcItem device) {
        devices.add(device);
        save();
    }

    // UPDATE ITEM
    //------------
    public synchronized void updateDevice(YlcItem device)
    {
        for (int i = 0; i < devices.size(); i++) {
            YlcItem item = devices.get(i);
            if (item.getId().equals(device.getId())) {
                devices.set(i, device);
                save();
                break;
            }
        }
    }

    @JsonIgnore
    private static YlcConfiguration parseConfigurationFile()
    {
        YlcConfiguration config = null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            config = mapper.readValue(new File(YLC_FILE_NAME), YlcConfiguration.class);
            config.setInitialized();
        }
        catch (Exception e) {
            // Any failure, whether a missing file or bad JSON, gives an empty device list. The
            // default is saved only when the file is absent, so an existing file that cannot be
            // read is not overwritten here.
            config = YlcConfiguration.createDefaultConfiguration();
            config.setInitialized();
            if (!new File(YLC_FILE_NAME).exists()) {
                config.save();
            }
        }
        return config;
    }

    // CONSTRUCTOR, INIT
    //------------
    protected YlcConfiguration()
    {
        super(YLC_FILE_NAME);
    }

    @JsonIgnore
    private static YlcConfiguration createDefaultConfiguration() { return create(); }

    @JsonIgnore
    private static YlcConfiguration create()
    {
        YlcConfiguration ylc = new YlcConfiguration();
        ylc.devices = new ArrayList<>();
        return ylc;
    }
}
