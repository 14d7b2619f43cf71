/*
 * Base class for the JSON API servlets: it pulls a quoted bearer token from the Authorization
 * header and checks it with LoginHelper, reads request bodies and URI identifiers, parses query
 * parameters with defaults, and writes replies. Subclasses call isAuthorized at the start of each
 * verb handler and return at once when it yields false, because it has already set 401. Success
 * replies carry application/json with the given text, while the four send*Response error helpers
 * all go through sendErrorResponse and write only a status and a "{}" body.
 */
package eu.evverix.remotecontrol.ehc602.web.api;

import eu.evverix.remotecontrol.ehc602.config.helpers.LoginHelper;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.IOException;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GenericServlet extends HttpServlet {
	
    /**
     * Sets 401 without writing a body; the caller must stop on false so that no later output
     * replaces that status.
     */
    protected boolean isAuthorized(HttpServletRequest request, HttpServletResponse response) {
        String accessToken = getAccessTokenFromRequest(request);
        boolean authorized = LoginHelper.get().checkAuthorization(accessToken);        
        if (!authorized) {
        	response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        }
        return authorized;
    }

    /**
     * Same flow as isAuthorized, but the token is checked with LoginHelper.checkToken instead of
     * checkAuthorization.
     */
    protected boolean isValidToken(HttpServletRequest request, HttpServletResponse response) {
        String accessToken = getAccessTokenFromRequest(request);
        boolean validToken = LoginHelper.get().checkToken(accessToken);        
        if (!validToken) {
        	response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        }
        return validToken;
    }
    
    /**
     * Expects the token in double quotes after the word Bearer: Bearer "abc" yields abc, while an
     * unquoted Bearer abc, a missing closing quote or a missing header yields null, which is still
     * handed to LoginHelper.
     */
    protected String getAccessTokenFromRequest(HttpServletRequest request) {
	    String authorization = request.getHeader("Authorization");
	    String accessToken = null;
	    
		if (authorization != null) {
			int pos = authorization.indexOf("Bearer");
			if (pos >= 0) {				
				pos = authorization.indexOf("\"", pos);
				if (pos >= 0) {
					pos++;
					int end = authorization.indexOf("\"", pos);
					if (end >= 0) {
						accessToken = authorization.substring(pos, end);
					}
				}
			}
		}
		
		return accessToken;    	
    }
	
	protected String getJson(HttpServletRequest request) throws IOException {
		// Reads the whole body and joins its lines with the platform separator; the body is
		// consumed, so call this once per request.
		return request.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
	}
	
	/**
	 * Returns everything after the first occurrence of prefix, or null when it is absent: uri
	 * /api/mail/x/7 with prefix /api/mail/x/ gives "7", and a uri ending exactly in the prefix
	 * gives the empty string.
	 */
	protected String getId(String uri, String prefix) {
		String bacnetId = null;			
		int pos = uri.indexOf(prefix);		
		if (pos >= 0) {
			bacnetId = uri.substring(pos + prefix.length());					
		}
		
		return bacnetId;
	}
	
	/**
	 * Missing parameters and unparsable values both fall back to defaultValue; only an unparsable
	 * value is logged.
	 */
	protected int parseIntParam(HttpServletRequest request, String paramName, int defaultValue) {
		int result = defaultValue;
		String value = request.getParameter(paramName);
		if (value != null) {
			try {
				result = Integer.parseInt(value);
			}
			catch (NumberFormatException e) {
				Logger.logException(e);
			}								
		}
		return result;
	}

	protected float parseFloatParam(HttpServletRequest request, String paramName, float defaultValue) {
		float result = defaultValue;
		String value = request.getParameter(paramName);
		if (value != null) {
			try {
				result = Float.parseFloat(value);
			}
			catch (NumberFormatException e) {
				Logger.logException(e);
			}								
		}
		return result;
	}
	
	protected double parseDoubleParam(HttpServletRequest request, String paramName, double defaultValue) {
		double result = defaultValue;
		String value = request.getParameter(paramName);
		if (value != null) {
			// Accepts a decimal comma: "3,5" becomes "3.5" and parses to 3.5.
			value = value.replace(",", ".");
			try {
				result = Double.parseDouble(value);
			}
			catch (NumberFormatException e) {
				Logger.logException(e);
			}								
		}
		return result;
	}

	protected boolean parseBoolParam(HttpServletRequest request, String paramName) {
		boolean result = false;
		String value = request.getParameter(paramName);
		if (value != null) {			
			// parseBoolean is true only for "true" in any letter case; every other value gives
			// false, as a missing parameter does.
			result = Boolean.parseBoolean(value);							
		}
		return result;
	}

	protected String parseStringParam(HttpServletRequest request, String paramName) {
		// A missing parameter gives the empty string, never null.
		String result = "";
		String value = request.getParameter(paramName);
		if (value != null) {			
			result = value;							
		}
		return result;
	}
	
	protected void sendOkResponse(HttpServletResponse response, String jsonStr) throws IOException {
        response.setContentType("application/json");
        response.setStatus(HttpServletResponse.SC_OK);
        // println adds a line separator after the JSON text.
        response.getWriter().println(jsonStr);						
	}
	
	protected void sendNotFoundResponse(HttpServletResponse response) throws IOException {
    	this.sendErrorResponse(response, HttpServletResponse.SC_NOT_FOUND);        	        
	}
	
	protected void sendInternalServerErrorResponse(HttpServletResponse response, Exception e) throws IOException {
		if (e != null) {
			Logger.logException(e);			
		}
    	this.sendErrorResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);        	
	}
	
	protected void sendUnauthorizedResponse(HttpServletResponse response) throws IOException {
		this.sendErrorResponse(response, HttpServletResponse.SC_UNAUTHORIZED);
	}

	protected void sendBadRequestResponse(HttpServletResponse response) throws IOException {
		this.sendErrorResponse(response, HttpServletResponse.SC_BAD_REQUEST);				
	}
	
	/**
	 * Used by every error helper: sets the status and writes a literal "{}" body without setting a
	 * content type.
	 */
	private void sendErrorResponse(HttpServletResponse response, int httpCode) throws IOException {
        response.setStatus(httpCode);
        response.getWriter().println("{}");				
	}	    
}
