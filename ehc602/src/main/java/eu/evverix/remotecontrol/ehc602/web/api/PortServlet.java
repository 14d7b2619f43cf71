package eu.evverix.remotecontrol.ehc602.web.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.evverix.remotecontrol.ehc602.config.helpers.PortsConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.storage.json.PortItem;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PortServlet extends GenericServlet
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
			if ( uri.indexOf("/api/ports") >= 0 )
			{
					// Create the JSON object.
					try
					{
						ObjectMapper mapper = new ObjectMapper();

						List<PortItem> portItems = PortsConfigurationHelper.getPorts();

						writer.print(mapper.writeValueAsString(portItems));
						resp.setStatus(HttpServletResponse.SC_OK);
					}
					catch ( Exception e )
					{
						Logger.logException( e );
						writer.println( "{}" );
						resp.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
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
			if (uri.indexOf("/api/ports") >= 0)
			{
				// Get any possible ID.
				String id = getId(uri, "/api/ports/");

				// Get the JSON.
				String json = getJson( req );

				ObjectMapper mapper = new ObjectMapper();

				if (id != null)
				{
					Logger.log( "ID = " + id );

					// Create the JSON object.
					try
					{
						PortItem portItem = mapper.readValue(json, PortItem.class);

						PortsConfigurationHelper.setPort(id, portItem);

						resp.setStatus( HttpServletResponse.SC_OK );
					}
					catch ( Exception e )
					{
						Logger.logException( e );
						resp.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
					}
				}
				else
				{
					// Create the JSON object.
					try
					{
						List<PortItem> portItems = mapper.readValue(json, new TypeReference<List<PortItem>>(){});

						PortsConfigurationHelper.setPorts(portItems);

						resp.setStatus( HttpServletResponse.SC_OK );
					}
					catch ( Exception e )
					{
						Logger.logException( e );
						resp.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
					}
				}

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
