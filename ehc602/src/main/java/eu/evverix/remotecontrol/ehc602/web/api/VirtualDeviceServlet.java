/*
 * Serves a JSON HTTP API for configuring and diagnosing monitored devices. Each of the four HTTP
 * method overrides logs the request, stops early when isAuthorized rejects it, sets a JSON content
 * type, and then sends the call to one private handler by checking the request URI against the
 * path constants. Handlers read and change the stored device list through
 * VirtualDevConfigurationHelper and MbusGatewayConfigurationHelper, and read live runtime state
 * from MonitoringManager and MonitoringThread. Results are written with Jackson, using the private
 * static nested classes as the JSON shapes. Paths that match no route get "{}" with status 404.
 */
package eu.evverix.remotecontrol.ehc602.web.api;

import com.fasterxml.jackson.databind.ObjectMapper;

import eu.evverix.remotecontrol.ehc602.comm.MonitoringManager;
import eu.evverix.remotecontrol.ehc602.comm.MonitoringThread;
import eu.evverix.remotecontrol.ehc602.config.helpers.CsvDataPointsHelper;
import eu.evverix.remotecontrol.ehc602.config.helpers.MbusGatewayConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.helpers.SystemPropertiesHelper;
import eu.evverix.remotecontrol.ehc602.config.helpers.VirtualDevConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.storage.json.MbusGtwItem;
import eu.evverix.remotecontrol.ehc602.config.storage.json.MonitoringItem;
import eu.evverix.remotecontrol.ehc602.devices.DeviceModels;
import eu.evverix.remotecontrol.ehc602.devices.PhysicalDevice;
import eu.evverix.remotecontrol.ehc602.devices.RadioDeviceInterface;
import eu.evverix.remotecontrol.ehc602.devices.SlaveRadioDeviceInterface;
import eu.evverix.remotecontrol.ehc602.devices.VirtualDevice;
import eu.evverix.remotecontrol.ehc602.devices.bus.SerialBus;
import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.SysTime;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class VirtualDeviceServlet extends GenericServlet {
	/**
	 * Route paths are matched with indexOf, so a URI only needs to contain one of these strings to
	 * match. Anything after the matched prefix is read as an id by getId.
	 */
	public static final String VDEV_API = "/api/vdev";	
	protected static final String VDEV_API_CATEGORIES = "/api/vdev/categories";
	protected static final String VDEV_API_MODELS = "/api/vdev/models";
	protected static final String VDEV_API_DEVICES = "/api/vdev/devices";
	protected static final String VDEV_API_AUTO_SEARCH = "/api/vdev/auto/search";
	protected static final String VDEV_API_AUTO_LOADFILE = "/api/vdev/auto/loadfile";
	protected static final String VDEV_API_AUTO_ADD = "/api/vdev/auto/add";
	protected static final String VDEV_API_AUTO_CONFIRM = "/api/vdev/auto/confirm";
	protected static final String VDEV_API_AUTO_CANCEL = "/api/vdev/auto/cancel";
	protected static final String VDEV_API_DIAG_STATUS = "/api/vdev/diag/status";
	protected static final String VDEV_API_DIAG_MEASURES = "/api/vdev/diag/measures";
	protected static final String VDEV_API_DIAG_FORCED_READ = "/api/vdev/diag/forced/read";
	protected static final String VDEV_API_DIAG_FORCED_READ_STATUS = "/api/vdev/diag/forced/status";
	protected static final String VDEV_API_DOWNLOAD_DATAPOINT_CSV = "/api/vdev/datapoint/downloadcsv";
	
	@Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		Logger.log("GET request: " + request.getRequestURL());
		
		if (!isAuthorized(request, response)) {
			return;
		}
		
		// default handling
		response.setContentType("application/json");
		
		// get request URI
		final String uri = request.getRequestURI();
			
		// The first route whose string appears anywhere in the URI wins. A new route whose path
		// contains an existing one must be tested before that route, or its requests go to the
		// wrong handler.
		if (uri.indexOf(VDEV_API_CATEGORIES) >= 0) {
			getCategories(request, response);
		} else if (uri.indexOf(VDEV_API_MODELS) >= 0) {
			getModels(request, response);
		} else if (uri.indexOf(VDEV_API_DEVICES) >= 0) {
			getDevices(request, response);
		} else if (uri.indexOf(VDEV_API_AUTO_ADD) >= 0) {
			getAddItems(request, response);
		} else if (uri.indexOf(VDEV_API_AUTO_SEARCH) >= 0) {
			getScanRadioConcentrator(request, response);
		} else if (uri.indexOf(VDEV_API_DIAG_STATUS) >= 0) {
			getDiagnosticStatus(request, response);
		} else if (uri.indexOf(VDEV_API_DIAG_MEASURES) >= 0) {
			getDiagnosticMeasures(request, response);
		} else if (uri.indexOf(VDEV_API_DIAG_FORCED_READ) >= 0) {
			getForcedRead(request, response);
		} else if (uri.indexOf(VDEV_API_DIAG_FORCED_READ_STATUS) >= 0) {
	    	getForcedReadStatus(request, response);
	    } else if (uri.indexOf(VDEV_API_DOWNLOAD_DATAPOINT_CSV) >= 0) {
	    	downloadDataPointCsv(request, response);
	    } else {
	    	response.getWriter().println("{}");
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
	    }
    }
	
	@Override
	protected void doPut(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		Logger.log("PUT request: " + request.getRequestURL());
		
		if (!isAuthorized(request, response)) {
			return;
		}
		
		// default handling
		response.setContentType("application/json");

		// get request URI
		final String uri = request.getRequestURI();
		
		if (uri.indexOf(VDEV_API_DEVICES) >= 0) {
			putDevice(request, response);
		} else if (uri.indexOf(VDEV_API_AUTO_CONFIRM) >= 0) {
			putConfirmAddedNodes(request, response);
		} else if (uri.indexOf(VDEV_API_AUTO_CANCEL) >= 0) {
			putCancelAddedNodes(request, response);
		} else {
	    	response.getWriter().println("{}");
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
	    }
	}
	
	@Override
	protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		Logger.log("POST request: " + request.getRequestURL());
		
		if (!isAuthorized(request, response)) {
			return;
		}
		
		// default handling
		response.setContentType("application/json");

		// get request URI
		final String uri = request.getRequestURI();
		
		if (uri.indexOf(VDEV_API_DEVICES) >= 0) {
			postDevice(request, response);
		} else if (uri.indexOf(VDEV_API_AUTO_LOADFILE) >= 0) {
			postLoadCsv(request, response);
		} else {
	    	response.getWriter().println("{}");
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
	    }
	}
	
	@Override
	protected void doDelete(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		Logger.log("DELETE request: " + request.getRequestURL());
		
		if (!isAuthorized(request, response)) {
			return;
		}
		
		// default handling
		response.setContentType("application/json");

		// get request URI
		final String uri = request.getRequestURI();

		if (uri.indexOf(VDEV_API_DEVICES) >= 0) {
			deleteDevice(request, response);
		} else {
	    	response.getWriter().println("{}");
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
	    }
	}

	/**
	 * Writes every category from VirtualDevConfigurationHelper as JSON. Any failure while fetching
	 * or serializing is logged and answered with "{}" and status 500.
	 */
	private void getCategories(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		final PrintWriter writer = response.getWriter();
		
		try {
			final ObjectMapper mapper = new ObjectMapper();
			writer.print(mapper.writeValueAsString(VirtualDevConfigurationHelper.getCategories()));

			response.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {
			Logger.logException(e);
			writer.println("{}");
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
	
	private void getModels(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		final PrintWriter writer = response.getWriter();
		// A null id lists every model. Otherwise the text after "/api/vdev/models/" is passed on
		// as the key for getModels.
		final String deviceId = getId(request.getRequestURI(), VDEV_API_MODELS + "/");

		// check if given an id or not
		if (deviceId == null) {
			try {
				final ObjectMapper mapper = new ObjectMapper();
				writer.print(mapper.writeValueAsString(VirtualDevConfigurationHelper.getModels()));
				response.setStatus(HttpServletResponse.SC_OK);
			} catch (Exception e) {
				Logger.logException(e);
				writer.println("{}");
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		} else {
			Logger.log("ID = " + deviceId);
			
			try {
				final ObjectMapper mapper = new ObjectMapper();
				writer.print(mapper.writeValueAsString(VirtualDevConfigurationHelper.getModels(deviceId)));
				response.setStatus(HttpServletResponse.SC_OK);
			} catch (Exception e) {
				Logger.logException(e);
				writer.println("{}");
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}
	
	/**
	 * Lists the valid devices in parent-before-child order (see sortDevices). A failure, including
	 * a null connection on an item, becomes "{}" with status 500.
	 */
	private void getDevices(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		final PrintWriter writer = response.getWriter();
		
		try {
			final ObjectMapper mapper = new ObjectMapper();
			writer.print(mapper.writeValueAsString(sortDevices(VirtualDevConfigurationHelper.getValidDevices())));

			response.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {
			Logger.logException(e);
			writer.println("{}");
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
	
	/**
	 * Builds a depth-first ordering. Items whose connection equals the nil UUID form the top
	 * level, and each one is followed straight away by its descendants. Example: input [B
	 * (connected to A), C (nil), A (nil)] gives C, A, B. Any item whose chain of connections never
	 * reaches the nil UUID is left out of the result.
	 */
	private List<MonitoringItem> sortDevices(List<MonitoringItem> devices) {
		final List<MonitoringItem> sorted = new ArrayList<>();
		
		addDevs(devices, sorted, UUID.fromString("00000000-0000-0000-0000-000000000000"));
		
		return sorted;
	}
	
	/**
	 * Walks the whole list once per recursion level, keeping the input order among siblings. Each
	 * item needs a non-null connection, because equals is called on it.
	 */
	private void addDevs(List<MonitoringItem> items, List<MonitoringItem> result, UUID parentId) {
		for (MonitoringItem item : items) {
			if (item.getConnection().equals(parentId)) {
				result.add(item);
				addDevs(items, result, item.getId());
			}
		}
	}

	/**
	 * The path id is only checked for presence. The device that gets updated is the one in the
	 * JSON body, so the two ids can differ. Status 200 or 500 is set before the "{}" body is
	 * written.
	 */
	private void putDevice(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		final PrintWriter writer = response.getWriter();
		final String id = getId(request.getRequestURI(), VDEV_API_DEVICES + "/");
		
		if (id != null) {
			try {
				final String formData = getJson(request);
				final ObjectMapper mapper = new ObjectMapper();
				final MonitoringItem dev = mapper.readValue(formData, MonitoringItem.class);
				VirtualDevConfigurationHelper.updateDevice(dev);
				response.setStatus(HttpServletResponse.SC_OK);
			} catch (Exception e) {
				Logger.logException(e);
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
			
			writer.println("{}");
		} else {
	    	response.getWriter().println("{}");
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		}
	}
	
	/**
	 * Parses the JSON body into a MonitoringItem and adds it. A parse error or a failure inside
	 * addDevice gives status 500, and the body is "{}" either way.
	 */
	private void postDevice(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		final PrintWriter writer = response.getWriter();
		
		try {
			final String formData = getJson(request);
			final ObjectMapper mapper = new ObjectMapper();
			final MonitoringItem dev = mapper.readValue(formData, MonitoringItem.class);
			VirtualDevConfigurationHelper.addDevice(dev);
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {
			Logger.logException(e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		
		writer.println("{}");
	}
	
	/**
	 * A malformed UUID in the path throws inside the try, so it is answered with status 500, not
	 * 404.
	 */
	private void deleteDevice(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		final PrintWriter writer = response.getWriter();
		final String id = getId(request.getRequestURI(), VDEV_API_DEVICES + "/");
		
		if (id != null) {
			try {
				VirtualDevConfigurationHelper.removeDevice(UUID.fromString(id));
				response.setStatus(HttpServletResponse.SC_OK);
			} catch (Exception e) {
				Logger.logException(e);
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
			
			writer.println("{}");
		} else {
	    	response.getWriter().println("{}");
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		}
	}
	
	/**
	 * Takes a CSV upload for one gateway item. That item must exist, have category "mbusgtw", and
	 * have an existing parent device. If any of these checks fails, the method falls through and
	 * returns an empty JSON array with status 200.
	 */
	private void postLoadCsv(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		List<MonitoringItem> resultList = new ArrayList<>();
		final PrintWriter writer = response.getWriter();
		final String deviceId = getId(request.getRequestURI(), VDEV_API_AUTO_LOADFILE + "/");

		Logger.log("Load CSV file for device id = " + deviceId);
		
		if (deviceId != null) {
			final MonitoringItem mbusGtw = VirtualDevConfigurationHelper.getDevice(UUID.fromString(deviceId));
			
			// The parent's address is needed next to build the stored file name, so a missing
			// parent skips the upload altogether.
			if (mbusGtw != null && mbusGtw.getCategory().equals("mbusgtw")) {
				final MonitoringItem parent = VirtualDevConfigurationHelper.getDevice(mbusGtw.getConnection());
				
				if (parent != null) {
					// parse multipart data
					FileItem fileItem = null;
					File writtenFile = null;
					// Uploads up to 8192 bytes stay in memory, and larger ones spill to the JVM
					// temp directory.
					DiskFileItemFactory factory = new DiskFileItemFactory();
					factory.setSizeThreshold(8192);
					factory.setRepository(new File(System.getProperty("java.io.tmpdir")));
					ServletFileUpload upload = new ServletFileUpload(factory);
					// The whole multipart request is capped at 65535 bytes. A larger request makes
					// parseRequest throw, which ends in the 500 branch below.
					upload.setSizeMax(65535L);
					
					try {
						// parse the request
						final List<FileItem> items = upload.parseRequest(request);
						
						// Form fields are skipped. If several file parts arrive, the last one is
						// the one used.
						for (FileItem item : items) {
							Logger.log("Found file: " + item.getName());
							
							if (!item.isFormField()) {
								fileItem = item;
							}
						}
								
						if (fileItem != null) {
							// The file is saved under the upload config directory with a name
							// composed from the gateway and parent addresses. The same pair of
							// addresses therefore overwrites the same file.
							final String filename = MbusGatewayConfigurationHelper.composeFileName(mbusGtw.getAddress(), parent.getAddress());
							final String filePath = SystemPropertiesHelper.getUploadConfigDir() + "/" + filename;
							final File file = new File(filePath);
							
							fileItem.write(file);
							writtenFile = file;
							
							// add Mbus gateway to configuration
							final MbusGtwItem add = new MbusGtwItem(mbusGtw);
							resultList = MbusGatewayConfigurationHelper.addMbusGateway(add, filename);
							
							// check if found no meter data
							if (resultList.size() == 0) {
								final boolean deleted = file.delete();
								
								Logger.log("Cannot add gateway at address=" + mbusGtw.getAddress() + " file deleted = " + deleted);
							} 
						}
					} catch (Exception e) {
						Logger.logException(e);
						
						// writtenFile is only set after a successful write, so a failure during
						// parsing never tries to delete a file that was not created.
						if (writtenFile != null) {
							writtenFile.delete();
						}
						
						writer.println("{}");
						response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
						return;
					}
				}
			}
		}
		
		// process return data
		final ObjectMapper mapper = new ObjectMapper();
		writer.print(mapper.writeValueAsString(resultList));
		response.setStatus(HttpServletResponse.SC_OK);
	}

	/**
	 * Takes id and numMeters from query parameters, not from the path. A missing parameter gives
	 * 404, and numMeters that is not an integer gives 400. On success the body is the item list
	 * returned by addMbusGateway.
	 */
	private void getAddItems(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		final PrintWriter writer = response.getWriter();
		final String id = request.getParameter("id");
		final String numMetersParam = request.getParameter("numMeters");
		
		Logger.log("devId: " + id);
		Logger.log("numMeters: " + numMetersParam);
		
		if (id != null) {
			if (numMetersParam != null) {
				try {
					int numMeters = Integer.parseInt(numMetersParam);
					
					final List<MonitoringItem> list = MbusGatewayConfigurationHelper.addMbusGateway(UUID.fromString(id), numMeters);
					final ObjectMapper mapper = new ObjectMapper();
					
					writer.print(mapper.writeValueAsString(list));
					response.setStatus(HttpServletResponse.SC_OK);
				} catch (NumberFormatException e) {
					response.getWriter().println("{}");
					response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				}
			} else {
		    	response.getWriter().println("{}");
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			}
		} else {
	    	response.getWriter().println("{}");
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		}
	}
	
	/**
	 * Returns the items found by scanning under the device id in the path. When there is no id,
	 * this method writes no body and sets no status.
	 */
	private void getScanRadioConcentrator(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		final PrintWriter writer = response.getWriter();
		final String deviceId = getId(request.getRequestURI(), VDEV_API_AUTO_SEARCH + "/");
		
		if (deviceId != null) {
			final List<MonitoringItem> found = VirtualDevConfigurationHelper.scanRadioConcentrator(UUID.fromString(deviceId));
			final ObjectMapper mapper = new ObjectMapper();
			writer.print(mapper.writeValueAsString(found));
			response.setStatus(HttpServletResponse.SC_OK);
		}
	}
	
	/**
	 * Calls confirmAddedNodes for the path id and answers "{}". With no id, nothing is written
	 * here.
	 */
	private void putConfirmAddedNodes(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		final PrintWriter writer = response.getWriter();
		final String deviceId = getId(request.getRequestURI(), VDEV_API_AUTO_CONFIRM + "/");
		
		if (deviceId != null) {
			VirtualDevConfigurationHelper.confirmAddedNodes(UUID.fromString(deviceId));
			writer.print("{}");
			response.setStatus(HttpServletResponse.SC_OK);
		}
	}
	
	/**
	 * Calls removeAddedNodes for the path id, the counterpart of confirm. It answers "{}" only
	 * when an id is present.
	 */
	private void putCancelAddedNodes(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		final PrintWriter writer = response.getWriter();
		final String deviceId = getId(request.getRequestURI(), VDEV_API_AUTO_CANCEL + "/");
		
		if (deviceId != null) {
			VirtualDevConfigurationHelper.removeAddedNodes(UUID.fromString(deviceId));
			writer.print("{}");
			response.setStatus(HttpServletResponse.SC_OK);
		}
	}
	
	/**
	 * Builds one status record per configured device that has a live PhysicalDevice in
	 * MonitoringManager. Configured devices without a runtime match are silently left out. If
	 * there is no device list at all, the reply is "{}" with status 404.
	 */
	private void getDiagnosticStatus(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		final PrintWriter writer = response.getWriter();
		
		final List<MonitoringItem> devices = VirtualDevConfigurationHelper.getDevices();
		
		if (devices != null) {
			List<DiagStatusJson> result = new ArrayList<>();
			
			for (MonitoringItem item : devices) {
				PhysicalDevice physical = MonitoringManager.get().getDevice(DeviceModels.getCategoryByDescr(item.getCategory()), item.getId());
			
				if (physical != null) {
					DiagStatusJson itemStatus = new DiagStatusJson();
					itemStatus.id = item.getId().toString();
					
					// Status 0 maps to "ok" and 1 to "error". Any other value, for example 2, maps
					// to "unknown".
					int status = physical.getStatus();
					
					if (status == 0) {
						itemStatus.status = "ok";
					} else if (status == 1) {
						itemStatus.status = "error";
					} else {
						itemStatus.status = "unknown";
					}
					
					itemStatus.errorDetail = getErrorDescr(physical.getLastError());
					
					Calendar lastSuccessComm = physical.getLastReadTime();
					
					if (lastSuccessComm != null) {
						itemStatus.lastSuccessComm = SysTime.getTimeStampJsWithSeconds(lastSuccessComm);
					} else {
						itemStatus.lastSuccessComm = "";
					}
					
					itemStatus.totalPackets = physical.getCommunicationTotalNum();
					itemStatus.successPackets = physical.getCommunicationSuccessNum();
					itemStatus.failedPackets = physical.getCommunicationFailedNum();
					
					// comm params JSON sub-object
					CommParamsJson commParams = null;
					
					// Slave radio devices and serial buses get a CommParamsJson with valid="no".
					// Every other device reports its baud rate and parity, decoded through
					// SerialBus, with data bits and stop bits fixed at 8 and 1.
					if (physical instanceof SlaveRadioDeviceInterface || physical instanceof SerialBus) {
						commParams = new CommParamsJson();
					} else {
						commParams = new CommParamsPresentJson();
						((CommParamsPresentJson)commParams).baudrate = SerialBus.getBaudrate(physical.getBaudrate());
						((CommParamsPresentJson)commParams).parity = SerialBus.getParityDescr(physical.getParity());
						((CommParamsPresentJson)commParams).bits = 8; // default value, assume it is correct!
						((CommParamsPresentJson)commParams).stopBits = 1; // default value, assume it is correct!
					}
					
					itemStatus.commParams = commParams;
					
					// radio JSON sub-object
					RadioDiagStatusJson radioStatus = null;
					
					// Slave radio is tested first, so a device of both kinds gets the richer slave
					// record.
					if (physical instanceof SlaveRadioDeviceInterface) {
						radioStatus = new SlaveRadioDiagStatusJson();
					} else if (physical instanceof RadioDeviceInterface) {
						radioStatus = new RadioDiagStatusJson();
					}
					
					if (radioStatus != null) {
						itemStatus.isRadio = "yes";
						// This cast runs for both radio branches, so devices matched as
						// SlaveRadioDeviceInterface must also implement RadioDeviceInterface, or a
						// ClassCastException is thrown.
						radioStatus.model = ((RadioDeviceInterface)physical).getProductModel();
						radioStatus.version = ((RadioDeviceInterface)physical).getProductVersion();
						radioStatus.ssn = ((RadioDeviceInterface)physical).getSSN();
						radioStatus.frequency = ((RadioDeviceInterface)physical).getFrequency();
						
						if (radioStatus instanceof SlaveRadioDiagStatusJson) {
							((SlaveRadioDiagStatusJson)radioStatus).rssi = ((SlaveRadioDeviceInterface)physical).getRssi();
							((SlaveRadioDiagStatusJson)radioStatus).txPower = ((SlaveRadioDeviceInterface)physical).getTxPower();
							
							boolean hasBattery = ((SlaveRadioDeviceInterface)physical).hasBattery();
							
							((SlaveRadioDiagStatusJson)radioStatus).hasBattery = (hasBattery ? "yes" : "no");
							
							// Battery charge and voltage are read only when a battery is reported.
							// Otherwise they keep the constructor's value of 0.
							if (hasBattery) {
								((SlaveRadioDiagStatusJson)radioStatus).batteryCharge = ((SlaveRadioDeviceInterface)physical).getBatteryCharge();
								((SlaveRadioDiagStatusJson)radioStatus).batteryVoltage = ((SlaveRadioDeviceInterface)physical).getBatteryVoltage();
							}
						}
					} else {
						itemStatus.isRadio = "no";
						// Non-radio devices still get a zeroed radio object, so the JSON "radio"
						// field is never null.
						radioStatus = new RadioDiagStatusJson();
					}
					
					itemStatus.radio = radioStatus;
					result.add(itemStatus);
				}
			}
			
			final ObjectMapper mapper = new ObjectMapper();
			writer.print(mapper.writeValueAsString(result));
			response.setStatus(HttpServletResponse.SC_OK);
		} else {
			writer.print("{}");
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		}
	}
	
	/**
	 * With an id, returns one measures object, or 404 when the device is unknown, not exposed, or
	 * has no virtual device. Without an id, returns an array covering every device that yields
	 * measures, which may be empty.
	 */
	private void getDiagnosticMeasures(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		final PrintWriter writer = response.getWriter();
		final String deviceId = getId(request.getRequestURI(), VDEV_API_DIAG_MEASURES + "/");
		MeasuresJson measuresObj = null;
			
		// check if given an id or not
		if (deviceId != null) {
			Logger.log("ID = " + deviceId);
			
			final MonitoringItem item = VirtualDevConfigurationHelper.getDevice(UUID.fromString(deviceId));
			measuresObj = getMeasures(item);
			
			if (measuresObj != null) {
				final ObjectMapper mapper = new ObjectMapper();
				writer.print(mapper.writeValueAsString(measuresObj));
				response.setStatus(HttpServletResponse.SC_OK);
			} else {
				writer.print("{}");
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			}
		} else {
			List<MeasuresJson> all = new ArrayList<>();
			final List<MonitoringItem> devices = VirtualDevConfigurationHelper.getDevices();
			
			for (MonitoringItem item : devices) {
				measuresObj = getMeasures(item);
				
				if (measuresObj != null) {
					all.add(measuresObj);
				}
			}
			
			final ObjectMapper mapper = new ObjectMapper();
			writer.print(mapper.writeValueAsString(all));
			response.setStatus(HttpServletResponse.SC_OK);
		}
	}
	
	/**
	 * Asks MonitoringThread to queue a read of the device and returns the request id it gives
	 * back. The client then polls the forced/status route with that id. The JSON text is built by
	 * string concatenation.
	 */
	private void getForcedRead(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		final PrintWriter writer = response.getWriter();
		final String deviceId = getId(request.getRequestURI(), VDEV_API_DIAG_FORCED_READ + "/");
		
		if (deviceId != null) {
			Logger.log("ID = " + deviceId);
			
			UUID id =  MonitoringThread.get().requestDeviceRead(UUID.fromString(deviceId));
			writer.print("{ \"requestId\" : \"" + id.toString() + "\" }");
			response.setStatus(HttpServletResponse.SC_OK);
		} else {
			writer.print("{}");
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		}
	}
	
	/**
	 * Returns whatever status string MonitoringThread reports for the request id, placed into the
	 * JSON text as it is.
	 */
	private void getForcedReadStatus(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		final PrintWriter writer = response.getWriter();
		final String requestId = getId(request.getRequestURI(), VDEV_API_DIAG_FORCED_READ_STATUS + "/");
		
		if (requestId != null) {
			Logger.log("Request ID = " + requestId);
			
			String status = MonitoringThread.get().getDeviceReadStatus(UUID.fromString(requestId));
			writer.print("{ \"status\" : \"" + status + "\" }");
			response.setStatus(HttpServletResponse.SC_OK);
		} else {
			writer.print("{}");
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		}
	}
	
	/**
	 * Builds a zip of data-point CSVs, sends it as an attachment, and deletes it afterwards. This
	 * handler replaces the JSON content type set by doGet.
	 */
	private void downloadDataPointCsv(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		final String zipPathname = CsvDataPointsHelper.createZip();
        final File downloadingZip = new File(zipPathname);
        
        response.setContentType("application/zip");
        response.setHeader("Content-disposition", "attachment; filename=" + downloadingZip.getName());

        // Try-with-resources closes the zip input and the response stream even when copying fails.
        // An IOException then skips the delete below and propagates to doGet.
        try (final FileInputStream in = new FileInputStream(downloadingZip); final OutputStream out = response.getOutputStream()) {
            final byte[] buffer = new byte[4096];
            int len;

            // Copies in 4096-byte chunks until read returns -1 at end of file.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        }

        downloadingZip.delete();
        
        response.setStatus(HttpServletResponse.SC_OK);
	}
	
	/**
	 * Returns null for a null item, for an item whose isExposed is not exactly "yes", or when no
	 * virtual device is found at its virtual address. Otherwise it returns one MeasureJson per
	 * data index from 0 to numData-1. A device with numData 0 gives an object with an empty
	 * measures list.
	 */
	private MeasuresJson getMeasures(MonitoringItem item) {
		MeasuresJson measureObj = null;
		
		if (item != null) {
			boolean isExposed = item.getIsExposed().equals("yes") ? true : false;
			
			if (isExposed) {
				final VirtualDevice virtual = MonitoringManager.get().getVirtualDevice(item.getVirtualAddress());
				
				if (virtual != null) {
					measureObj = new MeasuresJson();
					measureObj.id = item.getId().toString();
					final int numData = virtual.getNumData();
					
					for (int j=0; j<numData; j++) {
						MeasureJson measureItem = new MeasureJson();
						measureItem.status = getStatusDescr(virtual.getDataStatus(j));
						measureItem.descr = virtual.getDataNameDescr(j);
						measureItem.unit =  virtual.getMeasureUnit(j);
						measureItem.value = virtual.getDecodedData(j);
						measureObj.measures.add(measureItem);
					}
				}
			}
		}
		
		return measureObj;
	}
	
	/**
	 * Only codes 0, -1, -2, -3 and -5 have names. Every other code, for example -4 or any positive
	 * value, is reported as "unknown".
	 */
	private String getErrorDescr(int errorCode) {
		String errorStr = "unknown";
		
		if (errorCode == 0) {
			errorStr = "none";
		} else if (errorCode == -1) {
			errorStr = "disabled";
		} else if (errorCode == -2) {
			errorStr = "timeout";
		} else if (errorCode == -3) {
			errorStr = "wrongcrc";
		}  else if (errorCode == -5) {
			errorStr = "configurationmismatch";
		}
		
		return errorStr;
	}
	
	/**
	 * Values outside 0 to 3 keep the default "unknown", the same text as case 1.
	 */
	private String getStatusDescr(int status) {
		String statusStr = "unknown";
		
		switch(status) {
		case 0:
			statusStr = "ok";
			break;
		case 1:
			statusStr = "unknown";
			break;
		case 2:
			statusStr = "unavailable";
			break;
		case 3:
			statusStr = "error";
			break;
		}
		
		return statusStr;
	}
	
	/**
	 * JSON shape for one diagnostic status entry. Jackson writes its public fields directly, so
	 * field names are the JSON keys.
	 */
	private static class DiagStatusJson { 
		public String id;
		public String status;
		public String errorDetail;
		public String lastSuccessComm;
		public int totalPackets;
		public int successPackets;
		public int failedPackets;
		/**
		 * Declared as the base type, but Jackson writes the runtime object, so the baud rate,
		 * parity, data bits and stop bits appear whenever a CommParamsPresentJson is stored.
		 */
		public CommParamsJson commParams;
		public String isRadio;
		public RadioDiagStatusJson radio;
	}
	
	/**
	 * valid="no" marks a device whose serial parameters are not reported.
	 */
	private static class CommParamsJson {
		public String valid;
		
		public CommParamsJson() {
			valid = "no";
		}
	}
	
	/**
	 * Marks its parameters as present with valid="yes". Its numeric fields start at 0 and its
	 * parity at an empty string, and getDiagnosticStatus fills them in afterwards.
	 */
	private static class CommParamsPresentJson extends CommParamsJson {
		public int baudrate;
		public String parity;
		public int bits;
		public int stopBits;
		
		public CommParamsPresentJson() {
			super();
			
			valid = "yes";
			baudrate = 0;
			parity = "";
			bits = 0;
			stopBits = 0;
		}
	}
	
	/**
	 * Defaults are zero or empty so that non-radio devices can send this object unchanged.
	 */
	private static class RadioDiagStatusJson {
		public int model;
		public int version;
		public String ssn;
		public double frequency;
		
		public RadioDiagStatusJson() {
			model = 0;
			version = 0;
			ssn = "";
			frequency = 0.0;
		}
	}
	
	/**
	 * Adds the slave-only fields. hasBattery starts as "no" so that the battery values read as
	 * unset until getDiagnosticStatus fills them in.
	 */
	private static class SlaveRadioDiagStatusJson extends RadioDiagStatusJson {
		public int rssi;
		public int txPower;
		public String hasBattery;
		public int batteryCharge;
		public int batteryVoltage;
		
		public SlaveRadioDiagStatusJson() {
			super();
			
			rssi = 0;
			txPower = 0;
			hasBattery = "no";
			batteryCharge = 0;
			batteryVoltage = 0;
		}
	}
	
	/**
	 * The list is created here so that getMeasures can add to it without a null check.
	 */
	private static class MeasuresJson {
		public String id;
		public List<MeasureJson> measures;
		
		public MeasuresJson() {
			id = "";
			measures = new ArrayList<>();
		}
	}
	
	/**
	 * One decoded reading. status comes from getStatusDescr, and the other fields are copied as
	 * they are from the virtual device.
	 */
	private static class MeasureJson {
		public String status;
		public String descr;
		public String unit;
		public String value;
	}
}
