/*
 * Serves the service settings API: each request is authorized first, then dispatched by looking
 * for each service path in the URI in turn, and answered by reading or writing through
 * ServiceConfigurationHelper. YLC and C-Bus settings are one item each, while Modbus, BACnet and
 * BBMD take a port from the path and answer 404 when the helper knows no such port. BACnet's agent
 * configuration passes through as raw JSON text, and the other services are mapped to and from
 * their item classes by a new ObjectMapper per request. PUT answers "{}" on success, 400 for
 * unparsable JSON or an invalid value, and 500 for other failures.
 */
package eu.evverix.remotecontrol.ehc602.web.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.evverix.remotecontrol.ehc602.config.helpers.ServiceConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.storage.json.ConfigurationDefs;
import eu.evverix.remotecontrol.ehc602.config.storage.json.ServiceCbusTransparentItem;
import eu.evverix.remotecontrol.ehc602.config.storage.json.ServiceModbusTransparentItem;
import eu.evverix.remotecontrol.ehc602.config.storage.json.ServiceYLCItem;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Service settings: GET reads them, PUT replaces them. Modbus, BACnet and BBMD settings are per
 * serial port, named by the last path segment (e.g. /api/service/modbus_transparent/rs485_1).
 * The helper saves the settings and reloads services itself, so nothing is reloaded here.
 */
public class ServiceServlet extends GenericServlet {
	public static final String SERVICE_API = "/api/service";
	private static final String SERVICE_API_YLC = SERVICE_API + "/" + ConfigurationDefs.SERVICE_YLC;
	private static final String SERVICE_API_MODBUS = SERVICE_API + "/" + ConfigurationDefs.SERVICE_MODBUS_TRANSPARENT;
	private static final String SERVICE_API_CBUS = SERVICE_API + "/" + ConfigurationDefs.SERVICE_CBUS_TRANSPARENT;
	private static final String SERVICE_API_BACNET = SERVICE_API + "/" + ConfigurationDefs.SERVICE_BACNET_TRANSPARENT;
	/**
	 * BBMD has no ConfigurationDefs service name, so its path segment is fixed here.
	 */
	private static final String SERVICE_API_BBMD = SERVICE_API + "/bbmd";

	/**
	 * BBMD default of a BACnet port: "enabled" or "disabled".
	 */
	private static class BbmdJson {
		public String bbmdDefault;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Logger.log("GET request: " + request.getRequestURL());

		if (!this.isAuthorized(request, response)) {
			return;
		}

		String uri = request.getRequestURI();
		try {
			ObjectMapper mapper = new ObjectMapper();

			// Branches are tried in this order, and the first path found anywhere in the URI wins,
			// so a URI containing two of them is served by the earlier branch. A URI matching none
			// gets 404.
			if (uri.indexOf(SERVICE_API_YLC) >= 0) {
				this.sendOkResponse(response, mapper.writeValueAsString(ServiceConfigurationHelper.getYLCService()));
			}
			else if (uri.indexOf(SERVICE_API_CBUS) >= 0) {
				this.sendOkResponse(response, mapper.writeValueAsString(ServiceConfigurationHelper.getCbusTransparentService()));
			}
			else if (uri.indexOf(SERVICE_API_MODBUS) >= 0) {
				String port = this.getPort(uri, SERVICE_API_MODBUS);
				// A null port skips the lookup, so a missing port and a port the helper does not
				// know both end in 404.
				ServiceModbusTransparentItem item = (port == null ? null : ServiceConfigurationHelper.getModbusTransparentService(port));
				if (item == null) {
					this.sendNotFoundResponse(response);
				}
				else {
					this.sendOkResponse(response, mapper.writeValueAsString(item));
				}
			}
			else if (uri.indexOf(SERVICE_API_BACNET) >= 0) {
				String port = this.getPort(uri, SERVICE_API_BACNET);
				if (!this.isBacnetPort(port)) {
					this.sendNotFoundResponse(response);
				}
				else {
					// the agent configuration file is returned as it is; it reads as "" when missing
					String json = ServiceConfigurationHelper.getBacnetTransparentServiceConfiguration(port);
					if (json.isEmpty()) {
						// The port was found, so empty text is answered as a server error rather
						// than 404.
						this.sendInternalServerErrorResponse(response, null);
					}
					else {
						this.sendOkResponse(response, json);
					}
				}
			}
			else if (uri.indexOf(SERVICE_API_BBMD) >= 0) {
				String port = this.getPort(uri, SERVICE_API_BBMD);
				if (!this.isBacnetPort(port)) {
					this.sendNotFoundResponse(response);
				}
				else {
					BbmdJson bbmd = new BbmdJson();
					// The stored value is sent back as it is, without the check that PUT applies.
					bbmd.bbmdDefault = ServiceConfigurationHelper.getBacnetBbmdConfigurationEnabled(port);
					this.sendOkResponse(response, mapper.writeValueAsString(bbmd));
				}
			}
			else {
				this.sendNotFoundResponse(response);
			}
		}
		catch (Exception e) {
			// Any failure here, including a serialization error, becomes a 500.
			this.sendInternalServerErrorResponse(response, e);
		}
	}

