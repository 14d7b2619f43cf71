/*
 * Gives read-only access to application settings taken from a factory properties file, plus an
 * optional override file. Both paths are relative to the process working directory. get() looks in
 * the override file first, then in the factory file, and returns "" when neither has the key. The
 * factory file is read once, when the singleton is built. The override file is read on the first
 * lookup that finds it, then cached. The public KEY_ constants are the setting names that callers
 * pass to get().
 */
package eu.evverix.remotecontrol.ehc602.config.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class SystemProperties
{
	public static final String KEY_HOME_DIR = "home_dir";
	public static final String KEY_CONFIG_DIR = "config_dir";
	
	/** Path to the root directory of EHC project */
	public static final String KEY_EHC_HOME = "ehc_home";

	// Backend directory
	public static final String KEY_BACKEND_DIR = "backend_dir";

	// Agent directory
	public static final String KEY_AGENT1_DIR = "agent1_dir";
	public static final String KEY_AGENT2_DIR = "agent2_dir";
	public static final String KEY_AGENT_START_SCRIPT = "agent_start_script";
	public static final String KEY_AGENT_RESTART_SCRIPT = "agent_restart_script";
	public static final String KEY_AGENT_KILL_SCRIPT = "agent_kill_script";
	public static final String KEY_AGENT_CONFIG_FILE = "agent_config_file";
	public static final String KEY_AGENT_LOG_SUBDIR = "agent_log_subdir";
	public static final String KEY_AGENT_STATS_FILE = "agent_stats_file";
	public static final String KEY_AGENT_LOG_FILE = "agent_log_file";
	
	// Datalogger
	public static final String KEY_DATALOGGER_DB = "datalogger_db";
	public static final String KEY_EXPORT_SUB_DIR = "export_subdir";
	public static final String KEY_DATALOGGER_ASSETS_DIR = "datalogger_assets_dir";
	public static final String KEY_FTP_DIR = "ftp_dir";
	public static final String KEY_DATALOGGER_PERIOD = "datalogger_period";
	public static final String KEY_DATALOGGER_MAX_DAYS = "datalogger_max_days";
	public static final String KEY_BEMS_DELETE_CLOUD_REG_SCRIPT = "bems_del_cloud_reg_script";
	public static final String KEY_BEMS_MAX_DATA_SIZE_MB = "bems_max_data_size_mb";

	public static final String KEY_SERVICE_USER = "service_user";

	// TAW parameters
	public static final String KEY_TAW_ANTI_FLICKERING_TIME_MS = "taw_anti_flickering_time_ms";
	public static final String KEY_TAW_READ_UPX_CONFIG_PERIOD_MIN = "taw_read_config_period_min";

	// WiFi
	public static final String KEY_WIFI_DIR = "wifi_dir";
	public static final String KEY_WIFI_START = "wifi_start";
	public static final String KEY_WIFI_STOP = "wifi_stop";

	// Test mode
	public static final String KEY_TESTMODE_INTERVAL = "testmode_interval";

	// YLC
	public static final String KEY_YLC_DELAY = "ylc_delay_ms";

	// webserver
	public static final String KEY_WEBSERVER_RESTART_SCRIPT = "webserver_restart_script";
	
	// Backup
	public static final String KEY_RESTORE_DIR = "restore_dir";

	/**
	 * Relative paths are resolved against the working directory of the running process.
	 */
	private static final String PROPERTIES_FILE_NAME = "properties/factory/system.properties";
	private static final String OVERRIDE_PROPERTIES_FILE_NAME = "properties/factory/override.system.properties";

	private Properties m_properties = null;
	private Properties m_overridenProperties = null;



	private static SystemProperties m_instance = null;

	/** Gets the Singleton instance */
	public static SystemProperties get()
	{
		// Created on first call, which is also when the factory file is read.
		if (m_instance == null)
		{
			m_instance = new SystemProperties();
		}

		return m_instance;
	}
	
	protected SystemProperties()
	{
		m_properties = openFile();
	}

	private Properties openFile()
	{
		Properties properties = new Properties();
		
		try
		{
			properties.load(new FileInputStream(PROPERTIES_FILE_NAME));
		}
		catch (FileNotFoundException fnfe)
		{
			// Without the factory file every key falls back to "" unless the override file
			// supplies it.
			return properties;
		}
		catch (IOException ioe)
		{
			// A read error other than a missing file leaves the factory set null.
			return null;
		}

		return properties;
	}

	public String get(String key)
	{
		// The override value wins even when the factory file has the same key. For example, if
		// both set ylc_delay_ms, the override's value is returned.
		String value = getOverridenProp(key);
		
		if (value == null)
		{
			value = m_properties.getProperty(key);
			
			// Neither file has the key, so the empty string is the default.
			if (value == null)
				value = "";
		}
		
		return value;			
	}
	
	private String getOverridenProp(String key)
	{
		// While nothing is cached, every lookup checks for the override file again, so a file that
		// appears later is still picked up. Once loaded, it is not reread.
		if (m_overridenProperties == null)
		{	        
	        try
	        {
	        	File f = new File(OVERRIDE_PROPERTIES_FILE_NAME);
	        	if (f.exists())
	        	{
					Properties properties = new Properties();
					properties.load(new FileInputStream(OVERRIDE_PROPERTIES_FILE_NAME));
					m_overridenProperties = properties;					
					
					// A key absent from the override set returns null, which sends get() on to the
					// factory values.
					return m_overridenProperties.getProperty(key);
	        	}
	        	else
	        		return null;
	        }
	        catch (Exception ex)
	        {
	        	// Any failure while loading counts as "no override". The cache stays empty, so the
	        	// next lookup tries again.
	        	return null;
	        }
		}
		else
		{
			return m_overridenProperties.getProperty(key);
		}
	}
}
