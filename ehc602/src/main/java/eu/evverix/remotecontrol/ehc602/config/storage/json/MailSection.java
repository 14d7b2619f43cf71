/*
 * Holds mail settings: an enable flag, the SMTP server entry, the sender description and the
 * recipient list.
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

import java.util.ArrayList;
import java.util.List;

public class MailSection {

	private boolean enabled;
	private SmtpItem smtp;
    private String fromDescr;
    private List<MailDestItem> to;
    
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

    public String getFromDescr() {
		return fromDescr;
	}

	public void setFromDescr(String fromDescr) {
		this.fromDescr = fromDescr;
	}

	/**
	 * Returns the stored list itself, so adding to it changes this section without a setter call.
	 */
	public List<MailDestItem> getTo() {
		return to;
	}

	public void setTo(List<MailDestItem> to) {
		this.to = to;
	}

	public SmtpItem getSmtp() {
		return smtp;
	}

	public void setSmtp(SmtpItem smtp) {
		this.smtp = smtp;
	}

	/**
	 * Defaults: disabled, SMTP service "climatelcloud" with empty host, mail and password and port
	 * 0, empty sender text, and an empty, mutable recipient list.
	 */
	public static MailSection create() {
        MailSection out = new MailSection();
        out.enabled = false;
        out.smtp = new SmtpItem();
        out.smtp.setService("climatelcloud");
        out.smtp.setHost("");
        out.smtp.setMail("");
        out.smtp.setPassword("");
        out.smtp.setPort(0);
        
        out.fromDescr = "";
        out.to = new ArrayList<MailDestItem>();

        return out;
    }
	
}
