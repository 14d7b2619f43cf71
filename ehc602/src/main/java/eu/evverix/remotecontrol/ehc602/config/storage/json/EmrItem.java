/*
 * Monitoring item subclass that adds nothing to MonitoringItem and starts with default field
 * values.
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

public class EmrItem extends MonitoringItem {		
	
	public EmrItem() {}

}
