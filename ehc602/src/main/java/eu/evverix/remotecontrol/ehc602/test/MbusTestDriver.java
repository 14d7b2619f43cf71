/*
 * Runs a two-step M-Bus exchange with one meter over a single shared serial connection. config
 * sets the address and line settings; write sends an initialization frame and then a data request,
 * each built by getCommand and composeCommand, sent by writeCommand and checked by parse. The last
 * reply and its status persist, so read and readStatus report the latest write until the next one.
 */
package eu.evverix.remotecontrol.ehc602.test;

import eu.evverix.remotecontrol.ehc602.comm.mbus.MBusProtocol;
import eu.evverix.remotecontrol.ehc602.comm.mbus.MBusUtility;
import eu.evverix.remotecontrol.ehc602.comm.serial.SerialConnection;
import eu.evverix.remotecontrol.ehc602.log.Logger;

public class MbusTestDriver {
	
	/**
	 * Created lazily by get; later calls reuse this driver and its connection.
	 */
	private static MbusTestDriver m_instance = null;
	
	private SerialConnection m_connection = null;
	private MBusProtocol m_protocol = null;
	
	private int m_address = 0;
	private byte[] m_rxBuff = null;
	private boolean m_commStatus = false;
	
	public static MbusTestDriver get() {
		if (m_instance == null) {
			m_instance = new MbusTestDriver();
		}
		return m_instance;
	}
	
	
	protected MbusTestDriver() {
		m_connection = new SerialConnection(3, 1200, 0);
		m_protocol = new MBusProtocol(m_connection);
	}
	
	
	public boolean config(int address, int baudrate, int parity) {
		boolean ok = false;
		// Stored before reconfiguring, so the address changes even when setParameters throws and
		// false is returned.
		m_address = address;
		try {
			m_connection.setParameters(baudrate, parity);
			ok = true;
		} catch (Exception ex) {
			Logger.log("Change baudrate failed", 3);
			Logger.logException(ex);
		}
		
		return ok;
	}

	
	public void write() {
		// step 1 - send initialization command
		m_commStatus = false;
		// send initialization request (SND_NKE)
		byte[] rx = writeCommand(getCommand(0, m_address));
		// The data request goes out only after the first reply passes parse; otherwise m_rxBuff
		// keeps the reply from an earlier exchange.
		if (rx != null && parse(rx)) {
			// send data request
			m_rxBuff = writeCommand(getCommand(1, m_address));
			if (m_rxBuff != null) {
				m_commStatus = parse(m_rxBuff);
			}
		}
	}

	
	
	public byte[] read() {
		if (m_commStatus) {
			return m_rxBuff;
		} else {
			return null;
		}
	}
	
	
	public boolean readStatus() {
		return m_commStatus;
	}
	
	
	/**
	 * Send failures are caught here and receive failures in readResponse; either way null reaches
	 * write as a failed step.
	 */
	private byte[] writeCommand(byte[] command) {
		byte[] rx = null;
		
		try {
			m_protocol.send(command);
			rx = readResponse();
		} catch (Exception ex) {
			Logger.log("Write failed", 3);
			Logger.logException(ex);
		}
		
		return rx;
	}
	
	
	private byte[] readResponse() {
		byte[] response = null;
		
		try {
			response = m_protocol.recv(1000);
		} catch (Exception ex) {
			Logger.log("Read failed", 3);
			Logger.logException(ex);
		}
		
		return response;
	}
	
	
	private byte[] getCommand(int type, int address) {
		// Only the low 8 bits of the address are sent, so 300 becomes 44.
		byte a = (byte)(address & 0xFF);
		byte[] command = null;
		
		if (type == 0) {
			// prepare SND_NKE initialization frame (C = 0x40)
			command = composeCommand(a, (byte)64);
		} else {
			// prepare data request frame (C = 0x5B)
			command = composeCommand(a, (byte)91);
		}
		
		return command;
	}
	
	
	private byte[] composeCommand(byte address, byte control) {
		byte[] data = null;
		byte[] command = new byte[2];
		command[0] = control;
		command[1] = address;
		
		byte checksum = MBusUtility.checksum(command);
		// short frame: start 0x10, control, address, checksum, stop 0x16
		data = new byte[] { 0x10, control, address, checksum, 0x16 };
		
		return data;
	}
	
	
	/**
	 * Accepts a lone 0xE5 or a frame ending in 0x16. Frames starting 0x68 with second byte above
	 * 3, or longer than 10 bytes, must also pass a checksum of bytes 4 to length-3 compared with
	 * the second-to-last byte: in a 12-byte reply, bytes 4 to 9 are checked against byte 10.
	 */
	public boolean parse(byte[] rx) {
		boolean ok = false;
		
		// filter ACK command case (0xE5)
		if (rx.length == 1 && rx[0] == (byte) 0xE5) {
			ok = true;
			Logger.log("ACK (0xE5) received.");
		} else {
			// filter real response case
			if (rx[rx.length - 1] != 0x16) {
				Logger.log("Terminator character 0x16 not present!", 3);
			} else if (
					(rx[0] == 0x68 && rx[1] > 3) || rx.length > 10) {
				// validate received response
				byte[] data = new byte[rx.length - 6];
				for (int i = 0; i < data.length; i++) {
					data[i] = rx[i + 4];
				}
				
				byte rxParity = MBusUtility.checksum(data);
				
				if (rxParity == rx[rx.length - 2]) {
					// response OK
					ok = true;
				} else {
					Logger.log(
							"Error wrong parity 0x" + Integer.toHexString(rx[rx.length - 2]) + 
							", expected 0x" + Integer.toHexString(rxParity) + ")", 
							3);
				}
				
			} else {
				// rest, no parity
				ok = true;
			}
		}
		
		return ok;
	}
	
	
	
	/**
	 * Clear RX buffer
	 */
	public void clear() {
		int av = m_connection.available();
		m_connection.skip(av);
	}
}
