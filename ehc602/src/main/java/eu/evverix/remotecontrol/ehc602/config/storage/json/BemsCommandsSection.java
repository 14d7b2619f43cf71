/*
 * Holds the commands block of the BEMS JSON configuration, currently just the read host id string,
 * filled in by Jackson through the setter.
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

public class BemsCommandsSection {

	private String readHostId;
	
	public String getReadHostId() {
		return readHostId;
	}

	public void setReadHostId(String readHostId) {
		this.readHostId = readHostId;
	}

}
