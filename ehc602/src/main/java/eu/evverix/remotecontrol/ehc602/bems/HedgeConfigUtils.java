package eu.evverix.remotecontrol.ehc602.bems;

import com.fasterxml.jackson.databind.ObjectMapper;

import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.File;
import java.io.IOException;

/**
 * Helpers to write the machine id file and restart the docker container
 */
public class HedgeConfigUtils {
	/**
	 * Always replaces any existing file. Write errors are logged, not thrown.
	 */
	public static void createMachineIdCommissioning(String bemsFile, String model, String serial) {
		File f = new File(bemsFile);
		
		if (f.exists()) {
			f.delete();
		}

		try {
			writeMachineId(bemsFile, model, serial);
		} catch(Exception e) {
			Logger.logException(e);
		}
	}
	
	public static void createMachineId(BemsUtils bemsUtils, String bemsFile, String model, String serial) {
		File f = new File(bemsFile);
		
		// An existing file leaves the container untouched.
		if (f.exists()) {
			// machine id file already exists
			return;
		}

		// first wait for a running docker container
		String container = null;
		try {
			// Up to five polls, one second apart. Stop and remove still run even if no container
			// is found.
			for (int i = 0; i < 5; i++) {
				container = bemsUtils.psContainerShort();
				
				if (container != null) {
					Logger.log("Found container: " + container);
					break;
				}				

				Thread.sleep(1000);
			}
		} catch(Exception e) {
			Logger.logException(e);
		}
			
		// stop container
		try {
			bemsUtils.stopContainer();
		} catch(Exception e) {
			Logger.logException(e);
		}
		
		// remove container
		try {
			bemsUtils.removeContainer();
		} catch(Exception e) {
			Logger.logException(e);
		}

		try {
			writeMachineId(bemsFile, model, serial);
		} catch(Exception e) {
			Logger.logException(e);
		}
		
		// start docker container again
		try {
			// Runs only after the write, so the new container starts with the file in place.
			bemsUtils.runImage();
		} catch (IOException | InterruptedException e) {
			Logger.logException(e);
		}
	}

	private static void writeMachineId(String bemsFile, String model, String serial) throws IOException {
		MachineIdInfo mcj = new MachineIdInfo(model, serial);
		
        // Use object mapper to convert machine id info to json out file
        File bemsJsonOutput = new File(bemsFile);
        (new ObjectMapper()).writeValue(bemsJsonOutput, mcj);
	}
	
	/**
	 * The public fields become the JSON keys model and serialNr.
	 */
	private static class MachineIdInfo {
		public String model;
		public String serialNr;

		public MachineIdInfo(String model, String serialNr) {
			this.model = model;
			this.serialNr = serialNr;
		}
	}
}
