/*
 * Gives static access to the BEMS settings: repository endpoint and credentials, image name and
 * tag, container layout and limits, and the host-id command. Every getter calls
 * BemsConfiguration.get() afresh and walks down to one field, so it reflects whatever that returns
 * at call time. The class itself keeps no state.
 */
package eu.evverix.remotecontrol.ehc602.config.helpers;

import eu.evverix.remotecontrol.ehc602.config.storage.json.BemsConfiguration;

public class BemsConfigurationHelper {

	/**
	 * There are no null checks: if get() or the section it returns is null, the call throws a
	 * NullPointerException.
	 */
	public static String getRepoServer() {
		return BemsConfiguration.get().getRepository().getServer();
	}	
	
	public static String getRepoType() {
		return BemsConfiguration.get().getRepository().getType();
	}		
	
	public static String getRepoUser() {
		return BemsConfiguration.get().getRepository().getUser();
	}		
	
	public static String getRepoPassword() {
		return BemsConfiguration.get().getRepository().getPassword();
	}			

	public static String getRepoRegion() {
		return BemsConfiguration.get().getRepository().getRegion();
	}	
	
	public static String getRepoAccessKey() {
		return BemsConfiguration.get().getRepository().getAccessKey();
	}	
	
	public static String getRepoSecretAccessKey() {
		return BemsConfiguration.get().getRepository().getSecretAccessKey();
	}		
	
	public static String getImageName() {
		return BemsConfiguration.get().getImage().getName();
	}		

	public static String getImageTag() {
		return BemsConfiguration.get().getImage().getTag();
	}			

	public static String getContainerName() {
		return BemsConfiguration.get().getContainer().getName();
	}	
	
	public static String getContainerFolder() {
		return BemsConfiguration.get().getContainer().getFolder();
	}		
	
	public static boolean hasContainerPubDir() {
		return BemsConfiguration.get().getContainer().isHasPub();
	}		
	
	public static int getContainerHeapSize() {
		return BemsConfiguration.get().getContainer().getHeapSize();
	}		
	
	public static int getContainerMaxLogSize() {
		return BemsConfiguration.get().getContainer().getMaxLogSize();
	}		
	
	public static int getContainerMaxLogFiles() {
		return BemsConfiguration.get().getContainer().getMaxLogFiles();
	}	
	
	public static String getReadHostIdCommand() {
		return BemsConfiguration.get().getCommands().getReadHostId();
	}	
}
