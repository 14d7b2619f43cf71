/*
 * A monitoring item whose ip and apartment count are kept as strings in the inherited options map;
 * the accessors are @JsonIgnore, so Jackson does not emit them as separate properties.
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.UUID;

public class Upx798Item extends MonitoringItem {

    @JsonIgnore
    public String getIp() { return this.getOptionAsString("ip"); }

    @JsonIgnore
    public void setIp(String ip) {
        this.setOption("ip", ip);
    }

    /**
     * Passes 0 as the fallback when numApartments is not set.
     */
    @JsonIgnore
    public int getNumApartments() { return this.getOptionAsInt("numApartments", 0); }

    @JsonIgnore
    public void setNumApartments(int num) {
        this.setOption("numApartments", num);
    }



    public Upx798Item()
    {
        this.id = UUID.randomUUID().toString();
        this.options = new HashMap<String, String>();
    }

    /**
     * Copies each field from an existing item, but options is the same map object rather than a
     * copy, so options set through this item also show up on the source.
     */
    public Upx798Item(MonitoringItem item) {
        this.id = item.id;
        this.enabled = item.enabled;
        this.category = item.category;
        this.model = item.model;
        this.address = item.address;
        this.protocol = item.protocol;
        this.connection = item.connection;
        this.virtualAddress = item.virtualAddress;
        this.description = item.description;
        this.options = item.options;
    }
}
