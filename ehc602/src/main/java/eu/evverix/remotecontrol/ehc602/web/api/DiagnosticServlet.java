/*
 * Serves authenticated diagnostic endpoints: CPU temperature and per-core speed, BACnet statistics
 * and logs per identifier, network port diagnostics, and the application log, whose status can be
 * read and changed and whose files can be listed, viewed, downloaded singly or as a zip, and
 * deleted. Each HTTP verb handler first checks the bearer token through the inherited
 * isAuthorized, then routes by substring search on the request URI, so the first matching path in
 * the if-chain wins. Identifiers are the URI text after a path prefix, taken with the inherited
 * getId. Replies go out through the inherited sendOkResponse or error helpers, mostly as
 * Jackson-written JSON.
 */
package eu.evverix.remotecontrol.ehc602.web.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import eu.evverix.remotecontrol.ehc602.config.helpers.BacnetConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.helpers.LoggerConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.helpers.NetworkConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.hal.BoardInfo;
import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.log.LoggerFiles;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DiagnosticServlet extends GenericServlet {
	public static final String DIAG_API = "/api/diagnostic";
	private static final String DIAG_API_SYSTEM = "/api/diagnostic/system";
	private static final String DIAG_API_BACNET = "/api/diagnostic/bacnet";
	private static final String DIAG_API_BACNET_STATS = "/api/diagnostic/bacnet/stats";
	private static final String DIAG_API_BACNET_LOG = "/api/diagnostic/bacnet/log";
	private static final String DIAG_API_NETWORK = "/api/diagnostic/network";
	private static final String DIAG_API_NETWORK_PORTS = "/api/diagnostic/network/ports";
	private static final String DIAG_API_SYS_LOG = "/api/diagnostic/log";
	private static final String DIAG_API_SYS_LOG_VIEW = "/api/diagnostic/log/view";
	private static final String DIAG_API_SYS_LOG_STATUS = "/api/diagnostic/log/status";
	private static final String DIAG_API_SYS_LOG_FILE = "/api/diagnostic/log/file";
	
	/**
	 * Response shape for the system endpoint; Jackson writes its two public fields as cpuTemp and
	 * cpuSpeed, the latter a four-element array.
	 */
	private static class SystemDiagsJson {
		public float cpuTemp;
		public int[] cpuSpeed;
	}
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Logger.log("GET request: " + request.getRequestURL());
		
        // When this is false, isAuthorized has already set 401 and nothing has been written, so
        // returning leaves an unauthorized reply with an empty body.
        if (!this.isAuthorized(request, response)) {
            return;
        }

		String uri = request.getRequestURI();
		
		// Matching uses indexOf rather than equality, so a URI that contains the path anywhere,
		// including one with a trailing identifier such as /api/diagnostic/bacnet/stats/5, selects
		// that handler; the stats, log and file branches rely on this to receive their identifier.
		if (uri.indexOf(DIAG_API_SYSTEM) >= 0) {
        	getSystemDiagRequest(request, response);
        }
        else if (uri.indexOf(DIAG_API_BACNET_STATS) >= 0) {
        	getBacnetStatsRequest(request, response);
        }
        else if (uri.indexOf(DIAG_API_BACNET_LOG) >= 0) {
        	getBacnetLogRequest(request, response);
        }
        else if (uri.indexOf(DIAG_API_NETWORK_PORTS) >= 0) {
        	getNetworkPortsRequest(request, response);
        }
        else if (uri.indexOf(DIAG_API_SYS_LOG_STATUS) >= 0) {
        	getLogStatusRequest(request, response);
        }
        else if (uri.indexOf(DIAG_API_SYS_LOG_FILE) >= 0) {
        	getLogFileRequest(request, response);
        }
        else if (uri.indexOf(DIAG_API_SYS_LOG_VIEW) >= 0) {
        	getViewLogRequest(request, response);
        }
        else {
        	sendNotFoundResponse(response);        	
        }
	}
		
	@Override
	protected void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Logger.log("PUT request: " + request.getRequestURL());
		
        if (!this.isAuthorized(request, response)) {
            return;
        }

		String uri = request.getRequestURI();
		
		// Only the log status path accepts PUT; anything else gets 404 with a "{}" body.
		if (uri.indexOf(DIAG_API_SYS_LOG_STATUS) >= 0) {
        	putLogStatusRequest(request, response);		
		}
        else {
        	sendNotFoundResponse(response);        	
        }
	}
	
	@Override
	protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Logger.log("DELETE request: " + request.getRequestURL());
		
        if (!this.isAuthorized(request, response)) {
            return;
        }

		String uri = request.getRequestURI();
		
		// DELETE is only for log files; the handler itself validates the file name.
		if (uri.indexOf(DIAG_API_SYS_LOG_FILE) >= 0) {
        	deleteLogFileRequest(request, response);		
		}
        else {
        	sendNotFoundResponse(response);        	
        }		
	}
	
	/**
	 * Reads the CPU temperature and the speeds of cores 0 to 3 from BoardInfo; an exception from
	 * any board read or from serialisation becomes a logged 500.
	 */
	private void getSystemDiagRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			SystemDiagsJson json = new SystemDiagsJson();
			json.cpuTemp = BoardInfo.getCPUTemperature();
			json.cpuSpeed = new int[4];
			for (int i = 0; i < 4; i++) {
				json.cpuSpeed[i] = BoardInfo.getCPUSpeed(i);
			}
			ObjectMapper mapper = new ObjectMapper();
			String jsonStr = mapper.writeValueAsString(json);
			this.sendOkResponse(response, jsonStr);
		}
		catch (Exception e) {
			this.sendInternalServerErrorResponse(response, e);
		}
	}
	
	private void getBacnetStatsRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String uri = request.getRequestURI();
		// The prefix includes the trailing slash: /api/diagnostic/bacnet/stats/12 gives "12", the
		// bare path gives null and a 400, and a URI ending in the slash gives the empty string,
		// which is passed on to the helper.
		String bacnetId = this.getId(uri, DIAG_API_BACNET_STATS + "/");
		if (bacnetId != null) {
			Logger.log("ID = " + bacnetId);
			// The helper's string is sent unchanged as the JSON body.
			String jsonStr = BacnetConfigurationHelper.getStatsFile(bacnetId);
			this.sendOkResponse(response, jsonStr);
		}
		else {
			this.sendBadRequestResponse(response);
		}
	}
	
	private void getBacnetLogRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String uri = request.getRequestURI();
		// Same identifier rules as the stats handler, with the log prefix.
		String bacnetId = this.getId(uri, DIAG_API_BACNET_LOG + "/");
		if (bacnetId != null) {
			Logger.log("ID = " + bacnetId);
			String jsonStr = BacnetConfigurationHelper.getLogFile(bacnetId);
			this.sendOkResponse(response, jsonStr);
		}
		else {
			this.sendBadRequestResponse(response);
		}		
	}

	/**
	 * There is no catch here, so an IOException from Jackson leaves through doGet's throws clause
	 * instead of becoming the "{}" 500 body the other handlers send.
	 */
	private void getNetworkPortsRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		List<?> portDiagnostic = NetworkConfigurationHelper.getPortsDiagnostic();			
		ObjectMapper mapper = new ObjectMapper();
		String jsonStr = mapper.writeValueAsString(portDiagnostic);		
        this.sendOkResponse(response, jsonStr);		
	}
	
	/**
	 * Replies with a pretty-printed object holding the current enabled flag and level string.
	 */
	private void getLogStatusRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			ObjectMapper mapper = new ObjectMapper();
			ObjectNode log = mapper.createObjectNode();
			log.put("enabled", LoggerConfigurationHelper.isEnabled());
			log.put("level", LoggerConfigurationHelper.getLevel());			
			String jsonStr = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(log);			
			this.sendOkResponse(response, jsonStr);
		}
		catch (Exception e) {
			this.sendInternalServerErrorResponse(response, e);
		}
	}
	
	private void putLogStatusRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			ObjectMapper mapper = new ObjectMapper();
			// The body must be a JSON object with both fields; if one is missing, get returns null
			// and the dereference throws, which the catch turns into a 500 before anything is
			// changed.
			JsonNode jLog = mapper.readTree(this.getJson(request));								
			boolean enabled = jLog.get("enabled").asBoolean();
			String level = jLog.get("level").asText();
			
			// When enabled is false the supplied level is ignored; otherwise only setLevel is
			// called.
			if (enabled == false) {
				LoggerConfigurationHelper.disable();
			}
			else {
				LoggerConfigurationHelper.setLevel(level);				
			}
			
			// Re-reads the state from the helper instead of echoing the request, so the reply
			// shows what the logger holds after the change.
			ObjectNode log = mapper.createObjectNode();
			log.put("enabled", LoggerConfigurationHelper.isEnabled());
			log.put("level", LoggerConfigurationHelper.getLevel());			
			String jsonStr = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(log);				
			this.sendOkResponse(response, jsonStr);			
		}
		catch (Exception e) {
			this.sendInternalServerErrorResponse(response, e);
		}
	}
	
	private void getLogFileRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Without the trailing slash the id is null and the file list is returned; "all" is tested
		// before the name check because it would also pass isLogFileName.
		String id = this.getId(request.getRequestURI(), DIAG_API_SYS_LOG_FILE + "/");
		if (id == null) {
			try {
				List<?> logFileList = LoggerFiles.getList();
				ObjectMapper mapper = new ObjectMapper();
				String jsonStr = mapper.writeValueAsString(logFileList);
				this.sendOkResponse(response, jsonStr);
			}
			catch (Exception e) {
				this.sendInternalServerErrorResponse(response, e);
			}						
		}
		else if (id.equals("all")) {
			downloadAllFiles(response);			
		}
		else if (isLogFileName(id)) {
			downloadFile(id, response);
		}
		else {
			this.sendBadRequestResponse(response);
		}
	}
	
	/**
	 * Accepts a single path component only: rejects empty names, forward and back slashes, NUL and
	 * the "." and ".." entries, so "ehc.log.1.gz" passes while "../x" or "a/b" fail.
	 */
	private static boolean isLogFileName(String name) {
		return !name.isEmpty() && name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& name.indexOf('\0') < 0 && !name.equals(".") && !name.equals("..");
	}
	
	private void getViewLogRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		PrintWriter writer = response.getWriter();
		
		String uri = request.getRequestURI();
		response.setContentType("text/plain");
		
		// Default line count, kept when the id is missing or not an integer: /view/abc logs the
		// NumberFormatException and still shows 100 lines, while /view/250 shows 250.
		int lines = 100;
		
		String id = this.getId(uri, DIAG_API_SYS_LOG_VIEW + "/");
		if (id != null) {			
			try {
				lines = Integer.parseInt(id);
			}
			catch (NumberFormatException e) {
				Logger.logException(e);
			}
		}
		
		try {
			LoggerFiles.viewLog(lines, writer);
			// The status is set only after viewLog has written through the writer; on failure the
			// exception is logged and only the status changes, with no JSON error body.
			response.setStatus(HttpServletResponse.SC_OK);
		}
		catch (Exception e) {
			Logger.logException(e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}						
	}
	
	/**
	 * Streams whatever LoggerFiles.getAllFiles writes straight into the response as a zip
	 * attachment; an exception is swallowed and only the status is set.
	 */
	private void downloadAllFiles(HttpServletResponse response) {
		response.setContentType("application/zip");		
		response.setHeader("Content-disposition", "attachment; filename=" + "ehc.log.zip");

		try {				
			LoggerFiles.getAllFiles(response.getOutputStream());
			response.setStatus(HttpServletResponse.SC_OK);
		}
		catch (Exception e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}		
		
	}
	
	private void downloadFile(String logFilename, HttpServletResponse response) {
		// Names ending in .gz are sent as compressed data, any other name as text/html.
		if (logFilename.endsWith(".gz")) {
			response.setContentType("application/x-gzip-compressed");
		}
		else {			
			response.setContentType("text/html");
		}
		
		// The name has already passed isLogFileName, so it holds no path separator.
		response.setHeader("Content-disposition", "attachment; filename=" + logFilename);
		
		try {				
			LoggerFiles.getFile(logFilename, response.getOutputStream());				
			response.setStatus(HttpServletResponse.SC_OK);
		}
		catch (Exception e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Accepts only "all" or a single-component name; a missing id or one with separators gets 400
	 * before anything is deleted.
	 */
	private void deleteLogFileRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String id = this.getId(request.getRequestURI(), DIAG_API_SYS_LOG_FILE + "/");
		if (id != null && (id.equals("all") || isLogFileName(id))) {
			try {
				ObjectMapper mapper = new ObjectMapper();								
				ObjectNode result = mapper.createObjectNode();
				
				boolean error = false;
				if (id.equals("all")) {
					error = LoggerFiles.deleteAllFiles();
				}
				else {
					error = LoggerFiles.deleteFile(id);					
				}
								
				// The field is "ok" when the LoggerFiles call returns true and "error" otherwise;
				// the HTTP status is 200 in both cases.
				result.put("result", error ? "ok" : "error");

				String jsonStr = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(result);										
				this.sendOkResponse(response, jsonStr);
			}
			catch (Exception e) {
				this.sendInternalServerErrorResponse(response, e);
			}						
		}
		else {
			this.sendBadRequestResponse(response);
		}
	}
}
