/*
 * Monitoring item for sensors that report several values. Each value's description, multiplier,
 * offset and unit are stored in the inherited options map under a key made of a name and the
 * value's index. The accessors are excluded from JSON, so only the options map itself is written.
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class SensorItem extends MonitoringItem {
    @JsonIgnore
    public String getDescr(int valueIndex) {
        return getOptionAsString("descr" + valueIndex);
    }

    @JsonIgnore
    public void setDescr(int valueIndex, String descr) {
        setOption("descr" + valueIndex, descr);
    }

    @JsonIgnore
    public float getMult(int valueIndex) {
        // A missing or non-numeric multiplier gives 0; the offset below behaves the same way.
        return getOptionAsFloat("mult" + valueIndex, 0);
    }

    @JsonIgnore
    public void setMult(int valueIndex, float mult) {
        setOption("mult" + valueIndex, mult);
    }

    @JsonIgnore
    public float getOffset(int valueIndex) {
        return getOptionAsFloat("offset" + valueIndex, 0);
    }

    @JsonIgnore
    public void setOffset(int valueIndex, float offset) {
        setOption("offset" + valueIndex, offset);
    }

    @JsonIgnore
    public String getUom(int valueIndex) {
        return getOptionAsString("uom" + valueIndex);
    }

    @JsonIgnore
    public void setUom(int valueIndex, String uom) {
        setOption("uom" + valueIndex, uom);
    }

    public SensorItem() {}

    /**
     * Copies the listed base fields from an existing item. The options map is the same object, so
     * an option change on either item shows on both.
     */
    public SensorItem(MonitoringItem monitoringItem) {
        this.id = monitoringItem.id;
        this.enabled = monitoringItem.enabled;
        this.category = monitoringItem.category;
        this.model = monitoringItem.model;
        this.address = monitoringItem.address;
        this.protocol = monitoringItem.protocol;
        this.connection = monitoringItem.connection;
        this.virtualAddress = monitoringItem.virtualAddress;
        this.description = monitoringItem.description;
        this.automaticallyAdded = monitoringItem.automaticallyAdded;
        this.isExposed = monitoringItem.isExposed;
        this.options = monitoringItem.options;
    }
}
