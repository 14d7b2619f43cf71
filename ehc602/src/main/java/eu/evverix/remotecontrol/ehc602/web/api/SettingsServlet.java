package eu.evverix.remotecontrol.ehc602.web.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import eu.evverix.remotecontrol.ehc602.Product;
import eu.evverix.remotecontrol.ehc602.config.helpers.CommissioningConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.helpers.DateTimeSyncConfigHelper;
import eu.evverix.remotecontrol.ehc602.config.helpers.LocalizationConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.helpers.SystemPropertiesHelper;
import eu.evverix.remotecontrol.ehc602.config.storage.json.DateTimeSection;
import eu.evverix.remotecontrol.ehc602.config.storage.json.GeneralConfiguration;
import eu.evverix.remotecontrol.ehc602.config.storage.json.GeneralSection;
import eu.evverix.remotecontrol.ehc602.config.storage.json.LocalizationSection;
import eu.evverix.remotecontrol.ehc602.devices.controlUnits.ControlUnitGeneric;
import eu.evverix.remotecontrol.ehc602.devices.controlUnits.ControlUnitYlc700;
import eu.evverix.remotecontrol.ehc602.devices.controlUnits.ControlUnits;
import eu.evverix.remotecontrol.ehc602.hal.HardwareRevision;
import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.SysTime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** 
 * Servlet responsible for interaction with this application's general settings.  
 *
 */
public class SettingsServlet extends GenericServlet {

  public static final String SETTINGS_API                       = "/api/settings";
  private static final String SETTINGS_API_LANGUAGE             = "/api/settings/language";
  private static final String SETTINGS_API_INFO                 = "/api/settings/info";
  private static final String SETTINGS_API_DESCRIPTION          = "/api/settings/description";
  private static final String SETTINGS_API_DATETIME_MODE        = "/api/settings/datetime/mode";
  private static final String SETTINGS_API_DATETIME_MANUAL      = "/api/settings/datetime/manual";

  private static final String KEY_DESCRIPTION                   = "description";
  
  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    Logger.log("GET request: " + request.getRequestURL());
    String path = request.getRequestURI();
    
