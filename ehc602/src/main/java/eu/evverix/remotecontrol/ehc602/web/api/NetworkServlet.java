package eu.evverix.remotecontrol.ehc602.web.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import eu.evverix.remotecontrol.ehc602.config.helpers.NetworkConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.network.InternetCheckerThread;
import eu.evverix.remotecontrol.ehc602.config.network.NetworkInterfaceConfig;
import eu.evverix.remotecontrol.ehc602.config.network.NetworkUtility;
import eu.evverix.remotecontrol.ehc602.config.storage.json.NetworkSection;
import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.wifi.WifiManagerThread;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Network servlet to control the device's network configuration.
 */
public class NetworkServlet extends GenericServlet
{
	// Network API definitions
	public static final String NETWORK_API = "/api/network";
	
	/**
	 * Routing uses indexOf on the request URI, so every path here also matches a longer URI that
	 * contains it, and the first matching branch in each handler wins.
	 */
	protected static final String NETWORK_API_CONFIG = NETWORK_API + "/config";
	protected static final String NETWORK_API_STATUS = NETWORK_API + "/status";
	protected static final String NETWORK_API_PING = NETWORK_API + "/ping";
	/**
	 * The /wifi/password GET branch is checked before /wifi/settings and /wifi/status, so a URI
	 * containing both substrings is served as a password request.
	 */
	protected static final String NETWORK_API_WIFI_PASSWORD = NETWORK_API + "/wifi/password";
	protected static final String NETWORK_API_WIFI_KEEPALIVE = NETWORK_API + "/wifi/keepalive";
	protected static final String NETWORK_API_WIFI_STATUS = NETWORK_API + "/wifi/status";
	protected static final String NETWORK_API_WIFI_SETTINGS = NETWORK_API + "/wifi/settings";
	protected static final String NETWORK_API_WIFI_SSID = NETWORK_API + "/wifi/ssid";

	/**
	 * JSON field names shared by the Wi-Fi read and write handlers; a client must send and expect
	 * exactly these keys.
	 */
	private static final String KEY_SSID = "ssid";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_RESULT = "result";
	/**
	 * Both the GET settings response and the PUT keepalive request use this key, so renaming it
	 * changes both the read and the write contract.
	 */
	private static final String KEY_KEEPALIVE_TIME = "keepaliveTime";
	private static final String KEY_ACTIVE = "active";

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
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		Logger.log("GET request: " + req.getRequestURL());

		// isAuthorized receives the response as well, so on failure it is left to write the reply
		// itself; nothing else is sent here when it returns false.
		if (isAuthorized(req, resp))
		{
			String uri = req.getRequestURI();

			// A URI that matches none of these substrings falls through to a 404 reply.
			if (uri.indexOf(NETWORK_API_CONFIG) >= 0)
			{
				getConfigRequest(req, resp);
			}
			else if (uri.indexOf(NETWORK_API_STATUS) >= 0)
			{
				getStatusRequest(req, resp);
			}
			else if (uri.indexOf(NETWORK_API_WIFI_PASSWORD) >= 0)
			{
				getWiFiPasswordRequest(req, resp);
			}
			else if (uri.indexOf(NETWORK_API_WIFI_SETTINGS) >= 0)
			{
				getWiFiSettingsRequest(req, resp);
			}
			else if (uri.indexOf(NETWORK_API_WIFI_STATUS) >= 0)
			{
				getWiFiStatusRequest(req, resp);
			}
			else
			{
				sendNotFoundResponse(resp);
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
	protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		Logger.log("PUT request: " + req.getRequestURL());

		if (isAuthorized(req, resp))
		{
			String uri = req.getRequestURI();

			if (uri.indexOf(NETWORK_API_CONFIG) >= 0)
			{
				putConfigRequest(req, resp);
			}
			else if (uri.indexOf(NETWORK_API_WIFI_PASSWORD) >= 0)
			{
				putWiFiPasswordRequest(req, resp);
			}
			else if (uri.indexOf(NETWORK_API_WIFI_KEEPALIVE) >= 0)
			{
				putWiFiKeepaliveTimeRequest(req, resp);
			}
			else if (uri.indexOf(NETWORK_API_WIFI_STATUS) >= 0)
			{
				putWiFiStatusRequest(req, resp);
			}
			else if (uri.indexOf(NETWORK_API_WIFI_SSID) >= 0)
			{
				putWiFiSSIDRequest(req, resp);
			}
			else
			{
				sendNotFoundResponse(resp);
			}
		}
	}

	/**
	 * Called by the server when a POST request is received.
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
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		Logger.log("POST request: " + req.getRequestURL());

		if (isAuthorized(req, resp))
		{
			String uri = req.getRequestURI();

			// Ping is the only POST action; every other POST path receives a 404.
			if (uri.indexOf(NETWORK_API_PING) >= 0)
			{
				postPingRequest(req, resp);
			}
			else
			{
				sendNotFoundResponse(resp);
			}
		}
	}
	
	/**
	 * Sends the configuration.
	 * 
	 * @param req
	 *            The request.
	 * @param resp
	 *            The response to be provided to the caller.
	 * @throws IOException
	 *             Thrown if an error occurs in reading or writing the request
	 *             to/from the caller.
	 */
	private void getConfigRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		try
		{
			ObjectMapper mapper = new ObjectMapper();

			NetworkSection networkSection = NetworkConfigurationHelper.getNetwork();
			sendOkResponse(resp, mapper.writeValueAsString(networkSection));
		}
		catch (Exception e)
		{
			sendInternalServerErrorResponse(resp, e);
		}
	}
	
