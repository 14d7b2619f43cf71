package eu.evverix.remotecontrol.ehc602.devices;

import eu.evverix.remotecontrol.ehc602.base.Connection;
import eu.evverix.remotecontrol.ehc602.base.Protocol;

import java.util.UUID;

/**
 * Abstract class representing any connected device
 */
public abstract class BaseDevice {
	protected int m_address = 0;
	protected String m_category = null;
	protected String m_model = null;
	protected UUID m_id = null;
	protected int m_baudrate = 0;
	protected int m_parity = 0;
	
	protected BaseDevice m_parent = null;
	protected Protocol m_protocol = null;
	/**
	 * Never assigned here, so getPort returns null unless a subclass sets it.
	 */
	protected Connection m_port = null;
	protected String m_description = "";
	
	/**
	 * Baudrate and parity stay 0 with this constructor; use the other one for devices with their
	 * own serial settings.
	 */
	public BaseDevice(int address, UUID id, String category, String model, String descr, BaseDevice parent) {
		m_address = address;
		m_id = id;
		m_category = category;
		m_model = model;
		m_baudrate = 0;
		m_parity = 0;
		m_description = descr;
		m_parent = parent;
	}
	
	public BaseDevice(int address, UUID id, String category, String model, int baudrate, int parity, String descr, BaseDevice parent) {
		m_address = address;
		m_id = id;
		m_category = category;
		m_model = model;
		m_baudrate = baudrate;
		m_parity = parity;
		m_description = descr;
		m_parent = parent;
	}
	
	public UUID getUUID() {
		return m_id;
	}
	
	public int getAddress() {
		return m_address;
	}
	
	public Connection getPort() {
		return m_port;
	}
	
	public String getDescription() {
		return m_description;
	}
	
	public BaseDevice getParent() {
		return m_parent;
	}
	
	public String getCategory() {
		return m_category;
	}
	
	public String getModel() {
		return m_model;
	}
	
	/**
	 * Connect to bus
	 * @throws Exception on error
	 */
	protected void connect() throws Exception {
	}
	
	/**
	 * Disconnect or exit 
	 * @throws Exception on error
	 */
	protected void disconnect() throws Exception {
	}
	
	/**
	 * Send data through the parent device
	 * @param data byte array to send, without CRC
	 * @param len data length
	 * @param crc CRC calculation type
	 * @throws Exception when sending fails or there is no parent
	 * */
	protected void send(byte[] data, int len, int crc, Protocol proto) throws Exception {
		// Calls climb the parent chain until a device that overrides send handles it; a root
		// device with no parent fails here.
		if( m_parent != null)
			m_parent.send(data, len, crc, proto);
		else
			throw new Exception("Parent is null");
	}

	protected byte[] sendAndRecv(byte[] data, int baudrate, int parity, int timeout, Protocol protocol) 
			throws Exception {

		// Same delegation as send: the reply comes from whichever ancestor overrides this method,
		// and a device without a parent throws.
		if( m_parent != null)
			return m_parent.sendAndRecv(data, baudrate, parity, timeout, protocol);
		else
			throw new Exception("Parent is null");
	}
	
	/**
	 * @return protocol type used
	 * @throws Exception if no protocol is set
	 */
	public Protocol getProtocol() throws Exception {
		// Nothing in this class assigns m_protocol, so this throws unless a subclass sets it.
		if( m_protocol != null )
			return m_protocol;
		else {
			throw new Exception("Invalid parent");
		}
	}
	
	/**
	 * @return baudrate value used
	 */
	public int getBaudrate()  {
		return m_baudrate;
	}
	
	public int getParity() {
		return m_parity;
	}

	/**
	 * Generate data (MODBUS register mapping)
	 * @param regNo MODBUS register no
	 * @return register data value
	 */
	public abstract int getRegister(int regNo);

}
