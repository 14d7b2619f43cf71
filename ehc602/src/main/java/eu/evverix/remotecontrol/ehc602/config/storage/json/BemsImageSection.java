package eu.evverix.remotecontrol.ehc602.config.storage.json;

/**
 * Name and tag of the BEMS container image.
 */
public class BemsImageSection {

	/**
	 * Both fields stay null until set; nothing here joins or checks them.
	 */
	private String name;
	private String tag;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
}
