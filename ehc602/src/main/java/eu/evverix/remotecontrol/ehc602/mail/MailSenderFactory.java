/*
 * Maps a MailConst sender type to its MailSender implementation and passes the connection settings
 * through unchanged.
 */
package eu.evverix.remotecontrol.ehc602.mail;

public class MailSenderFactory {

	public static MailSender getMailSender(int type, String host, String user, String password, int port) {
		MailSender mailSender = null;

		switch (type) {
		case MailConst.MAIL_SENDER_COSTERCLOUD:
			mailSender = new MailSenderCosterCloud(host, user, password, port);
			break;
		case MailConst.MAIL_SENDER_SMTP_SSL:
			mailSender = new MailSenderSmtpSSL(host, user, password, port);
			break;
		case MailConst.MAIL_SENDER_SMTP_STARTTLS:
			mailSender = new MailSenderSmtpTLS(host, user, password, port);
			break;
		case MailConst.MAIL_SENDER_SMTP_NO_AUTH:
			mailSender = new MailSenderSmtpNoAuth(host, user, password, port);
			break;
		// Any other type, including MAIL_SENDER_DISABLED (-1), yields null, so callers must check
		// the result before sending.
		default:
			break;
		}

		return mailSender;
	}

}
