/*
 * Loads the BEMS settings from bems-config.json in the factory configuration directory and keeps
 * one shared instance. get() parses the file on first use with Jackson and caches the result. The
 * repository, image, container and commands sections are filled from the matching JSON keys and
 * exposed read-only through getters.
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.evverix.remotecontrol.ehc602.config.helpers.SystemPropertiesHelper;

import java.io.File;

public class BemsConfiguration extends GenericConfigurationFile {
	
	@JsonIgnore
	private static final String BEMS_FILE_NAME = SystemPropertiesHelper.getFactoryConfigDir() + "/bems-config.json";	

	@JsonIgnore
	private static BemsConfiguration m_instance = null;

	private BemsRepositorySection repository;
	private BemsImageSection image;
	private BemsContainerSection container;	
	private BemsCommandsSection commands;

	/**
	 * Lazy and unsynchronized: if parsing failed, m_instance stays null, so the next call tries to
	 * read the file again.
	 */
	public static BemsConfiguration get() {
		if (m_instance == null)
			m_instance = parseConfigurationFile();

		return m_instance;
	}

	protected BemsConfiguration() {
		super(BEMS_FILE_NAME);

	}

	public BemsRepositorySection getRepository() {
		return repository;
	}
	
	public BemsImageSection getImage() {
		return image;
	}
	
	public BemsContainerSection getContainer() {
		return container;
	}
	
	public BemsCommandsSection getCommands() {
		return commands;
	}

	private static BemsConfiguration parseConfigurationFile() {
		BemsConfiguration configuration = null;

		try {
			ObjectMapper mapper = new ObjectMapper();

			// Keys in the file that have no matching field are skipped instead of aborting the
			// whole load.
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			configuration = mapper.readValue(new File(BEMS_FILE_NAME), BemsConfiguration.class);
			// Marks the object as loaded from disk in GenericConfigurationFile.
			configuration.setInitialized();
		} catch (Exception e) {
			// Any failure lands here, including malformed JSON, not only a missing file; the
			// method then returns null, so callers of get() receive null.
			System.out.println("FATAL: BEMS configuration file not found!");
		}

		return configuration;
	}

}
