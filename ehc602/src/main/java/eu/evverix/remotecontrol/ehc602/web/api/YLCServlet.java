/*
 * Serves a JSON API for YLC devices. GET lists the configured devices, reports communication
 * diagnostics for enabled YLC700 control units, or reports diagnostics for the shared exchange
 * variables. PUT and POST parse a YlcItem from the request body and update or add it, and DELETE
 * removes a device by the UUID taken from the path. Each HTTP method checks authorization, sets
 * the JSON content type, and then dispatches on substrings of the request URI to a private
 * handler. Handlers that catch an exception log it, write "{}" and set status 500.
 */
package eu.evverix.remotecontrol.ehc602.web.api;

import com.fasterxml.jackson.databind.ObjectMapper;

import eu.evverix.remotecontrol.ehc602.config.helpers.ExtVar;
import eu.evverix.remotecontrol.ehc602.config.helpers.YlcConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.storage.json.YlcItem;
import eu.evverix.remotecontrol.ehc602.devices.controlUnits.ControlUnitGeneric;
import eu.evverix.remotecontrol.ehc602.devices.controlUnits.ControlUnitYlc700;
import eu.evverix.remotecontrol.ehc602.devices.controlUnits.ControlUnits;
import eu.evverix.remotecontrol.ehc602.devices.controlUnits.SharedData;
import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.SysTime;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class YLCServlet extends GenericServlet {
	/**
	 * One row of the communication-diagnostics array; Jackson serializes these public fields by
	 * name. Diagnostics are built only for ControlUnitYlc700 units, each matched to its stored
	 * YlcItem for the port.
	 */
	private static class CommDiagJson {
		/// Item ID
		public String id;
		/// Item description
		public String description;
		/// Modbus slave address
		public int address;
		/// Connection (serial port) of the configured device
		public String port;
		/// IP address
		public String ip;
		/// Device model
		public String model;
		/// Firmware version
		public String fwVersion;
		/// Device date-time without time zone
		public String dateTime;
		/// Modbus communication baudrate
		public int baudrate;
		/// Time of last communication with the device
		public int lastComm;
		/// Communication status ("ok" | "error" | "invalid")
		public String status;
		/// Total number of packets
		public int totalPackets;
		/// Number of success packets
		public int successPackets;
		/// Number of failed packets
		public int failedPackets;
	}
	
	/**
	 * One row of the exchange-variable diagnostics, produced for each shared-data slot that has a
	 * provider unit with data exchange enabled.
	 */
	private static class ExtDiagJson {
		/// Variable name
		public String name;
		/// Flag if variable is valid
		public boolean isValid;
		/// Variable value
		public int value;
		/// Modbus slave address of YLC device
		public int address;
		/// IP address of YLC device
		public String ip;
		/// Time of last update of variable
		public int lastRead;
		/// Maximum validity of variable
		public int maxValidity;		
	}
	   
	/**
	 * Matching uses indexOf, so a route is taken whenever its text appears anywhere in the URI;
	 * for example "/api/ylc/device/abc" also lists all devices.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Logger.log("GET request: " + request.getRequestURL());
		
		// When authorization fails, this method writes nothing further and returns.
		if (!isAuthorized(request, response)) return;
		response.setContentType("application/json");
		
		String uri = request.getRequestURI();
		
		// GET /api/ylc/device
		if (uri.indexOf("/api/ylc/device") >= 0) {
			getDevices(request, response);
			
		// GET /api/ylc/diag/comm
		} else if (uri.indexOf("/api/ylc/diag/comm") >= 0) {
			getCommDiagnostics(request, response);

		// GET /api/ylc/diag/ext
		} else if (uri.indexOf("/api/ylc/diag/ext") >= 0) {
			getExtDiagnostics(request, response);

		// ERROR
		} else {
			// Any other GET path answers "{}" with status 404.
			PrintWriter out = response.getWriter();
			out.println("{}");
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	protected void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Logger.log("PUT request: " + request.getRequestURL());
		
		if (!isAuthorized(request, response)) return;
		response.setContentType("application/json");
		
		String uri = request.getRequestURI();

		// PUT /api/ylc/device/
		if (uri.indexOf("/api/ylc/device") >= 0) {
			putDevice(request, response);
			
		// ERROR
		} else {
			PrintWriter out = response.getWriter();
			out.println("{}");
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Logger.log("POST request: " + request.getRequestURL());
		
		if (!isAuthorized(request, response)) return;
		response.setContentType("application/json");
		
		String uri = request.getRequestURI();

		// POST /api/ylc/device
		if (uri.indexOf("/api/ylc/device") >= 0) {
			postDevice(request, response);
			
		// ERROR
		} else {
			PrintWriter out = response.getWriter();
			out.println("{}");
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	/**
	 * Only the device path is handled here; other paths get an empty body and the container's
	 * default status.
	 */
	protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Logger.log("DELETE request: " + request.getRequestURL());

		if (!isAuthorized(request, response)) return;
		response.setContentType("application/json");
		
		PrintWriter out = response.getWriter();
		String uri = request.getRequestURI();

		// DELETE /api/ylc/device/
		if (uri.indexOf("/api/ylc/device") >= 0) {
			// The device id is the path segment after "/api/ylc/device/"; UUID.fromString throws
			// IllegalArgumentException for malformed text, and nothing in this method catches it.
			String id = getId(uri, "/api/ylc/device/");
			Logger.log("ID = " + id);
			YlcConfigurationHelper.deleteDevice(UUID.fromString(id));
			
			out.println("{}");
			response.setStatus(HttpServletResponse.SC_OK);
		}
	}
	
	/**
	 * Serializes whatever YlcConfigurationHelper.getDevices returns; a serialization failure gives
	 * "{}" and status 500.
	 */
	private void getDevices(HttpServletRequest request, HttpServletResponse response) throws IOException {
		PrintWriter out = response.getWriter();
		
		try {
			ObjectMapper mapper = new ObjectMapper();
			out.print(mapper.writeValueAsString(YlcConfigurationHelper.getDevices()));
			
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {
			Logger.logException(e);
			
			out.println("{}");
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
	
	private void putDevice(HttpServletRequest request, HttpServletResponse response) throws IOException {
		PrintWriter out = response.getWriter();

		String uri = request.getRequestURI();
		// The id from the path is only logged, because updateDevice receives just the parsed body,
		// so the body alone identifies the device.
		String id = getId(uri, "/api/ylc/device/");
		Logger.log("ID = " + id);
		
		try {
			// Parse JSON input data
			String inputData = getJson(request);
	        ObjectMapper mapper = new ObjectMapper();
			YlcItem item = mapper.readValue(inputData, YlcItem.class);
	        
			// Update device in config file
	        YlcConfigurationHelper.updateDevice(item);
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {
			Logger.logException(e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		
		// "{}" is written on both success and failure; only the status code tells them apart.
		out.println("{}");
	}
	
	/**
	 * Same parse as putDevice, but the item is added as a new device; malformed JSON gives status
	 * 500.
	 */
	private void postDevice(HttpServletRequest request, HttpServletResponse response) throws IOException {
		PrintWriter out = response.getWriter();

		try {
			// Parse JSON input data
			String inputData = getJson(request);
	        ObjectMapper mapper = new ObjectMapper();
	        YlcItem item = mapper.readValue(inputData, YlcItem.class);
	        
			// Add device to config file
			YlcConfigurationHelper.addDevice(item);
	        response.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {
			Logger.logException(e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		
		out.println("{}");
	}
	
	/**
	 * With no enabled units the loop is skipped and the response is an empty JSON array, not "{}".
	 */
	private void getCommDiagnostics(HttpServletRequest request, HttpServletResponse response) throws IOException {
		PrintWriter out = response.getWriter();
		
		try {
			List<CommDiagJson> outData = new ArrayList<CommDiagJson>();
			
			// Iterate enabled YLC devices and get data
			if (ControlUnits.get().getNumEnabled() > 0) {
				// Get control units list
		        Collection<ControlUnitGeneric> controlUnits = ControlUnits.get().getAll();
		        
		        // Custom number format (for measured data export)
				DecimalFormat df = new DecimalFormat();
		        df.setMinimumFractionDigits(1);
		        df.setMaximumFractionDigits(1);
		        
		        // Iterate control units
		        for (ControlUnitGeneric controlUnit : controlUnits) {
	        		if (!controlUnit.isEnabled()) {
	        			// device disabled --> not exported
	        			continue;
	        		}
					
	        		// Export only YLC devices
	        		if ((controlUnit instanceof ControlUnitYlc700) == false) {
	        			continue;
	        		}
	        		ControlUnitYlc700 ylc = (ControlUnitYlc700)controlUnit;
	        		// Port comes from the stored configuration; a unit with no matching config
	        		// entry reports an empty port.
	        		YlcItem item = YlcConfigurationHelper.getDevice(ylc.getId());

	        		CommDiagJson obj = new CommDiagJson();
	        		obj.id = ylc.getId().toString();
	        		obj.description = ylc.getDescription();
	        		obj.address = ylc.getSlaveAddress();
	        		obj.port = (item == null ? "" : item.getConnection());
	        		String ip = (ylc.getIpAddress());
	        		obj.ip = (ip == null ? "" : ip);
	        		obj.model = ylc.getModelDescr();
	        		obj.fwVersion = ylc.getFwVersionString();
	        		// A null device clock is reported as an empty string rather than null.
	        		LocalDateTime dateTime = ylc.getDateAndTime();
	        		if (dateTime != null) {
	        			obj.dateTime = SysTime.getTimeStampNoTZ(dateTime);
	        		} else {
	        			obj.dateTime = "";
	        		}
	        		obj.baudrate = ylc.getSpeed();
	        		obj.lastComm = ylc.getLastReadTime();
	        		// Code 0 maps to "ok", 1 to "error", and any other code to "invalid".
	        		int commStatus = ylc.getCommunicationStatus();
	        		if (commStatus == 0) {
	        			obj.status = "ok";
	        		} else if (commStatus == 1) {
	        			obj.status = "error";
	        		} else {
	        			obj.status = "invalid";
	        		}
	        		obj.totalPackets = ylc.getCommunicationTotal();
	        		obj.successPackets = ylc.getCommunicationSuccess();
	        		obj.failedPackets = ylc.getCommunicationFailed();
	        		
	        		outData.add(obj);
		        }
			}
			
			// Transform data container to JSON and output it
			ObjectMapper mapper = new ObjectMapper();
			out.print(mapper.writeValueAsString(outData));
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {
			Logger.logException(e);
			
			out.println("{}");
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
	
	/**
	 * Walks at most the first 32 shared-data slots, for example only 20 when getData returns 20
	 * values. Slots are skipped when they have no provider, the provider unit is not found, or its
	 * data exchange is disabled. Errors inside one slot are logged and only that slot is dropped,
	 * so the rest are still reported.
	 */
	private void getExtDiagnostics(HttpServletRequest request, HttpServletResponse response) throws IOException {
		PrintWriter out = response.getWriter();
		
		try {
			List<ExtDiagJson> outData = new ArrayList<ExtDiagJson>();
			ControlUnits units = ControlUnits.get();
			int data[] = SharedData.get().getData();
			for (int a = 0; a < Math.min(data.length, 32); a ++) {
				String descr = ExtVar.getDescr(a);
				int updateTime = SharedData.get().getUpdateTime(a);
				UUID providerId = SharedData.get().getProvider(a);
				if (providerId == null) {
					continue;
				} 
				try {
					ControlUnitGeneric controlUnit = units.getControlUnit(providerId);
					if (controlUnit == null || !controlUnit.isDataExchangeEnabled()) {
						continue;
					}
					ExtDiagJson obj = new ExtDiagJson();
					obj.name = descr;
					obj.value = data[a];
					// A value of 3270 counts as valid only when its update time equals
					// Integer.MAX_VALUE; every other value is reported as valid.
					if (data[a] == 3270) {
						if (updateTime < Integer.MAX_VALUE) {
							obj.isValid = false;
						} else {
							obj.isValid = true;
						}
					} else {
						obj.isValid = true;						
					}
					// The cast comes before the instanceof check, so a provider that is not a
					// ControlUnitYlc700 throws here, and the inner catch skips that slot.
					obj.address = ((ControlUnitYlc700)controlUnit).getSlaveAddress();
					String ip = null;
					if (controlUnit instanceof ControlUnitYlc700) {
						ip = ((ControlUnitYlc700)controlUnit).getIpAddress();
					}
	        		obj.ip = (ip == null ? "" : ip);
					obj.lastRead = updateTime;
					// Every row reports the same fixed maximum validity of 600.
					obj.maxValidity = 600; 
					outData.add(obj);
				} catch (Exception e) {
					Logger.logException(e);
				}
			}
			ObjectMapper mapper = new ObjectMapper();
			out.print(mapper.writeValueAsString(outData));
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {
			Logger.logException(e);
			out.println("{}");
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
}
