package eu.evverix.remotecontrol.ehc602.web.api;

import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.SystemUtils;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Restart servlet used to force a reboot of the device.
 */
public class RestartServlet extends GenericServlet
{
	/** REST API. */
	public static final String URL_RESTART = "restart";
	
	/**
	 * This flag is static and never reset within this class, so once a restart is requested every
	 * later GET reports true until the process ends. It is not volatile, so other request threads
	 * are not guaranteed to see the change at once.
	 */
	private static boolean m_isRestarting = false;
	
	/**
	 * Called by the server when a GET request is received.
	 * 
	 * @param request
	 *            The request.
	 * @param response
	 *            The response to be provided to the caller.
	 * @throws IOException
	 *             Thrown if an error occurs in reading or writing the request
	 *             to/from the caller.
	 * @throws ServletException
	 * 			  Thrown if a servlet error occurs
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// This GET performs no authorization check, so the restart status can be polled without
		// credentials, for example while the device is going down.
		Logger.log("GET request: " + request.getRequestURL());

		// Send back the JSON.
		response.setContentType("application/json");

		// Set status to successful.
		response.setStatus(HttpServletResponse.SC_OK);
		
		// Have the writer ready.
		PrintWriter writer = response.getWriter();
		
		try
		{
			// Load data into an object.
			String json = "{ \"restarting\" : \"" + m_isRestarting + "\" }";

			// Send it to the caller.
			Logger.log("Sending JSON: " + json);
			
			writer.print(json);
		}
		catch (Exception e)
		{
			Logger.logException(e);
		}
	}
	
	/**
	 * Called by the server when a POST request is received.
	 * 
	 * @param request
	 *            The request.
	 * @param response
	 *            The response to be provided to the caller.
	 * @throws IOException
	 *             Thrown if an error occurs in reading or writing the request
	 *             to/from the caller.
	 * @throws ServletException
	 * 			   Thrown if a servlet error occurs
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		Logger.log("POST request: " + request.getRequestURL());

		if (isAuthorized(request, response))
		{
			// Mark restarting request.
			m_isRestarting = true;
			
			// Send back the JSON.
			response.setContentType("application/json");

			// Set status to successful.
			response.setStatus(HttpServletResponse.SC_OK);
			
			// Send it to the caller.
			response.getWriter().print("{}");
			
			SystemUtils systemUtils = new SystemUtils();
			
			// This is called after the response is written but before doPost returns, so whether
			// the reply actually reaches the client depends on how quickly the reboot takes
			// effect.
			systemUtils.rebootSystem(true);
		}
	}
}
