package eu.evverix.remotecontrol.ehc602.config.storage.json;

/**
 * Date/time synchronization: mode is one of the ConfigurationDefs.DATETIME_SYNC_ values; servers
 * are used only in custom NTP mode.
 */
public class DateTimeSection {

	private String mode;
	private String[] servers;

	/**
	 * The default is the standard NTP synchronization with no custom servers.
	 */
	public static DateTimeSection create() {
		DateTimeSection out = new DateTimeSection();
		out.mode = ConfigurationDefs.DATETIME_SYNC_NTP;
		// An empty array, not null, so callers can loop over servers without a null check.
		out.servers = new String[0];

		return out;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String[] getServers() {
		return servers;
	}

	/**
	 * Takes the array as given; passing null removes that guarantee.
	 */
	public void setServers(String[] servers) {
		this.servers = servers;
	}

}
