/*
 * Runs one embedded Jetty HTTP server on a background thread and keeps it as a process-wide
 * singleton. create() builds the instance once and starts its thread, whose run() starts Jetty and
 * then blocks until the server stops. get() only returns what create() made, so it yields null
 * before the first create(). The constructor wires two servlet contexts into a context collection
 * that becomes the server's only handler: a root context carrying the account, settings and device
 * API servlets, and one at /api/monitoring. Each context has its own CORS filter.
 */
package eu.evverix.remotecontrol.ehc602.web;

import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.web.api.AccountServlet;
import eu.evverix.remotecontrol.ehc602.web.api.BemsServlet;
import eu.evverix.remotecontrol.ehc602.web.api.DiagnosticServlet;
import eu.evverix.remotecontrol.ehc602.web.api.MailConfigServlet;
import eu.evverix.remotecontrol.ehc602.web.api.NetworkServlet;
import eu.evverix.remotecontrol.ehc602.web.api.PortForwardingServlet;
import eu.evverix.remotecontrol.ehc602.web.api.PortServlet;
import eu.evverix.remotecontrol.ehc602.web.api.RestartServlet;
import eu.evverix.remotecontrol.ehc602.web.api.SecurityServlet;
import eu.evverix.remotecontrol.ehc602.web.api.ServiceServlet;
import eu.evverix.remotecontrol.ehc602.web.api.SettingsServlet;
import eu.evverix.remotecontrol.ehc602.web.api.SiteConfigServlet;
import eu.evverix.remotecontrol.ehc602.web.api.SoftwareUpdateServlet;
import eu.evverix.remotecontrol.ehc602.web.api.VirtualDeviceServlet;
import eu.evverix.remotecontrol.ehc602.web.api.YLCServlet;

