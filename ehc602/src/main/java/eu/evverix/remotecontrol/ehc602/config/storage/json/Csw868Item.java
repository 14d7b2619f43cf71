/*
 * Represents a monitoring item built by copying the fields of a generic MonitoringItem, without
 * changing its category.
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

public class Csw868Item extends MonitoringItem {		
	
	/**
	 * Takes over the same twelve fields as the other item subclasses' copy constructors.
	 */
	public Csw868Item(MonitoringItem item) {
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

}
