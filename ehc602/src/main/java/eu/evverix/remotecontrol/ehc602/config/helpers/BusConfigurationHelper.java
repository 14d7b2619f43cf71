/*
 * Hands out shared serial connections for the controller's buses. Each SerialConnection is created
 * lazily on first request and cached in a static field until releasePort closes and clears it.
 * Port settings take effect only on the first open: a later request for the same port with another
 * baud rate gets the existing connection unchanged, so getYlcPort(0) after getMonitoringPort(0)
 * still returns the 38400-baud link. The public methods lock on the class, so creation and release
 * cannot interleave.
 */
package eu.evverix.remotecontrol.ehc602.config.helpers;

import eu.evverix.remotecontrol.ehc602.base.Connection;
import eu.evverix.remotecontrol.ehc602.comm.serial.SerialConnection;
import eu.evverix.remotecontrol.ehc602.log.Logger;

public class BusConfigurationHelper {	

	/**
	 * Slots 0 and 1 hold the two RS485 connections, indexed by port number.
	 */
	private static Connection[] m_rs485Ports = new Connection[2];	
	private static Connection m_cbusConnSerial = null;
	private static Connection m_mbusConnSerial = null;
	private static Connection m_testConnSerial = null;
	
	// Ports: 0 and 1 = RS485, 2 = C-Bus, 3 = M-Bus, 4 = test
	public synchronized static Connection getMonitoringPort(int port) {
		if (port == 3) return getMBusPort();
		if (port == 2) return getCBusPort(1200);
		// Any number other than 0 to 3 falls through to getRS485Port, which returns null for
		// anything but 0 and 1.
		return getRS485Port(port, 38400, 0);		
	}	
	
	public synchronized static Connection getYlcPort(int port) {
		return getRS485Port(port, 9600, 0);		
	}	
	
	public synchronized static Connection getTestPort() {
		if (m_testConnSerial == null) {
			m_testConnSerial = new SerialConnection(4, 115200, 0);
		}
		return m_testConnSerial;
	}
	
	/**
	 * Closing and nulling the cached connection makes the next request open a fresh one with the
	 * settings given then. An unknown port number, or a port that was never opened, is a no-op.
	 */
	public synchronized static void releasePort(int port) {				
		if (port == 3) {
			if (m_mbusConnSerial != null) {
				m_mbusConnSerial.close();
				m_mbusConnSerial = null;
			}
		} else {
			if (port == 2) {
				if (m_cbusConnSerial != null) {
					Logger.log("C-Bus port released!");
					m_cbusConnSerial.close();
					m_cbusConnSerial = null;
				}
			} else {
				if (port == 4) {
					if (m_testConnSerial != null) {
						m_testConnSerial.close();
						m_testConnSerial = null;
					}
				} else {
					int iPort = -1;
					if (port == 0) {
						iPort = 0;
					} else if (port == 1) {
						iPort = 1;
					} else {
						return;
					}
					if (m_rs485Ports[iPort] != null) {
						m_rs485Ports[iPort].close();
						m_rs485Ports[iPort] = null; 
					}
				}
			}
		}
	}
	
	public static synchronized Connection getTransparentModePort(int port, int baud, int dataBits, int parity, int stopBits) {
		// Only port 2 is special-cased here, so requests for port 3 or 4 reach getRS485Port and
		// yield null.
		if (port == 2) return getCBusPort(baud, dataBits, parity, stopBits);
		return getRS485Port(port, baud, dataBits, parity, stopBits);		
	}	
	
	private static Connection getCBusPort(int baud, int dataBits, int parity, int stopBits) {
		if (m_cbusConnSerial == null) {
			Logger.log("Open C-Bus port: baudrate = " + baud);
			m_cbusConnSerial = new SerialConnection(2, baud, dataBits, parity, stopBits);
		}
		return m_cbusConnSerial;
	}		
	
	/**
	 * Shorthand for 8 data bits and 1 stop bit.
	 */
	private static Connection getRS485Port(int port, int baud, int parity) {
		return getRS485Port(port, baud, 8, parity, 1); 
	}
	
	private static Connection getRS485Port(int port, int baud, int dataBits, int parity, int stopBits) {
		int iPort = -1;
		if (port == 0) {
			iPort = 0;
		} else if (port == 1) {
			iPort = 1;
		} else {
			return null;
		}
		if (m_rs485Ports[iPort] == null) {
			m_rs485Ports[iPort] = new SerialConnection(port, baud, dataBits, parity, stopBits);
		}		
		return m_rs485Ports[iPort];
	}
	
	private static Connection getCBusPort(int baud) {
		// Uses 8 data bits, parity value 0 and 1 stop bit.
		return getCBusPort(baud, 8, 0, 1);
	}	
	
	private static Connection getMBusPort() {
		if (m_mbusConnSerial == null) {
			m_mbusConnSerial = new SerialConnection(3, 2400, 2);
		}
		return m_mbusConnSerial;
	}
}
