/*
 * Holds the device's main JSON configuration as one shared instance, loaded lazily from
 * configuration.json in the site config directory, with one field per section. get() parses the
 * file on first use. If the file is missing or cannot be parsed, it builds defaults from profile,
 * commissioning and network settings and writes them out. Every setter replaces a section and then
 * rewrites the whole file through save(), which writes only after setInitialized() has run. Older
 * files are upgraded by passing the result of checkVersion() to patch(), which rebuilds the file
 * as v4.
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.evverix.remotecontrol.ehc602.config.helpers.ProfileHelper;
import eu.evverix.remotecontrol.ehc602.config.helpers.SystemPropertiesHelper;
import eu.evverix.remotecontrol.ehc602.config.network.NetworkConfigFile;
import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.CryptoUtils;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Main JSON configuration file
 */
public class GeneralConfiguration extends GenericConfigurationFile {

	/**
	 * Resolved once when the class loads, so a later change to the site config directory does not
	 * move the file.
	 */
	@JsonIgnore
	private final static String GENERAL_FILE_NAME = SystemPropertiesHelper.getSiteConfigDir()+"/configuration.json";
	/**
	 * Never written to the file as is; accounts receive the value returned by
	 * getDefaultPasswordCrypted() instead.
	 */
	@JsonIgnore
	private final static String LOGIN_PASSWORD_DEFAULT = "CHANGE_ME_DEFAULT_PASSWORD";
	/**
	 * Shared instance returned by get(); reload() replaces it wholesale.
	 */
	@JsonIgnore
	private static GeneralConfiguration m_instance = null;
	/**
	 * Schema version of the file; every path in this class that builds an instance sets it to
	 * "v4".
	 */
	private String version;
    private GeneralSection general;
    private AccountSection account;
    private LocalizationSection localization;
    private DateTimeSection dateTimeSync;
    private NetworkSection network;
    private MailSection mail;
    private WiFiSection wifi;
    private LoggerSection logger;
    private SecuritySection security;

    public String getVersion() {
		return version;
	}

	/**
	 * Like every setter here, the assignment is followed by a full rewrite of the file. When
	 * Jackson calls these setters during deserialization, m_initialized is still false, so they
	 * write nothing.
	 */
	public void setVersion(String version) {
		this.version = version;
		save();
	}

	public GeneralSection getGeneral() {
		return general;
	}

	public void setGeneral(GeneralSection general) {
		this.general = general;
		save();
	}

	public AccountSection getAccount() {
		return account;
	}

	public void setAccount(AccountSection account) {
		this.account = account;
		save();
	}

	public LocalizationSection getLocalization() {
		return localization;
	}

	public void setLocalization(LocalizationSection localization) {
		this.localization = localization;
		save();
	}

	public DateTimeSection getDateTimeSync() {
		return dateTimeSync;
	}

	public void setDateTimeSync(DateTimeSection dateTimeSync) {
		this.dateTimeSync = dateTimeSync;
		save();
	}

	public NetworkSection getNetwork() {
		return network;
	}
	
	public void setNetwork(NetworkSection network) {
		this.network = network;
		save();
	}

	/**
	 * Builds the network section from the interface settings read through networkConfig, rather
	 * than taking a ready section, then persists it; see createNetwork for the fallback when eth0
	 * cannot be read.
	 */
	public void updateNetwork(NetworkConfigFile networkConfig) {
		this.network = createNetwork(networkConfig);
		
		save();
	}

	public MailSection getMail() {
		return mail;
	}
	
	public void setMail(MailSection mail) {
		this.mail = mail;
		save();
	}

	public WiFiSection getWiFi() {
		return wifi;
	}
	
	/**
	 * The getWiFi/setWiFi pair makes Jackson name this property "wiFi", which is the key the patch
	 * methods read back.
	 */
	public void setWiFi(WiFiSection wifi) {
		this.wifi = wifi;
		save();
	}
	
	public LoggerSection getLogger() {
		return logger;
	}

