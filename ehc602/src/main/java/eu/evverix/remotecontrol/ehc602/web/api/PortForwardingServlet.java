package eu.evverix.remotecontrol.ehc602.web.api;

import com.fasterxml.jackson.databind.ObjectMapper;

import eu.evverix.remotecontrol.ehc602.config.helpers.PortForwardingConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.storage.json.PortForwardingItem;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PortForwardingServlet extends GenericServlet
{
	/**
	 * Called by the server when a GET request is received.
	 * 
	 * @param req
	 *            The request.
	 * @param resp
	 *            The response to be provided to the caller.
	 * @throws IOException
	 *             Thrown if an error occurs in reading or writing the request
	 *             to/from the caller.
	 * @throws ServletException
	 * 			   Thrown if a servlet error occurs
	 */
	@Override
	protected void doGet( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException
	{
		Logger.log( "GET request: " + req.getRequestURL() );

		if ( isAuthorized( req, resp ) )
		{
			// Get the output writer.
			resp.setContentType( "application/json" );
			PrintWriter writer = resp.getWriter();

			String uri = req.getRequestURI();

			// Get the section based on the URI.
			if ( uri.indexOf( "/api/portforwarding" ) >= 0 )
			{
				// Get any possible ID.
				String id = getId( uri, "/api/portforwarding/" );

				// Output data based on the section.
				if (id != null)
				{
					Logger.log( "ID = " + id );

					// Create the JSON object.
					try
					{
						ObjectMapper mapper = new ObjectMapper();

						PortForwardingItem portForwardingItem = PortForwardingConfigurationHelper.getPort(id);

						// Write the port item.
						writer.print(mapper.writeValueAsString(portForwardingItem));
						resp.setStatus(HttpServletResponse.SC_OK);
					}
					catch (Exception e)
					{
						Logger.logException(e);
						// On failure the body is "{}" even though the list request would normally
						// return an array.
						writer.println("{}");
						resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					}
				}
				else
				{
					// Create the JSON object.
					try
					{
						ObjectMapper mapper = new ObjectMapper();

						List<PortForwardingItem> portForwardingItems = PortForwardingConfigurationHelper.getPorts();

						writer.print( mapper.writeValueAsString( portForwardingItems ) );
						resp.setStatus( HttpServletResponse.SC_OK );
					}
					catch ( Exception e )
					{
						Logger.logException( e );
						writer.println( "{}" );
						resp.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
					}
				}
			}
			else
			{
				// Nothing found, so tell the API user.
				writer.println( "{}" );
				resp.setStatus( HttpServletResponse.SC_NOT_FOUND );
			}
		}
	}
	
	/**
	 * Called by the server when a PUT request is received.
	 * 
	 * @param req
	 *            The request.
	 * @param resp
	 *            The response to be provided to the caller.
	 * @throws IOException
	 *             Thrown if an error occurs in reading or writing the request
	 *             to/from the caller.
	 */
	@Override
	protected void doPut( HttpServletRequest req, HttpServletResponse resp ) throws IOException
	{
		Logger.log( "PUT request: " + req.getRequestURL() );

		if ( isAuthorized( req, resp ) )
		{
			// Get the output writer.
			resp.setContentType( "application/json" );
			PrintWriter writer = resp.getWriter();

			String uri = req.getRequestURI();

			// Get the section based on the URI.
			if ( uri.indexOf( "/api/portforwarding" ) >= 0 )
			{
				// Get the JSON.
				try
				{
					// There is no ID in the path here. The item in the body identifies itself and
					// is passed to updatePort as a single rule.
					String json = getJson( req );

					// Create the JSON object.
					ObjectMapper mapper = new ObjectMapper();

					PortForwardingItem portForwardingItem = mapper.readValue(json, PortForwardingItem.class);

					PortForwardingConfigurationHelper.updatePort(portForwardingItem);

					resp.setStatus( HttpServletResponse.SC_OK );
				}
				catch ( Exception e )
				{
					Logger.logException( e );
					resp.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
				}

				// "{}" is written whether or not the update succeeded; only the status code tells
				// the two apart.
				writer.println( "{}" );
			}
			else
			{
				writer.println( "{}" );
				resp.setStatus( HttpServletResponse.SC_NOT_FOUND );
			}
		}
	}
}
