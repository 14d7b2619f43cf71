/*
 * Packs the site configuration into one archive in the home directory, and unpacks such an archive
 * and reapplies what it restored. A backup zips the site and upload configuration folders plus the
 * configuration file of agents 1 and 2. A restore extracts into the home directory, reloads the
 * general configuration, and then reapplies the network and BACnet interface settings read from
 * it.
 */
package eu.evverix.remotecontrol.ehc602.config.export;

import eu.evverix.remotecontrol.ehc602.config.helpers.BacnetConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.helpers.NetworkConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.helpers.SystemPropertiesHelper;
import eu.evverix.remotecontrol.ehc602.config.storage.json.GeneralConfiguration;
import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.SysTime;
import eu.evverix.remotecontrol.ehc602.util.ZipUtils;

import java.io.File;
import java.io.IOException;

public class BackupRestoreConfig {
	public static String backupAll() throws IOException {
		String ehcHomeDir = SystemPropertiesHelper.getEhcHomeDir();
		ZipUtils zipUtils = new ZipUtils();
		// The timestamp gives backups taken at different times distinct file names.
		String destFile = ehcHomeDir + File.separator + "site_backup_" + SysTime.getTimeStampFilename() + ".ehcbck";
		zipUtils.createZip(destFile);
		zipUtils.addFolder(SystemPropertiesHelper.getSiteConfigDir());
		zipUtils.addFolder(SystemPropertiesHelper.getUploadConfigDir());
		zipUtils.addFile(SystemPropertiesHelper.getAgentDir(1), SystemPropertiesHelper.getAgentConfigFileName());
		zipUtils.addFile(SystemPropertiesHelper.getAgentDir(2), SystemPropertiesHelper.getAgentConfigFileName());
		// The archive is closed only after every entry is added; the returned path lets the caller
		// fetch or remove it later.
		zipUtils.closeZip();

		return destFile;
	}
	
//--------------------------------------------------------------------------------------	
	public static void removeFile(String backupPath) throws Exception {
		File file = new File(backupPath);
		// File.delete reports failure by returning false rather than throwing, and the result is
		// only logged.
		boolean success = file.delete();
		if(success) {
			Logger.log("File " + backupPath + " deleted!");
		} else {
			Logger.log("Error deleting file: " + backupPath);			
		}
	}
//--------------------------------------------------------------------------------------	
	public static void restoreAll(String backupPath) throws IOException {
		ZipUtils.unzipFile(backupPath, SystemPropertiesHelper.getEhcHomeDir());

		// The reload must come first, so the network and BACnet steps read the restored values
		// rather than the old ones.
		GeneralConfiguration.reload();
		NetworkConfigurationHelper.setNetwork(NetworkConfigurationHelper.getNetwork(), false);
		BacnetConfigurationHelper.changeBacnetNetworkInterface(NetworkConfigurationHelper.getNetwork());
	}
}