import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class ApiServer extends Thread {

	public static final int API_PORT = 3001;
	
	private Server m_server = null;
	private ServletContextHandler m_publicContext;
	private ServletContextHandler m_monitoringContext;
	
	/**
	 * Shared by all callers and guarded by the class lock that create() and get() both take.
	 */
	private static ApiServer m_instance = null;
	
	/**
	 * Synchronized, so two concurrent first calls cannot build and start two servers on the same
	 * port. Later calls return the existing instance without starting anything.
	 */
	public static synchronized ApiServer create()
	{
		if (m_instance == null)
		{
			m_instance = new ApiServer();
			// The thread is started only after the constructor has finished, so run() sees a
			// server that already has its connector and handlers.
			m_instance.start();
		}
		return m_instance;
	}
	
	public static synchronized ApiServer get()
	{
		return m_instance;
	}
	
	/**
	 * Protected, so instances normally come from create(); building one directly neither starts it
	 * nor registers it as the singleton.
	 */
	protected ApiServer()
	{
		// Only configures the server and its connector; nothing listens until run() calls start().
		m_server = createHttpServer();
		
		// Public API
		m_publicContext = new ServletContextHandler(ServletContextHandler.SESSIONS);
		m_publicContext.setContextPath("/");

		// Each holder wraps a single servlet instance, so every request to that mapping shares the
		// instance and its fields.
		m_publicContext.addServlet(new ServletHolder(new SettingsServlet()), "/api/settings/*");
		m_publicContext.addServlet(new ServletHolder(new AccountServlet()), "/api/account/*");
		m_publicContext.addServlet(new ServletHolder(new SoftwareUpdateServlet()), "/api/swupdate/*");
		m_publicContext.addServlet(new ServletHolder(new RestartServlet()), "/api/restart/*");
		m_publicContext.addServlet(new ServletHolder(new YLCServlet()), "/api/ylc/*");
		m_publicContext.addServlet(new ServletHolder(new PortServlet()), "/api/ports/*");
		m_publicContext.addServlet(new ServletHolder(new PortForwardingServlet()), "/api/portforwarding/*");
		m_publicContext.addServlet(new ServletHolder(new ServiceServlet()), "/api/service/*");
		m_publicContext.addServlet(new ServletHolder(new NetworkServlet()), "/api/network/*");
		m_publicContext.addServlet(new ServletHolder(new BemsServlet()), "/api/container/*");
		m_publicContext.addServlet(new ServletHolder(new DiagnosticServlet()), "/api/diagnostic/*");
		m_publicContext.addServlet(new ServletHolder(new MailConfigServlet()), "/api/mail/*");
		m_publicContext.addServlet(new ServletHolder(new VirtualDeviceServlet()), "/api/vdev/*");
		m_publicContext.addServlet(new ServletHolder(new SiteConfigServlet()), "/api/site/config/*");
		m_publicContext.addServlet(new ServletHolder(new SecurityServlet()), "/api/security/*");

		// Add CORS
		FilterHolder holder = m_publicContext.addFilter(CrossOriginFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		// The filter covers every path in this context but only REQUEST dispatches, not forwards
		// or includes. Any origin is accepted, with the listed methods and headers, Authorization
		// included.
		holder.setInitParameter("allowedOrigins", "*");
		holder.setInitParameter("Access-Control-Allow-Origin", "*");
		holder.setInitParameter("allowedMethods", "GET,POST,PUT,DELETE,HEAD,OPTIONS");
		holder.setInitParameter("allowedHeaders", "X-Requested-With,Content-Type,Accept,Origin,Authorization");

		// Monitoring API
		m_monitoringContext = new ServletContextHandler(ServletContextHandler.SESSIONS);
		// This is a longer context path than the root one, so the context collection sends
		// /api/monitoring/... requests here rather than to the root context.
		m_monitoringContext.setContextPath("/api/monitoring");
		
		// Add CORS
		holder = m_monitoringContext.addFilter(CrossOriginFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		// Filters belong to one context, so the same CORS settings have to be added again here.
		holder.setInitParameter("allowedOrigins", "*");
		holder.setInitParameter("Access-Control-Allow-Origin", "*");
		holder.setInitParameter("allowedMethods", "GET,POST,PUT,DELETE,HEAD,OPTIONS");
		holder.setInitParameter("allowedHeaders", "X-Requested-With,Content-Type,Accept,Origin,Authorization");
		
		// Collection of contexts
		ContextHandlerCollection contextCollection = new ContextHandlerCollection();
		contextCollection.setHandlers( new Handler[] { m_publicContext, m_monitoringContext } );
		
		m_server.setHandler(contextCollection);
		
		Logger.log("API server created correctly");
	}
	
	private Server createHttpServer()
	{
		// Create server
		Server server = new Server();

		// Plain HTTP connector bound to localhost
		ServerConnector connector = new ServerConnector(server);
		// Binding to localhost means the port accepts connections only on the loopback interface,
		// not from other hosts.
		connector.setHost("localhost");
		connector.setPort(API_PORT);
		
		// The array holds only this connector, so API_PORT (3001) on localhost is the server's
		// only endpoint.
		server.setConnectors(new Connector[] {connector });
		
		Logger.log("Created HTTPS API server!");
		
		return server;
	}
	
	@SuppressWarnings("unused")
	private Server createHttpsServer(final String jksResourceName)
	{
		Server server = null;
		
		if (ApiServer.class.getResource("/" + jksResourceName) == null)
		{
			Logger.log("Can't create HTTPS server: java key store resource not found (" + jksResourceName + ")", 3);
			return server;
		}
		
		// Create server
		server = new Server();
			
		// Setup HTTPS configuration
		HttpConfiguration https_config = new HttpConfiguration();
		https_config.setSecureScheme("https");
		https_config.setSecurePort(API_PORT);
		https_config.addCustomizer(new SecureRequestCustomizer());
		
		// HTTPS configuration
		SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
			
		// Setup key store
		sslContextFactory.setKeyStorePath(ApiServer.class.getResource("/" + jksResourceName).toExternalForm());
		sslContextFactory.setKeyStorePassword("KEYSTORE_PASSWORD");
		sslContextFactory.setKeyManagerPassword("KEYSTORE_PASSWORD");
			
		ServerConnector connector = new ServerConnector(server,
													    new SslConnectionFactory(sslContextFactory, "http/1.1"),
													    new HttpConnectionFactory(https_config));
		connector.setHost("localhost");
		connector.setPort(API_PORT);
			
		server.setConnectors(new Connector[] {connector });
			
		Logger.log("Created HTTPS API server!");
			
		return server;
	}
	
	@Override
	public void run() 
	{
		try
		{
			Logger.log("Starting API server...");
			// start() opens the connector and returns; join() then blocks this thread until the
			// server stops.
			m_server.start();
			m_server.join();
		}
		catch(Exception ex)
		{
			// Start failures, such as the port already being in use, are only logged. The thread
			// then ends, and the singleton keeps a server that is not running.
			Logger.logException(ex);
		}
	}
}
