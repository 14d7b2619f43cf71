/*
 * Gives test commands access to three serial ports, each with its own connection and raw protocol,
 * created together on the first get and kept for later calls. Callers obtain a driver by
 * zero-based port index, then send, receive, clear or switch the line terminator on it; parsePort
 * and portToString convert between the user-facing numbers 1 to 3 and those indices.
 */
package eu.evverix.remotecontrol.ehc602.test;

import eu.evverix.remotecontrol.ehc602.comm.serial.SerialConnection;
import eu.evverix.remotecontrol.ehc602.comm.serial.SerialRawProtocol;
import eu.evverix.remotecontrol.ehc602.hal.Uarts;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.IOException;

public class SerialPortTestDriver {
	
	public static final int NO_PORT = -1;
	
	/**
	 * Index matches the zero-based port; null until the first get.
	 */
	private static SerialPortTestDriver[] m_drivers = null;
	
	private SerialConnection m_connection = null;
	private SerialRawProtocol m_protocol = null;
	
	
	public static SerialPortTestDriver get(int port) throws Exception {
		if (m_drivers == null) {
			m_drivers = new SerialPortTestDriver[3];
			m_drivers[0] = new SerialPortTestDriver(0, 38400, 50);
			m_drivers[1] = new SerialPortTestDriver(1, 38400, 50);
			m_drivers[2] = new SerialPortTestDriver(2, 9600, 125);
		}
		
		SerialPortTestDriver driver = null;
		if (port == 0) {
			driver = m_drivers[0];
		} else if (port == 1) {
			driver = m_drivers[1];
		} else if (port == 2) {
			driver = m_drivers[2];
		} else {
			// Ports outside 0 to 2 throw rather than return null.
			throw new Exception("Invalid RS485 port: " + port);
		}
		
		return driver;
	}
	
	
	protected SerialPortTestDriver(int port, int baudrate, int timeoutPerByte) {
		m_connection = new SerialConnection(port, baudrate, 0);
		m_protocol = new SerialRawProtocol(m_connection, timeoutPerByte);
	}
	
	
	public boolean setBaudrate(int baudrate) {
		boolean res = false;
		
		try {
			// Parity is reset to 0 along with the new baud rate.
			m_connection.setParameters(baudrate, 0);
			res = true;
		} catch (Exception ex) {
			Logger.logException(ex);
		}
		
		return res;
	}

	
	public void write(byte[] data) {
		m_protocol.send(data);
	}

	
	
	public byte[] read() {
		byte[] data = m_protocol.recv(1000);
		if (data != null) {
			for (int index = 0; index < data.length; index++) {
				// Each byte is logged on its own line as a signed decimal, so 0xE5 appears as -27.
				Logger.log("RX: " + data[index]);
			}
		}
		return data;
	}
	
	
	public void clear() {
		m_connection.clearRxBuffer();
	}
	
	
	public void setTerminator(int terminator) throws IOException {
		// Only 1 and 0 are accepted; other values throw IOException without touching the port.
		if (terminator == 1) {
			// set terminator
			Uarts.setTerminator(m_connection.getPort());
		} else if (terminator == 0) {
			// clear terminator
			Uarts.clearTerminator(m_connection.getPort());
		} else {
			throw new IOException("Invalid value to set: " + terminator);
		}
	}
	
	
	
	public int getTerminator() throws IOException {
		int terminator = 0;
		
		if (Uarts.isTerminatorSet(m_connection.getPort())) {
			terminator = 1;
		}
		
		return terminator;
	}
	
	
	
	/**
	 * Maps text 1, 2 and 3 to indices 0, 1 and 2; null or any other text gives -1, which equals
	 * NO_PORT.
	 */
	public static int parsePort(String port) {
		int uartPort = -1;
		if (port != null) {
			if (port.equals("1")) {
				uartPort = 0;
			} else if (port.equals("2")) {
				uartPort = 1;
			} else if (port.equals("3")) {
				uartPort = 2;
			} else {
				uartPort = -1;
			}
		}
		
		return uartPort;
	}
	
	
	/**
	 * Inverse of parsePort; an unknown index yields an empty string.
	 */
	public static String portToString(int port) {
		String portStr = null;
		if (port == 0) {
			portStr = "1";
		} else if (port == 1) {
			portStr = "2";
		} else if (port == 2) {
			portStr = "3";
		} else {
			portStr = "";
		}
		return portStr;
	}
}
