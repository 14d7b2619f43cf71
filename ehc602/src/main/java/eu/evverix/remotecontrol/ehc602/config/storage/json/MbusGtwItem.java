/*
 * Typed view over a monitoring item's options that stores a file name under "filename" and a meter
 * count under "numMeters".
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class MbusGtwItem extends MonitoringItem {

	@JsonIgnore
    public String getFilename() {
        return getOptionAsString("filename");
    }

    @JsonIgnore
    public void setFilename(String filename) {
    	setOption("filename", filename);
    }

    /**
     * Returns 0 when "numMeters" is absent.
     */
    @JsonIgnore
    public int getNumMeters() {
        return getOptionAsInt("numMeters", 0);
    }

    @JsonIgnore
    public void setNumMeters(int numMeters) {
    	setOption("numMeters", numMeters);
    }

    /**
     * The only constructor builds from an existing MonitoringItem. Every field is taken over, and
     * options refers to the same object as the source's.
     */
    public MbusGtwItem(MonitoringItem monitoringItem) {
        super();
        
        id = monitoringItem.id;
        enabled = monitoringItem.enabled;
        category = monitoringItem.category;
        model = monitoringItem.model;
        address = monitoringItem.address;
        protocol = monitoringItem.protocol;
        connection = monitoringItem.connection;
        virtualAddress = monitoringItem.virtualAddress;
        description = monitoringItem.description;
        options = monitoringItem.options;
        isExposed = monitoringItem.isExposed;
        automaticallyAdded = monitoringItem.automaticallyAdded;
    }    
    
}
