/*
 * Sends mail by posting URL-encoded form data to an HTTP relay whose URL is m_host; port and
 * password are not used here. Each recipient gets a separate POST, and the return value counts the
 * posts that answered HTTP 200. The attachment variant reads the file as text lines and sends its
 * name and content as extra form fields.
 */
package eu.evverix.remotecontrol.ehc602.mail;

import eu.evverix.remotecontrol.ehc602.comm.http.HttpRequest;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MailSenderCosterCloud extends MailSender {

	private static final String ENCODE = "UTF-8";

	public MailSenderCosterCloud(String host, String user, String password, int port) {
		super(host, user, password, port);
	}

	/**
	 * Only supports text TXT
	 */
	@Override
	public int sendMail(String fromtxt, String[] recipients, String subject, String text) {
		int cont = 0;
		// crea parametri post e connessione al servizio cloud
		for (int i = 0; i < recipients.length; i++) {
			// The try sits inside the loop, so a failed post for one recipient is logged and the
			// next recipient is still tried.
			try {
				StringBuffer sb = new StringBuffer();
				// Every key and value is encoded as UTF-8, so spaces become "+", and an "&" or "="
				// inside a subject or text becomes %26 or %3D and cannot split the form.
				sb.append(URLEncoder.encode("code", ENCODE) + "=" + URLEncoder.encode("YOUR_APP_CODE", ENCODE));
				sb.append("&" + URLEncoder.encode("from", ENCODE) + "=" + URLEncoder.encode(m_user, ENCODE));
				sb.append("&" + URLEncoder.encode("fromtxt", ENCODE) + "=" + URLEncoder.encode(fromtxt, ENCODE));
				sb.append("&" + URLEncoder.encode("to", ENCODE) + "=" + URLEncoder.encode(recipients[i], ENCODE));
				sb.append("&" + URLEncoder.encode("subject", ENCODE) + "=" + URLEncoder.encode(subject, ENCODE));
				sb.append("&" + URLEncoder.encode("text", ENCODE) + "=" + URLEncoder.encode(text, ENCODE));
				
				String data = new String(sb);

				// tentativo di connessione al servizio cloud
				HttpRequest http = new HttpRequest();
				// Two CRLF pairs follow the form body here; the attachment variant sends the body
				// without them.
				http.sendPost("application/x-www-form-urlencoded", m_host, data + "\r\n\r\n");
				Logger.log("Response from mailrelay, code = " + http.getResponseCode() + " msg = " + http.getResponse());

				if (http.getResponseCode() == 200) {
					// conteggia mail raggiunte
					cont++;
				}
			} catch (Exception ex) {
				Logger.logException(ex);
			}
		}
		
		return cont;
	}
	
	@Override
	public int sendMailWithAttachment(String fromtxt, String[] recipients, String subject, String text, String filename) {
		int cont = 0;
		
		// crea parametri post e connessione al servizio cloud
		for (int i = 0; i < recipients.length; i++) {
			try {
				StringBuffer fileContent = new StringBuffer();
				
				File file = new File(filename);
				String name = file.getName();
				FileReader fr = new FileReader(file);
				BufferedReader br = new BufferedReader(fr);
				String lg = "";

				while ((lg = br.readLine()) != null) {
					// readLine drops the original line endings, and each line is rejoined with
					// CRLF, so the uploaded content uses CRLF and a non-empty file ends with one;
					// the file is read again for each recipient.
					fileContent.append(lg+"\r\n");
				}
				
				br.close();
				fr.close();
				
				StringBuffer sb = new StringBuffer();
				sb.append(URLEncoder.encode("code", ENCODE) + "=" + URLEncoder.encode("YOUR_APP_CODE", ENCODE));
				sb.append("&" + URLEncoder.encode("from", ENCODE) + "=" + URLEncoder.encode(m_user, ENCODE));
				sb.append("&" + URLEncoder.encode("fromtxt", ENCODE) + "=" + URLEncoder.encode(fromtxt, ENCODE));
				sb.append("&" + URLEncoder.encode("to", ENCODE) + "=" + URLEncoder.encode(recipients[i], ENCODE));
				sb.append("&" + URLEncoder.encode("subject", ENCODE) + "=" + URLEncoder.encode(subject, ENCODE));
				sb.append("&" + URLEncoder.encode("text", ENCODE) + "=" + URLEncoder.encode(text, ENCODE));
				sb.append("&" + URLEncoder.encode("filename", ENCODE) + "=" + URLEncoder.encode(name, ENCODE));
				sb.append("&" + URLEncoder.encode("filecontent", ENCODE) + "=" + URLEncoder.encode(new String(fileContent), ENCODE));
				
				String data = new String(sb);

				// tentativo di connessione al servizio cloud
				HttpRequest http = new HttpRequest();
				http.sendPost("application/x-www-form-urlencoded", m_host, data);
				
				// Only HTTP 200 counts as delivered; other codes are skipped.
				if (http.getResponseCode() == 200) {
					cont++;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return cont;
	}
}
