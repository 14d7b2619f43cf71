/*
 * Represents a monitoring item whose category is "brgc". It can be built by copying a generic
 * MonitoringItem, or created fresh from a UUID.
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

import java.util.UUID;

public class BrgcItem extends MonitoringItem {		
	
	/**
	 * Copies every MonitoringItem field listed here by plain assignment, so the new item takes
	 * over the same values as the source item.
	 */
	public BrgcItem(MonitoringItem item) {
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
		this.isExposed = item.isExposed;
		this.automaticallyAdded = item.automaticallyAdded;
	}
	
	/**
	 * The UUID's string form becomes the id; fields other than id and category keep their
	 * defaults.
	 */
	public BrgcItem(UUID uuid) {
		this.id = uuid.toString();		
		this.category = "brgc";		
	}

}
