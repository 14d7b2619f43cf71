package eu.evverix.remotecontrol.ehc602.mail;

/**
 * Holds the connection settings shared by all sender types; each subclass decides how they are
 * used.
 */
public abstract class MailSender {

	protected String m_host;
	protected String m_user;
	protected String m_password;
	protected int m_port;

	/**
	 * The port is kept as given; subclasses that ignore it may receive any value.
	 */
	public MailSender(String host, String user, String password, int port) {
		m_host = host;
		m_user = user;
		m_password = password;
		m_port = port;
	}

	/**
	 * invia una mail ad uno o piu' destinatari
	 * @param fromtxt il nome del mittente
	 * @param recipients la lista dei destinatari
	 * @param subject il soggetto della mail
	 * @param text il testo della mail
	 * @return il numero di invii andati a buon fine
	 */
	public abstract int sendMail(String fromtxt, String[] recipients, String subject, String text);

	/**
	 * invia una mail con allegato ad uno o piu' destinatari
	 * @param fromtxt il nome del mittente
	 * @param recipients la lista dei destinatari
	 * @param subject il soggetto della mail
	 * @param text il testo della mail
	 * @param filename nome file allegato
	 * @return il numero di invii andati a buon fine
	 */
	public abstract int sendMailWithAttachment(String fromtxt, String[] recipients, String subject, String text, String filename);
}
