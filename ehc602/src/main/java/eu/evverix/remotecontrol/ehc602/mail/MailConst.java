package eu.evverix.remotecontrol.ehc602.mail;

/**
 * Mail sender type codes used by MailSenderFactory, plus relay endpoints for the cloud sender.
 */
public interface MailConst {

	/**
	 * no mail sender set; equivalent of not having a mail sender.
	 */
	int MAIL_SENDER_DISABLED = -1;
	/**
	 * cloud service; sending mails via http post request.
	 */
	int MAIL_SENDER_COSTERCLOUD = 0;
	/**
	 * smtp with secure socket and authentication.
	 */
	int MAIL_SENDER_SMTP_SSL = 1;
	/**
	 * smtp with starttls and authentication.
	 */
	int MAIL_SENDER_SMTP_STARTTLS = 2;
	/**
	 * smtp with no authentication.
	 */
	int MAIL_SENDER_SMTP_NO_AUTH = 3;

	/**
	 * Plain HTTP endpoints; the attachments variant is a separate script.
	 */
	String SENDER_COSTERCLOUD_URL = "http://www.mailrelay.example/iot/rest/sendMail.php";
	String SENDER_COSTERCLOUD_W_ATTACHMENTS_URL = "http://www.mailrelay.example/iot/rest/sendMail3.php";

}