	@Override
	protected void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Logger.log("PUT request: " + request.getRequestURL());

		if (!this.isAuthorized(request, response)) {
			return;
		}

		String uri = request.getRequestURI();
		try {
			// The body is read before dispatch, so it is read even for a path that ends in 404.
			String json = this.getJson(request);
			ObjectMapper mapper = new ObjectMapper();

			if (uri.indexOf(SERVICE_API_YLC) >= 0) {
				ServiceConfigurationHelper.putYLCService(mapper.readValue(json, ServiceYLCItem.class));
				this.sendOkResponse(response, "{}");
			}
			else if (uri.indexOf(SERVICE_API_CBUS) >= 0) {
				ServiceConfigurationHelper.putCbusTransparentService(mapper.readValue(json, ServiceCbusTransparentItem.class));
				this.sendOkResponse(response, "{}");
			}
			else if (uri.indexOf(SERVICE_API_MODBUS) >= 0) {
				String port = this.getPort(uri, SERVICE_API_MODBUS);
				// PUT can only replace the settings of a port that already exists, not add one.
				// The check comes before parsing, so an unknown port gives 404 even with a
				// malformed body.
				if (port == null || ServiceConfigurationHelper.getModbusTransparentService(port) == null) {
					this.sendNotFoundResponse(response);
				}
				else {
					ServiceModbusTransparentItem item = mapper.readValue(json, ServiceModbusTransparentItem.class);
					// the stored item replaces the old one, so it must keep the port of the path
					item.setPort(port);
					ServiceConfigurationHelper.putModbusTransparentService(port, item);
					this.sendOkResponse(response, "{}");
				}
			}
			else if (uri.indexOf(SERVICE_API_BACNET) >= 0) {
				String port = this.getPort(uri, SERVICE_API_BACNET);
				if (!this.isBacnetPort(port)) {
					this.sendNotFoundResponse(response);
				}
				// only a JSON object is stored as the agent's configuration
				else if (!mapper.readTree(json).isObject()) {
					// A well-formed array or scalar ends here. Malformed text throws from readTree
					// instead and is answered 400 by the JsonProcessingException catch.
					this.sendBadRequestResponse(response);
				}
				else {
					ServiceConfigurationHelper.putBacnetTransparentService(port, json);
					this.sendOkResponse(response, "{}");
				}
			}
			else if (uri.indexOf(SERVICE_API_BBMD) >= 0) {
				String port = this.getPort(uri, SERVICE_API_BBMD);
				if (!this.isBacnetPort(port)) {
					this.sendNotFoundResponse(response);
				}
				else {
					String enabled = mapper.readValue(json, BbmdJson.class).bbmdDefault;
					// A missing field leaves enabled null, which equals neither constant and so
					// gives 400 like any other value.
					if (ConfigurationDefs.BBMD_DEFAULT_ENABLED.equals(enabled) || ConfigurationDefs.BBMD_DEFAULT_DISABLED.equals(enabled)) {
						ServiceConfigurationHelper.putBacnetBbmdConfigurationEnabled(port, enabled);
						this.sendOkResponse(response, "{}");
					}
					else {
						this.sendBadRequestResponse(response);
					}
				}
			}
			else {
				this.sendNotFoundResponse(response);
			}
		}
		catch (JsonProcessingException e) {
			// A body that is not valid JSON, or does not fit the item class, is a client error, so
			// it gives 400 instead of falling through to the 500 below.
			Logger.logException(e);
			this.sendBadRequestResponse(response);
		}
		catch (Exception e) {
			this.sendInternalServerErrorResponse(response, e);
		}
	}

	/**
	 * Returns the port named after the service path, or null when there is none.
	 */
	private String getPort(String uri, String servicePath) {
		// The trailing slash makes the port the text after the service path, for example rs485_1
		// in /api/service/modbus_transparent/rs485_1. Null and empty results both become null, so
		// callers test only for null.
		String port = this.getId(uri, servicePath + "/");
		if (port == null || port.isEmpty()) {
			return null;
		}
		return port;
	}

	private boolean isBacnetPort(String port) {
		// A port counts as BACnet only when the helper holds a BACnet transparent service for it.
		// The BBMD branches use this check too, so BBMD settings exist only for BACnet ports.
		return (port != null && ServiceConfigurationHelper.getBacnetTransparentService(port) != null);
	}
}
