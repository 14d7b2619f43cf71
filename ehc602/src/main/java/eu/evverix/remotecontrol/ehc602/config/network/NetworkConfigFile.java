/*
 * Abstract base for network configuration file handlers; both factories return a
 * NetworkdSystemdConfigFile. Interface settings travel as string maps keyed by the KEY_ constants,
 * which createMap builds and subclasses read and generate. write copies the current file to a
 * ".save" backup before overwriting m_fileName.
 */
package eu.evverix.remotecontrol.ehc602.config.network;

import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;

public abstract class NetworkConfigFile {
	public static final String KEY_ADDRESS = "address";
	public static final String KEY_GATEWAY = "gateway";
	public static final String KEY_NETMASK = "netmask";
	public static final String KEY_DNS1 = "dns1";
	public static final String KEY_DNS2 = "dns2";
	public static final String KEY_DHCP = "dhcp";
	
	/**
	 * The base class never sets this; getFileName and write use it as it is.
	 */
	protected String m_fileName = null;
	protected boolean m_bridge = false;
	
	public abstract HashMap<String,String> readFile(String interfaceName);
	public abstract void generateFile(boolean hasBridge, HashMap<String,String> eth0 , HashMap<String,String> eth1);
	
	public String getFileName() {
		return m_fileName;
	}
	
	public static NetworkConfigFile get() {
		return new NetworkdSystemdConfigFile();
	}
	
	public static NetworkConfigFile getFactory(String fileName) {
		return new NetworkdSystemdConfigFile(fileName);
	}
	
	public boolean hasBridge() {
		return m_bridge;
	}
	
	public HashMap<String,String> createMap(String address,String netmask, String gateway, String[] dns, boolean dhcp) {
		HashMap<String,String> map = new HashMap<String,String>();
		map.put(KEY_ADDRESS, address);
		map.put(KEY_NETMASK, netmask != null ? netmask : "");
		map.put(KEY_GATEWAY, gateway != null ? gateway : "");
		
		if (dns != null && dns.length > 0) {
			map.put(KEY_DNS1, dns[0]);
			if (dns.length > 1)
				map.put(KEY_DNS2, dns[1]);
			else
				map.put(KEY_DNS2, "");
		}
		else {
			map.put(KEY_DNS1, "");
			map.put(KEY_DNS2, "");
		}
		
		map.put(KEY_DHCP, Boolean.toString (dhcp));
		
		return map;
	}
	
	public abstract void setupDNS();
	
	protected void write(String content) throws IOException {
		Logger.log("Save network configuration file: " + m_fileName);
		Logger.log(content,0);
		// The backup is taken before FileWriter truncates the file. If the file does not exist,
		// Files.copy throws and nothing is written.
		NetworkConfigFile.makeBackup(m_fileName);
		File file = new File(m_fileName);
		
		try (FileWriter fw = new FileWriter(file.getAbsoluteFile())) {
			try (BufferedWriter bw = new BufferedWriter(fw)) {
				bw.write(content);
			}
		}
	}
	
	/**
	 * Unlike write, this writes to any path with no backup and no logging.
	 */
	protected void writeFile(String filename, String content) throws IOException {
		File file = new File(filename);
		
		try (FileWriter fw = new FileWriter(file.getAbsoluteFile())) {
			try (BufferedWriter bw = new BufferedWriter(fw)) {
				bw.write(content);
			}
		}
	}
	
	protected static boolean exists(String fileName) {
		boolean ret = false;
		if (Files.exists(Paths.get(fileName)))
			ret = true;
		
		return ret;
	}

	protected static void makeBackup(String fileName) throws IOException {
		Path source = Paths.get(fileName);
		Path dest = Paths.get(fileName + ".save");
		
		// REPLACE_EXISTING means only the most recent previous version is kept.
		Files.copy(source, dest, StandardCopyOption.REPLACE_EXISTING);
	}
	
	public abstract boolean patchFile();
	
	public abstract boolean restoreDefault(String file);
	
	public abstract boolean checkNetworkConfig();
	
	public abstract void updateSystem();
}