	public void setLogger(LoggerSection logger) {
		this.logger = logger;
		save();
	}

	public SecuritySection getSecurity() {
		return security;
	}

	public void setSecurity(SecuritySection security) {
		this.security = security;
		save();
	}

	/**
	 * Reports the file's schema version without building a configuration. It returns "v4" when the
	 * file is absent, throws on reading or yields a null tree; the stored "version" text when that
	 * key exists; and "v1" for a parsed file that lacks the key.
	 */
	public static String checkVersion() {
		String version = "v4";
		File file = new File(GENERAL_FILE_NAME);
		if (file.exists()) {
			try {
	    		ObjectMapper mapper = new ObjectMapper();
	    		JsonNode root = mapper.readTree(file);
	    		
	    		if (root == null) {
	    			// Empty or unreadable file
	    			System.out.println(LocalTime.now() + ": Configuration file error! Creating default");
	    		} else {
		    		JsonNode node = root.get("version");
		    		if (node != null) {
		    			version = node.asText();
		    		} else {
		    			version = "v1";
		    		}
	    		}
	    	} catch (IOException e) {
	    		Logger.logException(e);
	    	}
		}
		
		return version;
	}
	
	/**
	 * Upgrades the file from the given version; "v4" or any other unmatched value does nothing.
	 * Each patch reads the file as a tree, fills a fresh v4 instance and saves it over the same
	 * file.
	 */
	public static void patch(String version) {
		if (version.equals("v1")) {
			patchV1();
		} else if (version.equals("v2")) {
			patchV2();
		} else if (version.equals("v3")) {
			patchV3();
		}
	}
	
	/**
	 * The old accounts' password fields are not read. Each account is recreated from its userName
	 * and userDescription with the default password hash. The dateTimeSync, Wi-Fi, logger and
	 * security sections are not taken from the old file and get defaults.
	 */
	private static void patchV1() {
        try {
    		File file = new File(GENERAL_FILE_NAME);
    		ObjectMapper mapper = new ObjectMapper();
    		JsonNode root = mapper.readTree(file);
    		
    		GeneralConfiguration config = new GeneralConfiguration();
    		config.version = "v4";
    		config.general = (GeneralSection) mapper.convertValue(root.get("general"), GeneralSection.class);
    		config.localization = (LocalizationSection) mapper.convertValue(root.get("localization"), LocalizationSection.class);
    		config.network = (NetworkSection) mapper.convertValue(root.get("network"), NetworkSection.class);
    		config.mail = (MailSection) mapper.convertValue(root.get("mail"), MailSection.class);

    		config.account = AccountSection.create();
    		
    		// If the file has no account.accounts node, this throws NullPointerException, which is
    		// not an IOException and so is not caught here.
    		Iterator<JsonNode> iter = root.get("account").get("accounts").iterator(); 
    		while (iter.hasNext()) {
    			JsonNode node = iter.next();
    			String userName = node.get("userName").asText();
    			String userDescription = node.get("userDescription").asText();
    			
    			String password = getDefaultPasswordCrypted();
    			config.account.addAccount(AccountItem.create(userName, userDescription, password, true));
    		}
    		
    		config.dateTimeSync = DateTimeSection.create();
    		config.wifi = WiFiSection.create(ProfileHelper.getWifiTimeout(), ProfileHelper.isWifiPersistent());
    		config.logger = LoggerSection.create("off");
    		config.security = SecuritySection.create(false);
    		
			// Must come before save(), which writes nothing while the instance is uninitialized.
			config.setInitialized();
	        config.save();
		} catch (IOException e) {
    		Logger.logException(e);
    	}
	}

