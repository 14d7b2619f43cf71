/*
 * Typed view over a monitoring item's option map for indexed entries, each with a description,
 * offset, multiplier and unit stored under keys such as "descr1", "offset1", "mult1" and "uom1".
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class GspItem extends MonitoringItem {

	@JsonIgnore
    public String getDescr(int index) {
        return getOptionAsString("descr"+index);
    }

    @JsonIgnore
    public void setDescr(int index, String descr) {
    	setOption("descr"+index, descr);
    }

	/**
	 * Offset and multiplier fall back to 0.0 when the key is absent; for example, getMult(2) with
	 * no "mult2" entry returns 0.0.
	 */
	@JsonIgnore
    public float getOffset(int index) {
        return getOptionAsFloat("offset"+index, 0.0f);
    }

    @JsonIgnore
    public void setOffset(int index, float offset) {
    	setOption("offset"+index, offset);
    }
    
	@JsonIgnore
    public float getMult(int index) {
        return getOptionAsFloat("mult"+index, 0.0f);
    }

    @JsonIgnore
    public void setMult(int index, float mult) {
    	setOption("mult"+index, mult);
    }

    @JsonIgnore
    public String getUom(int index) {
        return getOptionAsString("uom"+index);
    }

    @JsonIgnore
    public void setUom(int index, String uom) {
    	setOption("uom"+index, uom);
    }

    public GspItem() {
        super();
    }    

    /**
     * Converts a generic MonitoringItem into this type field by field; options refers to the same
     * object as the source's, not a copy.
     */
    public GspItem(MonitoringItem monitoringItem) {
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
        isExposed = monitoringItem.isExposed;
        automaticallyAdded = monitoringItem.automaticallyAdded;
        options = monitoringItem.options;
    }
}
