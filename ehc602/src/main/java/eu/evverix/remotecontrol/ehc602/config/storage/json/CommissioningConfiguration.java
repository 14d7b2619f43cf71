/*
 * Keeps the device's commissioning data (serial number, ETH1 MAC, hashed login password, Wi-Fi
 * password) in commissioning.json as a lazily loaded shared instance. The first get() reads the
 * file; if that fails, it writes factory defaults and uses them. Each setter saves to disk right
 * away. patch("v1") rebuilds the file from scratch and keeps only the serial number and MAC from
 * an existing file.
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.evverix.remotecontrol.ehc602.config.helpers.SystemPropertiesHelper;
import eu.evverix.remotecontrol.ehc602.config.network.NetworkUtility;
import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.CryptoUtils;
import eu.evverix.remotecontrol.ehc602.wifi.WifiUtils;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public class CommissioningConfiguration extends GenericConfigurationFile {
	
	@JsonIgnore
	private static final String COMMISSIONING_FILE_NAME = SystemPropertiesHelper.getFactoryConfigDir() + "/commissioning.json";	

	@JsonIgnore
	private static CommissioningConfiguration m_instance = null;

	private String sn;
	private String macETH1;
	private String password;
	private String wifiPassword;	
	
	/**
	 * Not synchronized; the first call may create and save the file as a side effect.
	 */
	public static CommissioningConfiguration get() {
		if (m_instance == null)
			m_instance = parseConfigurationFile();

		return m_instance;
	}

	public String getSn() {
		return sn;
	}

	/**
	 * Every setter writes the whole file straight away, so setting two fields saves twice.
	 */
	public void setSn(String sn) {
		this.sn = sn;
		save();
	}

	public String getMacETH1() {
		return macETH1;
	}

	public void setMacETH1(String macETH1) {
		this.macETH1 = macETH1;
		save();
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
		save();
	}

	public String getWifiPassword() {
		return wifiPassword;
	}

	public void setWifiPassword(String wifiPassword) {
		this.wifiPassword = wifiPassword;
		save();
	}
	
	protected CommissioningConfiguration() {
		super(COMMISSIONING_FILE_NAME);
	}
	

	/**
	 * Unlike the BEMS loader, this never returns null: any read or parse error falls back to
	 * defaults, which are saved at once and overwrite an unreadable file.
	 */
	private static CommissioningConfiguration parseConfigurationFile() {
		CommissioningConfiguration configuration;

		try {
			ObjectMapper mapper = new ObjectMapper();

			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			configuration = mapper.readValue(new File(COMMISSIONING_FILE_NAME), CommissioningConfiguration.class);
			configuration.setInitialized();
		} catch (Exception e) {
			// Mark the object initialized before saving, in the same order as the success path.
			configuration = createDefaultConfiguration();
			configuration.setInitialized();
			configuration.save();
		}

		return configuration;
	}

	private static CommissioningConfiguration createDefaultConfiguration() {
		CommissioningConfiguration configuration = new CommissioningConfiguration ();

		// Factory defaults are a placeholder serial number, a fixed MAC and empty passwords.
		configuration.sn = "000000000000";
		configuration.macETH1 = "01:02:03:04:05:06";
		configuration.password = "";
		configuration.wifiPassword = "";
		
		return configuration;
	}
	
	/**
	 * Used only by patchV1, as the input whose SHA-256 hash is stored as the password.
	 */
	@JsonIgnore
	private final static String OLD_DEFAULT_PASSWORD = "<DEFAULT_PASSWORD>";
	
	/**
	 * Only "v1" triggers work; any other value does nothing, and a null definition throws because
	 * equals is called on it.
	 */
	public static void patch(String definition) {
		if(definition.equals("v1"))
			patchV1();	
	}
	
	private static void patchV1() {
		try {
			File commissioningFile = new File(COMMISSIONING_FILE_NAME);
			
			CommissioningConfiguration commissioningConf = new CommissioningConfiguration ();
			
			// An existing file must contain both sn and macETH1: if either key is missing, get
			// returns null and asText throws a NullPointerException, which the IOException handler
			// does not catch.
			if(commissioningFile.exists()) {
				JsonNode node = new ObjectMapper().readTree(commissioningFile);
														
				commissioningConf.sn = node.get("sn").asText();			
				commissioningConf.macETH1 = node.get("macETH1").asText();
				
			} else {		
				commissioningConf.sn = "000000000000";					
				// A fresh file takes its MAC from interface eth1 (PORT_ETH_2), even though the
				// field is named macETH1.
				commissioningConf.macETH1 = NetworkUtility.getMacAddress(ConfigurationDefs.PORT_ETH_2);
			}
			
			//new settings - startup
			commissioningConf.password = "";
			try {
				commissioningConf.password = CryptoUtils.encryptSHA256(OLD_DEFAULT_PASSWORD);
			} catch (NoSuchAlgorithmException e) {
				Logger.logException(e);
			}
			
			// The Wi-Fi password is read from the current Wi-Fi setup instead of being kept from
			// the old file.
			commissioningConf.wifiPassword = WifiUtils.getPassword();
			
			// Every other field of the old file is dropped, because this object is written in full
			// over it.
			commissioningConf.setInitialized();			
			commissioningConf.save();
			
		} catch (IOException e) {
			Logger.logException(e);
		}		
	} 

}
