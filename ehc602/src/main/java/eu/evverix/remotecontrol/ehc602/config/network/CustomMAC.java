/*
 * Writes a systemd oneshot unit that assigns a chosen MAC address to an interface at boot, then
 * makes it readable and enables it through sudo. patchDefaultMAC searches that unit for a given
 * MAC and, when it finds it, disables the unit and deletes the file. All methods work on the same
 * fixed service file path.
 */
package eu.evverix.remotecontrol.ehc602.config.network;

import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.SystemUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class CustomMAC {
	private static final String MACSERVICE_FILE = "/lib/systemd/system/custommac.service";
	
	public static final String DEFAULT_MAC = "10:00:01:02:03:04";
	
	/**
	 * Interface names are 1 to 15 characters of letters, digits, '_', '.' or '-', which is the
	 * Linux interface-name length limit.
	 */
	private static final String INTERFACE_PATTERN = "[A-Za-z0-9_.-]{1,15}";
	/**
	 * Six colon-separated hex pairs, for example 10:00:01:02:03:04.
	 */
	private static final String MAC_PATTERN = "([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}";
	
	public static boolean setMAC(String eth, String address) {
		boolean ret = true;
		
		// Both values are pasted into the unit file and its ExecStart command lines, so they are
		// checked before anything is written. String.matches requires the whole string to match.
		if (eth == null || !eth.matches(INTERFACE_PATTERN) || address == null || !address.matches(MAC_PATTERN)) {
			Logger.log("Invalid interface or MAC address: " + eth + " " + address);
			return false;
		}
		
		// chmod and enable run only after a successful write. A failure in either returns false,
		// but the written file stays in place.
		if (!writeFile(eth, address))
			ret = false;
		else
			try {
				SystemUtils.execSystemCommand("sudo chmod 644 " + MACSERVICE_FILE);
				SystemUtils.execSystemCommand("sudo systemctl enable custommac.service");
			} catch (Exception e) {
				Logger.logException(e);
				ret = false;
			}
		
		return ret;
	}
	
	private static boolean writeFile(String eth, String address) {
		boolean ret = true;
		
		StringBuffer file = new StringBuffer();
		file.append("[Unit]\n");
		file.append("Description=ENC28J60 module MAC Address\n");
		file.append("Wants=network-pre.target\n");
		file.append("Before=network-pre.target\n");
		// BindsTo and After tie the unit to the interface's device unit, so it runs once the
		// device appears. Before=network-pre.target sets the MAC before network configuration
		// starts.
		file.append("BindsTo=sys-subsystem-net-devices-" + eth + ".device\n");
		file.append("After=sys-subsystem-net-devices-" + eth + ".device\n");
		
		file.append("[Service]\n");
		file.append("Type=oneshot\n");
		// A oneshot unit runs its ExecStart lines in order: first the address is set, then the
		// link is brought up.
		file.append("ExecStart=/sbin/ip link set dev " + eth + " address " + address + "\n");
		file.append("ExecStart=/sbin/ip link set dev " + eth + " up\n");
		
		file.append("[Install]\n");
		file.append("WantedBy=multi-user.target\n");
		
		try {
			write(file.toString());
		} catch (IOException e) {
			Logger.logException(e);
			ret = false;
		}
		
		return ret;
	}
	
	private static void write(String content) throws IOException {
		Logger.log("Save custom mac address service file: " + MACSERVICE_FILE);
		Logger.log(content,0);
		
		File file = new File(MACSERVICE_FILE);
		
		// FileWriter truncates any existing unit file before the new content is written.
		try (FileWriter fw = new FileWriter(file.getAbsoluteFile())) {
			try (BufferedWriter bw = new BufferedWriter(fw)) {
				bw.write(content);
				bw.flush();
			}
		}
	}
	
	public static boolean patchDefaultMAC(String mac) {
		boolean patch = false;
		//eseguire ricerca nel file di servizio se c'è la stringa del mac
		try (BufferedReader br = new BufferedReader(new FileReader(MACSERVICE_FILE))) {
			String line = null;
			while ((line = br.readLine()) != null) {
				if (line.indexOf(mac) > 0) {
					patch = true;
					break;
				}
			}
		}
		catch (IOException e) {
			// A missing or unreadable file is only logged; patch stays false, so nothing is
			// disabled or deleted.
			Logger.logException(e);
		}
			
		if (patch) {
			try {
				// The unit is disabled before its file is removed, so systemd no longer enables a
				// unit whose file is gone.
				SystemUtils.execSystemCommand("sudo systemctl disable custommac.service");
				
				File file = new File(MACSERVICE_FILE);
				
				file.delete();
				
				Logger.log("Patch MAC address applicata");
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
		else {
			Logger.log("Il MAC address \u00c3\u00a8 gi\u00c3\u00a0 corretto, patch non applicata");
		}
		
		return patch;
	}
}
