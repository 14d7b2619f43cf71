/*
 * Static helpers that front the YlcConfiguration device store and build Modbus protocol objects
 * for its control units. A unit's connection string chooses the transport: one starting with
 * "rs485" uses a serial bus from BusConfigurationHelper, and anything else gets a new TCP socket
 * to the unit's IP on port 1470. Serial protocols are cached in a two-slot array, one slot per
 * RS485 port, and reused until releaseControlUnitProtocol empties the slot. getModbusProtocol
 * picks RTU or TCP framing from getProtocol, which reads the port-forwarding and service
 * configuration.
 */
package eu.evverix.remotecontrol.ehc602.config.helpers;

import eu.evverix.remotecontrol.ehc602.base.Connection;
import eu.evverix.remotecontrol.ehc602.base.Protocol;
import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusMasterRtuProtocolYLC;
import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusMasterTcpProtocolYLC;
import eu.evverix.remotecontrol.ehc602.comm.net.SocketConnection;
import eu.evverix.remotecontrol.ehc602.config.storage.json.YlcConfiguration;
import eu.evverix.remotecontrol.ehc602.config.storage.json.YlcItem;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

public class YlcConfigurationHelper {
	public static final int MAX_NUM_OF_CONTROL_UNITS = 20;
	
	/**
	 * Slot 0 serves "rs485_1" and slot 1 serves "rs485_2". Each slot is shared by every control
	 * unit on that port and keeps its object between calls.
	 */
	private static Protocol[] m_ylcSerialPort = { null, null };
	
	/**
	 * Only the prefix is tested, so "rs485_3" still counts as serial (0) even though getConnection
	 * returns -1 for it. A null string throws NullPointerException.
	 */
	public static int getConnectionType(String connection) {
		if (connection.startsWith("rs485"))
			return 0;
		if (connection.startsWith("eth"))
			return 1;
		
		return -1;
	}
	
	/**
	 * Needs an exact match. Callers test only for 1, so -1 ends up in slot 0 along with "rs485_1".
	 */
	public static int getConnection(String connection) {
		if (connection.equals("rs485_1"))
			return 0;
		if (connection.equals("rs485_2"))
			return 1;
		
		return -1;
	}
	
	public static YlcItem getDevice(UUID uuid) {
		return YlcConfiguration.get().getDevice(uuid);
	}
	
	public static List<YlcItem> getDevices() {
		return YlcConfiguration.get().getDevices();
	}
	
	public static void updateDevice(YlcItem item) {
		YlcConfiguration.get().updateDevice(item);
	}
	
	public static void addDevice(YlcItem item) {
		YlcConfiguration.get().addDevice(item);
	}
	
	public static void deleteDevice(UUID uuid) {
		YlcConfiguration.get().removeDevice(uuid);
	}
	
	public static int getDelayMs() {
		return 250;
	}
	
	/**
	 * Any unknown scheme falls back to the 5000 ms standard value.
	 */
	public static int getTimeoutMs(String scheme) {
		if (scheme.equals("std"))
			return 5000;
		if (scheme.equals("medium"))
			return 7500;
		if (scheme.equals("high"))
			return 10000;
		
		return 5000;
	}
	
	/**
	 * Returns 1 (TCP framing) only when a "ylc" port-forwarding entry exists and the YLC service
	 * protocol is not "modbus_rtu". Every other case returns 0 (RTU).
	 */
	public static int getProtocol() {
		if (PortForwardingConfigurationHelper.getPortByService("ylc") != null) {
			if (ServiceConfigurationHelper.getYLCService().getProtocol().equals("modbus_rtu"))
				return 0;
			
			return 1;
		}
		
		return 0;
	}
	
	/**
	 * Ethernet units count as enabled without a port check. Serial units need their port enabled
	 * for "ylc", and an unknown UUID gives false.
	 */
	public static boolean checkControlUnitPortEnabled(UUID uuid) {
		YlcItem controlUnit = YlcConfigurationHelper.getDevice(uuid);
		if (controlUnit != null) {
			String conn = controlUnit.getConnection();
			if (conn.startsWith("eth"))
				return true;
			
			if (PortsConfigurationHelper.isPortEnabledFor(conn, "ylc"))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Returns null for an unknown UUID or a serial port that is not enabled for "ylc". A
	 * connection type of -1 also takes the socket branch.
	 */
	public static Protocol getControlUnitProtocol(UUID uuid) throws IOException {
		Protocol protocol = null;
		
		YlcItem controlUnit = YlcConfigurationHelper.getDevice(uuid);
		if (controlUnit != null) {
			String conn = controlUnit.getConnection();
			
			if (YlcConfigurationHelper.getConnectionType(conn) == 0) {
				//seriale modbus
				if (PortsConfigurationHelper.isPortEnabledFor(conn, "ylc")) {
					int connType = 0;
					connType = YlcConfigurationHelper.getConnection(conn);
					int index = 0;
					if (connType == 1)
						index = 1;
					
					// The cached slot is passed in so it can be reused. A new object is stored
					// only when the slot is empty or the configured framing has changed.
					m_ylcSerialPort[index] = YlcConfigurationHelper.getModbusProtocol(m_ylcSerialPort[index], BusConfigurationHelper.getYlcPort(connType));
					
					protocol = m_ylcSerialPort[index];
				}
			}
			else { // socket modbus tcp
				// The socket protocol is not cached, so each call returns a separate object.
				SocketConnection concreteSocketConnection = new SocketConnection (controlUnit.getIp(), 1470);
				protocol = YlcConfigurationHelper.getModbusProtocol(null, concreteSocketConnection);
			}
		}
		
		return protocol;
	}
	
	/**
	 * Empties the serial slot so that the next getControlUnitProtocol builds a fresh protocol.
	 * Ethernet units have nothing cached, so for them this does nothing.
	 */
	public static void releaseControlUnitProtocol(UUID uuid) {
		YlcItem controlUnit = YlcConfigurationHelper.getDevice(uuid);
		if (controlUnit != null) {
			String connection = controlUnit.getConnection();
			if (YlcConfigurationHelper.getConnectionType(connection) == 0) {
				//seriale modbus
				if (PortsConfigurationHelper.isPortEnabledFor(connection, "ylc")) {
					int connType = YlcConfigurationHelper.getConnection(connection); 
					int index = 0;
					if (connType == 1)
						index = 1;
					
					m_ylcSerialPort[index] = null;
				}
			}
		}
	}
	
	/**
	 * Reuses the given protocol when its getType equals the configured value. For example, a
	 * cached RTU protocol (0) with the configuration now giving 1 is replaced by a
	 * ModbusMasterTcpProtocolYLC on the same connection. The connection parameter may be a serial
	 * bus, not only a socket.
	 */
	private static Protocol getModbusProtocol(Protocol concreteProtocol, Connection concreteSocketConnection) {
		Protocol protocol = concreteProtocol;
		int configuredProtocol = YlcConfigurationHelper.getProtocol();
		
		if (concreteProtocol == null || configuredProtocol != concreteProtocol.getType()) {
			if (configuredProtocol == 0)
				protocol = new ModbusMasterRtuProtocolYLC(concreteSocketConnection);
			else
				protocol = new ModbusMasterTcpProtocolYLC(concreteSocketConnection);
		}
		
		return protocol;
	}
	
	public static boolean isUpdated() {
		return YlcConfiguration.get().isConfigurationChanged();
	}
	
	/**
	 * Paired with isUpdated; it forwards the acknowledgement of configuration changes to
	 * YlcConfiguration.
	 */
	public static void updatesAccepted() {
		YlcConfiguration.get().configurationChangesAccepted();
	}
}
