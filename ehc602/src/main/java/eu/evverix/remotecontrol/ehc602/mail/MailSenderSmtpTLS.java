/*
 * Sends a MIME message over authenticated SMTP with STARTTLS. getProperties builds the mail
 * settings from the inherited host, user, password and port. getSession turns those settings into
 * a Session, and send opens an smtp transport, delivers to every recipient of the message and
 * closes the transport even when delivery throws.
 */
package eu.evverix.remotecontrol.ehc602.mail;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.MimeMessage;

import java.util.Properties;

/**
 * Mail sender over TLS channel.
 */
public class MailSenderSmtpTLS extends MailSenderSmtp {

	public MailSenderSmtpTLS(String host, String user, String password, int port) {
		super(host, user, password, port);
	}

	protected java.util.Properties getProperties() {
		// System.getProperties returns the JVM-wide properties object, so these entries stay set
		// for any other code in the process that reads system properties.
		java.util.Properties properties = System.getProperties();
		properties.put("mail.smtp.starttls.enable", "true");
		properties.put("mail.smtp.host", m_host);
		properties.put("mail.smtp.user", m_user);
		properties.put("mail.smtp.password", m_password);
		properties.put("mail.smtp.port", Integer.toString(m_port));
		properties.put("mail.smtp.auth", "true");

		return properties;
	} 

	protected Session getSession(Properties properties) {
		return Session.getInstance(properties);
	}

	protected void send(Session session, MimeMessage message) throws MessagingException {
		Transport transport = session.getTransport("smtp");
		try {
			transport.connect(m_host, m_user, m_password);
			transport.sendMessage(message, message.getAllRecipients());
		} finally {
			transport.close();
		}
	}

}
