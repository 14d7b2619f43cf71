package eu.evverix.remotecontrol.ehc602.web.api;

import com.fasterxml.jackson.databind.ObjectMapper;

import eu.evverix.remotecontrol.ehc602.config.helpers.SecurityConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.storage.json.SecuritySection;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Security servlet to control the device's security settings.
 */
public class SecurityServlet extends GenericServlet
{
    /**
     * Only the /status sub-path is routed; any other URI under this prefix receives a 404.
     */
    public static final String SECURITY_API = "/api/security";
    private static final String SECURITY_API_STATUS = "/api/security/status";

    /**
     * Called by the server when a GET request is received.
     *
     * @param request  The request.
     * @param response The response to be provided to the caller.
     * @throws IOException Thrown if an error occurs in reading or writing the request
     *                     to/from the caller.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        Logger.log("GET request: " + request.getRequestURL());

        if (isAuthorized(request, response))
        {
            String uri = request.getRequestURI();

            // Matching uses a substring, so any URI that contains "/api/security/status",
            // including longer paths, is handled as the status request.
            if (uri.indexOf(SECURITY_API_STATUS) >= 0)
            {
                getStatusRequest(request, response);
            }
            else
            {
                sendNotFoundResponse(response);
            }
        }
    }

    /**
     * Called by the server when a PUT request is received.
     *
     * @param request  The request.
     * @param response The response to be provided to the caller.
     * @throws IOException Thrown if an error occurs in reading or writing the request
     *                     to/from the caller.
     */
    @Override
    protected void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        Logger.log("PUT request: " + request.getRequestURL());

        if (isAuthorized(request, response))
        {
            String uri = request.getRequestURI();

            if (uri.indexOf(SECURITY_API_STATUS) >= 0)
            {
                putStatusRequest(request, response);
            }
            else
            {
                sendNotFoundResponse(response);
            }
        }
    }

    /**
     * This sends the whole security configuration object, serialized by Jackson, as the status
     * body.
     */
    private void getStatusRequest(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        try
        {
            ObjectMapper mapper = new ObjectMapper();

            sendOkResponse(response, mapper.writeValueAsString(SecurityConfigurationHelper.get()));
        }
        catch (Exception e)
        {
            sendInternalServerErrorResponse(response, e);
        }
    }

    private void putStatusRequest(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        try
        {
            String json = getJson(request);

            ObjectMapper mapper = new ObjectMapper();
            // The body replaces the whole security section, so a client should send the full
            // object returned by GET with its changes applied.
            SecuritySection securitySection = mapper.readValue(json, SecuritySection.class);
            SecurityConfigurationHelper.set(securitySection);

            sendOkResponse(response, "{}");
        }
        catch (Exception e)
        {
            sendInternalServerErrorResponse(response, e);
        }
    }
}
