/*
 * Typed view over a monitoring item's options for the "hmr" category. It exposes an energy unit
 * code and per-index description, multiplier, offset and unit values, plus a factory for new
 * automatically added items.
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.UUID;

public class HmrItem extends MonitoringItem {
	
	/**
	 * Reads the key "uomEnergy" and returns 0 when it is absent.
	 */
	@JsonIgnore
    public int getEnergyUom() {
        return getOptionAsInt("uomEnergy", 0);
    }

    @JsonIgnore
    public void setEnergyUom(int uom) {
    	setOption("uomEnergy", uom);
    }

	@JsonIgnore
    public String getDescr(int index) {
        return getOptionAsString("descr"+index);
    }

    @JsonIgnore
    public void setDescr(int index, String descr) {
    	setOption("descr"+index, descr);
    }

	/**
	 * Indexed accessors build keys from a prefix plus the index; for example, index 3 reads
	 * "mult3", "offset3" or "uom3". Numeric values default to 0.0.
	 */
	@JsonIgnore
    public float getInputMultiplier(int index) {
        return getOptionAsFloat("mult"+index, 0.0f);
    }

    @JsonIgnore
    public void setInputMultiplier(int index, float multiplier) {
    	setOption("mult"+index, multiplier);
    }

	@JsonIgnore
    public float getInputOffset(int index) {
        return getOptionAsFloat("offset"+index, 0.0f);
    }

    @JsonIgnore
    public void setInputOffset(int index, float offset) {
    	setOption("offset"+index, offset);
    }

    @JsonIgnore
    public String getInputUom(int index) {
        return getOptionAsString("uom"+index);
    }

    @JsonIgnore
    public void setInputUom(int index, String uom) {
    	setOption("uom"+index, uom);
    }

    public HmrItem() {
        super();
    }    

    /**
     * Takes over every field of the source; options refers to the same object as the source's, not
     * a copy.
     */
    public HmrItem(MonitoringItem monitoringItem) {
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
    
    /**
     * Creates an item marked as automatically added and exposed, with a fresh random id. The
     * connection stores uuid's text, so uuid must not be null.
     */
    public static HmrItem create(int virtualAddress, boolean enabled, String model, int address, String protocol, UUID uuid, String description) {
    	HmrItem out = new HmrItem();

    	out.id = UUID.randomUUID().toString();
    	out.virtualAddress = virtualAddress;
    	out.category = "hmr";
    	out.enabled = enabled;
    	out.model = model;
    	out.address = address;
    	out.protocol = protocol;
    	out.connection = uuid.toString();
    	out.description = description;
    	out.automaticallyAdded = "yes";
    	out.isExposed = "yes";

    	// Starts a new options map, all values as strings: "uom" is "0", and for indexes 1 to 3
    	// "multInN" and "offsetInN" are "0.0" and "uomInN" is "m3".
    	out.options = new HashMap<>();
    	out.options.put("uom", "0");

    	for (int index = 1; index <= 3; index++) {
	    	out.options.put("multIn"+index, "0.0");
	    	out.options.put("offsetIn"+index, "0.0");
	    	out.options.put("uomIn"+index, "m3");
    	}
    	
    	return out;
    }
    
}
