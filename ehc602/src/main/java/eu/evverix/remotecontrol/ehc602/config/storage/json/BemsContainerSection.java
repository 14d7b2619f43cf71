/*
 * Holds the container block of the BEMS configuration: name, folder, a hasPub flag, heap size and
 * log rotation limits. Jackson fills it through the setters; numeric fields left out of the JSON
 * stay 0.
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

public class BemsContainerSection {

	private String name;
	
	private String folder;
	
	private boolean hasPub;
	
	private int heapSize;
	
	private int maxLogSize;
	
	private int maxLogFiles;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	/**
	 * Jackson turns the "is" prefix into the JSON property hasPub, the same name the setter uses.
	 */
	public boolean isHasPub() {
		return hasPub;
	}

	public void setHasPub(boolean hasPub) {
		this.hasPub = hasPub;
	}

	public int getHeapSize() {
		return heapSize;
	}

	public void setHeapSize(int heapSize) {
		this.heapSize = heapSize;
	}

	public int getMaxLogSize() {
		return maxLogSize;
	}

	public void setMaxLogSize(int maxLogSize) {
		this.maxLogSize = maxLogSize;
	}

	public int getMaxLogFiles() {
		return maxLogFiles;
	}

	public void setMaxLogFiles(int maxLogFiles) {
		this.maxLogFiles = maxLogFiles;
	}
		
}
