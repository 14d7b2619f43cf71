/*
 * Describes one mail recipient: its address plus three independent flags for whether it receives
 * alarms, password recovery mails and CSV data. It has only accessors, so Jackson reads and writes
 * it through the getter and setter pairs.
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

public class MailDestItem {
	private String mail;
	private boolean sendAlarms;
	private boolean sendPasswordRecovery;
	private boolean sendCsvData;
	
	public String getMail() {
		return mail;
	}
	
	public void setMail(String mail) {
		this.mail = mail;
	}
	
	public boolean isSendAlarms() {
		return sendAlarms;
	}
	
	public void setSendAlarms(boolean sendAlarms) {
		this.sendAlarms = sendAlarms;
	}
	
	public boolean isSendPasswordRecovery() {
		return sendPasswordRecovery;
	}

	public void setSendPasswordRecovery(boolean sendPasswordRecovery) {
		this.sendPasswordRecovery = sendPasswordRecovery;
	}

	public boolean isSendCsvData() {
		return sendCsvData;
	}
	
	public void setSendCsvData(boolean sendCsvData) {
		this.sendCsvData = sendCsvData;
	}

}
