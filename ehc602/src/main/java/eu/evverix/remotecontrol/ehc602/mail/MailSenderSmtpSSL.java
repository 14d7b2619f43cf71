/*
 * SMTP sender over an implicit SSL connection with login: getProperties makes SSLSocketFactory the
 * socket factory on the given port and turns on authentication.
 */
package eu.evverix.remotecontrol.ehc602.mail;

import eu.evverix.remotecontrol.ehc602.log.Logger;

import jakarta.mail.Authenticator;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.MimeMessage;

import java.util.Properties;

public class MailSenderSmtpSSL extends MailSenderSmtp {

	public MailSenderSmtpSSL(String host, String user, String password, int port) {
		super(host, user, password, port);
	}

	@Override
	protected Properties getProperties() {
		Properties props = new Properties();
		
		props.put("mail.smtp.host", m_host); 
		// The same port feeds both the socket factory and mail.smtp.port, e.g. 465 for both.
		props.put("mail.smtp.socketFactory.port", Integer.toString(m_port));
		Logger.log("Setting ssl socket factory ...");
		props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory"); 
		Logger.log("Ssl socket factory set!");
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.port", Integer.toString(m_port)); 
		
		return props;
	}

	@Override
	protected Session getSession(Properties props) {
		Logger.log("Getting session ...");
		
		// The anonymous Authenticator returns m_user and m_password when the session asks for
		// credentials during Transport.send, and these are used for the server login.
		Session session = Session.getInstance(props,
				new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(m_user, m_password); 
					}
				});
	
		Logger.log("Returning session");
		
		return session;
	}

	
	@Override
	protected void send(Session session, MimeMessage message) throws MessagingException {
		Transport.send(message);
	}

}