    // Only the language route is matched before isAuthorized, so it is answered without
    // authorization; every other route needs it. Routes match by substring, so any URI containing
    // "/api/settings/language" lands here.
    if(path.indexOf(SETTINGS_API_LANGUAGE) >= 0 ) {
      getLanguageRequest(request, response);
    }
    else if (isAuthorized(request, response)) {
      
      if(path.indexOf(SETTINGS_API_INFO) >= 0 ) {
        getInfoRequest(request, response);
      }
      else if(path.indexOf(SETTINGS_API_DESCRIPTION) >= 0 ) {
        getDescriptionRequest(request, response);
      }
      else if(path.indexOf(SETTINGS_API_DATETIME_MODE) >= 0 ) {
        getDateTimeModeRequest(request, response);
      }
      else if(path.indexOf(SETTINGS_API_DATETIME_MANUAL) >= 0 ) {
        getDateTimeManualRequest(request, response);
      }
      else {
        sendNotFoundResponse(response);
      }
    }
  }

  @Override
  protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    Logger.log("PUT request: " + request.getRequestURL());
    
    if (isAuthorized(request, response)) {
      
      String path = request.getRequestURI();
      
      if(path.indexOf(SETTINGS_API_LANGUAGE) >= 0 ) {
        putLanguageRequest(request, response);
      }
      else if(path.indexOf(SETTINGS_API_DESCRIPTION) >= 0 ) {
        putDescriptionRequest(request, response);
      }
      else if(path.indexOf(SETTINGS_API_DATETIME_MODE) >= 0 ) {
        putDateTimeModeRequest(request, response);
      }
      else if(path.indexOf(SETTINGS_API_DATETIME_MANUAL) >= 0 ) {
        putDateTimeManualRequest(request, response);
      }
      else {
        sendNotFoundResponse(response);
      }
    }
  }
  
  
  // CONTEXT: REQUEST receive handler for GET /api/settings/language -----------
  /**
   * Method handling HTTP GET request.<br>
   *<br>
   * Receive the language configuration.<br>
   *<br>
   * /api/settings/language
   *
   * @param   request   servlet request
   * @param   response  servlet response
   * @throws  IOException
   * 
   */
  private void getLanguageRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
    // Every handler catches all exceptions and answers 500, so malformed or unexpected JSON in a
    // body gives 500 rather than 400.
    try {
      String languageJson = new ObjectMapper().writeValueAsString(LocalizationConfigurationHelper.get());
      sendOkResponse(response, languageJson);
    }
    catch(Exception e) {
      sendInternalServerErrorResponse(response, e);
    }
  }
  
  
  // CONTEXT: REQUEST receive handler for PUT /api/settings/language -----------
  /**
   * Method handling HTTP PUT request.<br>
   *<br>
   * Update the language configuration.<br>
   *<br>
   * /api/settings/language
   *
   * @param   request   servlet request
   * @param   response  servlet response
   * @throws  IOException
   * 
   */
  private void putLanguageRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
    try {
      String lang = getJson(request);
      
      ObjectMapper mapper = new ObjectMapper();
      // The body must deserialize to a LocalizationSection; the parsed section is passed whole to
      // the helper.
      LocalizationSection section = mapper.readValue(lang, LocalizationSection.class);
      LocalizationConfigurationHelper.set(section);
      
      sendOkResponse(response, "{}");
    }
    catch(Exception e) {
      sendInternalServerErrorResponse(response, e);
    }
  }
  
  
  // CONTEXT: REQUEST receive handler for GET /api/settings/description --------
  /**
   * Method handling HTTP GET request.<br>
   *<br>
   * Receive the Control unit description.<br>
   *<br>
   * /api/settings/description
   *
   * @param   request   servlet request
   * @param   response  servlet response
   * @throws  IOException
   * 
   */
  private void getDescriptionRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
    try {
      ObjectMapper mapper = new ObjectMapper();
      
      // Create the JSON object:
      ObjectNode payloadObject = mapper.createObjectNode();
      payloadObject.put(KEY_DESCRIPTION, GeneralConfiguration.get().getGeneral().getSiteDescription());
      
      sendOkResponse(response, mapper.writerWithDefaultPrettyPrinter().writeValueAsString(payloadObject));
    }
    catch(Exception e) {
      sendInternalServerErrorResponse(response, e);
    }
  }
  
  
  // CONTEXT: REQUEST receive handler for PUT /api/settings/description --------
  /**
   * Method handling HTTP PUT request.<br>
   *<br>
   * Set the Control unit description.<br>
   *<br>
   * /api/settings/description
   *
   * @param   request   servlet request
   * @param   response  servlet response
   * @throws  IOException
   * 
   */
  private void putDescriptionRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
    try {
      ObjectMapper mapper = new ObjectMapper();
      
      // Get payload json object:
      String lang = getJson(request);
      JsonNode descriptionJson = mapper.readTree(lang);
      
      // Overwrite the general section:
      GeneralSection section = GeneralConfiguration.get().getGeneral();
      // A body without "description" makes get return null, and the resulting NullPointerException
      // gives 500. A non-text value is converted by asText, e.g. 5 becomes "5".
      section.setSiteDescription(descriptionJson.get(KEY_DESCRIPTION).asText());
      GeneralConfiguration.get().setGeneral(section);
      
      sendOkResponse(response, "{}");
    }
    catch(Exception e) {
      sendInternalServerErrorResponse(response, e);
    }
  }
  
  
  // CONTEXT: REQUEST receive handler for GET /api/settings/datetime/mode  -----
  /**
   * Method handling HTTP GET request.<br>
   *<br>
   * Receive the Control unit datetime synchronization configuration.<br>
   *<br>
   * /api/settings/datetime/mode
   *
   * @param   request   servlet request
   * @param   response  servlet response
   * @throws  IOException
   * 
   */
  private void getDateTimeModeRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
    try {
      String languageJson = new ObjectMapper().writeValueAsString(DateTimeSyncConfigHelper.get());
      sendOkResponse(response, languageJson);
    }
    catch(Exception e) {
      sendInternalServerErrorResponse(response, e);
    }
  }
  
  
  // CONTEXT: REQUEST receive handler for PUT /api/settings/datetime/mode  -----
  /**
   * Method handling HTTP PUT request.<br>
   *<br>
   * Update the Control unit datetime synchronization configuration.<br>
   *<br>
   * /api/settings/datetime/mode
   *
   * @param   request   servlet request
   * @param   response  servlet response
   * @throws  IOException
   * 
   */
  private void putDateTimeModeRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
    try {
      String lang = getJson(request);
      
      ObjectMapper mapper = new ObjectMapper();
      // The body must deserialize to a DateTimeSection; parse failures fall through to the 500
      // handler.
      DateTimeSection section = mapper.readValue(lang, DateTimeSection.class);
      DateTimeSyncConfigHelper.set(section);
      
      sendOkResponse(response, "{}");
    }
    catch(Exception e) {
      sendInternalServerErrorResponse(response, e);
    }
  }
  
  
  // CONTEXT: REQUEST receive handler for GET /api/settings/datetime/manual  ---
  /**
   * Method handling HTTP GET request.<br>
   *<br>
   * Receive the current system datetime as a JavaScript timestamp string.<br>
   *<br>
   * /api/settings/datetime/manual
   *
   * @param   request   servlet request
   * @param   response  servlet response
   * @throws  IOException
   * 
   */
  private void getDateTimeManualRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
    try {
      ObjectMapper mapper = new ObjectMapper();
      
      // Create the JSON object:
      ObjectNode payloadObject = mapper.createObjectNode();
      
      // Take the current calendar from the system:
      Calendar calendar = SysTime.getCalendar();
      
      // Create its JavaScript version:
      String js = SysTime.getTimeStampJs(calendar);
      
      // Uses the same timestamp format as the "now" field of /api/settings/info.
      payloadObject.put("datetime", js);
      
      sendOkResponse(response, mapper.writeValueAsString(payloadObject));
    }
    catch(Exception e) {
      sendInternalServerErrorResponse(response, e);
    }
  }
  
  
  // CONTEXT: REQUEST receive handler for PUT /api/settings/datetime/manual  ---
  /**
   * Method handling HTTP PUT request.<br>
   *<br>
   * Parse the manually entered datetime string and set the system's datetime.<br>
   *<br>
   * /api/settings/datetime/manual
   *
   * @param   request   servlet request
   * @param   response  servlet response
   * @throws  IOException
   * 
   */
  private void putDateTimeManualRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
    try {
      String dateTimeJson = getJson(request);
      
      ObjectMapper mapper = new ObjectMapper();
      JsonNode jsonNode = mapper.readTree(dateTimeJson);
      // A body without "datetime" makes get return null and ends in 500.
      String datestring = jsonNode.get("datetime").asText();
      
      String result = "error";
      
      // Set datetime:
      if(DateTimeSyncConfigHelper.setDateTimeManual(datestring)) {
        result = "ok";
      }
      else {
        result = "error";
      }
      
      ObjectNode payloadObject = mapper.createObjectNode();
      payloadObject.put("result", result);
      
      sendOkResponse(response, mapper.writerWithDefaultPrettyPrinter().writeValueAsString(payloadObject));
    }
    catch(Exception e) {
      sendInternalServerErrorResponse(response, e);
    }
  }
  
  
  // CONTEXT: REQUEST receive handler for GET /api/settings/info ---------------
  /**
   * Method handling HTTP GET request.<br>
   *<br>
   * Receive the Control unit info.<br>
   *<br>
   * /api/settings/info
   *
   * @param   request   servlet request
   * @param   response  servlet response
   * @throws  IOException
   * 
   */
  private void getInfoRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
    try {
      ObjectMapper mapper = new ObjectMapper();
      
      // Fill out the information object:
      InfoJson info = new InfoJson();
      info.description  = GeneralConfiguration.get().getGeneral().getSiteDescription();
      info.model        = Product.getName();
      info.fw           = Product.getSwVersionComplete();
      
      HardwareRevision hwVersion = HardwareRevision.get();
      // The integer revision is sent as a decimal string, e.g. 3 becomes "3".
      info.hwRev        = Integer.toString(hwVersion.getVersion()); // TODO: HW revision format? Now is int
      
      info.fwAgent      = SystemPropertiesHelper.getAgentVersion();
      
      Calendar calendar = SysTime.getCalendar();    // Take the current calendar from the system
      info.now          = SysTime.getTimeStampJs(calendar);   // Create its JavaScript version
      
      info.sn           = CommissioningConfigurationHelper.getSN();
      
      // With no enabled ControlUnitYlc700 units, ports is sent as an empty array.
      info.ports        = new ArrayList<PortJson>();
      
      // Get the connected devices' configuration from the control units:
      Collection<ControlUnitGeneric> controlUnits = ControlUnits.get().getAll();

      // In this case there is one port per interface type:
      PortJson port485  = new PortJson();             // modbus/rs485 port type
      PortJson portEth  = new PortJson();             // modbus/eth port type
      port485.devices   = new ArrayList<DeviceJson>();
      portEth.devices   = new ArrayList<DeviceJson>();
      
      // Iterate through all control units and check which ones are currently connected through RS485 or Ethernet:
      for(ControlUnitGeneric controlUnit: controlUnits) {
        // Only enabled units of type ControlUnitYlc700 are listed; every other unit is skipped
        // even when enabled.
        if(controlUnit.isEnabled() && controlUnit instanceof ControlUnitYlc700) {
          ControlUnitYlc700 ctrlUnit = (ControlUnitYlc700) controlUnit;
          
          // Fill out the device's information:
          DeviceJson device = new DeviceJson();
          device.address  = ctrlUnit.getSlaveAddress();
          device.model    = ctrlUnit.getModel();
          device.name     = ctrlUnit.getDescription();
          // Any non-zero communication status is reported as "error".
          device.status   = ctrlUnit.getCommunicationStatus() == 0 ? "ok" : "error";                   // status 0 means communication OK
          device.totalComm= ctrlUnit.getCommunicationTotal();
          device.successComm = ctrlUnit.getCommunicationSuccess();
          // Sub-devices are never added here, so this is always serialized as an empty array.
          device.subDevices = new ArrayList<SubDeviceJson>();
          
          // TODO: Fill out subdevices later...
          
          // Choose the bin to put the device based on the connection type (0 = RS485):
          if(ctrlUnit.getBusConnType() == 0)
            port485.devices.add(device);
          else
            portEth.devices.add(device);
        }
      }
      
      // Add only ports with devices:
      if(port485.devices.size() > 0) {
        // The RS485 bin is always labelled with key "0", giving "RS 485 #1", "rs485_1" and
        // "modbus", whatever bus type value its devices have. Every non-zero bus type went to the
        // Ethernet bin.
        port485.name      = getNameByKey(Integer.toString(0));
        port485.id        = getPortIdByKey(Integer.toString(0));
        port485.protocol  = getProtocolByKey(Integer.toString(0));
        info.ports.add(port485);
      }
      
      if(portEth.devices.size() > 0) {
        // Ethernet labels are literals and are not looked up by key.
        portEth.name      = "Ethernet";
        portEth.id        = "eth";
        portEth.protocol  = "modbus";
        info.ports.add(portEth);
      }
      
      // Create the JSON content:
      String infoJson = mapper.writeValueAsString(info);
      sendOkResponse(response, infoJson);
    }
    catch(Exception e) {
      sendInternalServerErrorResponse(response, e);
    }
  }
  
  // Translate the IDs to names (0 = RS485 #1, 1 = RS485 #2, 2 = C-Bus, 3 = M-Bus):
  private String getNameByKey(String key) {
    // Keys are decimal strings compared with Integer.toString, e.g. "2" gives "C-Bus"; any other
    // key gives an empty string.
    String bundleName = "";
    
    if(key.equals(Integer.toString(0)))
      bundleName = "RS 485 #1";
    else if(key.equals(Integer.toString(1)))
      bundleName = "RS 485 #2";
    else if(key.equals(Integer.toString(3)))
      bundleName = "M-Bus";
    else if(key.equals(Integer.toString(2)))
      bundleName = "C-Bus";
      
    return bundleName;
  }
  
  /**
   * Same keys as getNameByKey; an unknown key gives an empty string.
   */
  private String getPortIdByKey(String key) {
    String bundleName = "";
    
    if(key.equals(Integer.toString(0)))
      bundleName = "rs485_1";
    else if(key.equals(Integer.toString(1)))
      bundleName = "rs485_2";
    else if(key.equals(Integer.toString(3)))
      bundleName = "mbus";
    else if(key.equals(Integer.toString(2)))
      bundleName = "cbus";
      
    return bundleName;
  }
  
  /**
   * Keys "0" and "1" both map to "modbus"; an unknown key gives an empty string.
   */
  private String getProtocolByKey(String key) {
    String bundleName = "";
    
    if(key.equals(Integer.toString(0)))
      bundleName = "modbus";
    else if(key.equals(Integer.toString(1)))
      bundleName = "modbus";
    else if(key.equals(Integer.toString(3)))
      bundleName = "mbus";
    else if(key.equals(Integer.toString(2)))
      bundleName = "cbus";
      
    return bundleName;
  }
  
  
  // PRIVATE CLASSES FOR THE JSON REPRESENTATION ------------------------------
  private class DeviceJson {
    /**
     * Jackson writes these public fields under their own names, so renaming a field renames the
     * JSON key the client reads.
     */
    public String name;
    public int        address;
    public int        model;
    public String     status;
    public int        totalComm;
    public int        successComm;
    public List<SubDeviceJson> subDevices;
  }
  
  /**
   * No instance is created in this class, so subDevices lists stay empty.
   */
  private class SubDeviceJson {
    public String name;
    public int        address;
    public int        model;
    public String     status;
  }
  
  /**
   * A port is added to the info only when its devices list is non-empty.
   */
  private class PortJson {
    public String id;
    public String name;
    public String protocol;
    public List<DeviceJson> devices;
  }
  
  /**
   * Field names are the JSON keys of the /api/settings/info response.
   */
  private class InfoJson {
    public String description;
    public String model;
    public String fw;
    public String fwAgent;
    public String hwRev;
    public String now;
    public String sn;
    public List<PortJson> ports;
  }
}