	/**
	 * Updates the configuration.
	 * 
	 * @param req
	 *            The request.
	 * @param resp
	 *            The response to be provided to the caller.
	 * @throws IOException
	 *             Thrown if an error occurs in reading or writing the request
	 *             to/from the caller.
	 */
	private void putConfigRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		try
		{
			String json = getJson(req);

			ObjectMapper mapper = new ObjectMapper();
			// The request body replaces the whole network section, so fields missing from the JSON
			// are set to whatever NetworkSection gives them when it is deserialized.
			NetworkSection networkSection = mapper.readValue(json, NetworkSection.class);
			NetworkConfigurationHelper.setNetwork(networkSection);

			sendOkResponse(resp, "{}");
		}
		catch (Exception e)
		{
			sendInternalServerErrorResponse(resp, e);
		}
	}

	/**
	 * Provides the current network status.
	 * 
	 * @param req
	 *            The request.
	 * @param resp
	 *            The response to be provided to the caller.
	 * @throws IOException
	 *             Thrown if an error occurs in reading or writing the request
	 *             to/from the caller.
	 */
	private void getStatusRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		// Forces the internet checker to ping immediately.
		InternetCheckerThread.get().forcePing();

		// The response is a JSON array ordered as follows: the Ethernet entries, then the
		// synthetic "wan" entry, then "wlan0" only while Wi-Fi is connected.
		List<NetworkStatusJson> networkItems = new ArrayList<NetworkServlet.NetworkStatusJson>();

		// This list stays empty and is passed as the DNS list for interfaces without a
		// configuration and for the "wan" entry.
		List<String> dnsItems = new ArrayList<String>();
		
		boolean networkIsUp = false;

		// When a "br0" configuration exists, both Ethernet ports are reported with the bridge's
		// IP, mask, gateway and DNS, and their link state is taken from "br0".
		NetworkInterfaceConfig config = NetworkUtility.getInterfaceConfig("br0");
		
		if (config != null)
		{
			// The "wanstatus" value is "down" whenever the link is down; otherwise it is taken
			// from the internet checker's result for "eth0".
			networkItems.add(new NetworkStatusJson("eth0", "ETH-1", NetworkUtility.getMacAddress("eth0"),
					config.getIp(), config.getMask(), config.getGateway(), config.getDns(),
					NetworkUtility.isUp("br0") ? "up" : "down",
					NetworkUtility.isUp("br0") ? (InternetCheckerThread.get().getStatus("eth0") ? "up" : "down")
							: "down"
					,InternetCheckerThread.get().getLatency("eth0")));

			// This entry takes the bridge address and the "eth0" internet status, but its latency
			// is read for "eth1".
			networkItems.add(new NetworkStatusJson("eth1", "ETH-2", NetworkUtility.getMacAddress("eth1"),
					config.getIp(), config.getMask(), config.getGateway(), config.getDns(),
					NetworkUtility.isUp("br0") ? "up" : "down",
					NetworkUtility.isUp("br0") ? (InternetCheckerThread.get().getStatus("eth0") ? "up" : "down")
							: "down"
					,InternetCheckerThread.get().getLatency("eth1")));
			
			networkIsUp = NetworkUtility.isUp("br0");
		}
		else
		{
			// Without a bridge, each port is looked up on its own, and a port with no
			// configuration is still listed with IP "N/A", latency -1 and both statuses "down".
			NetworkInterfaceConfig config1 = NetworkUtility.getInterfaceConfig("eth0");
			if (config1 != null)
			{
				networkItems.add(new NetworkStatusJson("eth0", "ETH-1", NetworkUtility.getMacAddress("eth0"),
						config1.getIp(), config1.getMask(), config1.getGateway(), config1.getDns(),
						NetworkUtility.isUp("eth0") ? "up" : "down",
						NetworkUtility.isUp("eth0") ? (InternetCheckerThread.get().getStatus("eth0") ? "up" : "down")
								: "down"
						,InternetCheckerThread.get().getLatency("eth0")));
			}
			else
			{
				networkItems.add(new NetworkStatusJson("eth0", "ETH-1", NetworkUtility.getMacAddress("eth0"),
						"N/A", "", "", dnsItems, "down", "down", -1));
			}

			NetworkInterfaceConfig config2 = NetworkUtility.getInterfaceConfig("eth1");
			if (config2 != null)
			{
				networkItems.add(new NetworkStatusJson("eth1", "ETH-2", NetworkUtility.getMacAddress("eth1"),
						config2.getIp(), config2.getMask(), config2.getGateway(), config2.getDns(),
						NetworkUtility.isUp("eth1") ? "up" : "down",
						NetworkUtility.isUp("eth1") ? (InternetCheckerThread.get().getStatus("eth1") ? "up" : "down")
								: "down"
						,InternetCheckerThread.get().getLatency("eth1")));
			}
			else
			{
				networkItems.add(new NetworkStatusJson("eth1", "ETH-2", NetworkUtility.getMacAddress("eth1"),
						"N/A", "", "", dnsItems, "down", "down", -1));
			}

			// Overall connectivity counts as up when at least one of the two Ethernet links is up.
			networkIsUp = NetworkUtility.isUp("eth0") || NetworkUtility.isUp("eth1");
		}

		// The WAN status is always derived from the "eth0" internet check, even when only "eth1"
		// has a link.
		String wanStatus = networkIsUp ? (InternetCheckerThread.get().getStatus("eth0") ? "up" : "down")
				: "down";

		// The "wan" entry has no MAC address or addressing, uses the same value for both status
		// fields, and always reports a latency of 0.
		networkItems.add(new NetworkStatusJson("wan", "WAN", "", "", "", "", dnsItems, wanStatus, wanStatus, 0));

		// Wi-Fi is listed only while the manager reports a connection and "wlan0" has a
		// configuration; otherwise it is left out of the array.
		if (WifiManagerThread.get().isConnected())
		{
			NetworkInterfaceConfig config3 = NetworkUtility.getInterfaceConfig("wlan0");
			if (config3 != null)
			{
				networkItems.add(new NetworkStatusJson("wlan0", "WI-FI", NetworkUtility.getMacAddress("wlan0"), config3.getIp(),
						config3.getMask(), config3.getGateway(), config3.getDns(),
						NetworkUtility.isUp("wlan0") ? "up" : "down", NetworkUtility.isUp("wlan0")
								? (InternetCheckerThread.get().getStatus("wlan0") ? "up" : "down") : "down",
						InternetCheckerThread.get().getLatency("wlan0"))
				);
			}
		}

		ObjectMapper mapper = new ObjectMapper();

		// This method has no try/catch, so an exception from the lookups or from serialization
		// propagates out of doGet and does not produce the JSON 500 reply.
		sendOkResponse(resp, mapper.writeValueAsString(networkItems));
	}
	
	/**
	 * Pings the defined server and sends the status ("up" or "down") and latency.
	 * 
	 * @param req
	 *            The request.
	 * @param resp
	 *            The response to be provided to the caller.
	 * @throws IOException
	 *             Thrown if an error occurs in reading or writing the request
	 *             to/from the caller.
	 */
	private void postPingRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		try
		{
			// Read the JSON.
			String json = getJson(req);

			ObjectMapper mapper = new ObjectMapper();
			NetworkPingRequestJson requestObj = mapper.readValue(json, NetworkPingRequestJson.class);

			// A missing "port" field makes this null, and startsWith then throws; the exception is
			// answered with a 500.
			String port = requestObj.port;

			// In bridge mode the Ethernet ports are reached through the bridge device.
			if (port.startsWith("eth") && NetworkConfigurationHelper.getNetwork().getMode().equals("bridge"))
			{
				port = "br0";
			}

			long pingResult = InternetCheckerThread.get().ping(requestObj.address, port);

			// A latency of 0 or more counts as "up", as in InternetCheckerThread.getStatus; -1 (no
			// reply) reports "down", and that raw value is returned as the latency.
			NetworkPingResponseJson responseObj = new NetworkPingResponseJson(requestObj.address, requestObj.port, pingResult >= 0 ? "up" : "down", pingResult);
			sendOkResponse(resp,mapper.writeValueAsString(responseObj));
		}
		catch (Exception e)
		{
			sendInternalServerErrorResponse(resp, e);
		}
	}
	
	/**
	 * Send the Wi-Fi password.
	 * 
	 * @param req
	 *            The request.
	 * @param resp
	 *            The response to be provided to the caller.
	 * @throws IOException
	 *             Thrown if an error occurs in reading or writing the request
	 *             to/from the caller.
	 */
	private void getWiFiPasswordRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		try
		{
			ObjectMapper mapper = new ObjectMapper();

			ObjectNode rootNode = mapper.createObjectNode();
			
			String password = NetworkConfigurationHelper.getWiFiPassword();
			
			// A missing password is sent back as an empty string so the "password" key is always
			// present.
			rootNode.put(KEY_PASSWORD, password == null ? "" : password);

			sendOkResponse(resp, mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode));
		}
		catch (Exception e)
		{
			sendInternalServerErrorResponse(resp, e);
		}
	}

	/**
	 * Reads and sends the WiFi settings.
	 * 
	 * @param req
	 *            The request.
	 * @param resp
	 *            The response to be provided to the caller.
	 * @throws IOException
	 *             Thrown if an error occurs in reading or writing the request
	 *             to/from the caller.
	 */
	private void getWiFiSettingsRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		try
		{
			ObjectMapper mapper = new ObjectMapper();

			ObjectNode rootNode = mapper.createObjectNode();
			
			// Unlike the password, the SSID gets no null fallback, so a null value is written as
			// JSON null.
			rootNode.put(KEY_SSID, NetworkConfigurationHelper.getWiFiSSID());
			
			String password = NetworkConfigurationHelper.getWiFiPassword();
			
			rootNode.put(KEY_PASSWORD, password == null ? "" : password);
			
			rootNode.put(KEY_KEEPALIVE_TIME, NetworkConfigurationHelper.getWiFiSettings().getKeepaliveTime());

			sendOkResponse(resp, mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode));
		}
		catch (Exception e)
		{
			sendInternalServerErrorResponse(resp, e);
		}
	}

	/**
	 * Returns whether Wi-Fi is enabled in the configuration through a JSON
	 * object.
	 * 
	 * @param req
	 *            The request.
	 * @param resp
	 *            The response to be provided to the caller.
	 * @throws IOException
	 *             Thrown if an error occurs in reading or writing the request
	 *             to/from the caller.
	 */
	private void getWiFiStatusRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		try
		{
			ObjectMapper mapper = new ObjectMapper();

			ObjectNode rootNode = mapper.createObjectNode();
			
			rootNode.put(KEY_ACTIVE, NetworkConfigurationHelper.getWifiEnabled());
			
			sendOkResponse(resp, mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode));
		}
		catch (Exception e)
		{
			sendInternalServerErrorResponse(resp, e);
		}
	}

	/**
	 * Updates the WiFi password.
	 * 
	 * @param req
	 *            The request.
	 * @param resp
	 *            The response to be provided to the caller.
	 * @throws IOException
	 *             Thrown if an error occurs in reading or writing the request
	 *             to/from the caller.
	 */
	private void putWiFiPasswordRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		try
		{
			ObjectMapper mapper = new ObjectMapper();
			
			JsonNode node = mapper.readTree(getJson(req));
			
			// If the key is absent, get returns null and asText throws; this is reported as a 500
			// rather than a "result":"error" reply.
			JsonNode password = node.get(KEY_PASSWORD);

			// The helper returns false when it rejects the value, and the handler reports this
			// with an HTTP 200 whose "result" is "error".
			boolean success = NetworkConfigurationHelper.setWiFiPassword(password.asText());

			ObjectNode rootNode = mapper.createObjectNode();
			rootNode.put(KEY_RESULT, success ? "ok" : "error");
			
			sendOkResponse(resp, mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode));
		}
		catch (Exception e)
		{
			sendInternalServerErrorResponse(resp, e);
		}
	}
	
	/**
	 * Sets the Wi-Fi status.
	 * 
	 * @param req
	 *            The request.
	 * @param resp
	 *            The response to be provided to the caller.
	 * @throws IOException
	 *             Thrown if an error occurs in reading or writing the request
	 *             to/from the caller.
	 */
	private void putWiFiStatusRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		try
		{
			ObjectMapper mapper = new ObjectMapper();
			
			JsonNode node = mapper.readTree(getJson(req));
			
			// A missing key gives a 500. A present but non-boolean value is coerced by asBoolean,
			// for example the text "true" becomes true and anything unparsable becomes false.
			JsonNode status = node.get(KEY_ACTIVE);

			NetworkConfigurationHelper.setWifiEnabled(status.asBoolean());
			
			sendOkResponse(resp, "{}");
		}
		catch (Exception e)
		{
			sendInternalServerErrorResponse(resp, e);
		}
	}
	
	/**
	 * Sets the Wi-Fi "keep alive" time.
	 * 
	 * @param req
	 *            The request.
	 * @param resp
	 *            The response to be provided to the caller.
	 * @throws IOException
	 *             Thrown if an error occurs in reading or writing the request
	 *             to/from the caller.
	 */
	private void putWiFiKeepaliveTimeRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		try
		{
			ObjectMapper mapper = new ObjectMapper();
			
			JsonNode node = mapper.readTree(getJson(req));
			
			JsonNode keepaliveTime = node.get(KEY_KEEPALIVE_TIME);

			// The keepalive time is passed on as text without any checking here, so numbers and
			// strings are both accepted at this layer.
			NetworkConfigurationHelper.setWiFiKeepaliveTime(keepaliveTime.asText());
			
			sendOkResponse(resp, "{}");
		}
		catch (Exception e)
		{
			sendInternalServerErrorResponse(resp, e);
		}
	}
	
	/**
	 * Updates the Wi-Fi SSID.
	 * 
	 * @param req
	 *            The request.
	 * @param resp
	 *            The response to be provided to the caller.
	 * @throws IOException
	 *             Thrown if an error occurs in reading or writing the request
	 *             to/from the caller.
	 */
	private void putWiFiSSIDRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		try
		{
			ObjectMapper mapper = new ObjectMapper();
			
			JsonNode node = mapper.readTree(getJson(req));
			
			JsonNode ssid = node.get(KEY_SSID);

			boolean success = NetworkConfigurationHelper.setWiFiSSID(ssid.asText());

			ObjectNode rootNode = mapper.createObjectNode();
			rootNode.put(KEY_RESULT, success ? "ok" : "error");
			
			sendOkResponse(resp, mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode));
		}
		catch (Exception e)
		{
			sendInternalServerErrorResponse(resp, e);
		}
	}
	
	/**
	 * Object to hold information about a single network interface. This is
	 * broadly used for sending this information as a JSON object.
	 */
	private class NetworkStatusJson
	{
		/**
		 * Interface identifier (e.g., eth0).
		 */
		public String id;

		/**
		 * Interface name (e.g., ETH-1).
		 */
		public String name;

		/**
		 * Interface's MAC address.
		 */
		public String mac;

		/**
		 * Interface's IP address
		 */
		public String ip;

		/** Interface's network mask. */
		public String mask;

		/** Interface's default gateway */
		public String gateway;

		/** Interface's DNS list. */
		public List<String> dns;

		/**
		 * Interface's status ("up" or "down").
		 */
		public String status;

		/** Interface's WAN status. */
		public String wanstatus;

		/** Interface's latency. */
		public long latency;

		/**
		 * Constructor.
		 * 
		 */
		public NetworkStatusJson(String id, String name, String mac, String ip, String mask, String gateway, List<String> dns, String status,
				String wanStatus, long latency)
		{
			this.id = id;
			this.name = name;
			this.mac = mac;
			this.ip = ip;
			this.mask = mask;
			this.gateway = gateway;
			this.dns = dns;
			this.status = status;
			this.wanstatus = wanStatus;
			this.latency = latency;
		}
	}
	
	/**
	 * Object to hold information about ping result. This is broadly used for sending this information as a JSON object.
	 */
	private class NetworkPingResponseJson
	{
		public String address;
		public String port;
		public String status;
		public long latency;
		
		public NetworkPingResponseJson(String address1, String port1, String status1, long latency1)
		{
			address = address1;
			port = port1;
			status = status1;
			latency = latency1;
		}
	}
	
	/**
	 * Object to hold information about a ping request. This is used for reading this information from a JSON object.
	 */
	private static class NetworkPingRequestJson
	{
		public String address;
		public String port;
	}
}