	/**
	 * Carries the general through wiFi sections across by converting each subtree with Jackson. It
	 * adds a logger section at "off" and a security section created with false.
	 */
	private static void patchV2() {
        try {
    		File file = new File(GENERAL_FILE_NAME);
    		ObjectMapper mapper = new ObjectMapper();
    		JsonNode root = mapper.readTree(file);
    		
    		GeneralConfiguration config = new GeneralConfiguration();
    		config.version = "v4";
    		config.general = (GeneralSection) mapper.convertValue(root.get("general"), GeneralSection.class);
    		config.localization = (LocalizationSection) mapper.convertValue(root.get("localization"), LocalizationSection.class);
    		config.network = (NetworkSection) mapper.convertValue(root.get("network"), NetworkSection.class);
    		config.mail = (MailSection) mapper.convertValue(root.get("mail"), MailSection.class);
    		config.account = (AccountSection) mapper.convertValue(root.get("account"), AccountSection.class);
    		config.dateTimeSync = (DateTimeSection) mapper.convertValue(root.get("dateTimeSync"), DateTimeSection.class);
    		config.wifi = (WiFiSection) mapper.convertValue(root.get("wiFi"), WiFiSection.class);
    		config.logger = LoggerSection.create("off");
    		config.security = SecuritySection.create(false);
    		
			config.setInitialized();
	        config.save();
		} catch (IOException e) {
    		Logger.logException(e);
    	}
	}

	/**
	 * Performs the same conversion as patchV2: the sections through wiFi are kept, and any logger
	 * or security content in the file is replaced by defaults.
	 */
	private static void patchV3() {
        try {
    		File file = new File(GENERAL_FILE_NAME);
    		ObjectMapper mapper = new ObjectMapper();
    		JsonNode root = mapper.readTree(file);
    		
    		GeneralConfiguration config = new GeneralConfiguration();
    		config.version = "v4";
    		config.general = (GeneralSection) mapper.convertValue(root.get("general"), GeneralSection.class);
    		config.localization = (LocalizationSection) mapper.convertValue(root.get("localization"), LocalizationSection.class);
    		config.network = (NetworkSection) mapper.convertValue(root.get("network"), NetworkSection.class);
    		config.mail = (MailSection) mapper.convertValue(root.get("mail"), MailSection.class);
    		config.account = (AccountSection) mapper.convertValue(root.get("account"), AccountSection.class);
    		config.dateTimeSync = (DateTimeSection) mapper.convertValue(root.get("dateTimeSync"), DateTimeSection.class);
    		config.wifi = (WiFiSection) mapper.convertValue(root.get("wiFi"), WiFiSection.class);
    		config.logger = LoggerSection.create("off");
    		config.security = SecuritySection.create(false);
    		
			config.setInitialized();
	        config.save();
		} catch (IOException e) {
    		Logger.logException(e);
    	}
	}
	
    /**
     * Parses the file on the first call; later calls return the same instance until reload().
     */
    public static GeneralConfiguration get() {
        if (m_instance == null) {
        	m_instance = parseConfigurationFile();
        }
        
        return m_instance;
    }

	/**
	 * Re-reads the file into a new instance; references obtained earlier from get() still point at
	 * the old one.
	 */
	public static void reload() {
		// Instance reload
    	m_instance = parseConfigurationFile();
	}
 
	protected GeneralConfiguration() {
		super(GENERAL_FILE_NAME);
	}
	
	/**
	 * Unknown properties are ignored, so extra keys do not fail parsing. Any exception, such as a
	 * missing file or bad JSON, falls back to defaults, which are then written to the file.
	 */
	private static GeneralConfiguration parseConfigurationFile() {
		GeneralConfiguration out = null;

		try {
            out = new ObjectMapper()
            		.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            		.readValue(new File(GENERAL_FILE_NAME), GeneralConfiguration.class);
            // Setting the flag only after deserialization keeps the setters Jackson called from
            // writing a half-built file.
            out.setInitialized();
		} catch (Exception e) {
			// No file or corrupted file, create default configuration one
			out = createDefaultConfiguration();
			out.setInitialized();
            out.save();
		}
		
		return out;
	}
	
	private static GeneralConfiguration createDefaultConfiguration() {
		return create();
	}
	
