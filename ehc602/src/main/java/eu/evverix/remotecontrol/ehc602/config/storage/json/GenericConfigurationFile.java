/*
 * Base for configuration objects that serialize themselves as pretty-printed JSON to a fixed file.
 * save() writes only after setInitialized(), so objects still being filled by deserialization or
 * construction do not overwrite the file. Each save() of an initialized object raises a changed
 * flag, which consumers clear with configurationChangesAccepted().
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;

import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.File;

public class GenericConfigurationFile {
	
	/**
	 * Starts true, so a freshly loaded configuration reads as changed until it is accepted.
	 */
	@JsonIgnore
	private boolean m_configurationChanged = true;
	@JsonIgnore
	protected String m_filename = null;
	protected boolean m_initialized = false;
	
	public GenericConfigurationFile(String filename) {
    	m_filename = filename;
	}
	
	@JsonIgnore
    public boolean isConfigurationChanged() {
		return m_configurationChanged;
	}

	public void configurationChangesAccepted() {
		m_configurationChanged = false;
	}

	public void triggerConfigurationChanged() {
		m_configurationChanged = true;
	}

	public void setInitialized() {
		m_initialized = true;
	}
	
	protected void save() {
		if (m_initialized) {
			saveConfiguration(m_filename); // Persist changes
	        m_configurationChanged = true;
		}
	}
	
	/**
	 * Serializes the whole subclass instance. Errors are logged and not rethrown, so callers of
	 * save() cannot tell that a write failed.
	 */
	protected void saveConfiguration(String filename) {
    	ObjectMapper mapper = new ObjectMapper();
		try {
    		mapper.configure(SerializationFeature.FLUSH_AFTER_WRITE_VALUE, true);
	        ObjectWriter writer = mapper.writerWithDefaultPrettyPrinter();
	        writer.writeValue(new File(filename), this);
		} catch (Exception e) {
			Logger.log("Error saving "+filename, 3);
			Logger.logException(e);
		}
    }

}
