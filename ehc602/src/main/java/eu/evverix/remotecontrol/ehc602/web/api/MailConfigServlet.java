/*
 * Exposes the mail settings through the authenticated API: GET returns the current mail section as
 * JSON, PUT replaces it from the request body, and POST sends a test mail to a given address and
 * reports the outcome. Each verb checks authorization first, then routes by substring match on the
 * request URI. The test send reads the stored SMTP settings, picks a host by service code, gets a
 * sender from MailSenderFactory and maps its integer result to "ok" or "error".
 */
package eu.evverix.remotecontrol.ehc602.web.api;

import com.fasterxml.jackson.databind.ObjectMapper;

import eu.evverix.remotecontrol.ehc602.config.helpers.MailConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.helpers.SmtpHelper;
import eu.evverix.remotecontrol.ehc602.config.storage.json.MailSection;
import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.mail.MailSender;
import eu.evverix.remotecontrol.ehc602.mail.MailSenderFactory;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MailConfigServlet extends GenericServlet {
	public static final String MAIL_API = "/api/mail";
	private static final String MAIL_API_CONFIG = "/api/mail/config";
	private static final String MAIL_API_SEND = "/api/mail/send";
	
	/**
	 * Request body for the send endpoint with destMail and subject; a malformed body makes
	 * readValue throw, which becomes a 500.
	 */
	private static class SendMailJson {
		public String destMail;
		public String subject;
	}
	
	/**
	 * Reply for the send endpoint, echoing the address together with "ok" or "error".
	 */
	private static class SendMailResultJson {
		public String destMail;
		public String result;
	}
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Logger.log("GET request: " + request.getRequestURL());
		
		if (!this.isAuthorized(request, response)) {
			return;
		}

		// Substring match, so any URI containing /api/mail/config, with or without a suffix,
		// reaches the handler.
		if (request.getRequestURI().indexOf(MAIL_API_CONFIG) >= 0) {
        	getConfigRequest(request, response);
        }        
        else {
        	sendNotFoundResponse(response);        	
        }
	}	

	@Override
	protected void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Logger.log("PUT request: " + request.getRequestURL());
		
		if (!this.isAuthorized(request, response)) {
			return;
		}

		if (request.getRequestURI().indexOf(MAIL_API_CONFIG) >= 0) {
        	putConfigRequest(request, response);
        }        
        else {
        	sendNotFoundResponse(response);        	
        }
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Logger.log("POST request: " + request.getRequestURL());
		
		if (!this.isAuthorized(request, response)) {
			return;
		}

		if (request.getRequestURI().indexOf(MAIL_API_SEND) >= 0) {
        	postSendRequest(request, response);
        }        
        else {
        	sendNotFoundResponse(response);        	
        }
	}

	private void getConfigRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {			
			ObjectMapper mapper = new ObjectMapper();
			// Jackson serialises the section object returned by the helper as the reply body.
			MailSection mailConfig = MailConfigurationHelper.get();
			String json = mapper.writeValueAsString(mailConfig);
			this.sendOkResponse(response, json);
		}
		catch (Exception e) {
			this.sendInternalServerErrorResponse(response, e);
		}		
	}
	
	private void putConfigRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			String json = this.getJson(request);
			ObjectMapper mapper = new ObjectMapper();
			// If the body is malformed or cannot be mapped onto MailSection, readValue throws
			// before set is called, so the stored settings stay unchanged and the reply is a 500.
			MailSection mailConfig = mapper.readValue(json, MailSection.class);
			MailConfigurationHelper.set(mailConfig);
			
			// A successful update replies with an empty JSON object.
			this.sendOkResponse(response, "{}");
		}
		catch (Exception e) {
			this.sendInternalServerErrorResponse(response, e);
		}		
	}
	
	private void postSendRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			String json = this.getJson(request);
			ObjectMapper mapper = new ObjectMapper();
			SendMailJson sendMail = mapper.readValue(json, SendMailJson.class);
			SendMailResultJson result = new SendMailResultJson();
			result.destMail = sendMail.destMail;
			
			// sendTestMail returns true when the sender reported a positive count, and that case
			// is mapped to "ok".
			boolean error = this.sendTestMail(sendMail.destMail, sendMail.subject);
			if (error) {
				result.result = "ok";
			}
			else {
				result.result = "error";
			}
			
			String jsonStr = mapper.writeValueAsString(result);
			this.sendOkResponse(response, jsonStr);
		}
		catch (Exception e) {
			this.sendInternalServerErrorResponse(response, e);
		}		
	}

	/**
	 * Builds a sender from the stored SMTP settings and sends a message with an empty body to the
	 * single given address; returns false when the factory gives null or the sender returns zero
	 * or less.
	 */
	private boolean sendTestMail(String destMail, String subject) {
		
		int result = 0;
		String content = "";

		MailSection mailSect = MailConfigurationHelper.get();
		// SmtpHelper turns the configured service into the integer code that selects the host
		// below and is passed to the factory.
		int service = SmtpHelper.getSmtpService(mailSect.getSmtp().getService());
		
		// service 0 sends through the remote HTTP mail endpoint, any other uses the configured host
		String host = "";
		if (service != 0) {
			host = mailSect.getSmtp().getHost();
		}
		else {
			host = "http://www.mailrelay.example/iot/rest/sendMail.php";
		}
		
		String user = mailSect.getSmtp().getMail();
		String pass = mailSect.getSmtp().getPassword();
		int port = mailSect.getSmtp().getPort();
		String fromDescr = mailSect.getFromDescr();
		// The sender takes an array of recipients; the test uses just one.
		String[] destZones = { destMail };
		
		MailSender mailSender = MailSenderFactory.getMailSender(service, host, user, pass, port);
		if (mailSender != null) {			
			result = mailSender.sendMail(fromDescr, destZones, subject, content);
		}
		
		// result stays 0 when no sender was created, so that case reports false.
		return (result > 0);
	}
}
