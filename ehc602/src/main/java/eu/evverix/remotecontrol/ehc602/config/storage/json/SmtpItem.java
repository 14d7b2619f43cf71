/*
 * Holds one SMTP sender's settings as plain fields with getters and setters. Nothing is checked,
 * so port reads 0 and the strings read null until set, and setting service leaves host and port
 * untouched.
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

/**
 * SMTP settings; service names the sender (see SmtpHelper.getSmtpService), mail is the account
 * that sends.
 */
public class SmtpItem {
	private String service;
	private String host;
	private int port;
	private String mail;
	/**
	 * Kept as given in plain text, and returned unchanged by getPassword.
	 */
	private String password;

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
