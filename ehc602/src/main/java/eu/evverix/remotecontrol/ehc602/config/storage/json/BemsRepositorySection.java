/*
 * Holds the repository settings as seven plain strings with getters and setters. Nothing is
 * checked or defaulted, so a field never set reads back as null. Setting one field never clears
 * another, so values left from a previous type stay until overwritten.
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

/**
 * Image repository of the BEMS container: type is one of the ConfigurationDefs.BEMS_REPO_TYPE_ values.
 */
public class BemsRepositorySection {

	private String type;
	private String server;
	private String user;
	/**
	 * Kept as given, in plain text, like secretAccessKey below; this class neither hashes nor
	 * masks either one.
	 */
	private String password;
	private String region;
	private String accessKey;
	private String secretAccessKey;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}

	public String getSecretAccessKey() {
		return secretAccessKey;
	}

	public void setSecretAccessKey(String secretAccessKey) {
		this.secretAccessKey = secretAccessKey;
	}
}
