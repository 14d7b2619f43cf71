/*
 * Shared string and numeric constants for the configuration storage: port names, port address
 * indexes, service identifiers with their default TCP/UDP ports, protocol and serial line
 * settings, time sync modes and BEMS repository types.
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

/**
 * Define constants, used for the configuration file/storage
 *
 */
public class ConfigurationDefs {
	 
	/**
	 * Current configuration format version; CommissioningConfiguration.patch knows only "v1".
	 */
	public static final String VERSION = "v4";
	 
	public static final String PORT_RS485 = "rs485";
	public static final String PORT_RS485_1 = "rs485_1";
	public static final String PORT_RS485_2 = "rs485_2";	
	public static final String PORT_MBUS = "mbus";
	public static final String PORT_CBUS = "cbus";
	public static final String PORT_ETH = "eth";	 
	/**
	 * The numbered Ethernet names are off by one from the Linux interface names: PORT_ETH_1 is
	 * eth0 and PORT_ETH_2 is eth1.
	 */
	public static final String PORT_ETH_1 = "eth0";
	public static final String PORT_ETH_2 = "eth1";	 
	public static final String PORT_ETH_ALL = "all";
	public static final String PORT_ETH_LOCAL = "local";
	/**
	 * Name of the bridge interface used when the network mode is NETWORK_MODE_BRIDGE.
	 */
	public static final String PORT_ETH_BRIDGE = "br0";	
	
	public static final String LOCALHOST_IP = "127.0.0.1";
	
	/** Available BACnet agent IDs */
	public static final String BACNET_AGENT_1 = "agent1";
	public static final String BACNET_AGENT_2 = "agent2";
	
	/** Associated Ids to agents */
	public static final int BACNET_AGENT_ID_1 = 1;
	public static final int BACNET_AGENT_ID_2 = 2;
	
	/**
	 * The BACnet "all" value is an interface name, eth0, not the "all" string of PORT_ETH_ALL.
	 */
	public static final String BACNET_PORT_ETH_ALL = "eth0";
	public static final String BACNET_PORT_ETH_LOCAL = "localhost";
	/**
	 * With all 32 bits set, the mask covers a single host address.
	 */
	public static final String BACNET_DEFAULT_MASK = "255.255.255.255";	
	
	public static final String NETWORK_MODE_DUAL = "dual";
	public static final String NETWORK_MODE_BRIDGE = "bridge";
	 
	public static final String ROOT_DEVICE_UUID = "00000000-0000-0000-0000-000000000000";
	/**
	 * Five entries, the same count as the port addresses PORT_ADDR_RS485_1 (0) through
	 * PORT_ADDR_ETH (4).
	 */
	public static final String[] PORT_DEVICE_UUID = {
		"00000000-0000-0000-0000-111111111111",
		"00000000-0000-0000-0000-222222222222",
		"00000000-0000-0000-0000-333333333333",
		"00000000-0000-0000-0000-444444444444",
		"00000000-0000-0000-0000-555555555555"
	};	 

	/**
	 * -1 lies outside the 0 to 4 range of the real port addresses, so it cannot be confused with a
	 * port.
	 */
	public static final int PORT_ADDR_NONE = -1;
	public static final int PORT_ADDR_RS485_1 = 0;
	public static final int PORT_ADDR_RS485_2 = 1;
	public static final int PORT_ADDR_MBUS = 2;
	public static final int PORT_ADDR_CBUS = 3;
	public static final int PORT_ADDR_ETH = 4;	

	public static final String PORT_DESCR_RS485_1 = "RS 485 1";
	public static final String PORT_DESCR_RS485_2 = "RS 485 2";	
	public static final String PORT_DESCR_MBUS = "M-Bus";
	public static final String PORT_DESCR_CBUS = "C-Bus";
	public static final String PORT_DESCR_ETH = "Ethernet";
	 
	public static final String SERVICE_UNDEF = "undefined";	
	public static final String SERVICE_VIRTUAL = "virtual_device";
	public static final String SERVICE_YLC = "ylc";
	public static final String SERVICE_MODBUS_TRANSPARENT = "modbus_transparent";
	public static final String SERVICE_CBUS_TRANSPARENT = "cbus_transparent";
	public static final String SERVICE_BACNET_TRANSPARENT = "bacnet_transparent";	
	 
	/**
	 * YLC, virtual device and Modbus transparent use the adjacent ports 1470, 1471 and 1472.
	 */
	public static final int SERVICE_VIRTUAL_DEFAULT_PORT = 1471;
	public static final int SERVICE_YLC_DEFAULT_PORT = 1470;
	public static final int SERVICE_MODBUS_TRANSPARENT_DEFAULT_PORT = 1472;
	public static final int SERVICE_CBUS_TRANSPARENT_DEFAULT_PORT = 10001;
	/**
	 * 47808 is the standard BACnet/IP UDP port; PORT1 and PORT2 are the next two numbers.
	 */
	public static final int SERVICE_BACNET_TRANSPARENT_DEFAULT_PORT = 47808;
	public static final int SERVICE_BACNET_TRANSPARENT_DEFAULT_PORT1 = 47809;	
	public static final int SERVICE_BACNET_TRANSPARENT_DEFAULT_PORT2 = 47810;
	
    public static final String PROTOCOL_TCP = "tcp";
    public static final String PROTOCOL_UDP = "udp";
    public static final String PROTOCOL_MODBUS = "modbus";
    public static final String PROTOCOL_MODBUS_RTU = "modbus_rtu";
    public static final String PROTOCOL_MODBUS_TCP = "modbus_tcp";
    public static final String PROTOCOL_MBUS = "mbus";
    public static final String PROTOCOL_CBUS = "cbus";
    public static final String PROTOCOL_BACNET = "bacnet";
    
    public static final String PARITY_NONE = "none";
    public static final String PARITY_ODD = "odd";
    public static final String PARITY_EVEN = "even";
    /**
     * Stop bits are kept as strings so that the fractional value 1.5 fits next to 1 and 2.
     */
    public static final String STOP_BITS_1 = "1";
    public static final String STOP_BITS_1_5 = "1.5";
    public static final String STOP_BITS_2 = "2";
	
	/**
	 * -1 is outside the valid IP port range 0 to 65535.
	 */
	public static final int IP_PORT_INVALID = -1;
	
	public static final String DATETIME_SYNC_NTP = "ntp";
	public static final String DATETIME_SYNC_CUSTOM_NTP = "customntp";
	public static final String DATETIME_SYNC_MANUAL = "manual";
	
	public static final String WIFI_KEEPALIVE_FOREVER = "forever";
	
	public static final String BBMD_DEFAULT_ENABLED = "enabled";
	public static final String BBMD_DEFAULT_DISABLED = "disabled";
	
	public static final String BEMS_REPO_TYPE_DOCKERHUB = "dockerhub";
	public static final String BEMS_REPO_TYPE_AWS = "aws";
	
}
