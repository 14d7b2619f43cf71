/*
 * Plain SMTP sender without login: the session gets only host, port and mail.smtp.auth set to
 * false, and Transport.send delivers with those settings, so the user is used only as the From
 * address and the password is ignored.
 */
package eu.evverix.remotecontrol.ehc602.mail;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.MimeMessage;

import java.util.Properties;

public class MailSenderSmtpNoAuth extends MailSenderSmtp {

	public MailSenderSmtpNoAuth(String host, String user, String password, int port) {
		super(host, user, password, port);
	}

	@Override
	protected Properties getProperties() {
		Properties props = new Properties();

		props.put("mail.smtp.host", m_host);
		props.put("mail.smtp.auth", "false");
		props.put("mail.smtp.port", Integer.toString(m_port));
		return props;
	}

	@Override
	protected Session getSession(Properties props) {
		return Session.getInstance(props);
	}

	@Override
	protected void send(Session session, MimeMessage message) throws MessagingException {
		Transport.send(message);
	}
	
}