	/**
	 * Returns null when networkConfig has nothing for ifaceName. DHCP is on only when the "dhcp"
	 * value parses as "true" in any case; a missing value gives false. Both DNS entries go into
	 * the array even when null.
	 */
	private static NetworkItem createNetworkItem(NetworkConfigFile networkConfig, String ifaceName, String ifaceDescr) {
		NetworkItem out = null;
		
		HashMap<String, String> iface = networkConfig.readFile(ifaceName);
		if (iface != null) {
			String address = iface.get("address");
			String netmask = iface.get("netmask");
			String gateway = iface.get("gateway");
			String dns1 = iface.get("dns1");
			String dns2 = iface.get("dns2");
			boolean dhcp = Boolean.parseBoolean((String)iface.get("dhcp"));
			out = NetworkItem.create(ifaceName, ifaceDescr, dhcp, address, netmask, gateway, new String[] {dns1, dns2});
		}
		
		return out;
	}
	
	/**
	 * Builds the first-run configuration from device profile values. The service user account gets
	 * the commissioning password if one is set, otherwise the hashed default.
	 */
	private static GeneralConfiguration create() {
		GeneralConfiguration out = new GeneralConfiguration();
		out.version = "v4";
		out.localization = LocalizationSection.create(ProfileHelper.getLanguage(), ProfileHelper.getTimezone());
		out.general = GeneralSection.create();
		out.account = AccountSection.create();
		out.mail = MailSection.create();
		out.wifi = WiFiSection.create(ProfileHelper.getWifiTimeout(), ProfileHelper.isWifiPersistent());
		out.logger = LoggerSection.create("off");
		out.security = SecuritySection.create(ProfileHelper.isHttpsEnabled());

		// Default account configuration
		// Check if commissioning file is present and already configured, use that password if yes.
		String password = CommissioningConfiguration.get().getPassword(); 
		// Null and the empty string both count as unset.
		if ((password == null) || (password.length() <= 0)) {
			password = getDefaultPasswordCrypted();
		}
	    out.account.addAccount(AccountItem.create(SystemPropertiesHelper.getServiceUser(), "", password, true));
		
	    out.network = createNetwork(NetworkConfigFile.get());
		out.dateTimeSync = DateTimeSection.create();
		
        return out;
	}

	/**
	 * If eth0 is readable, the bridge flag comes from networkConfig and eth1 is added only if it
	 * too is readable, giving one or two interfaces. Otherwise a bridged section with two blank,
	 * non-DHCP interfaces is used: eth0/ETH-1 and eth1/ETH-2 with empty address, netmask and
	 * gateway and one empty DNS entry.
	 */
	private static NetworkSection createNetwork(NetworkConfigFile networkConfig) {
		NetworkSection out = null;
		NetworkItem iface1 = createNetworkItem(networkConfig, "eth0", "ETH-1");
		if (iface1 != null) {
        	out = NetworkSection.create(networkConfig.hasBridge());
        	out.addInterface(iface1);
            NetworkItem iface2 = createNetworkItem(networkConfig, "eth1", "ETH-2");
            if (iface2 != null) {
            	out.addInterface(iface2);
            }            		
    	} else {
    		// Default
    		out = NetworkSection.create(true);
    		out.addInterface(NetworkItem.create("eth0", "ETH-1", false, "", "", "", new String[] {""}));
    		out.addInterface(NetworkItem.create("eth1", "ETH-2", false, "", "", "", new String[] {""}));
    	}
		
		return out;
	}

	/**
	 * Logs the error and returns an empty string if SHA-256 is unavailable; callers store whatever
	 * this returns as the password.
	 */
	private static String getDefaultPasswordCrypted() {
		String out = "";
		
		try {
			out = CryptoUtils.encryptSHA256(LOGIN_PASSWORD_DEFAULT);
		} catch (NoSuchAlgorithmException e) {
			Logger.logException(e);
		}
		
		return out;
	}
	
}
