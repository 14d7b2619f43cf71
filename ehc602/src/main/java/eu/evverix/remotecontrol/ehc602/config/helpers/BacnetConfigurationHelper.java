/*
 * Reads and rewrites the per-agent BACnet JSON configuration files, with the path for agent 1 or 2
 * coming from SystemPropertiesHelper. It keeps the bacnet_conf.bip_conf interface name, UDP port
 * and BBMD table in step with the port, service and port-forwarding settings held by the other
 * configuration helpers. Whole-file text goes through getConfiguration and setConfiguration, which
 * share the class lock, and setConfiguration moves the old file to a backup before writing. The
 * targeted updates instead parse the file with Jackson, edit the nodes they own and write it back
 * in place. Failures inside the file-handling methods are logged and swallowed, so callers get
 * defaults instead of exceptions.
 */
package eu.evverix.remotecontrol.ehc602.config.helpers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import eu.evverix.remotecontrol.ehc602.config.storage.json.BacnetBbmdItem;
import eu.evverix.remotecontrol.ehc602.config.storage.json.NetworkSection;
import eu.evverix.remotecontrol.ehc602.config.storage.json.PortForwardingFromItem;
import eu.evverix.remotecontrol.ehc602.config.storage.json.PortForwardingItem;
import eu.evverix.remotecontrol.ehc602.config.storage.json.PortItem;
import eu.evverix.remotecontrol.ehc602.config.storage.json.ServiceBacnetTransparentItem;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class BacnetConfigurationHelper {

	/**
	 * One parsed log line: the first three '|'-separated fields of a line in the agent log file,
	 * in order.
	 */
	private static class BacnetLog {		
		public String timestamp;
		public String level;
		public String text;
		
		public BacnetLog(String timestamp, String level, String text) {
			this.timestamp = timestamp;
			this.level = level;
			this.text = text;
		}
	}
	
	/**
	 * For each port whose service is bacnet_transparent, looks up the forwarding rule named
	 * "bacnet_transparent_" plus the port id and copies that rule's source IP port into the
	 * service's agent file. Ports without a rule, or with a rule that has no source side, are left
	 * alone. For example, port id "1" with rule "bacnet_transparent_1" from IP port 47808 ends in
	 * changeBacnetPort("1", 47808).
	 */
	public static void checkPorts() {
		List<PortItem> ports = PortsConfigurationHelper.getPorts();
		PortItem port = null;
		PortForwardingItem pf = null;
		PortForwardingFromItem pfFrom = null;
		for (int i = 0; i < ports.size(); i++) {
			port = ports.get(i);
			if (port.getService().equals("bacnet_transparent")) {
				// Find IP port and set it in the agent configuration file
				pf = PortForwardingConfigurationHelper.getPort("bacnet_transparent_" + port.getId()); 
				if (pf != null) {
					pfFrom = pf.getFrom();
					if (pfFrom != null) {
						changeBacnetPort(port.getId(), pfFrom.getIPPort());
					}
				}
			}
		}
	}
	
	/**
	 * Returns the agent file's lines joined without line separators. If the file is missing or
	 * unreadable, the exception is logged and whatever was read so far is returned, which is an
	 * empty string when the open itself fails.
	 */
	public static synchronized String getConfiguration(int agent) {
		FileReader fileReader = null;
        BufferedReader br = null;
        StringBuffer buffer = new StringBuffer();
        String configurationFile = SystemPropertiesHelper.getAgentConfigFile(agent);        
        try {		          
        	fileReader = new FileReader(configurationFile);          
            br = new BufferedReader(fileReader);
            String line = null;
            while ((line = br.readLine()) != null) {
            	buffer.append(line);
            }
        } catch (Exception e) {
        	Logger.logException(e);   
        } finally {
        	try {
            	if (br != null) {
            		br.close();
            	}
            	if (fileReader != null) {
            		fileReader.close();            		
            	}
            } catch(IOException e) { }        	
        }		      
        return buffer.toString();
	}
	
	public static synchronized void setConfiguration(int agent, String json) {
    	FileWriter fileWriter = null;
        BufferedWriter br = null;        
        String configurationFile = SystemPropertiesHelper.getAgentConfigFile(agent);        
        String prettyJson = prettyPrintJson(json);
        if (prettyJson == null) {
        	return;
        }
        // Backup file
        backupFile(configurationFile);        
        try {		          
        	fileWriter = new FileWriter(configurationFile);          
            br = new BufferedWriter(fileWriter);
        	// Input that is not valid JSON was rejected above, leaving the current file untouched.
        	br.write(prettyJson);
        } catch (Exception e) {
        	Logger.logException(e);   
        } finally {
        	try {
            	if (br != null) {
            		br.close();
            	}
            	if (fileWriter != null) {
            		fileWriter.close();            		
            	}
            } catch(IOException e) { }             
        }
	}	
	
	/**
	 * Renames the file to "<name>.backup" after deleting any older backup, so at most one backup
	 * exists. Files.move without a replace option throws if the target already exists, which is
	 * why the delete must come first. If the source file is missing, the IOException is logged and
	 * nothing is moved.
	 */
	private static void backupFile(String fileName) {
		try {			
			String backupName = fileName + ".backup";
			Files.deleteIfExists(Paths.get(backupName));
			Path sourceFile = Paths.get(fileName);
			Path targetFile = Files.move(sourceFile, Paths.get(backupName));
            if (targetFile == null) {                  
                Logger.log("Error creating backup file!", 3);
            }			
		} catch (IOException e) {
            Logger.logException(e);
        } 
	}
	
	/**
	 * Returns null on parse failure so callers can avoid writing invalid JSON.
	 */
	private static String prettyPrintJson(String rawJson) {
		ObjectMapper mapper = new ObjectMapper();
		String result = null;
		Object json = null;
		try {
			// Parsing into a generic Object and serialising it again gives the stored text
			// Jackson's default indentation, however the caller formatted it.
			json = mapper.readValue(rawJson, Object.class);
			result = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(json);
		} catch(JsonProcessingException e) {
			Logger.logException(e);
		}
		return result;
	}
	
	/**
	 * Sets bip_conf.bacnet_port in the agent file of the given transparent service. It writes only
	 * when the stored value differs, so an unchanged port leaves the file untouched. A missing
	 * file is skipped, while a missing bacnet_conf or bip_conf node ends in a logged exception
	 * without a write.
	 */
	public static void changeBacnetPort(String serviceId, int bacnetPort) {
		ServiceBacnetTransparentItem bacnetService = ServiceConfigurationHelper.getBacnetTransparentService(serviceId);
		try {
        	File bacnetConf = new File(SystemPropertiesHelper.getAgentConfigFile(getAgentId(bacnetService))); 
            if (bacnetConf.exists()) {                        		
            	ObjectMapper mapper = new ObjectMapper();                    		
            	JsonNode rootNode = mapper.readTree(bacnetConf);
            	// asInt yields 0 for a non-numeric stored value, so such a port is rewritten
            	// unless the new port is 0 as well.
            	JsonNode bacnetPortNode = ((ObjectNode)rootNode.get("bacnet_conf").get("bip_conf")).get("bacnet_port");
            	if (bacnetPortNode.asInt() != bacnetPort) {
            		((ObjectNode)rootNode.get("bacnet_conf").get("bip_conf")).put("bacnet_port", bacnetPort);                                                   	
            		mapper.writeValue(bacnetConf, rootNode);                                    		
            	}                                    		
            }                            
        } catch (Exception e) {
        	Logger.logException(e);
        }				
	}
	
	/**
	 * Recomputes, from the network mode and each rule's source port, the interface name that each
	 * BACnet transparent service's agent should bind to. In bridge mode, "local" maps to localhost
	 * and any other source becomes br0, with the rule itself switched to "all" and saved. In other
	 * modes, "all" maps to eth0, "local" to localhost, and any other value is used unchanged, so a
	 * rule from "eth1" yields iface_name "eth1".
	 */
	public static void changeBacnetNetworkInterface(NetworkSection network) {
		List<PortItem> ports = PortsConfigurationHelper.getPorts();
		PortItem port = null;
		String portId;
		ServiceBacnetTransparentItem bacnetService = null;
		PortForwardingItem pf = null;
		PortForwardingFromItem pfFrom = null;
		for (int i = 0; i < ports.size(); i++) {
			port = ports.get(i);
			if (port.getService().equals("bacnet_transparent")) {
				bacnetService = ServiceConfigurationHelper.getBacnetTransparentService(port.getId());
				// Find the forwarded port and set the interface name in the agent configuration file
				pf = PortForwardingConfigurationHelper.getPort("bacnet_transparent_" + port.getId()); 
				if (pf != null) {
					pfFrom = pf.getFrom();
					if (pfFrom != null) {
						portId = pfFrom.getPort();
						String interfaceName = "";
						if (network.getMode().equals("bridge")) {
							if (portId.equals("local")) {
								interfaceName = "localhost";
							} else {
								interfaceName = "br0";
								if (!portId.equals("all")) {
									// Switching to "bridge" => "all" for this port
									pfFrom.setPort("all");
									// The modified rule is persisted through updatePortWithNetwork
									// before the agent file is changed.
									PortForwardingConfigurationHelper.updatePortWithNetwork(pf);
								}								
							}
						} else {
							if (portId.equals("all")) {
								interfaceName = "eth0";
							} else {
								if (portId.equals("local")) {
									interfaceName = "localhost";
								} else {
									interfaceName = portId;
								}
							}								
						}
						setEthernetPort(getAgentId(bacnetService), interfaceName);
					}
				}
			}
		}
	}
	
	/**
	 * Writes bip_conf.iface_name only when the stored text differs. If iface_name is absent, the
	 * lookup returns null and the resulting exception is logged without writing.
	 */
	private static void setEthernetPort(int agent, String port) {		            
        try {
        	File bacnetConf = new File(SystemPropertiesHelper.getAgentConfigFile(agent)); 
            if (bacnetConf.exists()) { 
                ObjectMapper mapper = new ObjectMapper();                    		
            	JsonNode rootNode = mapper.readTree(bacnetConf);
            	JsonNode portNode = ((ObjectNode)rootNode.get("bacnet_conf").get("bip_conf")).get("iface_name");
            	if (!portNode.asText().equals(port)) {
                    ((ObjectNode)rootNode.get("bacnet_conf").get("bip_conf")).put("iface_name", port);                            
                    mapper.writeValue(bacnetConf, rootNode);                               		                                		                                    	
            	} 
            }                            
        } catch (Exception e) {
        	Logger.logException(e);
        }   		            
	}	
	
	/**
	 * Maps the service's agent field to a file number: only "agent2" gives 2, and anything else,
	 * including null, gives 1.
	 */
	private static int getAgentId(ServiceBacnetTransparentItem service) {
		int agent = 1;
		if (service.getAgent() != null) {
			if (service.getAgent().equals("agent2")) {
				agent = 2;
			}
		}
		return agent;
	}
	
	/**
	 * Same mapping as the service overload, applied to a raw agent string.
	 */
	private static int getAgentId(String agent) {
		int id = 1;
		if (agent != null) {
			if (agent.equals("agent2")) {
				id = 2;
			}
		}
		return id;
	}	
	
	/**
	 * Pushes a changed forwarding rule into the agent file. A rule forwarding to "rs485_2" belongs
	 * to agent 2, and any other target to agent 1. The source "all" becomes br0 in bridge mode and
	 * eth0 otherwise, "local" becomes localhost, and any other value is used as given, matching
	 * changeBacnetNetworkInterface. Rules for other services are ignored.
	 */
	public static void checkUpdateBacnetPort(PortForwardingItem pf) {
		if (pf.getService().equals("bacnet_transparent")) {
			int agent = 1;
			if (pf.getTo().getPort().equals("rs485_2")) {
				agent = 2;
			}				
			String connectionName = pf.getFrom().getPort();
			if (connectionName.equals("all")) {
				if (NetworkConfigurationHelper.getNetwork().getMode().equals("bridge")) {
					connectionName = "br0";
				} else {
					connectionName = "eth0";
				}
			} else {
				if (connectionName.equals("local")) {
					connectionName = "localhost";
				}
			}
			setEthernetAndBacnetPort(agent, connectionName, pf.getFrom().getIPPort());
		}
	}	

	/**
	 * Unlike the single-field setters, overwrites both iface_name and bacnet_port and writes the
	 * file on every call, without comparing against the stored values.
	 */
	private static void setEthernetAndBacnetPort(int agent, String port, int bacnetPort) {						            
        try {
        	File bacnetConf = new File(SystemPropertiesHelper.getAgentConfigFile(agent)); 
            if (bacnetConf.exists()) { 
                ObjectMapper mapper = new ObjectMapper();                    		
            	JsonNode rootNode = mapper.readTree(bacnetConf);
            	((ObjectNode)rootNode.get("bacnet_conf").get("bip_conf")).put("iface_name", port);
            	((ObjectNode)rootNode.get("bacnet_conf").get("bip_conf")).put("bacnet_port", bacnetPort);                    	
            	mapper.writeValue(bacnetConf, rootNode);                    		                                		                                    	
            }                            
        } catch (Exception e) {
        	Logger.logException(e);
        }   		            
	}	

	/**
	 * Reads bip_conf.bacnet_port through getConfiguration. Returns 0 when the file is missing,
	 * unparsable or lacks the node, and also when the stored value is not numeric.
	 */
	public static int getBacnetPort(int agent) {
		int bacnetPort = 0;
		String bacnetConfiguration = getConfiguration(agent);
		try {
        	ObjectMapper mapper = new ObjectMapper();                    		
        	JsonNode rootNode = mapper.readTree(bacnetConfiguration);
        	bacnetPort = rootNode.get("bacnet_conf").get("bip_conf").get("bacnet_port").asInt();      	
        } catch (Exception e) {
        	Logger.logException(e);
        }
        return bacnetPort;		
	}
	
	/**
	 * Makes sure mstp_conf.mstp_led_activity holds the agent's GPIO. When it does not, both
	 * mstp_led_activity and mstp_led_polarity (set to 1) are rewritten. A correct LED number with
	 * a different polarity is left as it is.
	 */
	public static void checkFixLedId(int agent) {
		try {
        	File bacnetConf = new File(SystemPropertiesHelper.getAgentConfigFile(agent)); 
            if (bacnetConf.exists()) { 
                ObjectMapper mapper = new ObjectMapper();                    		
            	JsonNode rootNode = mapper.readTree(bacnetConf);
            	JsonNode portNode = rootNode.get("bacnet_conf").get("mstp_conf").get("mstp_led_activity");
            	if (portNode.asInt() != getGpioLed(agent)) {
            		((ObjectNode)rootNode.get("bacnet_conf").get("mstp_conf")).put("mstp_led_activity", getGpioLed(agent));
            		((ObjectNode)rootNode.get("bacnet_conf").get("mstp_conf")).put("mstp_led_polarity", 1);
            		mapper.writeValue(bacnetConf, rootNode);
            	}                                    		
            }                            
        } catch (Exception e) {
        	Logger.logException(e);
        }   		
	}

	// GPIO number of the MS/TP activity LED for each agent
	private static int getGpioLed(int agent) {
		if (agent == 1) {
			return 5;
		}
		// Any agent number other than 1 gets GPIO 6.
		return 6;
	}
	
	/**
	 * Builds the BBMD table from bip_conf.bbmd. An entry without "valid" counts as valid, and one
	 * without "default" counts as not default. A missing bbmd node yields an empty list, and if
	 * parsing fails partway, the entries read before the failure are still returned.
	 */
	public static List<BacnetBbmdItem> getBbmdList(int agent) {
		String bacnetConfiguration = getConfiguration(agent);
		List<BacnetBbmdItem> bbmdList = new ArrayList<BacnetBbmdItem>();
		BacnetBbmdItem bbmdItem = null;
		try { 
        	ObjectMapper mapper = new ObjectMapper();                    		
        	JsonNode rootNode = mapper.readTree(bacnetConfiguration);        	
        	JsonNode bbmdNode = rootNode.get("bacnet_conf").get("bip_conf").get("bbmd");
        	for (JsonNode jsonNode : bbmdNode) {
        		// ip_addr, ip_mask and port are required: an entry missing one of them throws,
        		// which ends the loop at that entry.
        		String ip = jsonNode.get("ip_addr").asText();
        		String mask = jsonNode.get("ip_mask").asText();
        		int port = jsonNode.get("port").asInt();
        		boolean valid = true;
        		JsonNode validNode = jsonNode.get("valid");
        		if (validNode != null) {
        			valid = validNode.asBoolean();
        		}
        		boolean def = false;
        		JsonNode defNode = jsonNode.get("default");
        		if (defNode != null) {
        			def = defNode.asBoolean();
        		}        		
        		bbmdItem = new BacnetBbmdItem(ip, mask, port, valid, def);
        		bbmdList.add(bbmdItem);
            }
        } catch (Exception e) {
        	Logger.logException(e);
        }
        return bbmdList;		
	}
	
	/**
	 * Replaces the whole bbmd array with the given list, in its order and with all five fields per
	 * entry. It then saves through setConfiguration, which reformats the text, keeps a backup and
	 * holds the class lock. An empty list leaves an empty bbmd array.
	 */
	public static void putBbmdList(int agent, List<BacnetBbmdItem> bbmdList) {
		Logger.log("Write new default BBMD table");
		String bacnetConfiguration = getConfiguration(agent);		
		try { 
        	ObjectMapper mapper = new ObjectMapper();
        	JsonNode rootNode = mapper.readTree(bacnetConfiguration);        	
        	JsonNode bipNode = rootNode.get("bacnet_conf").get("bip_conf");
        	((ObjectNode)bipNode).remove("bbmd");
        	ArrayNode bbmdNode = ((ObjectNode)bipNode).putArray("bbmd");
        	for (BacnetBbmdItem item : bbmdList) {
        		ObjectNode itemNode = mapper.createObjectNode();
    			itemNode.put("ip_addr", item.getIp_addr());
    			itemNode.put("ip_mask", item.getIp_mask());
    			itemNode.put("port", item.getPort());
    			itemNode.put("valid", item.isValid());
    			itemNode.put("default", item.isDef());
    			bbmdNode.add(itemNode);
        	}
        	String newConfiguration = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode);
        	Logger.log("New json: " + newConfiguration);
        	setConfiguration(agent, newConfiguration);
        } catch (Exception e) {
        	Logger.logException(e);
        }
	}
	
	/**
	 * Returns the service's agent log as a JSON array with one entry per line that has at least
	 * three '|'-separated fields. Lines with fewer fields are skipped, and fields past the third
	 * are dropped. When no service is found for the id, the result is "{}", while an unreadable
	 * log file gives an empty array.
	 */
	public static String getLogFile(String serviceId) {
		String response = "{}";
		ServiceBacnetTransparentItem service = ServiceConfigurationHelper.getBacnetTransparentService(serviceId);
		if (service != null) {
			int agent = getAgentId(service.getAgent());
			FileReader fileReader = null;
	        BufferedReader br = null;
	        List<BacnetLog> output = new ArrayList<BacnetLog>();
	        String logFile = SystemPropertiesHelper.getAgentLogFile(agent);        
	        try {		          
	        	fileReader = new FileReader(logFile);          
	            br = new BufferedReader(fileReader);
	            String line = null;
	            while ((line = br.readLine()) != null) {
	            	// split drops trailing empty strings, so "a|b|" yields two tokens and that
	            	// line is skipped.
	            	String[] tokens = line.split("\\|"); 
	            	if (tokens.length >= 3) {
	            		output.add(new BacnetLog(tokens[0], tokens[1], tokens[2]));	       	            		
	            	}
	            }
	        } catch (Exception e) {
	        	Logger.logException(e);   
	        } finally {
	        	try {
	            	if (br != null) {
	            		br.close();
	            	}
	            	if (fileReader != null) {
	            		fileReader.close();            		
	            	}
	            } catch(IOException e) { }        	
	        }
	        try {
	        	response = new ObjectMapper().writeValueAsString(output);
	        } catch (Exception e) {
	        	Logger.logException(e);
	        }
		}
        return response;
	}

	/**
	 * Returns the agent's statistics file text with a "port" member holding the service id
	 * inserted on the line after every line that contains '{'. With service id "bt1", a line "{"
	 * is followed by the line "    \"port\": \"bt1\",". When no service is found, the result is
	 * "{}"; an unreadable file gives an empty string.
	 */
	public static String getStatsFile(String serviceId) {		
		String response = "{}";
		ServiceBacnetTransparentItem service = ServiceConfigurationHelper.getBacnetTransparentService(serviceId);
		if (service != null) {
			int agent = getAgentId(service.getAgent());
			FileReader fileReader = null;
	        BufferedReader br = null;
	        StringBuffer buffer = new StringBuffer();
	        String statsFile = SystemPropertiesHelper.getAgentStatsFile(agent);        
	        try {		          
	        	fileReader = new FileReader(statsFile);          
	            br = new BufferedReader(fileReader);
	            String line = null;	            
	            while ((line = br.readLine()) != null) {
	            	buffer.append(line);
	            	buffer.append(System.lineSeparator());
	            	// Insert the service id after each opening brace
    	            if (line.contains("{")) { 
    	            	buffer.append("    " + "\"" + "port" + "\": " + "\"" + serviceId + "\"" + ","); 
		            	buffer.append(System.lineSeparator());		            	
    	            }
	            }
	        } catch (Exception e) {
	        	Logger.logException(e);   
	        } finally {
	        	try {
	            	if (br != null) {
	            		br.close();
	            	}
	            	if (fileReader != null) {
	            		fileReader.close();            		
	            	}
	            } catch(IOException e) { }        	
	        }	        
	        response = buffer.toString();
		}
        return response;
	}
}
