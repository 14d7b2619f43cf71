/*
 * Brings the system hostname in line with a requested name. The name is validated, the current
 * name is read with the hostname command, and when the two differ the name is set with hostnamectl
 * and /etc/hosts is rewritten with the old name replaced by the new one.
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
import java.util.List;

public class HostName {
	private static final String HOSTS_FILE = "/etc/hosts";
	
	/**
	 * The lookahead caps the total length at 253. Each dot-separated label is 1 to 63 letters,
	 * digits or hyphens and does not start or end with a hyphen.
	 */
	private static final String HOSTNAME_PATTERN =
			"(?=.{1,253}$)[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*";
	
	public static void check(String eec_hostname) {
		if (eec_hostname == null || !eec_hostname.matches(HOSTNAME_PATTERN)) {
			Logger.log("Invalid hostname: " + eec_hostname);
			return;
		}
		
		try {
			List<String> result = SystemUtils.execSystemCommand("hostname");
			// Both branches break, so only the first output line is compared; empty output changes
			// nothing.
			for (String hostname : result) {
				Logger.log("Current hostname: " + hostname);
				if (hostname.equals(eec_hostname)) {
					Logger.log("Hostname is OK");
					break;
				}
				Logger.log("Change hostname in: " + eec_hostname);
				SystemUtils.execSystemCommand("hostnamectl set-hostname " + eec_hostname);
				changeName(hostname,eec_hostname);
				break;
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}
	
	private static void changeName(String oldname, String newname) {
		StringBuffer file = new StringBuffer();
		
		try (BufferedReader br = new BufferedReader(new FileReader(HOSTS_FILE))) {
			String line = null;
			while ((line = br.readLine()) != null) {
				// Replacement is textual: every occurrence of oldname on the line changes,
				// including inside longer words.
				if (line.contains(oldname)) {
					String concatLine = line.replace(oldname, newname);
					file.append(concatLine + "\n");
				}
				else
					file.append(line + "\n");
			}
		}
		catch (IOException e) {
			Logger.logException(e);
		}
		
		// An empty buffer, as after an empty hosts file or a read that failed at once, leaves
		// /etc/hosts untouched.
		if (file.length() > 0) {
			//cancella file di sistema e crea nuovo
			File fileSystem = new File(HOSTS_FILE);
			try (FileWriter fw = new FileWriter(fileSystem.getAbsoluteFile())) {
				try (BufferedWriter bw = new BufferedWriter(fw)) {
					bw.write(file.toString());
				}
			}
			catch (IOException e) {
				Logger.logException(e);
			}
		}
	}
}
