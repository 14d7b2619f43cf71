/*
 * Builds jakarta.mail MIME messages for SMTP and leaves the connection details to subclasses,
 * which supply the properties, create the session and perform the send. Both methods call
 * getProperties, then getSession, then send. One message carries all recipients, so the count
 * returned is 1 on success and 0 if any caught step throws.
 */
package eu.evverix.remotecontrol.ehc602.mail;

import eu.evverix.remotecontrol.ehc602.log.Logger;

import jakarta.mail.BodyPart;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;

public abstract class MailSenderSmtp extends MailSender {

	public MailSenderSmtp(String host, String user, String password, int port) {
		super(host, user, password, port);
	}

	@Override
	public int sendMail(String fromtxt, String[] recipients, String subject, String text) {
		Logger.log("Sending mail with SMTP");
		
		int cont = 0;
		
		try {
			Session session = getSession(getProperties());
			
			MimeMessage message = new MimeMessage(session);
			
			Logger.log("Created MIME message");
			
			// All recipients go into one TO header; an invalid address throws before anything is
			// sent, and the whole message is dropped.
			for (int i = 0; i < recipients.length; i++) {
				message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipients[i]));
				Logger.log("added recipient: " + recipients[i]);
			}
			
			// The sender address is the account user name, with fromtxt as its display name.
			message.setFrom(new InternetAddress(m_user, fromtxt));
			message.setSubject(subject);
			message.setText(text);
			Logger.log("Sending data ...");
			
			send(session, message);
			
			cont++;

			Logger.log("Message sent successfully to " + Arrays.toString(recipients));
		} catch (Exception mex) {
			Logger.logException(mex);
		}

		return cont;
	}
	
	@Override
	public int sendMailWithAttachment(String fromtxt, String[] recipients, String subject, String text, String filename) {
		int cont = 0;

		// The session is built outside the try, so an exception from getProperties or getSession
		// reaches the caller instead of returning 0.
		Session session = getSession(getProperties());

		try {
			MimeMessage message = new MimeMessage(session);
			for (int i = 0; i < recipients.length; i++) {
				message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipients[i]));
			}

			message.setFrom(new InternetAddress(m_user, fromtxt));
			message.setSubject(subject);

			BodyPart bodyTxt = new MimeBodyPart();
			bodyTxt.setText(text);

			MimeBodyPart bodyAtt = new MimeBodyPart();
			// attachFile takes the file from disk; if the file is missing, the method throws and
			// the count stays 0.
			bodyAtt.attachFile(new File(filename));

			Multipart multiPart = new MimeMultipart();
			multiPart.addBodyPart(bodyTxt);
			multiPart.addBodyPart(bodyAtt);
			
			message.setContent(multiPart);

			send(session, message);
			
			cont++;
			
			Logger.log("Message sent successfully to " + Arrays.toString(recipients));
		} catch (Exception mex) {
			Logger.logException(mex);
		}

		return cont;
	}

	protected abstract Properties getProperties();

	protected abstract Session getSession(Properties prop);

	protected abstract void send(Session session, MimeMessage message) throws Exception;
}
