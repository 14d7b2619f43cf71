/*
 * Serves the /api/account endpoints: login, logout, password change, one-time-password requests,
 * and reading or replacing the account configuration. doGet and doPost choose a handler by finding
 * a path constant anywhere in the request URI. Login and OTP requests pass with no check, a
 * password change needs only a valid token, and every other route must first pass isAuthorized.
 * Each handler reads the JSON body through getJson, parses it with Jackson, and delegates to
 * LoginHelper or AccountConfigurationHelper. It answers with JSON, and any exception becomes an
 * internal server error response.
 */
package eu.evverix.remotecontrol.ehc602.web.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import eu.evverix.remotecontrol.ehc602.config.helpers.AccountConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.helpers.LoginHelper;
import eu.evverix.remotecontrol.ehc602.config.storage.json.AccountSection;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AccountServlet extends GenericServlet {
	
	public static final String ACCOUNT_API = "/api/account";
	private static final String ACCOUNT_API_LOGIN = "/api/account/login";
	private static final String ACCOUNT_API_LOGOUT = "/api/account/logout";
	private static final String ACCOUNT_API_INFO = "/api/account/info";
	private static final String ACCOUNT_API_PASSWORD = "/api/account/password";
	private static final String ACCOUNT_API_REQUEST_OTP = "/api/account/requestotp";
	
	private static final String KEY_USERNAME = "username";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_TOKEN = "token";
	private static final String KEY_NEW_PASSWORD = "newPassword";
	private static final String KEY_CHANGE_PASSWORD = "changePassword";
	private static final String KEY_RESULT = "result";
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		Logger.log("GET request: " + req.getRequestURL());
		
		// GET serves only /api/account/info, and only after the authorization check; any other
		// path gets a not-found response.
		if (!isAuthorized(req, resp))
			return;
		
		String requestURI = req.getRequestURI();
		
		// indexOf matches the constant anywhere in the URI, so a path such as /api/account/info/x
		// is also handled as the info request.
		if (requestURI.indexOf(ACCOUNT_API_INFO) >= 0)
			getInfoRequest(req, resp);
		else
			sendNotFoundResponse(resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		Logger.log("POST request: " + req.getRequestURL());
		
		// Login and OTP requests need no token; password change needs only a valid token
		String requestURI = req.getRequestURI();
		// These routes are checked before any authorization, so a client without a token can log
		// in. /api/account/logout does not contain /api/account/login, so a logout falls through
		// to the authorized branch below.
		if (requestURI.indexOf(ACCOUNT_API_LOGIN) >= 0)
		{
			postLoginRequest(req, resp);
			return;
		}
		else if (requestURI.indexOf(ACCOUNT_API_REQUEST_OTP) >= 0)
		{
			postRecoveryPasswordReqOTPRequest(req, resp);
			return;
		}
		else if (requestURI.indexOf(ACCOUNT_API_PASSWORD) >= 0)
		{
			// This route uses isValidToken instead of isAuthorized; when the token check fails,
			// the method returns without calling the password handler.
			if (!isValidToken(req, resp))
				return;
			
			postPasswordRequest(req, resp);
			return;
		}
		
		// Authorization required
		if (!isAuthorized(req, resp))
			return;

		if (requestURI.indexOf(ACCOUNT_API_INFO) >= 0)
			postInfoRequest(req, resp);
		else if (requestURI.indexOf(ACCOUNT_API_LOGOUT) >= 0)
			postLogoutRequest(req, resp);
		else
			sendNotFoundResponse(resp);
	}
	
	private void postLoginRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		try
		{
			// Request JSON data
			String requestData = getJson(req);
			
			// Response
			ObjectMapper mapper = new ObjectMapper();
			
			// Unpack JSON data
			JsonNode inputDataNode = mapper.readTree(requestData);
			
			// Parameters
			String username = inputDataNode.get(KEY_USERNAME).asText();
			// JsonNode.get returns null for a missing key, so a body without username or password
			// throws NullPointerException here. That ends in the internal-server-error response,
			// not unauthorized.
			String password = inputDataNode.get(KEY_PASSWORD).asText();
			
			// Try to log in
			String token = LoginHelper.get().doLogin(username, password);
			// A null token means LoginHelper rejected the credentials.
			if (token != null)
			{
				ObjectNode rootNode = mapper.createObjectNode();
				rootNode.put(KEY_TOKEN, token);
				
				// changePassword is yes when the account is flagged for a password change or when
				// this login used a one-time password, and no otherwise.
				if (LoginHelper.get().isChangePasswordRequest(username) || LoginHelper.get().isOTPLogin(username))
					rootNode.put(KEY_CHANGE_PASSWORD, "yes");
				else
					rootNode.put(KEY_CHANGE_PASSWORD, "no");
				
				sendOkResponse(resp, mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode));
			}
			else
			{
				sendUnauthorizedResponse(resp);
			}
		}
		catch(Exception ex)
		{
			sendInternalServerErrorResponse(resp, ex);
		}
	}
	
	private void postLogoutRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		try
		{
			// Request JSON data
			String requestData = getJson(req);
			
			// Unpack JSON data
			ObjectMapper mapper = new ObjectMapper();
			JsonNode inputDataNode = mapper.readTree(requestData);
			
			// Parameters
			String username = inputDataNode.get(KEY_USERNAME).asText();
			
			// Try to log out
			String bearerToken = getAccessTokenFromRequest(req);
			// The bearer token from the request is passed together with the username, so the
			// logout succeeds only when LoginHelper.logout accepts that pair; otherwise the reply
			// is unauthorized.
			if (LoginHelper.get().logout(username, bearerToken))
			{
				sendOkResponse(resp, "{}");
			}
			else
			{
				sendUnauthorizedResponse(resp);
			}
		}
		catch(Exception ex)
		{
			sendInternalServerErrorResponse(resp, ex);
		}
	}
	
	private void getInfoRequest(HttpServletRequest req, HttpServletResponse resp)  throws IOException
	{
		try
		{
			ObjectMapper mapper = new ObjectMapper();
			// Serializes whatever AccountConfigurationHelper.get() returns with Jackson's default
			// settings; a serialization failure becomes an internal server error.
			sendOkResponse(resp, mapper.writeValueAsString(AccountConfigurationHelper.get()));
		}
		catch(Exception ex)
		{
			sendInternalServerErrorResponse(resp, ex);
		}
	}
	
	private void postInfoRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		try
		{
			// Request JSON data
			String requestData = getJson(req);
			
			// Unpack JSON data
			ObjectMapper mapper = new ObjectMapper();
			// If the body does not map onto AccountSection, readValue throws before set is called,
			// so nothing is stored.
			AccountSection accountSection = mapper.readValue(requestData, AccountSection.class);
			
			// Set account configuration
			AccountConfigurationHelper.set(accountSection);
			sendOkResponse(resp, "{}");
		}
		catch(Exception ex)
		{
			sendInternalServerErrorResponse(resp, ex);
		}
	}
	
	private void postPasswordRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		try
		{
			// Request JSON data
			String requestData = getJson(req);
			
			// Unpack JSON data
			ObjectMapper mapper = new ObjectMapper();
			JsonNode inputDataNode = mapper.readTree(requestData);
			
			// Parameters
			String username = inputDataNode.get(KEY_USERNAME).asText();
			String oldPassword = inputDataNode.get(KEY_PASSWORD).asText();
			String newPassword = inputDataNode.get(KEY_NEW_PASSWORD).asText();
			
			// Response
			ObjectNode rootNode = mapper.createObjectNode();
			
			// Any nonzero code from changePassword is reported as result error. The HTTP status is
			// OK either way, so the outcome appears only in result.
			if (LoginHelper.get().changePassword(username, oldPassword, newPassword) == 0)
				rootNode.put(KEY_RESULT, "ok");
			else
				rootNode.put(KEY_RESULT, "error");
			
			sendOkResponse(resp, mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode));
		}
		catch(Exception ex)
		{
			sendInternalServerErrorResponse(resp, ex);
		}
	}
	
	private void postRecoveryPasswordReqOTPRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		try
		{
			// Request JSON data
			String requestData = getJson(req);
			
			// Unpack JSON data
			ObjectMapper mapper = new ObjectMapper();
			
			JsonNode inputDataNode = mapper.readTree(requestData);
			String username = inputDataNode.get(KEY_USERNAME).asText();
			
			ObjectNode rootNode = mapper.createObjectNode();
			
			try
			{
				// false from requestOTP becomes mail_error and a FileNotFoundException becomes
				// mail_not_configured, both with status OK. Any other exception reaches the outer
				// catch and becomes an internal server error.
				if (!LoginHelper.get().requestOTP(username))
					rootNode.put(KEY_RESULT, "mail_error");
				else
					rootNode.put(KEY_RESULT, "ok");
			}
			catch(FileNotFoundException ex)
			{
				rootNode.put(KEY_RESULT, "mail_not_configured");
			}
			sendOkResponse(resp, mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode));
		}
		catch(Exception ex)
		{
			sendInternalServerErrorResponse(resp, ex);
		}
	}
}
